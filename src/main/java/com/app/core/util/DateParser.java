/*
 * Formats a date into an int, using a pattern string that is decrypted once when the class loads,
 * and keeps a static on/off flag. The static block derives a DES key from the class key, sets the
 * flag to false, and decrypts stored bytes with DES/CBC and a zero IV into the pattern.
 * formatDateToInt formats the date with that pattern in the US locale and parses the text as an
 * int. Unless it returns early, it then flips the flag.
 */
package com.app.core.util;

import com.bits.tree.BitHashNode;
import com.app.core.request.error.RequestException;
import com.jetbrains.a.b.a.a.c.o;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DateParser
{
	/**
	 * Class-wide key; each key used in this class is first XOR-ed with it.
	 */
	private final static long key = BitHashNode.join(3989605065231785820L, -1784495249005681587L, null).mix(211553721115181L);

	private static boolean enabled;
	private static final String datePattern;

	static {
		try {
			long key = DateParser.key ^ 0xe61b74877efL;

			enable(false);

			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte)(key >>> 56);
			// Spreads the long over eight bytes, most significant first: byte i holds bits 63-8i
			// down to 56-8i, so 0x0102030405060708 gives bytes 01 through 08.
			for (int i=1; i<8; i++) keyBytes[i] = (byte)(key << i*8 >>> 56);
			cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(
				new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
			// Any failure here, padding errors included, leaves the initializer through rethrow,
			// so the class fails to load.
			datePattern = decode(cipher.doFinal("".getBytes("ISO-8859-1"))).intern();
		}
		catch (Throwable e) {
			throw rethrow(e);
		}
	}

	public static int formatDateToInt (long key, Date date) {
		key = DateParser.key ^ key;

		boolean enabled = isEnabled();
		int sec;
		try {
			SimpleDateFormat df = new SimpleDateFormat(datePattern, Locale.US);
			// Integer.valueOf throws NumberFormatException unless the formatted text is a plain
			// int, for example text containing letters or a value above 2147483647.
			sec = Integer.valueOf(df.format(date));
			if (o.b() != null) return sec;
		}
		catch (RequestException e) {
			throw passThrough(e);
		}

		// Sets the flag to the opposite of the value read before formatting, so any change made in
		// between is overwritten.
		enable(!enabled);

		return sec;
	}

	public static void enable (boolean enable) {
		enabled = enable;
	}

	public static boolean isEnabled () {
		return enabled;
	}

	public static boolean isDisabled () {
		return !isEnabled();
	}

	private static RequestException passThrough (RequestException e) {
		return e;
	}

	// decodes one-, two- and three-byte UTF-8 style sequences
	private static String decode (byte[] bytes) {
		// Output never has more chars than input bytes, so the array is sized to the input. Bytes
		// below 192 copy as is; 192-223 combine with one following byte; 224 and up combine with
		// two, but only if two bytes remain, otherwise the lead byte is dropped. For example, 0xC3
		// 0xA9 gives (3<<6)|0x29 = 0xE9.
		int count = 0;
		int length = bytes.length;
		char[] chars = new char[length];
		for (int i = 0; i < length; i++) {
			int code = 0xff & bytes[i];
			if (code < 192) chars[count++] = (char)code;
			else if (code < 224) {
				char c = (char)((char)(code & 0x1f) << 6);
				i++;
				chars[count++] = (char)(c | (char)(bytes[i] & 0x3f));
			}
			else if (i < length - 2) {
				char c = (char)((char)(code & 0xf) << 12);
				i++;
				c = (char)(c | (char)(bytes[i] & 0x3f) << 6);
				i++;
				chars[count++] = (char)(c | (char)(bytes[i] & 0x3f));
			}
		}
		return new String(chars, 0, count);
	}

	/**
	 * Throws any Throwable without declaring it, because the cast to T is erased; the return type
	 * only lets callers write throw rethrow(e).
	 */
	private static <T extends Throwable> RuntimeException rethrow (Throwable thrown) throws T {
		throw (T) thrown;
	}
}
