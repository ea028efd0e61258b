/*
 * Immutable status report made of a phase and an optional message; Run prints the phase, followed
 * by the message only when the message is non-null.
 */
package com.jetbrains.launcher;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StatusDescriptor {
  private final @NotNull Status myStatus;
  private final @Nullable String myMessage;

  public StatusDescriptor(@NotNull Status status, @Nullable String message) {
    myStatus = status;
    myMessage = message;
  }

  public @NotNull Status getStatus() {
    return myStatus;
  }

  public @Nullable String getMessage() {
    return myMessage;
  }
}
