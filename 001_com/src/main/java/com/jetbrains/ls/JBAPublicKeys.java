package com.jetbrains.ls;

import com.jetbrains.ls.util.VerificationFailedException;

import java.security.PublicKey;
import java.security.Signature;

/**
 * The account service's public keys, which answers, leases and registrations are checked against.
 * They are not shipped with this program, so every check against them refuses.
 */
public class JBAPublicKeys {
  /**
   * The key the account signs its server certificates with; absent, so no certificate verifies.
   */
  public static final PublicKey SERVER_CERT_SIGNATURE_PUBLIC_KEY = null;

  public static Signature createVerifyingSignature() throws VerificationFailedException {
    throw new VerificationFailedException("The account service's public key is not available");
  }
}
