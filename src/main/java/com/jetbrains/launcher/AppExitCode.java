package com.jetbrains.launcher;

/**
 * The exit code the application suggests to the launcher when it shuts down.
 */
public enum AppExitCode {
  OK(0), ERROR(1);

  private final int myCode;

  AppExitCode(int code) {
    myCode = code;
  }

  public int getCode() {
    return myCode;
  }
}
