/*
 * Adds the action the server asks for to the lease fields of the floating answer.
 */
package com.jetbrains.ls.responses;

public class PingResponse extends AbstractFloatingResponse {
  private Action action;

  public Action getAction() {
    return action;
  }

  public void setAction(Action action) {
    this.action = action;
  }
}
