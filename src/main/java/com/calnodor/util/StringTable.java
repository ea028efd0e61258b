/*
 * Returns text strings selected by a table number and a caller-supplied long, decrypting each on
 * first use. At class load the static block decrypts two blobs of length-prefixed chunks with a
 * class-wide DES key and stores the results in the ten-slot strings array. getString turns the
 * table number into a fixed index and a per-call key; decryptString derives a slot from both,
 * decrypts that entry a second time with the per-call key, and caches the decoded text. Cipher
 * objects are kept per thread id and re-initialized for each decryption.
 */
package com.calnodor.util;

import com.a.d.c.strings.HashedKey;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class StringTable {

    public static String getString(final long text, final int table) {
        try {
            switch (table) {
                case 1 :
                    // Each case passes a fixed index and a key built by XORing the class key, the
                    // caller's value and a per-case constant; decryptString derives the array slot
                    // from both.
                    return decryptString(10787, key ^ text ^ 0x12b01aaf2318330L);
                case 4 :
                    return decryptString(31803, key ^ text ^ 0x2968d745535c552eL);
                case 5 :
                    return decryptString(17858, key ^ text ^ 0x7b69137a8dcaecd0L);
                case 6 :
                    return decryptString(30190, key ^ text ^ 0x5bf4c36273f25cf0L);
                case 7 :
                    return decryptString(12425, key ^ text ^ 0x240d69d5ee20199fL);
                case 8 :
                    return decryptString(20682, key ^ text ^ 0x5454dd66b2579d5L);
                case 9 :
                    return decryptString(20862, key ^ text ^ 0x33bd72475f61f86eL);
                case 10 :
                    return decryptString(22299, key ^ text ^ 0x2b4e5f105f1d7e0fL);
                case 11 :
                    return decryptString(10100, key ^ text ^ 0x2ba9a22097ec0e63L);
                default :
                    // Table numbers without a case, including 2, 3 and anything above 11, throw
                    // with a decrypted message followed by the number itself.
                    throw new java.lang.IllegalArgumentException(decryptString(15482, key ^ text ^ 0x8ade1e6646e956bL) + table);
            }
        } catch (final IllegalArgumentException iae) {
            throw unwrapError(iae);
        }
    }

    private static final long key = HashedKey.create(2010948079846803077L, 3700201082048473578L, null).derive(110431012632983L);

    private static IllegalArgumentException unwrapError(final IllegalArgumentException e) {
        return e;
    }

    private static String decodeUtf8(final byte[] ba) {
    	int index = 0;
        final char[] ca = new char[ba.length];
        for (int pos = 0, l = ca.length; pos < l; pos++) {
            final int b = (ba[pos] & 0xff);
            // Example: bytes 0xC3 0xA9 give (0x03 << 6) | 0x29 = 0xE9, and 0xE2 0x82 0xAC give
            // 0x2000 | 0x80 | 0x2C = 0x20AC.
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
    private final static String[] strings;
    private final static String[] cache;
    static {
    	try {
    		final long key2 = key ^ 0x59c093758b4eL;
    		final Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
    		final SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
    		final byte [] keyBytes8 = new byte[8];
    		for(int i=0;i<8;i++) keyBytes8[i] = (byte)(key2 << (8 * i) >>> 56);
    		cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes8)), new IvParameterSpec(new byte[8]));
    		final String[] decoded = new String[10];
    		int count = 0;
    		// Each chunk is followed by the length of the next one
    		final String data = "";
    		final int dataLength = "".length();
    		// The first chunk's length is fixed at 24, and pos starts at -1 so the increment at
    		// the loop top steps past each length char: the first chunk is chars 0–23, the next
    		// length sits at 24 and the next chunk begins at 25.
    		char chunkLength = '\u0018';
    		int pos = -1;
    		while (true) {
    			pos++;
    			// ISO-8859-1 maps each char 0–255 to one byte, so the string carries the
    			// ciphertext bytes unchanged.
    			decoded[count++] = decodeUtf8(cipher.doFinal(data.substring(pos, pos + chunkLength).getBytes("ISO-8859-1"))).intern();
    			if ((pos += chunkLength) >= dataLength) {
    				break;
    			}
    			chunkLength = data.charAt(pos);
    		}
    		final String data2 = "";
    		final int dataLength2 = "".length();
    		char chunkLength2 = '\u0018';
    		int pos2 = -1;
    		while (true) {
    			pos2++;
    			// Entries from the second blob continue at count, after those of the first, so
    			// both blobs together must yield no more than the ten chunks decoded can hold.
    			decoded[count++] = decodeUtf8(cipher.doFinal(data2.substring(pos2, pos2 + chunkLength2).getBytes("ISO-8859-1"))).intern();
    			if ((pos2 += chunkLength2) >= dataLength2) {
    				break;
    			}
    			chunkLength2 = data2.charAt(pos2);
    		}
    		strings = decoded;
    		cache = new String[10];
    	} catch (final Throwable t) {throw rethrow(t);} }
    private static String decryptString(final int index, final long key) {
		try {
			// The slot comes from index, the low 15 bits of key and a constant; it must land in
			// 0–9 because strings and cache each hold ten entries.
			final int index2 = index ^ ((int)(key & 0x7FFF)) ^ 0x1CBD;
			// Each slot is decrypted on first use and the decoded text is returned from the cache
			// after that.
			if (cache[index2] == null) {
				Object [] objects;
				try {
					final Long tid = Thread.currentThread().getId();
					// One Cipher, SecretKeyFactory and zero IV are kept per thread id, and the
					// cipher is re-initialized with the caller's key on every cache miss.
					objects = (Object[]) threadCiphers.get(tid);
					if (objects == null) {
						objects = new Object[]{Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8])};
						threadCiphers.put(tid, objects);
					}
				} catch (final Exception e) {throw new RuntimeException("", e);}
				final byte [] keyBytes8 = new byte[8];
				for(int i=0;i<8;i++) keyBytes8[i] = (byte)(key << (8 * i) >>> 56);
				final DESKeySpec keySpec = new DESKeySpec(keyBytes8);
				SecretKey key2 = ((SecretKeyFactory)objects[1]).generateSecret(keySpec);
				((Cipher)objects[0]).init(javax.crypto.Cipher.DECRYPT_MODE, key2, (IvParameterSpec)objects[2]);
				final byte[] bytes = strings[index2].getBytes("ISO-8859-1");
				cache[index2] = decodeUtf8(((Cipher)objects[0]).doFinal(bytes));
			}
			return cache[index2];
		} catch (final Throwable t) {throw rethrow(t);}
	}
    /**
     * Assigned after the static block in textual order, so it is still null while that block runs;
     * decryptString can only be used once class loading has finished.
     */
    private static final Map threadCiphers = new HashMap(13);
}
