/*
 * Phases a running service can report through its status descriptor.
 */
package com.jetbrains.launcher;

public enum Status {
  STARTING, RUNNING, SHUTTING_DOWN
}
