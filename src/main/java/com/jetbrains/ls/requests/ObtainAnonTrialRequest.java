/*
 * Sends the common request fields plus a fingerprint, a seat count and a timestamp, under the
 * obtainAnonTrial.action name.
 */
package com.jetbrains.ls.requests;

import com.jetbrains.ls.responses.ObtainAnonTrialResponse;

/**
 * Asks for a trial without an account: the machine's fingerprint stands for the user.
 */
public class ObtainAnonTrialRequest extends AbstractRequest<ObtainAnonTrialResponse> {
  /**
   * Also returned by getActionName, so it names the RPC path and starts the log line.
   */
  public static final String ACTION_NAME = "obtainAnonTrial.action";

  private String fingerprint;
  private int numberOfSeats;
  private long timestamp;

  public ObtainAnonTrialRequest() {
  }

  /**
   * Takes machine, host and user before the product code, unlike the superclass, and passes them
   * on in the superclass's order.
   */
  public ObtainAnonTrialRequest(long salt, String machineId, String hostName, String userName, String productCode,
                                String fingerprint, int numberOfSeats, long timestamp) {
    super(salt, productCode, machineId, hostName, userName);
    this.fingerprint = fingerprint;
    this.numberOfSeats = numberOfSeats;
    this.timestamp = timestamp;
  }

  @Override
  public String getActionName() {
    return ACTION_NAME;
  }

  public String getFingerprint() {
    return fingerprint;
  }

  public void setFingerprint(String fingerprint) {
    this.fingerprint = fingerprint;
  }

  public int getNumberOfSeats() {
    return numberOfSeats;
  }

  public void setNumberOfSeats(int numberOfSeats) {
    this.numberOfSeats = numberOfSeats;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }
}
