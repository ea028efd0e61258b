// Stand-in for the service framework's context provider (not published): what a service needs of
// the launcher, here the application's files.
package com.jetbrains.service.util.contract.service.context;

import com.jetbrains.launcher.AppFiles;

import org.jetbrains.annotations.NotNull;

public interface CommonContextProvider {
  @NotNull
  AppFiles getAppFiles();
}
