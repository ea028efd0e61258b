// Stand-in for the string-hiding obfuscator's runtime (not available): a cipher engine.
package com.jetbrains.shaded.security.provider.core.crypto;

public interface CipherEngine {
  void init2(boolean forEncryption, long token, CipherParameters params);

  int getBlockSize(long token);

  int getOutputLength(short high, int middle, short low);

  byte[] transform(byte[] data, long token, int offset, int length);
}
