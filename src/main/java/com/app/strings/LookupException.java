package com.app.strings;

public class LookupException extends Exception {
	public LookupException() {
	}
}
