package com.jetbrains.ls;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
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

  /**
   * A verifier for the account's signatures: without the account's key it accepts none.
   */
  public static Signature createVerifyingSignature() {
    return new Signature("account signature (key not available)") {
      {
        state = VERIFY;
      }

      @Override
      protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        throw new InvalidKeyException("The account service's key is not available");
      }

      @Override
      protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        throw new InvalidKeyException("The account service's key is not available");
      }

      @Override
      protected void engineUpdate(byte b) {
      }

      @Override
      protected void engineUpdate(byte[] b, int off, int len) {
      }

      @Override
      protected byte[] engineSign() {
        throw new UnsupportedOperationException();
      }

      @Override
      protected boolean engineVerify(byte[] sigBytes) {
        return false;
      }

      @Override
      @Deprecated
      protected void engineSetParameter(String param, Object value) {
      }

      @Override
      @Deprecated
      protected Object engineGetParameter(String param) {
        return null;
      }
    };
  }
}
