package com.jetbrains.ls.responses;

/**
 * What the server asks the client to do beside answering.
 */
public enum Action {
  NONE
}
