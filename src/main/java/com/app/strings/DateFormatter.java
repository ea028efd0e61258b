package com.app.strings;

import com.app.core.data.errors.FormatException;
import com.app.security.keys.seed.SeedFactory;
import com.jetbrains.a.b.a.a.b.g;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DateFormatter {
	private static final long key = SeedFactory.create(-7981241910425641141L, -3784627218884274188L, null).derive(115036194743908L);
	private static String label;
	private static final String pattern;

	public static int formatToInt(int seedHigh, short seedMid, Date date, char seedLow) {
		long seed = (((long) seedHigh << 32) | ((long) seedMid << 48 >>> 32) | ((long) seedLow << 48 >>> 48)) ^ key;
		getLabel();

		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.US);
			int value = Integer.valueOf(dateFormat.format(date));
			if (g.b() != null) {
				setLabel("");
			}
			return value;
		} catch (FormatException e) {
			throw wrapError(e);
		}
	}

	public static void setLabel(String labelValue) {
		label = labelValue;
	}

	public static String getLabel() {
		return label;
	}

	private static FormatException wrapError(FormatException e) {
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

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	static {
		try {
			long seed = key ^ 0x6f00ef87ec38L;
			setLabel(null);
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
			pattern = decodeModifiedUtf8(decrypted).intern();
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}
}
