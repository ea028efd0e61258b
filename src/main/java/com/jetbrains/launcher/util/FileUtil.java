/*
 * File helpers: recursive delete, reading a classpath resource as UTF-8, merging keys into a
 * properties file, and writing UTF-8 text. The last two create any missing parent folders first.
 */
package com.jetbrains.launcher.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

public class FileUtil {
  /**
   * Deletes a file or a folder with its content; a missing file is not an error.
   */
  public static boolean delete(@NotNull File file) {
    // listFiles is null for a plain or missing file, which stops the recursion; children go first
    // because a folder that still has content cannot be deleted.
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) delete(child);
    }
    // True when the file was deleted or is already gone, so deleting the same path twice still
    // returns true.
    return file.delete() || !file.exists();
  }

  public static @NotNull String readResource(@NotNull String name) throws IOException {
    // The leading slash makes the name relative to the classpath root instead of this class's
    // package.
    try (InputStream in = FileUtil.class.getResourceAsStream("/" + name)) {
      if (in == null) throw new IOException("Resource not found: " + name);
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /**
   * Adds the values to the properties file, keeping the settings it already holds.
   */
  public static void updateProperties(@NotNull File file, @NotNull Map<String, String> values) throws IOException {
    Properties properties = new Properties();
    // A missing file starts with no properties, so the first call creates it.
    if (file.isFile()) {
      try (InputStream in = new FileInputStream(file)) {
        properties.load(in);
      }
    }
    // Given values replace stored ones with the same key, and all other keys stay.
    properties.putAll(values);
    File parent = file.getAbsoluteFile().getParentFile();
    if (parent != null) Files.createDirectories(parent.toPath());
    try (OutputStream out = new FileOutputStream(file)) {
      // The whole file is rewritten, so comments and key order from the old file are not kept.
      properties.store(out, null);
    }
  }

  public static void writeText(@NotNull File file, @NotNull String text) throws IOException {
    File parent = file.getAbsoluteFile().getParentFile();
    if (parent != null) Files.createDirectories(parent.toPath());
    // Replaces any content the file already has.
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }
}
