/*
 * A privileged action that returns one system property, looked up by a name fixed at class
 * initialization. The static block builds an eight-byte DES key from seed XORed with a constant,
 * decrypts a stored byte string in CBC mode with a zero IV, decodes the plaintext as modified
 * UTF-8 and interns the result. Any failure there propagates unchecked through rethrow, leaving
 * the class unusable.
 */
package com.jetbrains.config.properties;

import com.a.d.c.strings.HashedKey;

import java.security.PrivilegedAction;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

class SystemPropertyReader implements PrivilegedAction {

    final PropertyHost host;
    private final static long seed = HashedKey.get(1914111536874618724L, 3830125431387743244L, null).mix(246418778958770L);
    private final static String propertyName;

    SystemPropertyReader(PropertyHost host) {
        this.host = host;
    }

    @Override
    public Object run() {
        // The result is null if the property is absent.
        return System.getProperty(SystemPropertyReader.propertyName);
    }

    static {
        try {
            long mask = seed ^ 0x299d22113318L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // The mask is split big-endian: the top byte goes first, and each later byte is the
            // next eight bits down, found by shifting left 8i and then right 56.
            keyBytes[0] = (byte) (mask >>> 56);

            for (int index = 1; index < 8; ++index) {
                keyBytes[index] = (byte) (mask << index * 8 >>> 56);
            }

            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
            // The name is decrypted once per class load and interned, so each call to run reuses
            // the same string.
            propertyName = decodeBytes(cipher.doFinal("".getBytes("ISO-8859-1"))).intern();

        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Decodes the modified UTF-8 bytes produced by the string cipher.
    private static String decodeBytes(byte[] bytes) {
        int count = 0;
        int length;
        char[] chars = new char[length = bytes.length];
        for (int index = 0; index < length; index++) {
            int lead;
            // Unsigned values 0 to 191 map directly to a char. For 192 to 223, five lead bits join
            // six bits from the next byte: 0xC2 0xA0 gives 0xA0.
            if ((lead = 0xff & bytes[index]) < 192) {
                chars[count++] = (char) lead;
            } else if (lead < 224) {
                char high = (char) ((char) (lead & 0x1f) << 6);
                index++;
                char combined = (char) (high | (char) (bytes[index] & 0x3f));
                chars[count++] = combined;
            } else if (index < length - 2) {
                char high = (char) ((char) (lead & 0xf) << 12);
                index++;
                char middle = (char) (high | (char) (bytes[index] & 0x3f) << 6);
                index++;
                char combined = (char) (middle | (char) (bytes[index] & 0x3f));
                chars[count++] = combined;
            }
        }
        // Only the first count chars hold output, because multi-byte forms yield fewer chars than
        // bytes.
        return new String(chars, 0, count);
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Generic erasure turns this cast into a plain throw of the original object. Callers use
        // throw rethrow(...) to satisfy definite-return rules.
        throw (T) thrown;
    }
}
