/*
 * Launcher outcomes, each tied to a fixed process exit code from 0 to 3.
 */
package com.jetbrains.launcher;

public enum LauncherExitCode {
  OK(0), ERROR(1), WRONG_USAGE(2), ILLEGAL_STATE(3);

  private final int myCode;

  LauncherExitCode(int code) {
    myCode = code;
  }

  public int getCode() {
    return myCode;
  }
}
