/*
 * Holds a table of DES-encrypted strings and returns them as plain text on request. The static
 * initializer decrypts packed chunks under the class key into ten slots. decode turns its three
 * key arguments into a seed and picks a slot number and a constant for each index. decryptString
 * then unmasks the slot, decrypts that entry a second time with a key taken from the seed, and
 * caches the result. Cipher objects are kept per thread in a map keyed by thread id.
 */
package com.a.crypto.strings;

import com.app.core.util.keys.KeySource;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DesStringsPrimary {
	private static final long key = KeySource.of(6077902618025601180L, -4608971742508942884L, null).derive(190308089842170L ^ 0L);
	private static final String[] strings;
	private static final String[] cache;
	/**
	 * Maps a thread id to an array holding a cipher, a key factory and a zero IV; decryptString
	 * reads them by position 0, 1 and 2.
	 */
	private static final Map threadCiphers = new HashMap(13);

	static {
		try {
			long key = DesStringsPrimary.key ^ 0x525A7009F3E2L;
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) (key >>> 56);
			for (int i = 1; i < 8; i++) {
				keyBytes[i] = (byte) (key << i * 8 >>> 56);
			}
			cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
					new IvParameterSpec(new byte[8]));

			String[] decoded = new String[10];
			int index = 0;
			{
				String s = "";
				int end = s.length();
				char len = 32;
				// start begins at -1 so the first start++ gives 0; later the ++ steps past the
				// length char, so with lengths 32 then 16 the chunks are chars 0-31 and 33-48.
				int start = -1;
				while (true) {
					start++;
					decoded[index++] = decodeUtf8(cipher.doFinal(s.substring(start, start + len)
							.getBytes("ISO-8859-1"))).intern();
					if ((start += len) >= end) {
						break;
					}
					// each following chunk is prefixed by its length
					len = s.charAt(start);
				}
			}
			{
				// index carries on from the first loop, so these entries follow its results in
				// decoded.
				String s = "";
				int end = s.length();
				char len = 16;
				int start = -1;
				while (true) {
					start++;
					decoded[index++] = decodeUtf8(cipher.doFinal(s.substring(start, start + len)
							.getBytes("ISO-8859-1"))).intern();
					if ((start += len) >= end) {
						break;
					}
					len = s.charAt(start);
				}
			}
			strings = decoded;
			// One slot per entry in strings, null until decryptString first fills it.
			cache = new String[10];
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	private static String decryptString(int index, long key) {
		try {
			// The slot is index XOR the low 15 bits of key XOR 0x1B0D; when those key bits equal
			// 0x1B0D, index 5 selects slot 5.
			if (cache[index ^= (int) (key & 0x7FFF) ^ 0x1B0D] == null) {
				Object[] ciphers;
				try {
					// cipher, key factory and IV are kept per thread
					long threadId = Thread.currentThread().getId();
					ciphers = (Object[]) threadCiphers.get(threadId);
					if (ciphers == null) {
						ciphers = new Object[] { Cipher.getInstance("DES/CBC/PKCS5Padding"),
								SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8]) };
						threadCiphers.put(threadId, ciphers);
					}
				} catch (Exception x) {
					throw new RuntimeException("", x);
				}
				// The DES key is rebuilt from this call's key on every cache miss, so the thread's
				// cipher is re-initialized each time.
				byte[] keyBytes = new byte[8];
				keyBytes[0] = (byte) (key >>> 56);
				for (int i = 1; i < 8; i++) {
					keyBytes[i] = (byte) (key << i * 8 >>> 56);
				}
				DESKeySpec keySpec = new DESKeySpec(keyBytes);
				final SecretKey generatedSecret = ((SecretKeyFactory) ciphers[1]).generateSecret(keySpec);

				((Cipher) ciphers[0]).init(Cipher.DECRYPT_MODE, generatedSecret, (IvParameterSpec) ciphers[2]);
				byte[] bytes;

				bytes = strings[index].getBytes("ISO-8859-1");
				// Later calls for this slot return the cached text without touching the cipher.
				cache[index] = decodeUtf8(((Cipher) ciphers[0]).doFinal(bytes));
			}
			return cache[index];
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

		char[] data = new char[i];
		for (int j2 = 0; j2 < data.length; ++j2) {
			data[j2] = cs[j2];
		}

		return new String(data);
	}

	private static IllegalArgumentException unwrapIllegal(IllegalArgumentException e) {
		return e;
	}

	public static String decode(char keyHigh, int index, int keyMiddle, int keyLow) {
		// Packs keyHigh into bits 48-63, all 32 bits of keyMiddle into 16-47 and the low 16 bits
		// of keyLow into 0-15: 0x0001, 0x00020003 and 0x0004 give 0x0001000200030004 before the
		// XOR with key.
		long seed = ((long) keyHigh << 48 | (long) keyMiddle << 32 >>> 16 | (long) keyLow << 48 >>> 48) ^ key;
		try {
			// Each case's constant XOR seed is the per-string key, whose low bits also unmask the
			// slot; an index without a case falls through to the throw below.
			switch (index) {
			case 8:
				return decryptString(28946, 0x716F975AEA903571L ^ seed);
			case 5:
				return decryptString(9923, 0x5F8169345FE0E2ADL ^ seed);
			case 1:
				return decryptString(617, 0x373DEB9CB441460DL ^ seed);
			case 6:
				return decryptString(2316, 0x1BF3326A03DACD69L ^ seed);
			case 7:
				return decryptString(2496, 0x598BC530EAC6CDA6L ^ seed);
			case 11:
				return decryptString(30071, 0x3E35029453F4B118L ^ seed);
			case 9:
				return decryptString(924, 0x3CFAB3C0ED15C7FEL ^ seed);
			case 4:
				return decryptString(11938, 0x411D6092A7BA6AC2L ^ seed);
			case 10:
				return decryptString(22002, 0x5F1CF1C585F79195L ^ seed);
			}
		} catch (IllegalArgumentException e) {
			throw unwrapIllegal(e);
		}
		// The message is itself a decrypted entry, followed by the rejected index.
		throw new IllegalArgumentException(decryptString(31903, 0x4B4A71AAC73638FEL ^ seed) + index);
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
