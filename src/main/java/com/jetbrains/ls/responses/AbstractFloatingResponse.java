package com.jetbrains.ls.responses;

/**
 * An answer of a floating server, carrying the server's lease and the lease's signature.
 */
public abstract class AbstractFloatingResponse extends AbstractResponse {
  private String serverLease;
  private String leaseSignature;

  public String getServerLease() {
    return serverLease;
  }

  public void setServerLease(String serverLease) {
    this.serverLease = serverLease;
  }

  public String getLeaseSignature() {
    return leaseSignature;
  }

  public void setLeaseSignature(String leaseSignature) {
    this.leaseSignature = leaseSignature;
  }
}
