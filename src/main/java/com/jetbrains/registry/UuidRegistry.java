/*
 * Fills fourteen public static UUID slots once, when the class initializes, by decrypting text
 * chunks with DES and parsing each result as a UUID. The static block derives a 64-bit seed from
 * KeySource and turns it into the DES key. It then decrypts chunk after chunk into a text array
 * and copies the entries into the slots in a fixed shuffled order. decodeModifiedUtf8 turns each
 * decrypted byte array into a String, and rethrow lets any failure leave the initializer
 * unchecked.
 */
package com.jetbrains.registry;

import com.shared.runtime.keys.source.KeySource;

import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class UuidRegistry {
	public static UUID uuidSlot0;
	public static UUID uuidSlot1;
	public static UUID uuidSlot2;
	public static UUID uuidSlot3;
	public static UUID uuidSlot4;
	public static UUID uuidSlot5;
	public static UUID uuidSlot6;
	public static UUID uuidSlot7;
	public static UUID uuidSlot8;
	public static UUID uuidSlot9;
	public static UUID uuidSlot10;
	public static UUID uuidSlot11;
	public static UUID uuidSlot12;
	public static UUID uuidSlot13;

	static {
		try {
			// The KeySource result XORed with a constant supplies all 64 bits of the DES key.
			long seed = KeySource.create(2276187275722986907L, -1505682432087995042L, null).derive(202491476690684L) ^ 0x15358362faaL;
			if (getKeyBlock() != null) {
				setKeyBlock(new int[4]);
			}
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
			// DES key bytes are the seed in big-endian order
			byte[] key = new byte[8];
			key[0] = (byte) (seed >>> 56);
			for (int i = 1; i < 8; ++i) {
				// Shifting left by i*8 and then right by 56 isolates byte i; for example, i=1
				// yields bits 55..48.
				key[i] = (byte) ((seed << i * 8) >>> 56);
			}
			DESKeySpec keySpec = new DESKeySpec(key);
			IvParameterSpec ivParameter = new IvParameterSpec(new byte[8]);
			// doFinal resets the cipher to this initialized state, so one cipher decrypts every
			// chunk.
			cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(keySpec), ivParameter);
			// The two loops together fill this array; the slot assignments read indices 0 through
			// 13.
			final String[] texts = new String[14];
			int count = 0;

			// each chunk is decrypted separately; the char after a chunk gives the next chunk's length
			String chunks = "";
			int length = chunks.length();
			int chunkLength = 40;
			for (int j = -1; ; ) {
				// ++j steps past the length char, and ISO-8859-1 turns each char from 0 to 255
				// into exactly one byte for the cipher.
				String decrypted = decodeModifiedUtf8(cipher.doFinal(chunks.substring(++j, j + chunkLength).getBytes("ISO-8859-1"))).intern();
				texts[count++] = decrypted;
				j += chunkLength;
				if (j >= length) break;
				chunkLength = chunks.charAt(j);
			}

			// The second pass keeps filling texts from where count stopped.
			chunks = "";
			length = chunks.length();
			chunkLength = 40;
			for (int j = -1; ; ) {
				String decrypted = decodeModifiedUtf8(cipher.doFinal(chunks.substring(++j, j + chunkLength).getBytes("ISO-8859-1"))).intern();
				texts[count++] = decrypted;
				j += chunkLength;
				if (j >= length) break;
				chunkLength = chunks.charAt(j);
			}

			// The slots take texts in a fixed permutation; a malformed text makes UUID.fromString
			// throw, and that error ends initialization.
			uuidSlot0 = UUID.fromString(texts[5]);
			uuidSlot1 = UUID.fromString(texts[12]);
			uuidSlot2 = UUID.fromString(texts[2]);
			uuidSlot3 = UUID.fromString(texts[9]);
			uuidSlot4 = UUID.fromString(texts[6]);
			uuidSlot5 = UUID.fromString(texts[3]);
			uuidSlot6 = UUID.fromString(texts[0]);
			uuidSlot7 = UUID.fromString(texts[13]);
			uuidSlot8 = UUID.fromString(texts[1]);
			uuidSlot9 = UUID.fromString(texts[7]);
			uuidSlot10 = UUID.fromString(texts[10]);
			uuidSlot11 = UUID.fromString(texts[8]);
			uuidSlot12 = UUID.fromString(texts[4]);
			uuidSlot13 = UUID.fromString(texts[11]);
		} catch (Throwable e) {
			// rethrow never returns; a RuntimeException escaping here reaches callers wrapped in
			// ExceptionInInitializerError.
			throw rethrow(e);
		}
	}

	public static void setKeyBlock(int[] keyBlock) {
		UuidRegistry.keyBlock = keyBlock;
	}

	public static int[] getKeyBlock() {
		return keyBlock;
	}

	/**
	 * Starts null and holds whatever array setKeyBlock last stored.
	 */
	private static int[] keyBlock;

	/**
	 * Worked example: the bytes C3 A9 give c=0xC3, so (0x03<<6)|0x29 = 0xE9.
	 */
	private static String decodeModifiedUtf8(byte[] utf) {
		int s = 0;
		int length = utf.length;
		char[] charr = new char[length];

		for (int count = 0; count < length; count++) {
			int c = utf[count] & 0xFF;
			if (c < 192) {
				charr[s++] = (char) c;
			} else if (c < 224) {
				charr[s++] = (char) (((c & 0x1F) << 6) | (utf[++count] & 0x3F));
			} else if (count < length - 2) {
				charr[s++] = (char) (((c & 0x0F) << 12) |
						((utf[++count] & 0x3F) << 6) |
						(utf[++count] & 0x3F));
			}
		}
		// s never exceeds length, so only the filled prefix becomes the String.
		return new String(charr, 0, s);
	}

	// throws any Throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased, so the original Throwable is thrown unchanged.
		throw (T) thrown;
	}
}
