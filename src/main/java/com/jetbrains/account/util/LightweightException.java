/*
 * A checked exception that records no stack trace.
 */
package com.jetbrains.account.util;

import org.jetbrains.annotations.NotNull;

public class LightweightException extends Exception {
	@Override
	@NotNull
	public synchronized Throwable fillInStackTrace() {
		return this;
	}
}
