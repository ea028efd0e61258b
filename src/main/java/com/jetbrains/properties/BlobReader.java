package com.jetbrains.properties;

import java.io.IOException;

/**
 * A generic reader of blobs
 *
 */
public interface BlobReader {
  /**
   * Reads the bytes found at the given offset; may throw IOException.
   */
  byte[] readBytes(final long byteOffset) throws IOException;
}
