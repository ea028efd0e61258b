/*
 * Hands out strings from a table of DES-encrypted entries, decrypting each one on first use and
 * caching it. The static block uses a key derived from the class key to decrypt two runs of
 * length-prefixed chunks into the encrypted table. getString combines a selector and two int key
 * halves with the class key and picks a per-entry index seed and key mask. decryptString derives
 * the slot index and DES key from that, so both depend on the caller's key, then decrypts with
 * per-thread cipher objects and stores the result.
 */
package com.app.core.util;

import com.bits.tree.BitHashNode;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ErrorStrings
{
	private final static long key = BitHashNode.join(6532548879751386311L, 3831579802217219742L, null).mix(227673121837047L);

	private static final String[] encryptedStrings;
	private static final String[] decryptedStrings;
	/**
	 * Keyed by thread id, so each thread initializes its own Cipher and never re-keys another
	 * thread's.
	 */
	private static final Map cipherCache = new HashMap(13); // thread id -> Object[] {cipher, keyFactory, algParams}

	static {
		try {
			long key = ErrorStrings.key ^ 0x70e74db82f9aL;

			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte)(key >>> 56);
			for (int i=1; i<8; i++) keyBytes[i] = (byte)(key << i*8 >>> 56);
			cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(
				new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

			// Nine slots, filled in order by the two chunk loops below.
			String[] strings = new String[9];
			int count = 0;

			// chunks follow one another, each after a char holding its length
			String chunks = "";
			int length = chunks.length();
			char chunkLength = ' ';
			// pos starts at -1 so each pos++ steps past a length char. The first chunk's length is
			// the initial char and each later length is read where the previous chunk ended: with
			// the initial 32, chars 0-31 are read, the length char sits at 32, and the next chunk
			// starts at 33.
			int pos = -1;
			while (true) {
				pos++;
				strings[count++] = decode(cipher.doFinal(chunks.substring(pos, pos + chunkLength).getBytes("ISO-8859-1"))).intern();
				// Stops once pos reaches or passes the end, so the last chunk needs no trailing
				// length char.
				if ((pos += chunkLength) >= length) break;
				chunkLength = chunks.charAt(pos);
			}

			String moreChunks = "";
			int moreLength = moreChunks.length();
			char moreChunkLength = ' ';
			int morePos = -1;
			while (true) {
				morePos++;
				strings[count++] = decode(cipher.doFinal(moreChunks.substring(morePos, morePos + moreChunkLength).getBytes("ISO-8859-1"))).intern();
				if ((morePos += moreChunkLength) >= moreLength) break;
				moreChunkLength = moreChunks.charAt(morePos);
			}

			encryptedStrings = strings;
			// Starts all null; decryptString fills slots lazily.
			decryptedStrings = new String[9];
		}
		catch (Throwable e) {
			throw rethrow(e);
		}
	}

	public static String getString (int i, int key1, int key2) {
		// key1 becomes the high 32 bits and key2 the low 32; the <<32>>>32 clears key2's sign
		// extension, so key1=1, key2=-1 give 0x00000001FFFFFFFF.
		long key = ((long)key1 << 32 | (long)key2 << 32 >>> 32) ^ ErrorStrings.key;

		try {
			// Selectors 0-7 each have their own index seed and key mask; any other selector falls
			// through to the exception below.
			switch (i) {
				case 0 : return decryptString(13109, 0x73288051db85d1afL ^ key);
				case 1 : return decryptString(1148, 0x7d59541915bf66eeL ^ key);
				case 2 : return decryptString(26745, 0x627b8155aa438aedL ^ key);
				case 3 : return decryptString(27774, 0x5978a2517edd0eedL ^ key);
				case 4 : return decryptString(27734, 0x2799bc8847418ec7L ^ key);
				case 5 : return decryptString(31728, 0x4bddd125c7739965L ^ key);
				case 6 : return decryptString(5313, 0x4147c55baced7651L ^ key);
				case 7 : return decryptString(9618, 0x67edc33b264c705L ^ key);
				default : break;
			}
		}
		catch (IllegalArgumentException e) {
			// Rethrows the same exception unchanged.
			throw passThrough(e);
		}
		// The message for an unknown selector is itself a table entry, with the selector appended.
		throw new IllegalArgumentException(decryptString(18142, 0x3edb5cba4475a448L ^ key) + i);
	}

	private static IllegalArgumentException passThrough (IllegalArgumentException e) {
		return e;
	}

	// decodes one-, two- and three-byte UTF-8 style sequences
	private static String decode (byte[] bytes) {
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

	private static final String decryptString (int i, long key) {
		try {
			// The slot is the seed XOR the key's low 15 bits XOR a constant. A result outside 0-8
			// throws ArrayIndexOutOfBoundsException, which rethrow passes on as is.
			i = i ^(int)(key&0x7fff) ^0x357e;

			// Decrypts only on a slot's first use; later calls return the cached string.
			if (decryptedStrings[i] == null) {
				Object[] ciphers = null;
				try {
					Long threadId = Thread.currentThread().getId();
					ciphers = (Object[])cipherCache.get(threadId);
					if (ciphers == null) {
						ciphers = new Object[] {
							Cipher.getInstance("DES/CBC/PKCS5Padding"), 
							SecretKeyFactory.getInstance("DES"), 
							new IvParameterSpec(new byte[8]),
						};
						// Stored so later misses on the same thread reuse these objects.
						cipherCache.put(threadId, ciphers);
					}
				}
				catch (Exception e) { throw new RuntimeException("", e); }

				byte[] keyBytes = new byte[8];

				keyBytes[0] = (byte)(key >>> 56);
				// Uses the same most-significant-first byte layout as the static block.
				for (int j=1; j < 8; j++) keyBytes[j] = (byte)(key << j * 8 >>> 56);

				DESKeySpec desKeySpec = new DESKeySpec(keyBytes);

				// Each entry has its own key, so the thread's cipher is re-keyed on every miss
				// before doFinal.
				SecretKey secretKey = ((SecretKeyFactory)ciphers[1]).generateSecret(desKeySpec);

				((Cipher)ciphers[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec)ciphers[2]);

				// ISO-8859-1 maps each char 0-255 to one byte, recovering the raw ciphertext from
				// the String.
				byte[] bytes = encryptedStrings[i].getBytes("ISO-8859-1");
				String s = decode(((Cipher)ciphers[0]).doFinal(bytes));

				decryptedStrings[i] = s;

			}

			return decryptedStrings[i];
		}
		catch (Throwable e) {
			// Any failure, checked or not, leaves with its original type.
			throw rethrow(e);
		}
	}

	private static <T extends Throwable> RuntimeException rethrow (Throwable thrown) throws T {
		throw (T) thrown;
	}
}
