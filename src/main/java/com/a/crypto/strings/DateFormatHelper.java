/*
 * Decrypts a date pattern once, while the class initializes, using DES in CBC mode under a key
 * derived from KeySource. formatDateAsInt then formats dates with that pattern and parses the text
 * as an int. The static initializer must finish first, and any failure in it is rethrown
 * unchecked, so the class fails to load. Both paths also touch the shared static strings array
 * through its setter and getter.
 */
package com.a.crypto.strings;

import com.app.core.util.keys.KeySource;
import com.app.crypto.errors.common.DateFormatException;
import com.jetbrains.a.b.a.a.a.l;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DateFormatHelper {
    public static void setStrings(String[] strings) {
        DateFormatHelper.strings = strings;
    }

    public static String[] getStrings() {
        return strings;
    }

    private static String[] strings;
    /**
     * Class-wide key value; the initializer masks it with a constant before turning it into DES
     * key bytes.
     */
    private final static long key = KeySource.of(-6816459928516077203L, 2859105927603642656L, null).derive(100393337447213L);
    private final static String pattern;
    static {
        try {
            long key = DateFormatHelper.key ^ 0x59B96063F402L;
            setStrings(null);
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // Splits the long big-endian: shifting left by 8*i and then unsigned right by 56
            // leaves byte i, so 0x0102030405060708 gives 01 02 03 04 05 06 07 08.
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // The IV is eight zero bytes, so only the key decides how the first block decrypts.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // ISO-8859-1 turns each char 0 to 255 into exactly one byte, so the ciphertext string
            // maps byte for byte onto the cipher input.
            pattern = decodeUtf8(cipher.doFinal("".getBytes("ISO-8859-1"))).intern();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
    private static String decodeUtf8(byte[] raw) {
        int i = 0;

        int length = raw.length;
        char[] cs = new char[length];

        for (int k = 0; k < length; k++) {
            char c = (char) (0x00ff & raw[k]);
            // A lead byte from 0xC0 to 0xDF takes one continuation byte: C3 A9 gives (0x03 << 6) |
            // 0x29 = 0xE9.
            if (c < 0x00e0 && c >= 0x00c0) {
                char c2 = (char) raw[++k];
                cs[i++] = (char) (((c & 0x001f) << 6) | (c2 & 0x003f));
            } else if (c < 0x00c0) {
                cs[i++] = c;
            } else {
                if (k < length - 2) {
                    char c2 = (char) raw[++k];
                    char c3 = (char) raw[++k];
                    cs[i++] = (char) (((c & 0x000f) << 12) | ((c2 & 0x003f) << 6) | (c3 & 0x003f));
                }
            }
        }

        // Multi-byte sequences yield fewer chars than bytes, so only the first i chars are copied.
        char[] data = new char[i];
        for (int j = 0; j < data.length; ++j) {
            data[j] = cs[j];
        }

        return new String(data);
    }

    private static DateFormatException unwrapDateError(DateFormatException e) {
        return e;
    }

    public static int formatDateAsInt(int ac, Date date, int len, short offset) {
        long key = 0L | ((long)ac << 32) | (((long)len << 48) >>> 32) | (((long) offset << 48) >>> 48);
        key = key ^ DateFormatHelper.key;
        DateFormatHelper.getStrings();
        try {
            // Integer.valueOf throws NumberFormatException when the formatted text is not a plain
            // decimal int.
            int value = Integer.valueOf(new SimpleDateFormat(pattern, Locale.US).format(date));
            if (l.b() != null) {
                DateFormatHelper.setStrings(new String[5]);
            }
            return value;
        } catch (DateFormatException e) {
            throw unwrapDateError(e);
        }
    }

    /**
     * The unchecked cast lets any Throwable, checked or not, leave a method that declares none;
     * the return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
