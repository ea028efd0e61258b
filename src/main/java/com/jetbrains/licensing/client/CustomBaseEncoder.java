/*
 * Turns bytes into text by raising each fixed-size block to exponent modulo modulus and writing
 * the result as digits in a radix, 16 by default. Each block holds one byte fewer than the modulus
 * is long, which keeps its unsigned value below the modulus. Every block is written with the same
 * number of digits, so the output length is a multiple of outputLength.
 */
package com.jetbrains.licensing.client;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;

import org.jetbrains.annotations.NotNull;

/**
 * Encrypts data block by block with modPow and writes each block as a fixed-length
 * string of digits in the given radix.
 */
public class CustomBaseEncoder {
  private final BigInteger exponent;
  private final BigInteger modulus;
  private final int blockSize;
  private final int outputLength;
  private final BigInteger radix;

  public CustomBaseEncoder(BigInteger exponent, BigInteger modulus) {
    this(exponent, modulus, 16);
  }

  protected CustomBaseEncoder(BigInteger exponent, BigInteger modulus, int radix) {
    this.exponent = exponent;
    this.modulus = modulus;
    int bitLength = modulus.bitLength();

    this.radix = new BigInteger(String.valueOf(radix));
    // For example, a 1024-bit modulus gives 128 - 1 = 127 bytes per block; the modulus needs at
    // least 16 bits for the block size to be positive.
    blockSize = (bitLength / 8) - 1;

    // Number of digits needed for the modulus, rounded up to a multiple of 5
    int digits = (int)Math.ceil((bitLength / Math.log(radix)) * Math.log(2));
    // Worked example: a 1024-bit modulus in radix 10 needs ceil(308.25) = 309 digits, which is
    // rounded up to 310.
    if (digits % 5 == 0) {
      outputLength = digits;
    } else {
      outputLength = ((digits / 5) + 1) * 5;
    }
  }

  public String encodeString(String text) {
    try {
      return encode(text.getBytes("UTF-8"));
    } catch (UnsupportedEncodingException e) {
      return "";
    }
  }

  public String encode(byte[] data) {
    StringBuilder result = new StringBuilder();
    // A partial leading block is right-aligned into a zero-filled block so its bytes keep their
    // numeric value, and the rest then splits evenly into full blocks. For a block size of 127 and
    // 300 bytes, bytes 0-45 form the first block, followed by full blocks at offsets 46 and 173.
    // Empty input gives an empty string.
    int alignmentRemainder = data.length % blockSize;
    if (alignmentRemainder > 0) {
      byte[] block = new byte[blockSize];
      System.arraycopy(data, 0, block, blockSize - alignmentRemainder, alignmentRemainder);
      encodeBlock(block, result);
    }

    for (int i = alignmentRemainder; i < data.length; i += blockSize) {
      byte[] block = new byte[blockSize];
      System.arraycopy(data, i, block, 0, blockSize);
      encodeBlock(block, result);
    }
    return result.toString();
  }

  private void encodeBlock(byte[] block, StringBuilder result) {
    BigInteger message = new BigInteger(1, block);

    if (message.compareTo(modulus) >= 0) {
      throw new IllegalArgumentException("result is too long");
    }

    message = message.modPow(exponent, modulus);
    result.append(toDigits(message));
  }

  private CharSequence toDigits(BigInteger message) {
    // Exactly outputLength digits are produced, least significant first, so a small value ends up
    // left-padded with '0' once the digits are reversed; the length is sized to fit any value
    // below the modulus.
    StringBuilder reversedDigits = new StringBuilder(outputLength);
    BigInteger temp = message;
    // b.mod(m): b.mod(m).signum() >= 0 is always true
    for (int i = 0; i < outputLength; i++) {
      BigInteger remainder = temp.mod(radix);
      reversedDigits.append(toDigitChar(remainder));
      temp = temp.divide(radix);
    }
    return new ReversedCharSequence(reversedDigits);
  }

  /**
   * Values 0-9 map to '0'-'9', 10-35 to 'A'-'Z', 36-61 to 'a'-'z' and 62 upward to characters
   * counting from '!'; for example, 11 becomes 'B' and 40 becomes 'e'.
   */
  private static char toDigitChar(BigInteger value) {
    int digit = value.intValue();
    if (digit < 10) {
      return (char)('0' + digit);
    } else if (digit < 36) {
      return (char)('A' + digit - 10);
    } else if (digit < 62) {
      return (char)('a' + digit - 36);
    } else {
      return (char)('!' + digit - 62);
    }
  }

  /**
   * A read-only reversed view, so digits collected least significant first read most significant
   * first without being copied.
   */
  private static class ReversedCharSequence implements CharSequence {
    private final CharSequence delegate;

    public ReversedCharSequence(CharSequence delegate) {
      this.delegate = delegate;
    }

    @Override
    public int length() {
      return delegate.length();
    }

    @Override
    public char charAt(int index) {
      return delegate.charAt(length() - index - 1);
    }

    @NotNull
    @Override
    public CharSequence subSequence(int start, int end) {
      int length = length();
      // The bounds are mirrored into the delegate: with length 5, the range [1,3) maps to delegate
      // [2,4), which is then reversed again.
      return new ReversedCharSequence(delegate.subSequence(length - end, length - start));
    }
  }
}
