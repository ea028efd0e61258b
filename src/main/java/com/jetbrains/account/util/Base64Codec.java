/*
 * Wraps the JDK MIME Base64 codec: encoding breaks output into lines, and decoding skips
 * characters outside the alphabet.
 */
package com.jetbrains.account.util;

import java.io.IOException;
import java.util.Base64;

public class Base64Codec {
	public static byte[] encodeMime(byte[] data) throws IOException {
		return Base64.getMimeEncoder().encode(data);
	}

	public static byte[] decodeMime(byte[] data) throws IOException {
		return Base64.getMimeDecoder().decode(data);
	}
}
