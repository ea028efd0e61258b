/*
 * Turns a date into an int by formatting it with a pattern string and parsing the digits. The
 * pattern is built once at class load: the static block mixes the HashedKey-derived key with a
 * constant, uses its eight bytes as a DES key with a zero IV in CBC mode, decrypts embedded text
 * and decodes the bytes into characters. A shared int-array sentinel is set to a one-element array
 * during loading and can later be replaced through its setter or by dateToInt.
 */
package com.calnodor.util;

import com.a.d.c.strings.HashedKey;
import com.app.util.error.base.ApplicationException;
import com.jetbrains.a.a.a.a.c.j;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DateFormatter {

    public static int dateToInt(final Date date, final long trip) {
        try {
            final SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
            // The formatted text must consist only of digits that fit an int, otherwise
            // Integer.valueOf throws NumberFormatException.
            final int value = Integer.valueOf(sdf.format(date));
            if (j.b() == null) setSentinel(new int[4]);
            return value;
        } catch(final ApplicationException era) {
            throw unwrapError(era);
        }
    }

    /**
     * Static fields and blocks run in textual order, so this value is ready before the static
     * block below reads it.
     */
    private static final long key = HashedKey.create(8685225924037851531L, 8827372953618866769L, null).derive(179568015238275L);
    private static int[] sentinel;
    public static void setSentinel(final int[] ssn) {
        sentinel = ssn;
    }

    public static int[] getSentinel() {
        return sentinel;
    }

    private static ApplicationException unwrapError(final ApplicationException e) {
        return e;
    }

    /**
     * Bytes below 192 become chars unchanged, lead bytes 192–223 combine with one following byte,
     * and higher lead bytes combine with two only when two remain; the array is sized for the
     * worst case and trimmed to the chars actually written.
     */
    private static String decodeUtf8(final byte[] ba) {
        int index = 0;
        final char[] ca = new char[ba.length];
        for ( int pos = 0, l = ca.length; pos < l; pos++) {
            final int b = (ba[pos] & 0xff);
            if (b < 192) {
                ca[index++] = (char) b;
            } else if (b < 224) {
                char c = (char) b;
                c = (char) ((c & 0x1f) << 6);
                c |= (ba[++pos] & 0x3f);
                ca[index++] = c;
            } else if (pos < l - 2) {
                char c = (char) b;
                c = (char) ((c & 0x0f) << 12);
                c |= (((ba[++pos] & 0x3f)) << 6);
                c |= (ba[++pos] & 0x3f);
                ca[index++] = c;
            }
        }
        return new String(ca, 0, index);
    }

    // Rethrows any throwable unchanged without declaring it
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
    private final static String pattern;
    static {
    	try {
    		final int[] ssn = new int[1];
    		final long key2 = key ^ 0x4eeeaf220f85L; setSentinel(ssn);
    		final Cipher cipher = javax.crypto.Cipher.getInstance("DES/CBC/PKCS5Padding");
    		final SecretKeyFactory secretKeyFactory = javax.crypto.SecretKeyFactory.getInstance("DES");
    		final byte [] keyBytes8 = new byte[8];
    		// Byte i takes bits 63-8i down to 56-8i, so the key is laid out most significant byte
    		// first: 0x0102030405060708 yields bytes 01, 02, …, 08.
    		for(int i=0;i<8;i++) keyBytes8[i] = (byte)(key2 << (8 * i) >>> 56);
    		cipher.init(javax.crypto.Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes8)), new javax.crypto.spec.IvParameterSpec(new byte[8]));
    		final String text = "";
    		pattern = decodeUtf8(cipher.doFinal(text.getBytes("ISO-8859-1"))).intern();
    	} catch (final Throwable t) {throw rethrow(t);} }
}
