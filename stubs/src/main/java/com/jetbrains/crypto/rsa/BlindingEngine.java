// Stand-in for the string-hiding obfuscator's runtime (not available): its RSA core: the plain
// RSA operation with the key it is given (the hidden tokens are not used).
package com.jetbrains.crypto.rsa;

import com.jetbrains.shaded.security.provider.core.crypto.CipherParameters;
import com.jetbrains.shaded.security.provider.core.crypto.params.AsymmetricKeyParameters;
import com.jetbrains.shaded.security.provider.core.crypto.params.KeyParametersWithRandom;

import java.math.BigInteger;
import java.util.Arrays;

class BlindingEngine {
  private AsymmetricKeyParameters key;

  void init(boolean forEncryption, CipherParameters params) {
    CipherParameters keyParams = params instanceof KeyParametersWithRandom ? ((KeyParametersWithRandom)params).getParameters() : params;
    key = (AsymmetricKeyParameters)keyParams;
  }

  int getBlockSize(long token) {
    return (key.getModulus().bitLength() + 7) / 8;
  }

  int getOutputLength(long token) {
    return getBlockSize(token);
  }

  BigInteger toInteger(byte[] data, long token, int offset, int length) {
    return new BigInteger(1, Arrays.copyOfRange(data, offset, offset + length));
  }

  BigInteger process(char high, BigInteger input, int middle, int low) {
    return input.modPow(key.getExponent(), key.getModulus());
  }

  byte[] toBytes(char high, int middle, BigInteger result, int low) {
    return result.toByteArray();
  }
}
