package com.jetbrains.account.util;

import com.jetbrains.licensing.client.LicenseException;

/**
 * The ways the account service signs its data. The account's verification keys are not shipped
 * with this program, so no scheme can make a verifier: every verification refuses.
 */
public enum SignatureScheme {
	DEFAULT, FALLBACK, SHA512;

	public interface SignatureVerifier {
		boolean verify(byte[] data, byte[] signature);
	}

	public Pair2<SignatureVerifier, byte[]> createVerifier(String signatureHex, String payload) throws LicenseException {
		throw new LicenseException("The account service's " + name() + " verification key is not available");
	}
}
