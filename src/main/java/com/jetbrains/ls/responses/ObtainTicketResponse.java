/*
 * Adds a ticket id, its properties and a prolongation period to the lease fields of the floating
 * answer.
 */
package com.jetbrains.ls.responses;

/**
 * ticketProperties are tab-separated "key=value" pairs; prolongationPeriod (ms) is when to prolong.
 */
public class ObtainTicketResponse extends AbstractFloatingResponse {
  private String ticketId;
  private String ticketProperties;
  /**
   * Stays 0 when the answer has no element for it, because readBean sets only those properties
   * whose element is present.
   */
  private long prolongationPeriod;

  public String getTicketId() {
    return ticketId;
  }

  public void setTicketId(String ticketId) {
    this.ticketId = ticketId;
  }

  public String getTicketProperties() {
    return ticketProperties;
  }

  public void setTicketProperties(String ticketProperties) {
    this.ticketProperties = ticketProperties;
  }

  public long getProlongationPeriod() {
    return prolongationPeriod;
  }

  public void setProlongationPeriod(long prolongationPeriod) {
    this.prolongationPeriod = prolongationPeriod;
  }
}
