/* Stand-in for the platform class, written from this project's calls. */
package kd.bos.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric encryption with the JDK: the key is the base64 of length bits, the result base64.
 */
public class MultiEncrypters {

    private static final List<AlgorithmDesc> ALGORITHMS = List.of(
            new AlgorithmDesc("AES/ECB/PKCS5Padding", List.of(128, 192, 256)),
            new AlgorithmDesc("DESede/ECB/PKCS5Padding", List.of(192)));

    public static List<AlgorithmDesc> getAllAlgorithm() {
        return ALGORITHMS;
    }

    public static Cipher getCipher(String algorithm) {
        try {
            return Cipher.getInstance(algorithm);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public static String encrypt(String algorithm, String key, int length, String data) {
        return encrypt(getCipher(algorithm), key, length, data);
    }

    public static String decrypt(String algorithm, String key, int length, String data) {
        return decrypt(getCipher(algorithm), key, length, data);
    }

    public static String encrypt(Cipher cipher, String key, int length, String data) {
        byte[] out = run(cipher, Cipher.ENCRYPT_MODE, key, length, data.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(out);
    }

    public static String decrypt(Cipher cipher, String key, int length, String data) {
        byte[] out = run(cipher, Cipher.DECRYPT_MODE, key, length, Base64.getDecoder().decode(data));
        return new String(out, StandardCharsets.UTF_8);
    }

    private static byte[] run(Cipher cipher, int mode, String key, int length, byte[] data) {
        byte[] keyBytes = Base64.getDecoder().decode(key);
        if (keyBytes.length * 8 != length) {
            throw new IllegalArgumentException("key has " + keyBytes.length * 8 + " bits, expected " + length);
        }
        String name = cipher.getAlgorithm().split("/")[0];
        try {
            cipher.init(mode, new SecretKeySpec(keyBytes, name));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
