/*
 * Turns a string of digits into bytes by splitting it into fixed-length blocks. Each block is read
 * as a number in the configured radix (16 by default), raised to exponent modulo modulus, and the
 * low bytesPerBlock bytes of the result are appended. The constructor derives the block sizes from
 * the modulus bit length, and decodeBytes rejects input whose length is not a whole number of
 * blocks. Fields are final and decode keeps its state in locals.
 */
package com.jetbrains.account.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;

/**
 * RSA decoder for text that was encoded in multiple chunks.
 * This class is thread-safe.
 */
public class RsaChunkEncoder {
    private final BigInteger radix;
    private final BigInteger exponent;
    private final BigInteger modulus;
    private final int digitsPerBlock;
    private final int bytesPerBlock;
    private static final byte[] EMPTY_BYTES = new byte[0];

    public RsaChunkEncoder(BigInteger exponent, BigInteger modulus) {
        this(exponent, modulus, 16);
    }

    protected RsaChunkEncoder(BigInteger exponent, BigInteger modulus, int radix) {
        this.modulus = modulus;
        this.exponent = exponent;
        int modulusBitLength = modulus.bitLength();
        // For example, a 1024-bit modulus gives 1024 / 8 - 1 = 127 bytes per block.
        bytesPerBlock = modulusBitLength / 8 - 1;
        // Computes ceil(bits * ln 2 / ln radix), the number of radix digits needed to span the
        // modulus. For 1024 bits in radix 16 this is about 256, depending on floating-point ceil,
        // and the rounding below raises it to the next multiple of five, 260.
        int digitsPerBlockNoAdjustment = (int)Math.ceil((modulusBitLength / Math.log(radix)) * Math.log(2));
        int digitGroupSize = 5;
        if ((digitsPerBlockNoAdjustment % digitGroupSize) == 0) {
            digitsPerBlock = digitsPerBlockNoAdjustment;
        } else {
            digitsPerBlock = ((digitsPerBlockNoAdjustment / digitGroupSize)+ 1 ) * digitGroupSize;
        }
        this.radix = new BigInteger(Integer.toString(radix));
    }

    public String decode(String str) throws LightweightException {
        try {
            return new String(decodeBytes(str),"UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * Decodes a BigInt number and converts it to an array of bytes.
     *
     * @param str The number to decode
     * @return The decoded bytes
     */
    public byte[] decodeBytes(String str) throws LightweightException {
        try {
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            BigInteger blockValue = BigInteger.ZERO;
            int blockDigits = 0;
            for (int i = 0; i < str.length(); i++) {
                char c = str.charAt(i);
                // Horner accumulation, in which each new digit shifts the block value one radix
                // place left.
                blockValue = blockValue.multiply(radix).add(digitValue(c));
                blockDigits++;
                if (blockDigits == digitsPerBlock) {
                    byte[] decrypted = blockValue.modPow(exponent, modulus).toByteArray();
                    // toByteArray can add a leading sign byte or return fewer bytes than a block.
                    // The offset keeps the last bytesPerBlock bytes: 128 bytes with bytesPerBlock
                    // 127 gives offset 1 and length 127. A 100-byte result is written whole, with
                    // offset 0 and length 100.
                    result.write(decrypted, Math.max(decrypted.length - bytesPerBlock, 0), Math.min(decrypted.length, bytesPerBlock));
                    blockValue = BigInteger.ZERO;
                    blockDigits = 0;
                }
            }
            // A trailing partial block is an error, while an empty string decodes to an empty
            // array.
            if (blockDigits != 0) {
                throw new LightweightException();
            }
            result.close();
            return result.toByteArray();
        } catch (IOException e) {
            return EMPTY_BYTES;
        }
    }

    /**
     * Get the numeric value of a char. Works for 0-9, A-Z, a-z, and '!' through ')'.
     *
     * @param c The char to check.
     * @return The value of the char.
     */
    private static BigInteger digitValue(char c) throws LightweightException {
        // Maps '0'-'9' to 0-9, 'A'-'Z' to 10-35, 'a'-'z' to 36-61 and '!'-')' to 62 upward. For
        // example, 'a' gives 36 and '!' gives 62. Any other character throws LightweightException.
        int digit;
        if ('0' <= c && c <= '9') {
            digit = c - '0';
        } else if ('A' <= c && c <= 'Z') {
            digit = (c - 'A') + 10;
        } else if ('a' <= c && c <= 'z') {
            digit = (c - 'a') + 36;
        } else if ('!' <= c && c <= ')') {
            digit = (c - '!') + 62;
        } else {
            throw new LightweightException();
        }
        return BigInteger.valueOf(digit);
    }
}
