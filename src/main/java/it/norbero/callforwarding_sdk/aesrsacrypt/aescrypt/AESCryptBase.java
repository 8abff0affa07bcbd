/*
 * Runs one AES encryption or decryption per call with a new JCE Cipher, so calls share no state.
 * The mode argument is a full transformation such as AES/CBC/PKCS5Padding. Every variant passes an
 * IvParameterSpec, so the mode must accept an IV. The String overloads encode key and IV as UTF-8
 * and delegate to the byte[] methods, where the cipher work happens.
 */
package it.norbero.callforwarding_sdk.aesrsacrypt.aescrypt;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESCryptBase {

    /**
     * The key's UTF-8 byte count must be 16, 24 or 32, and a CBC IV must be 16 bytes, or
     * cipher.init throws; a 32-character ASCII key gives AES-256.
     */
    public static String encryptToBase64(String data, String mode, String key, String iv) throws Exception {
        return new String(Base64.encode(encrypt(data.getBytes(StandardCharsets.UTF_8), mode, key.getBytes(StandardCharsets.UTF_8), iv.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP), StandardCharsets.UTF_8);
    }

    public static String decryptFromBase64(String data, String mode, String key, String iv) throws Exception {
        return new String(decrypt(Base64.decode(data.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), mode, key.getBytes(StandardCharsets.UTF_8), iv.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    }

    public static String encrypt(String data, String mode, String key, String iv) throws Exception {
        return new String(encrypt(data.getBytes(StandardCharsets.UTF_8), mode, key.getBytes(StandardCharsets.UTF_8), iv.getBytes(StandardCharsets.UTF_8)), StandardCharsets.ISO_8859_1);
    }

    public static String decrypt(String data, String mode, String key, String iv) throws Exception {
        return new String(decrypt(data.getBytes(StandardCharsets.ISO_8859_1), mode, key.getBytes(StandardCharsets.UTF_8), iv.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    }

    public static byte[] encrypt(byte[] data, String mode, byte[] key, byte[] iv) throws Exception {
        IvParameterSpec ivParams = new IvParameterSpec(iv);
        
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance(mode);
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParams);

        // doFinal handles the whole input at once. With PKCS5Padding a 5-byte input becomes one
        // 16-byte block, and decryption throws BadPaddingException when the final block's padding
        // does not check out, as with a wrong key.
        return cipher.doFinal(data);
    }

    public static byte[] decrypt(byte[] data, String mode, byte[] key, byte[] iv) throws Exception {
        IvParameterSpec ivParams = new IvParameterSpec(iv);

        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance(mode);
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParams);

        return cipher.doFinal(data);
    }

}
