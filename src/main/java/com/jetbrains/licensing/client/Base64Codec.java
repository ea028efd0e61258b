/*
 * Static helpers that convert byte arrays to and from MIME Base64, using the JDK's MIME encoder
 * and decoder.
 */
package com.jetbrains.licensing.client;

import java.io.IOException;
import java.util.Base64;

/**
 * MIME Base64 encoding and decoding.
 */
public class Base64Codec {
  public static byte[] encodeMime(byte[] bytes) throws IOException {
    return Base64.getMimeEncoder().encode(bytes);
  }

  public static byte[] decodeMime(byte[] bytes) throws IOException {
    return Base64.getMimeDecoder().decode(bytes);
  }
}
