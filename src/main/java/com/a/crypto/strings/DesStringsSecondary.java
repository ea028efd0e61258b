/*
 * Holds nine DES-encrypted strings and returns them as plain text on request. The static
 * initializer decrypts two runs of length-prefixed chunks under the class key into the strings
 * table. decode builds a seed from its key arguments and picks a slot number and a constant for
 * each index. decryptString unmasks the slot and decrypts that entry again with a key taken from
 * the seed, caching each result. A map keyed by thread id gives each thread its own cipher, key
 * factory and IV.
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

public class DesStringsSecondary {
	private static final long key = KeySource.of(1200298943145758793L, -8150025640814939683L, null).derive(214394179665310L ^ 0L);
	private static final String[] strings;
	private static final String[] cache;
	private static final Map threadCiphers = new HashMap(13);

	static {
		try {
			// The class key is masked with a constant before being split into DES key bytes,
			// highest byte first.
			long key = DesStringsSecondary.key ^ 0x4E3E3F0EF3C8L;
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) (key >>> 56);
			for (int i = 1; i < 8; i++) {
				keyBytes[i] = (byte) (key << i * 8 >>> 56);
			}
			cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
					new IvParameterSpec(new byte[8]));

			String[] decoded = new String[9];
			int index = 0;
			{
				String s = "";
				int end = s.length();
				char len = 24;
				// With a first length of 24, the first chunk is chars 0-23; the char at 24 gives
				// the next length and that chunk starts at 25.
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
				char len = 40;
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
			cache = new String[9];
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	private static String decryptString(int index, long key) {
		try {
			// The slot is index XOR the low 15 bits of key XOR 0x7894; when those key bits equal
			// 0x7894, index 3 selects slot 3.
			if (cache[index ^= (int) (key & 0x7FFF) ^ 0x7894] == null) {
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
				// The key bytes come from this call's key, so a cache miss always re-initializes
				// the thread's cipher with a fresh DES key.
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
				// Later calls for this slot return the cached text without decrypting again.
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

	public static String decode(int index, short keyHigh, short keyMiddle, int keyLow) {
		// keyHigh fills bits 48-63, the low 16 bits of keyMiddle fill 32-47 and all 32 bits of
		// keyLow fill 0-31; the shifts drop sign extension, so 1, -1, 3 give 0x0001FFFF00000003.
		long seed = ((long) keyHigh << 48 | (long) keyMiddle << 48 >>> 16 | (long) keyLow << 32 >>> 32)
				^ key;
		try {
			// Each case's constant XOR seed is the per-string key, and its low bits also unmask
			// the slot; indexes 0 to 7 have cases and any other value reaches the throw below.
			switch (index) {
			case 4:
				return decryptString(15116, 0x34B7CC1A2F7949ABL ^ seed);
			case 5:
				return decryptString(27459, 0x2A292986C46899EEL ^ seed);
			case 0:
				return decryptString(16502, 0x6CEC83432591B2DFL ^ seed);
			case 3:
				return decryptString(20502, 0x36F86D6C939AA2B8L ^ seed);
			case 7:
				return decryptString(32717, 0x79F98D503E650D66L ^ seed);
			case 6:
				return decryptString(2267, 0x4003582BECDD7A77L ^ seed);
			case 1:
				return decryptString(6526, 0x68FE137CE5C26BD1L ^ seed);
			case 2:
				return decryptString(10212, 0x7233C7C76158D54EL ^ seed);
			}
		} catch (IllegalArgumentException e) {
			throw unwrapIllegal(e);
		}
		// The message is a decrypted entry followed by the rejected index.
		throw new IllegalArgumentException(decryptString(13280, 0x79BD5640C3C84148L ^ seed) + index);
	}

	/**
	 * The unchecked cast lets any Throwable leave without being declared or wrapped; the return
	 * type lets callers write throw rethrow(...).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
