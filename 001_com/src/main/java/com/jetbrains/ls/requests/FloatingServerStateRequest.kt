package com.jetbrains.ls.requests

import com.jetbrains.ls.responses.FloatingServerStateResponse

class FloatingServerStateRequest : AbstractRequest<FloatingServerStateResponse> {
  /**
   * Reads the companion constant, so every instance reports the same action name.
   */
  override val actionName: String
    get() = ACTION_NAME

  var serverUID: String
  var usage: String
  var build: String

  /**
   * Leaves all three fields as empty strings until they are assigned.
   */
  constructor() {
    serverUID = ""
    usage = ""
    build = ""
  }

  constructor(serverUID: String, usage: String, build: String) {
    this.serverUID = serverUID
    this.usage = usage
    this.build = build
  }

  companion object {
    const val ACTION_NAME = "server_state.action"
  }
}
