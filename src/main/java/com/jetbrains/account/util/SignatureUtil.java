/*
 * Verifies text signatures against a list of schemes and splits signed documents whose first line
 * carries the signature inside an HTML-style comment.
 */
package com.jetbrains.account.util;

import com.jetbrains.licensing.client.LicenseException;
import java.nio.charset.StandardCharsets;

public abstract class SignatureUtil {
	private SignatureUtil() {
	}

	/**
	 * The pair returned holds the signature first and the body second, the same pair that was
	 * verified.
	 */
	public static Pair2<String, String> verifyAndSplit(String signed, SignatureScheme... schemes) throws
		LicenseException {
		Pair2<String, String> split = splitSignedHeader(signed);
		verify(split.second, split.first, schemes);
		return split;
	}


	/**
	 * Tries each scheme in the order given and returns at the first one that verifies. If none
	 * does, the exception message is that of the last scheme that threw, unless a later scheme
	 * simply failed to match. An empty scheme list throws "Verification failed".
	 */
	public static void verify(String payload, String signatureHex, SignatureScheme... schemes) throws
		LicenseException {
		byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
		Throwable lastError = null;
		for (SignatureScheme scheme : schemes) {
			try {
				Pair2<SignatureScheme.SignatureVerifier, byte[]> pair = scheme.createVerifier(signatureHex, payload);
				if (pair.first.verify(bytes, pair.second)) {
					return;
				}
				// a plain mismatch clears an error left by an earlier scheme
				lastError = null;
			} catch (Throwable e) {
				lastError = e;
			}
		}

		throw new LicenseException(lastError != null ? lastError.getMessage() : "Verification failed");
	}

	/**
	 * For example, "<!-- ab12 -->\nbody" gives ("ab12", "body"). Text with no newline fails,
	 * because its header is empty.
	 */
	private static Pair2<String, String> splitSignedHeader(String plain) throws LicenseException {
		int pos = plain.indexOf('\n');
		String sig = pos >= 0 ? plain.substring(0, pos) : "";
		if (!sig.startsWith("<!-- ") || !sig.endsWith(" -->")) {
			throw new LicenseException("Validation failed");
		}
		String data = pos >= 0 ? plain.substring(pos + 1) : plain;
		return new Pair2<>(sig.substring("<!-- ".length(), sig.length() - " -->".length()), data);
	}

}
