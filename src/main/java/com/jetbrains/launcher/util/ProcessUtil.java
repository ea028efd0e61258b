/*
 * Runs an external program to completion and returns its exit code together with its standard
 * output and standard error, each as a list of lines. Both streams are drained at the same time so
 * the child cannot stall on a full pipe.
 */
package com.jetbrains.launcher.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProcessUtil {
  /**
   * Runs the program to its end and collects both outputs line by line.
   */
  public static @NotNull ExecutionResult runCommand(@Nullable File workDir, @NotNull String[] command)
    throws IOException, InterruptedException {
    Process process = new ProcessBuilder(command).directory(workDir).start();
    // Closing the child's input at once means a program that reads stdin sees end of input instead
    // of waiting for it.
    process.getOutputStream().close();
    // Error output is drained on another thread while stdout is read here, so a child that fills
    // one pipe is not blocked while the other is being read.
    CompletableFuture<List<String>> stderr = CompletableFuture.supplyAsync(() -> readLines(process.getErrorStream()));
    List<String> stdout = readLines(process.getInputStream());
    // The wait happens only after stdout reached its end; join then collects the stderr lines.
    int exitCode = process.waitFor();
    return new ExecutionResult(exitCode, stdout, stderr.join());
  }

  private static @NotNull List<String> readLines(@NotNull InputStream stream) {
    List<String> lines = new ArrayList<>();
    // Decodes with the platform's default charset.
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
      String line;
      while ((line = reader.readLine()) != null) lines.add(line);
    }
    catch (IOException ignored) {
    }
    // A read error ends the list early, returning the lines read up to that point.
    return lines;
  }

  /**
   * Holder for one run's exit code and output lines; the lists are kept as given.
   */
  public static class ExecutionResult {
    private final int myExitCode;
    private final @NotNull List<String> myStdout;
    private final @NotNull List<String> myStderr;

    public ExecutionResult(int exitCode, @NotNull List<String> stdout, @NotNull List<String> stderr) {
      myExitCode = exitCode;
      myStdout = stdout;
      myStderr = stderr;
    }

    public int getExitCode() {
      return myExitCode;
    }

    public @NotNull List<String> getStdout() {
      return myStdout;
    }

    public @NotNull List<String> getStderr() {
      return myStderr;
    }
  }
}
