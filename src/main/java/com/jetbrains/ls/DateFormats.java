package com.jetbrains.ls;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateFormats {
  /**
   * The date format of the licence protocol, a new instance per call (formats are not
   * thread-safe).
   */
  public static DateFormat getFormat() {
    return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
  }
}
