/*
 * Holds an AES transformation name, key and IV, and passes them to AESCryptBase on each encrypt or
 * decrypt call. Results come back as raw bytes, Base64 text or ISO-8859-1 text. The fields are
 * read at the moment of each call, so they must be set through the constructor or the setters
 * first. Two static helpers fill new keys and IVs from SecureRandom.
 */
package it.norbero.callforwarding_sdk.aesrsacrypt.aescrypt;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

public class AESCrypt {

    private String mode;
    private byte[] key;
    private byte[] iv;

    public AESCrypt() {
    }

    public AESCrypt(String mode, byte[] key, byte[] iv) {
        this.mode = mode;
        this.key = key;
        this.iv = iv;
    }


    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public byte[] getKey() {
        return key;
    }

    public void setKey(byte[] key) {
        this.key = key;
    }

    public byte[] getIv() {
        return iv;
    }

    public void setIv(byte[] iv) {
        this.iv = iv;
    }

    /**
     * NO_WRAP keeps the Base64 on one line with no line breaks, and decryptFromBase64 decodes with
     * the same flag.
     */
    public String encryptToBase64(String data) throws Exception {
        return new String(Base64.encode(encrypt(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP), StandardCharsets.UTF_8);
    }

    public String decryptFromBase64(String data) throws Exception {
        return new String(decrypt(Base64.decode(data.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    /**
     * ISO-8859-1 maps each of the 256 byte values to exactly one char. This lets decrypt(String)
     * turn the string back into the identical ciphertext bytes, which UTF-8 could not do for
     * arbitrary bytes.
     */
    public String encrypt(String data) throws Exception {
        return new String(encrypt(data.getBytes(StandardCharsets.UTF_8)), StandardCharsets.ISO_8859_1);
    }

    public String decrypt(String data) throws Exception {
        return new String(decrypt(data.getBytes(StandardCharsets.ISO_8859_1)), StandardCharsets.UTF_8);
    }

    public byte[] encrypt(byte[] data) throws Exception {
        return AESCryptBase.encrypt(data, this.mode, this.key, this.iv);
    }

    public byte[] decrypt(byte[] data) throws Exception {
        return AESCryptBase.decrypt(data, this.mode, this.key, this.iv);
    }

    public static byte[] generateRandomKey(int len) {
        // Fill the key with random bytes
        SecureRandom random = new SecureRandom();
        byte[] key = new byte[len];
        random.nextBytes(key);
        return key;
    }

    public static byte[] generateRandomIV() {
        // Fill the IV with random bytes
        SecureRandom random = new SecureRandom();
        byte[] iv = new byte[16]; // AES IV size is fixed to 16 bytes
        random.nextBytes(iv);
        return iv;
    }

}
