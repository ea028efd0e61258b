package com.app.strings;

import com.app.security.keys.seed.SeedFactory;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class StringTable {
    private static final long key = SeedFactory.create(-6527643460380098838L, -720420830382812886L, null).derive(100754623441400L);
    private static final String[] parts;
    private static final String[] cache = new String[10];
    // Per-thread cipher objects, keyed by thread id
    private static final Map threadCiphers = new HashMap(13);

    public static String lookup(int status, short seedHigh, short seedMid, int seedLow) {
        long seed = (((long) seedHigh << 48) | ((long) seedMid << 48 >>> 16) | ((long) seedLow << 32 >>> 32)) ^ key;
        try {
            switch (status) {
                case 1:
                    return decryptEntry(20625, 0x57dfb473fad85f72L ^ seed);
                case 4:
                    return decryptEntry(31185, 0x778d4063dfe07639L ^ seed);
                case 5:
                    return decryptEntry(12744, 0x3c74a8405198be2cL ^ seed);
                case 6:
                    return decryptEntry(8331, 0x5b9723f36d31af62L ^ seed);
                case 7:
                    return decryptEntry(23328, 0x1dd6b170e158d4c2L ^ seed);
                case 8:
                    return decryptEntry(8916, 0x64fddf079dca2d34L ^ seed);
                case 9:
                    return decryptEntry(22922, 0x568cc2cbd836566bL ^ seed);
                case 10:
                    return decryptEntry(757, 0x1e4fa05e3c578d12L ^ seed);
                case 11:
                    return decryptEntry(16489, 0x52aba3dfafe5cf8fL ^ seed);
                default:
                    throw new IllegalArgumentException(decryptEntry(14666, 0x35c0d4ca26fa36afL ^ seed) + status);
            }
        } catch (IllegalArgumentException e) {
            throw wrapError(e);
        }
    }

    private static IllegalArgumentException wrapError(IllegalArgumentException e) {
        return e;
    }

    // Decodes modified UTF-8 (one to three bytes per char)
    private static String decodeModifiedUtf8(byte[] val) {
        int length = val.length;
        char[] chars = new char[length];
        int count = 0;

        for (int i = 0; i < length; i++) {
            int lead = 255 & val[i];
            if (lead < 192) {
                chars[count++] = (char) lead;
            } else if (lead < 224) {
                chars[count++] = (char) (((char) (lead & 31) << 6 | (char) (val[++i] & 63)));
            } else if (i < length - 2) {
                chars[count++] = (char) (((char) (lead & 15) << 12 | (char) (val[++i] & 63) << 6 |
                        (char) (val[++i] & 63)));
            }
        }

        return new String(chars, 0, count);
    }

    private static String decryptEntry(int index, long seed) {
        try {
            int idx = index ^ (int) (seed & 32767L) ^ 0x38a0;
            if (cache[idx] == null) {
                Object[] ciphers;
                try {
                    Long threadId = Thread.currentThread().getId();
                    ciphers = (Object[]) threadCiphers.get(threadId);
                    if (ciphers == null) {
                        ciphers = new Object[]{
                                Cipher.getInstance("DES/CBC/PKCS5Padding"),
                                SecretKeyFactory.getInstance("DES"),
                                new IvParameterSpec(new byte[8])
                        };
                        threadCiphers.put(threadId, ciphers);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("", e);
                }

                // DES key bytes from the seed, most significant byte first
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (seed >>> 56);

                for (int i = 1; i < 8; ++i) {
                    keyBytes[i] = (byte) (seed << i * 8 >>> 56);
                }

                DESKeySpec keySpec = new DESKeySpec(keyBytes);
                SecretKey key = ((SecretKeyFactory) ciphers[1]).generateSecret(keySpec);
                ((Cipher) ciphers[0]).init(Cipher.DECRYPT_MODE, key, (IvParameterSpec) ciphers[2]);

                byte[] encrypted = parts[idx].getBytes("ISO-8859-1");
                cache[idx] = decodeModifiedUtf8(((Cipher) ciphers[0]).doFinal(encrypted));
            }

            return cache[idx];
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        try {
            long seed = key ^ 0x21560a9fe906L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            // DES key bytes from the seed, most significant byte first
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (seed << i * 8 >>> 56);
            }

            SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec
                    (keyBytes));
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            String[] decoded = new String[10];
            int count = 0;
            // Each chunk is preceded by its length; the first chunk's length is fixed
            String packed = "";
            int packedLength = packed.length();
            char chunkLength = 16;
            int pos = -1;

            while (true) {
                ++pos;
                String entry = decodeModifiedUtf8(cipher.doFinal(packed.substring(pos, pos + chunkLength).getBytes("ISO-8859-1"))).intern();
                decoded[count++] = entry;
                pos += chunkLength;
                if (pos >= packedLength) {
                    break;
                }

                chunkLength = packed.charAt(pos);
            }

            packed = "";
            packedLength = packed.length();
            chunkLength = 32;
            pos = -1;

            while (true) {
                ++pos;
                String entry = decodeModifiedUtf8(cipher.doFinal(packed.substring(pos, pos + chunkLength).getBytes("ISO-8859-1"))).intern();
                decoded[count++] = entry;
                pos += chunkLength;
                if (pos >= packedLength) {
                    break;
                }

                chunkLength = packed.charAt(pos);
            }

            parts = decoded;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }
}
