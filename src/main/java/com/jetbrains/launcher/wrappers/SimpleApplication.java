/*
 * Runs a Java program by reflection: the first application argument names a class, and the rest
 * become its arguments. start loads the class, looks up its public main(String[]) and calls it on
 * the calling thread, so start returns only when main does. The object is its own running service,
 * so getStatus and shutdown share the status field that start sets.
 */
package com.jetbrains.launcher.wrappers;

import com.jetbrains.launcher.AppExitCode;
import com.jetbrains.launcher.ApplicationFacadeAdapter2;
import com.jetbrains.launcher.ConfiguringService;
import com.jetbrains.launcher.RunningService;
import com.jetbrains.launcher.Status;
import com.jetbrains.launcher.StatusDescriptor;
import com.jetbrains.launcher.contexts.ApplicationContext;
import com.jetbrains.launcher.contexts.ShutdownContext;
import com.jetbrains.launcher.contexts.StartupContext;
import com.jetbrains.launcher.contexts.StatusContext;
import com.jetbrains.launcher.exceptions.ShutdownException;
import com.jetbrains.launcher.exceptions.StartupException;
import com.jetbrains.launcher.exceptions.StatusException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A simple runner for java applications: the first application argument names the main class,
 * the remaining arguments are passed to its main method.
 */
public class SimpleApplication extends ApplicationFacadeAdapter2 implements RunningService {
  @NotNull
  private volatile Status myStatus = Status.STARTING;

  @NotNull
  @Override
  public ConfiguringService createConfiguringService(@NotNull ApplicationContext context) {
    return new MockConfiguringService();
  }

  @NotNull
  @Override
  public RunningService createRunningService(@NotNull ApplicationContext context) {
    return this;
  }

  @Override
  public void start(@NotNull StartupContext context) throws StartupException {
    final List<String> args = context.getCommandLine().getApplicationArguments();
    if (args.isEmpty()) throw new StartupException("Application main class is not specified in arguments");
    final Class<?> cls = loadMainClass(args.get(0));
    Method method = findMainMethod(cls);

    // For [com.Foo, a, b] this gives [a, b]; a lone class name gives an empty array.
    String[] appArgs = args.subList(1, args.size()).toArray(new String[args.size() - 1]);
    // Set before invoking, since invoke blocks until main ends.
    myStatus = Status.RUNNING;
    try {
      // Wrapping in Object[] passes the array as the one String[] parameter rather than as the
      // argument list.
      method.invoke(null, new Object[]{appArgs});
    } catch (IllegalAccessException e) {
      throw new StartupException("Failed to access main method in class: " + cls.getName() + ", modifiers: " + method.getModifiers(), e);
    } catch (InvocationTargetException e) {
      // Unwrapped so that the message and cause show what main itself threw.
      Throwable target = e.getTargetException();
      throw new StartupException("Failed to invoke main method in class " + cls.getName() + ": " + target.getMessage(), target);
    }
  }

  @NotNull
  private static Class<?> loadMainClass(@NotNull String name) throws StartupException {
    try {
      // Passing true runs the class's static initializers now, during start.
      return Class.forName(name, true, Thread.currentThread().getContextClassLoader());
    }
    catch (ClassNotFoundException e) {
      throw new StartupException("Failed to find main class: " + name, e);
    }
  }

  @NotNull
  private static Method findMainMethod(@NotNull Class<?> cls) throws StartupException  {
    try {
      // Finds public methods only, inherited ones included.
      return cls.getMethod("main", String[].class);
    } catch (NoSuchMethodException e) {
      throw new StartupException("Failed to find main method in class: " + cls.getName(), e);
    }
  }

  @NotNull
  @Override
  public StatusDescriptor getStatus(@NotNull StatusContext context) throws StatusException {
    return new StatusDescriptor(myStatus, null);
  }

  @NotNull
  @Override
  public AppExitCode shutdown(@NotNull ShutdownContext context) throws ShutdownException {
    // Only the status changes here; a main that is still running is not stopped.
    myStatus = Status.SHUTTING_DOWN;
    return context.getSuggestedExitCode();
  }
}
