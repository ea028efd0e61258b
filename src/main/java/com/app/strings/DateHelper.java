package com.app.strings;

import com.app.security.keys.seed.SeedFactory;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DateHelper {
    private static final long key = SeedFactory.create(-4567338460732480777L, 6109208127046557102L, null).derive(183597537966739L);
    private static final String zoneId;

    public static Date createDate(int year, byte seedHigh, int month, int day, long seedLow) {
        long seed = (((long) seedHigh << 56) | ((seedLow << 8) >>> 8)) ^ key;
        return buildDate(year, month, day, Calendar.getInstance(TimeZone.getTimeZone(zoneId), Locale.US));
    }

    public static Date buildDate(int year, int month, int day, Calendar calendar) {
        calendar.clear();
        calendar.set(year, month, day);
        return calendar.getTime();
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

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        try {
            long seed = key ^ 0x37064b2ae822L;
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
            byte[] decrypted = cipher.doFinal("".getBytes("ISO-8859-1"));
            zoneId = decodeModifiedUtf8(decrypted).intern();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }
}
