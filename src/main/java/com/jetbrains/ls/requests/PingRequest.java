/*
 * Adds no properties; only the common request fields travel under ping.action.
 */
package com.jetbrains.ls.requests;

import com.jetbrains.ls.responses.PingResponse;

public class PingRequest extends AbstractRequest<PingResponse> {
  public static final String ACTION_NAME = "ping.action";

  @Override
  public String getActionName() {
    return ACTION_NAME;
  }
}
