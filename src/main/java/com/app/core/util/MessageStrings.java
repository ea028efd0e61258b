/*
 * Serves decrypted strings from a table of ten DES-encrypted entries, caching each one after its
 * first decryption. When the class loads, the static block decrypts two runs of length-prefixed
 * chunks with a key derived from the class key. getString takes a selector and a single long key,
 * XORs the key with the class key, and picks an index seed and mask for that selector.
 * decryptString turns these into a slot index and a DES key, re-keys a per-thread cipher, decrypts
 * the entry and stores the plain string.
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

public class MessageStrings
{
	private final static long key = BitHashNode.join(2208136085955127852L, 8685633955573439778L, null).mix(208370689876430L);

	private static final String[] encryptedStrings;
	private static final String[] decryptedStrings;
	/**
	 * Per-thread cipher, key factory and IV, looked up by thread id on each cache miss.
	 */
	private static final Map cipherCache = new HashMap(13); // thread id -> Object[] {cipher, keyFactory, algParams}

	static {
		try {
			long key = MessageStrings.key ^ 0x2c70841a7672L;

			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte)(key >>> 56);
			for (int i=1; i<8; i++) keyBytes[i] = (byte)(key << i*8 >>> 56);
			cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(
				new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

			// Ten slots, filled in order by the two chunk loops.
			String[] strings = new String[10];
			int count = 0;

			// chunks follow one another, each after a char holding its length
			String chunks = "";
			int length = chunks.length();
			// The first chunk is 16 bytes, two DES blocks. Each later length is the char found
			// where the previous chunk ended.
			char chunkLength = '\u0010';
			int pos = -1;
			while (true) {
				pos++;
				strings[count++] = decode(cipher.doFinal(chunks.substring(pos, pos + chunkLength).getBytes("ISO-8859-1"))).intern();
				// Ends once pos reaches or passes the end; otherwise the char at pos gives the
				// next chunk's length, and the next pos++ skips it.
				if ((pos += chunkLength) >= length) break;
				chunkLength = chunks.charAt(pos);
			}

			String moreChunks = "";
			int moreLength = moreChunks.length();
			char moreChunkLength = '\u0010';
			int morePos = -1;
			while (true) {
				morePos++;
				strings[count++] = decode(cipher.doFinal(moreChunks.substring(morePos, morePos + moreChunkLength).getBytes("ISO-8859-1"))).intern();
				if ((morePos += moreChunkLength) >= moreLength) break;
				moreChunkLength = moreChunks.charAt(morePos);
			}

			encryptedStrings = strings;
			// Starts empty; slots are filled on first request.
			decryptedStrings = new String[10];
		}
		catch (Throwable e) {
			throw rethrow(e);
		}
	}

	public static String getString (int i, long key) {
		// Unlike the two-int form in ErrorStrings, the caller's key is a single long XOR-ed
		// directly with the class key.
		key = MessageStrings.key ^ key;

		try {
			// Only selectors 1 and 4 through 11 are mapped; 0, 2, 3 and anything else reach the
			// exception below.
			switch (i) {
				case 1 : return decryptString(20022, 0x38c38f3eff2acbf3L ^ key);
				case 4 : return decryptString(13321, 0x22db9bca656fb1cfL ^ key);
				case 5 : return decryptString(8395, 0x1a83468318cf250fL ^ key);
				case 6 : return decryptString(26250, 0x7f4d3d646a1634bL ^ key);
				case 7 : return decryptString(32363, 0xaeafd83bf39fbabL ^ key);
				case 8 : return decryptString(18198, 0x2c5dedbc0864c2d4L ^ key);
				case 9 : return decryptString(30008, 0x24edaab14eb870fbL ^ key);
				case 10 : return decryptString(29674, 0x2529f4f3a8b4f627L ^ key);
				case 11 : return decryptString(32520, 0x7c60d3b39292facfL ^ key);
				default : break;
			}
		}
		catch (IllegalArgumentException e) {
			throw passThrough(e);
		}
		// The text for an unknown selector comes from the table too, followed by the selector
		// number.
		throw new IllegalArgumentException(decryptString(20025, 0x209dde9069db4bf5L ^ key) + i);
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
			// The slot is the seed XOR the key's low 15 bits XOR 0x7232; an index outside 0-9
			// throws, and rethrow passes that on.
			i = i ^(int)(key&0x7fff) ^0x7232;

			// A null slot means this entry has not been decrypted yet.
			if (decryptedStrings[i] == null) {
				Object[] ciphers = null;
				try {
					Long threadId = Thread.currentThread().getId();
					ciphers = (Object[])cipherCache.get(threadId);
					// The first miss on a thread creates its cipher objects; later misses reuse
					// them.
					if (ciphers == null) {
						ciphers = new Object[] {
							Cipher.getInstance("DES/CBC/PKCS5Padding"), 
							SecretKeyFactory.getInstance("DES"), 
							new IvParameterSpec(new byte[8]),
						};
						cipherCache.put(threadId, ciphers);
					}
				}
				catch (Exception e) { throw new RuntimeException("", e); }

				byte[] keyBytes = new byte[8];

				keyBytes[0] = (byte)(key >>> 56);
				// Eight key bytes, most significant first, as in the static block.
				for (int j=1; j < 8; j++) keyBytes[j] = (byte)(key << j * 8 >>> 56);

				DESKeySpec desKeySpec = new DESKeySpec(keyBytes);

				// The cipher is re-initialized for every entry because each entry has its own key.
				SecretKey secretKey = ((SecretKeyFactory)ciphers[1]).generateSecret(desKeySpec);

				((Cipher)ciphers[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec)ciphers[2]);

				// ISO-8859-1 turns each stored char back into the single byte it encodes.
				byte[] bytes = encryptedStrings[i].getBytes("ISO-8859-1");
				String s = decode(((Cipher)ciphers[0]).doFinal(bytes));

				decryptedStrings[i] = s;

			}

			return decryptedStrings[i];
		}
		catch (Throwable e) {
			// Failures of any type propagate unchanged.
			throw rethrow(e);
		}
	}

	private static <T extends Throwable> RuntimeException rethrow (Throwable thrown) throws T {
		throw (T) thrown;
	}
}
