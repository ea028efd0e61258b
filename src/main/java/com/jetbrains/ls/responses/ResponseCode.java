/*
 * The outcome of an answer, written and read by constant name.
 */
package com.jetbrains.ls.responses;

public enum ResponseCode {
  OK, ERROR, SERVER_INTERNAL_ERROR
}
