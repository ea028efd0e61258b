/*
 * An RSA cipher engine built around a BlindingEngine. init2 configures the engine and picks the
 * key and random source. transform turns input bytes into a BigInteger, processes it and converts
 * the result back to bytes. For a private key with an exponent, the processing is blinded with a
 * random factor and checked afterwards. BigInteger operations are reached through MethodResolver
 * by numeric id and the caller's token. Error text comes from lookupString, which decrypts entries
 * of keyStrings on demand. The static contexts array starts null and is filled after the first
 * transform, and a non-null value changes how later init2 and transform calls behave.
 */
package com.jetbrains.crypto.rsa;

import com.a.d.c.strings.HashedKey;
import com.runtime.support.protection.strings.MethodResolver;
import com.jetbrains.shaded.security.provider.core.crypto.params.AsymmetricKeyParameters;
import com.jetbrains.shaded.security.provider.core.crypto.params.PrivateKeyParameters;
import com.jetbrains.shaded.security.provider.core.crypto.params.KeyParametersWithRandom;
import com.jetbrains.shaded.security.provider.core.crypto.SecureRandomFactory;
import com.jetbrains.shaded.security.provider.core.crypto.CipherParameters;
import com.jetbrains.shaded.security.provider.core.crypto.CipherEngine;
import com.jetbrains.shaded.security.provider.core.context.RsaKeyContext;
import com.jetbrains.shaded.security.provider.core.util.BigIntegerRanges;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class SecureCipher implements CipherEngine {

    private static final BigInteger modulus;
    /**
     * Holds the mode and parameters given to init2 and performs the block conversion and core
     * processing.
     */
    private BlindingEngine engine = new BlindingEngine();
    private AsymmetricKeyParameters key;
    private SecureRandom random;
    private static RsaKeyContext[] contexts;
    private static final String[] keyStrings;
    private static final String[] decodedStrings;
    /**
     * Maps thread ids to that thread's Cipher, SecretKeyFactory and IV, so Cipher instances are
     * not re-initialized across threads.
     */
    private static final Map threadCache;

    @Override
    public void init2(boolean forEncryption, long token, CipherParameters params) {
        // The contexts array is read before the engine is initialized, so the branch taken depends
        // on its state at entry.
        RsaKeyContext[] currentContexts = getContexts();
        this.engine.init(forEncryption, params);
        boolean usePrivateRandom = params instanceof KeyParametersWithRandom;

        // While contexts is null, the key is taken from params, unwrapping
        // KeyParametersWithRandom. A supplied random is kept only for a private key, and a bare
        // private key gets a fresh SecureRandom from SecureRandomFactory.
        if (currentContexts == null) {
            if (usePrivateRandom) {
                KeyParametersWithRandom withRandom = (KeyParametersWithRandom) params;
                this.key = (AsymmetricKeyParameters) withRandom.getParameters();
                if (this.key instanceof PrivateKeyParameters) {
                    this.random = withRandom.getRandom();
                } else {
                    this.random = null;
                }
                return;
            }

            this.key = (AsymmetricKeyParameters) params;
            usePrivateRandom = this.key instanceof PrivateKeyParameters;
        }

        if (usePrivateRandom) {
            this.random = SecureRandomFactory.create();
            if (currentContexts == null) {
                return;
            }
        }

        // When contexts is non-null, key is not reassigned and random always ends as null.
        this.random = null;
    }

    @Override
    public int getBlockSize(long token) {
        return this.engine.getBlockSize(token ^ 0x14dee323a9ceL);
    }

    @Override
    public int getOutputLength(short high, int middle, short low) {
        // The three arguments are packed into one long: high fills bits 63 to 48, middle fills
        // bits 47 to 16, and low fills bits 15 to 0. So high 1, middle 0, low 2 gives
        // 0x0001000000000002 before the XOR.
        return this.engine.getOutputLength(((long) high << 48 | (long) middle << 32 >>> 16 | (long) low << 48 >>> 48) ^ 0xad980b0ceeaL);
    }

    @Override
    public byte[] transform(byte[] data, long token, int offset, int length) {
        try {
            // Each engine call gets its own mask, which is token XORed with a distinct constant.
            long inputMask = token ^ 0x788b6e389aceL;
            long processMask = token ^ 0x4291e216fde4L;
            // The 64-bit mask is cut into its top 16 bits, middle 32 bits and low 16 bits, the
            // reverse of the packing in getOutputLength.
            int processHigh = (int) (processMask >>> 48);
            int processMiddle = (int) (processMask << 16 >>> 32);
            int processLow = (int) (processMask << 48 >>> 48);
            long rangeMask = token ^ 0x2f4652fc4971L;
            long outputMask = token ^ 0x39044b3dfa42L;
            int outputHigh = (int) (outputMask >>> 48);
            int outputMiddle = (int) (outputMask << 16 >>> 32);
            int outputLow = (int) (outputMask << 48 >>> 48);
            RsaKeyContext[] currentContexts = getContexts();
            // A missing key is an error only while contexts is null. The message comes from
            // lookupString.
            if (currentContexts == null) {
                if (this.key == null) {
                    throw new IllegalStateException(lookupString(14660, 0x15a9daa1c5d9c2b1L ^ token));
                }
            }

            BigInteger input = this.engine.toInteger(data, inputMask, offset, length);
            BigInteger result;
            // Blinding runs only for a private key whose exponent is present; otherwise the input
            // goes straight to the engine.
            if (currentContexts == null && this.key instanceof PrivateKeyParameters) {
                PrivateKeyParameters privateKey = (PrivateKeyParameters) this.key;
                BigInteger exponent = privateKey.getExponent();
                if (exponent != null) {
                    // Blinded private-key operation, verified against the exponent afterwards.
                    BigInteger keyModulus = privateKey.getModulus();
                    BigInteger lowerBound = modulus;
                    BigInteger upperBound = (BigInteger) MethodResolver.resolve(-7755578779370046996L, token).invoke(keyModulus, MethodResolver.args(modulus));
                    // The blinding factor is drawn from the range between modulus and upperBound,
                    // using the random chosen in init2.
                    BigInteger blindingFactor = BigIntegerRanges.randomBetween(lowerBound, rangeMask, upperBound, this.random);
                    Object blinded = MethodResolver.resolve(-7766322780851462588L, token).invoke(blindingFactor, MethodResolver.args(exponent, keyModulus));
                    blinded = MethodResolver.resolve(-7765923183165072034L, token).invoke(blinded, MethodResolver.args(input));
                    BigInteger blindedInput = (BigInteger) MethodResolver.resolve(-7769376336192648814L, token).invoke(blinded, MethodResolver.args(keyModulus));
                    BigInteger blindedResult = this.engine.process((char) processHigh, blindedInput, processMiddle, processLow);
                    BigInteger inverse = (BigInteger) MethodResolver.resolve(-7763255370602353272L, token).invoke(blindingFactor, MethodResolver.args(keyModulus));
                    Object unblinded = MethodResolver.resolve(-7765923183165072034L, token).invoke(blindedResult, MethodResolver.args(inverse));
                    result = (BigInteger) MethodResolver.resolve(-7769376336192648814L, token).invoke(unblinded, MethodResolver.args(keyModulus));

                    Object check = MethodResolver.resolve(-7766322780851462588L, token).invoke(result, MethodResolver.args(exponent, keyModulus));
                    // If the check against the original input fails, no output is returned.
                    if (!(Boolean) MethodResolver.resolve(-7773672597555264024L, token).invoke(input, MethodResolver.args(check))) {
                        throw new IllegalStateException(lookupString(3605, 0x12d1c03a5c5f75e1L ^ token));
                    }
                } else {
                    result = this.engine.process((char) processHigh, input, processMiddle, processLow);
                }
            } else {
                result = this.engine.process((char) processHigh, input, processMiddle, processLow);
            }

            byte[] output = this.engine.toBytes((char) outputHigh, outputMiddle, result, outputLow);
            // After a successful call, a three-slot contexts array is installed when RsaKeyContext
            // reports none. That switches later calls to the non-null branches.
            if (RsaKeyContext.getContexts() == null) {
                setContexts(new RsaKeyContext[3]);
            }

            return output;
        } catch (InvocationTargetException failure) {
            // Unwrapping gives the caller the exception thrown inside the resolved method rather
            // than the reflection wrapper.
            throw rethrow(failure.getTargetException());
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }


    public static void setContexts(RsaKeyContext[] newContexts) {
        contexts = newContexts;
    }

    public static RsaKeyContext[] getContexts() {
        return contexts;
    }

    static {
        try {
            // The DES key for the packed strings comes from a HashedKey result XORed with a
            // constant. The same seed also resolves the factory method below.
            long seed = HashedKey.get(-2955541722356599676L, -2242506184767096171L, null).mix(7544994519696L) ^ 0x3de3451d7799L;
            threadCache = new HashMap<>(13);
            setContexts(null);
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);

            for (int index = 1; index < 8; ++index) {
                keyBytes[index] = (byte) (seed << index * 8 >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // The packed text holds length-prefixed encrypted chunks.
            String[] strings = new String[2];
            int count = 0;
            String packed = "";
            int packedLength = "".length();
            // The first chunk is 72 chars long, 'H' being char 72. Each later chunk's length is
            // the single char just after the previous chunk, which position++ then skips.
            char chunkLength = 'H';
            int position = -1;
            while (true) {
                position++;
                String decoded = decodeBytes(cipher.doFinal(packed.substring(position, position + chunkLength).getBytes("ISO-8859-1"))).intern();
                strings[count++] = decoded;
                // The loop stops once position reaches or passes the end of the packed text. The
                // strings array must have a slot for every chunk.
                if ((position += chunkLength) >= packedLength) {
                    break;
                }
                chunkLength = packed.charAt(position);
            }
            keyStrings = strings;
            // This array stays null until lookupString fills a slot on first use.
            decodedStrings = new String[2];

            Object[] valueArgs = MethodResolver.longArgs(1L);
            Method factory = MethodResolver.resolve(3351332369693233160L, seed);
            BigInteger value;
            try {
                value = (BigInteger) factory.invoke(null, valueArgs);
            } catch (InvocationTargetException failure) {
                throw failure.getTargetException();
            }
            // The value comes from a static method resolved by id and invoked with the argument
            // 1L. transform uses it as the lower bound of the blinding range.
            modulus = value;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Decodes the modified UTF-8 bytes produced by the string cipher.
    private static String decodeBytes(byte[] bytes) {
        int count = 0;
        int length;
        char[] chars = new char[length = bytes.length];
        for (int index = 0; index < length; index++) {
            int lead;
            if ((lead = 0xff & bytes[index]) < 192) {
                chars[count++] = (char) lead;
            } else if (lead < 224) {
                char high = (char) ((char) (lead & 0x1f) << 6);
                index++;
                char combined = (char) (high | (char) (bytes[index] & 0x3f));
                chars[count++] = combined;
            } else if (index < length - 2) {
                char high = (char) ((char) (lead & 0xf) << 12);
                index++;
                char middle = (char) (high | (char) (bytes[index] & 0x3f) << 6);
                index++;
                char combined = (char) (middle | (char) (bytes[index] & 0x3f));
                chars[count++] = combined;
            }
        }
        return new String(chars, 0, count);
    }

    private static String lookupString(int index, long mask) throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The slot is recovered as index XOR the low 15 bits of mask XOR 0x6f84, so each caller
        // pairs its index with a mask constant.
        int slot = index ^ (int) (mask & 0x7fffL) ^ 0x6f84;
        // Each slot is decrypted at most once per successful decode; after that the cached string
        // is returned.
        if (decodedStrings[slot] == null) {
            Object[] cache;
            try {
                Long threadId = Thread.currentThread().getId();
                cache = (Object[]) threadCache.get(threadId);
                if (cache == null) {
                    cache = new Object[3];
                    cache[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    cache[1] = SecretKeyFactory.getInstance("DES");
                    cache[2] = new IvParameterSpec(new byte[8]);
                    threadCache.put(threadId, cache);
                }
            } catch (Exception failure) {
                throw new RuntimeException("com/jetbrains/a/a/a/a/a/b/a", failure);
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (mask >>> 56);

            // The DES key is the caller's mask split big-endian into eight bytes, as in the static
            // initializer.
            for (int position = 1; position < 8; ++position) {
                keyBytes[position] = (byte) (mask << position * 8 >>> 56);
            }

            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = ((SecretKeyFactory) cache[1]).generateSecret(keySpec);
            ((Cipher) cache[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) cache[2]);
            byte[] encrypted = keyStrings[slot].getBytes("ISO-8859-1");
            decodedStrings[slot] = decodeBytes(((Cipher) cache[0]).doFinal(encrypted));
        }

        return decodedStrings[slot];
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets any throwable, checked or not, leave a method without a throws
        // clause.
        throw (T) thrown;
    }
}
