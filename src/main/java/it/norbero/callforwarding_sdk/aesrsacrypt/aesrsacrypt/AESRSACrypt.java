/*
 * Wraps text in a hybrid scheme. The text is encrypted with AES-256-CBC under a random key, that
 * key is RSA-encrypted with a public key, and an HMAC-SHA256 of the ciphertext, keyed with the AES
 * key, is appended. encrypt joins version, key length, encrypted key, IV, ciphertext and HMAC into
 * one string. decrypt parses the same layout, recovers the key with the RSA private key, checks
 * the HMAC and only then decrypts. Encryption state is built by initForEncryption and replaced by
 * refreshAesKey, while decryption needs only initForDecryption, because each message carries its
 * own key and IV.
 */
package it.norbero.callforwarding_sdk.aesrsacrypt.aesrsacrypt;

import android.content.Context;
import android.content.res.Resources;
import android.util.Base64;
import android.util.Log;

import it.norbero.callforwarding_sdk.aesrsacrypt.aescrypt.AESCrypt;
import it.norbero.callforwarding_sdk.aesrsacrypt.rsacrypt.RSACrypt;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AESRSACrypt {

    /**
     * Written as two hex digits at the start of each message; decrypt rejects any higher value.
     */
    private static final int VERSION = 1;
    private static final String AESCRYPT_MODE = "AES/CBC/PKCS5Padding";
    private static final int VERSION_SIZE = 2;
    /**
     * Three hex digits cap the Base64 length of the encrypted key at 0xFFF, which is 4095
     * characters.
     */
    private static final int ENCRYPTED_AES_KEY_LENGTH_SIZE = 3;
    /**
     * A 32-byte HMAC-SHA256 in padded Base64 takes 4 * ceil(32 / 3) = 44 characters.
     */
    private static final int HASH_HMAC_BASE64_LENGTH = 44;
    private static final int AES_KEY_LENGTH = 32;
    private static final int AES_IV_LENGTH = 16;
    /**
     * 4 * ceil(16 / 3) = 4 * 6 = 24 Base64 characters for the 16-byte IV, padding included.
     */
    private static final int AES_IV_BASE64_LENGTH = (int)(4 * Math.ceil(((double)AES_IV_LENGTH) / 3.0));

    private boolean deepLogsEnabled = false;
    private boolean initializedForEncryption = false;
    private boolean initializedForDecryption = false;
    /**
     * Holds the current AES key and the IV of the last encrypt call; decrypt never uses it and
     * builds its own AESCrypt from each message.
     */
    private AESCrypt aesCrypt = new AESCrypt();
    /**
     * One RSACrypt serves both directions: initForEncryption loads the public key into it and
     * initForDecryption loads the private key.
     */
    private RSACrypt rsaCrypt = new RSACrypt();
    /**
     * Base64 of the RSA-encrypted current AES key. It is set together with aesCrypt's key, so
     * every message embeds the key it was encrypted with.
     */
    private String encryptedAesKeyToBase64;


    public AESRSACrypt() {
    }


    /**
     * Each init method clears its own flag on entry and sets it only at its end. If either throws,
     * the exception propagates and that direction stays uninitialized.
     */
    public void init(Context context, int rsaPublicKeyResource, int rsaPrivatekeyResource) throws IOException, GeneralSecurityException {

        initForEncryption(context, rsaPublicKeyResource);
        initForDecryption(context, rsaPrivatekeyResource);
        if (initializedForEncryption && initializedForDecryption) {
            return;
        }
        initializedForEncryption = false;
        initializedForDecryption = false;

    }


    /**
     * Each call generates a new random 32-byte key, so calling it again also replaces the key,
     * just as refreshAesKey does.
     */
    public void initForEncryption(Context context, int rsaPublicKeyResource) throws IOException, GeneralSecurityException {
        initializedForEncryption = false;

        // Data is encrypted with a random AES key; the key itself travels
        // RSA-encrypted (with the public key) inside every encrypted message.

        // Secret Key
        // ----------------------------------------------------------
        byte[] decryptedAesKey = AESCrypt.generateRandomKey(AES_KEY_LENGTH);
        // ----------------------------------------------------------

        // AES initialization
        // ----------------------------------------------------------
        aesCrypt.setMode(AESCRYPT_MODE);
        aesCrypt.setKey(decryptedAesKey);
        // ----------------------------------------------------------

        // RSA initialization
        // ----------------------------------------------------------
        if (rsaPublicKeyResource == -1) {
            // An id of -1 is treated as an absent resource and reported before any load is tried.
            throw new Resources.NotFoundException("rsapublickey");
        }
        rsaCrypt.loadPublicKey(context, rsaPublicKeyResource);

        // The RSA result is Base64-encoded once here and reused in every message until the key
        // changes, instead of being encrypted per message.
        byte[] encryptedAesKey = rsaCrypt.encrypt(decryptedAesKey);
        encryptedAesKeyToBase64 = new String(Base64.encode(encryptedAesKey, Base64.NO_WRAP), StandardCharsets.UTF_8);
        // ----------------------------------------------------------

        initializedForEncryption = true;

    }


    public void initForDecryption(Context context, int rsaPrivatekeyResource) throws IOException, GeneralSecurityException {
        initializedForDecryption = false;

        // RSA initialization
        // ----------------------------------------------------------
        if (rsaPrivatekeyResource == -1) {
            throw new Resources.NotFoundException("rsaprivatekey");
        }
        rsaCrypt.loadPrivateKey(context, rsaPrivatekeyResource);
        // ----------------------------------------------------------

        initializedForDecryption = true;
    }


    public void enableDeepLogs(boolean enable) {
        deepLogsEnabled = enable;
    }


    public boolean isInitializedForEncryption() {
        return initializedForEncryption;
    }


    public boolean isInitializedForDecryption() {
        return initializedForDecryption;
    }


    /**
     * Only the encryption side changes. Messages made before the refresh still decrypt, because
     * each one carries its own RSA-encrypted key.
     */
    public void refreshAesKey() throws NotInitializedException, GeneralSecurityException {

        if (deepLogsEnabled) {
            Log.d("[AESRSACrypt]", "Refreshing AES key...");
        }

        if (!initializedForEncryption) {
            Log.e("[AESRSACrypt]", "Not initialized for encryption");
            throw new NotInitializedException();
        }

        byte[] decryptedAesKey = AESCrypt.generateRandomKey(AES_KEY_LENGTH);
        aesCrypt.setKey(decryptedAesKey);

        byte[] encryptedAesKey = rsaCrypt.encrypt(decryptedAesKey);
        encryptedAesKeyToBase64 = new String(Base64.encode(encryptedAesKey, Base64.NO_WRAP), StandardCharsets.UTF_8);

    }


    public String encrypt(String decryptedStr) throws Exception {

        String encryptedStr;

        if (deepLogsEnabled) {
            Log.d("[AESRSACrypt]", "Encrypting data...");
        }

        if (!initializedForEncryption) {
            Log.e("[AESRSACrypt]", "Not initialized for encryption");
            throw new NotInitializedException();
        }

        
        if (deepLogsEnabled) {
            Log.d("[AESRSACrypt]", "encryptedAesKeyToBase64 -> " + encryptedAesKeyToBase64);
        }

        // VERSION 1 gives "01". A 256-byte RSA result would Base64 to 344 characters, which the
        // three-digit format below writes as "158".
        String versionToHex= String.format("%02X", VERSION);

        // Length of the Base64 string of the encrypted AES key
        int encryptedAesKeyLength = encryptedAesKeyToBase64.length();

        // Written as 3 hex digits
        String encryptedAesKeyLengthToHex = String.format("%03X", encryptedAesKeyLength);

        if (deepLogsEnabled) {
            Log.d("[AESRSACrypt]", "encryptedAesKeyLengthToHex -> " + encryptedAesKeyLengthToHex);
        }

        // IV
        // ----------------------------------------------------------
        byte[] aesIV = AESCrypt.generateRandomIV();
        // A new IV for each call is stored on the shared aesCrypt before encrypting, and it
        // travels in the message so decrypt can read it back.
        aesCrypt.setIv(aesIV);

        String aesIVToBase64 = new String(Base64.encode(aesIV, Base64.NO_WRAP), StandardCharsets.UTF_8);
        if (deepLogsEnabled) {
            Log.d("[AESRSACrypt]", "aesIVToBase64 -> " + aesIVToBase64);
        }
        // ----------------------------------------------------------

        // AES encryption
        // ----------------------------------------------------------
        byte[] aesEncrypted = aesCrypt.encrypt(decryptedStr.getBytes(StandardCharsets.UTF_8));

        String aesEncryptedToBase64 = new String(Base64.encode(aesEncrypted, Base64.NO_WRAP), StandardCharsets.UTF_8);
        if (deepLogsEnabled) {
            Log.d("[AESRSACrypt]", "aesEncryptedStrToBase64 -> " + aesEncryptedToBase64);
        }
        // ----------------------------------------------------------

        // Sign
        // ----------------------------------------------------------
        byte[] sign = hashHMAC(aesEncrypted, aesCrypt.getKey());

        // The HMAC covers the raw ciphertext bytes, not their Base64, and is keyed with the AES
        // key; decrypt repeats this after recovering the key through RSA.
        String signToBase64 = new String(Base64.encode(sign, Base64.NO_WRAP), StandardCharsets.UTF_8);
        if (deepLogsEnabled) {
            Log.d("[AESRSACrypt]", "signToBase64 -> " + signToBase64);
        }
        // ----------------------------------------------------------

        encryptedStr = (versionToHex + encryptedAesKeyLengthToHex + encryptedAesKeyToBase64 + aesIVToBase64 + aesEncryptedToBase64 + signToBase64);

        // Layout: 2 hex version chars, 3 hex chars for the key length n, n key chars, 24 IV chars,
        // the ciphertext's Base64, then 44 HMAC chars. For a 5-byte input the ciphertext is one
        // 16-byte block (24 chars), so with n = 344 the total is 2+3+344+24+24+44 = 441
        // characters.
        return encryptedStr;
        
    }


    public String decrypt(String encryptedStr) throws Exception {

        String decryptedStr;

        if (deepLogsEnabled) {
            Log.d("[AESRSACrypt]", "Decrypting data...");
        }

        if (!initializedForDecryption) {
            Log.e("[AESRSACrypt]", "Not initialized for decryption");
            throw new NotInitializedException();
        }

        // The fixed parts alone take 2 + 3 + 24 + 44 = 73 characters, so input of 73 or fewer has
        // no room for a key or ciphertext. A declared key length running past the end makes the
        // later substring calls throw StringIndexOutOfBoundsException.
        if (encryptedStr.length() <= (VERSION_SIZE + ENCRYPTED_AES_KEY_LENGTH_SIZE + AES_IV_BASE64_LENGTH + HASH_HMAC_BASE64_LENGTH)) {
            Log.e("[AESRSACrypt]", "No valid data");
            throw new NoValidDataLength();
        }

        // Version
        // ----------------------------------------------------------
        String extractedVersionHex = encryptedStr.substring(0, VERSION_SIZE);
        // Non-hex characters make parseInt throw NumberFormatException; versions 0 and 1 both
        // pass.
        int extractedVersion = Integer.parseInt(extractedVersionHex, 16);
        if (extractedVersion > VERSION) {
            Log.e("[AESRSACrypt]", "No valid version. Found version " + extractedVersion + ", that is greater than the supported one (" + VERSION + ")");
            throw new NoValidVersion();
        }
        // ----------------------------------------------------------

        // AES Encrypted Key Length
        // ----------------------------------------------------------
        String extractedEncryptedAesKeyLengthToHex = encryptedStr.substring(VERSION_SIZE, VERSION_SIZE + ENCRYPTED_AES_KEY_LENGTH_SIZE);
        // This count marks where the key ends and the IV starts. For example, "158" means 344
        // characters, so the key spans indexes 5 to 349 and the IV spans 349 to 373.
        int extractedEncryptedAesKeyLength = Integer.parseInt(extractedEncryptedAesKeyLengthToHex, 16);
        // ----------------------------------------------------------

        // AES Encrypted Key
        // ----------------------------------------------------------
        String extractedEncryptedAesKeyToBase64 = encryptedStr.substring((VERSION_SIZE + ENCRYPTED_AES_KEY_LENGTH_SIZE), (VERSION_SIZE + ENCRYPTED_AES_KEY_LENGTH_SIZE + extractedEncryptedAesKeyLength));

        // The decoded RSA block yields the AES key, used below both as the HMAC key and for
        // decryption.
        byte[] decryptedAesKey = rsaCrypt.decrypt(Base64.decode(extractedEncryptedAesKeyToBase64.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));

        if (deepLogsEnabled) {
            Log.d("[AESRSACrypt]", "extractedEncryptedAesKeyToBase64 -> " + extractedEncryptedAesKeyToBase64);
        }
        // ----------------------------------------------------------

        // IV
        // ----------------------------------------------------------
        String extractedAesIVToBase64 = encryptedStr.substring((VERSION_SIZE + ENCRYPTED_AES_KEY_LENGTH_SIZE + extractedEncryptedAesKeyLength), (VERSION_SIZE + ENCRYPTED_AES_KEY_LENGTH_SIZE + extractedEncryptedAesKeyLength + AES_IV_BASE64_LENGTH));

        byte[] extractedAesIV = Base64.decode(extractedAesIVToBase64.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        if (deepLogsEnabled) {
            Log.d("[AESRSACrypt]", "extractedAesIV -> " + extractedAesIVToBase64);
        }
        // ----------------------------------------------------------

        // Encrypted Data
        // ----------------------------------------------------------
        String extractedAesEncryptedStrToBase64 = encryptedStr.substring((VERSION_SIZE + ENCRYPTED_AES_KEY_LENGTH_SIZE + extractedEncryptedAesKeyLength + AES_IV_BASE64_LENGTH), (encryptedStr.length() - HASH_HMAC_BASE64_LENGTH));

        // The ciphertext is whatever lies between the IV and the last 44 characters, so its length
        // needs no header field.
        byte[] extractedAesEncryptedStr = Base64.decode(extractedAesEncryptedStrToBase64.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);

        if (deepLogsEnabled) {
            Log.d("[AESRSACrypt]", "extractedAesEncryptedStrToBase64 -> " + extractedAesEncryptedStrToBase64);
        }
        // ----------------------------------------------------------

        // Sign
        // ----------------------------------------------------------
        String extractedSignToBase64 = encryptedStr.substring((encryptedStr.length() - HASH_HMAC_BASE64_LENGTH));

        // The HMAC is recomputed over the decoded ciphertext and compared as Base64 text before
        // any AES work, so altered data is rejected with NoValidSignException and never decrypted.
        byte[] sign = hashHMAC(extractedAesEncryptedStr, decryptedAesKey);
        String signToBase64 = new String(Base64.encode(sign, Base64.NO_WRAP), StandardCharsets.UTF_8);
        if (!extractedSignToBase64.equals(signToBase64)) {
            Log.e("[AESRSACrypt]", "No valid sign");
            throw new NoValidSignException();
        }

        if (deepLogsEnabled) {
            Log.d("[AESRSACrypt]", "extractedSignToBase64 -> " + extractedSignToBase64);
        }
        // ----------------------------------------------------------

        // AES decryption
        // ----------------------------------------------------------
        AESCrypt aesCryptTmp = new AESCrypt(AESCRYPT_MODE, decryptedAesKey, extractedAesIV);

        // A temporary AESCrypt holding the message's own key and IV is used, so the encryption
        // state in aesCrypt is not changed.
        byte[] decryptedStrBytes = aesCryptTmp.decrypt(extractedAesEncryptedStr);
        decryptedStr = new String(decryptedStrBytes, StandardCharsets.UTF_8);

        if (deepLogsEnabled) {
            Log.d("[AESRSACrypt]", "decryptedStr -> " + decryptedStr);
        }
        // ----------------------------------------------------------

        return decryptedStr;

    }

    /**
     * Returns the 32-byte HMAC-SHA256 of the first argument keyed with the second; both callers
     * pass ciphertext and the AES key.
     */
    private static byte[] hashHMAC(byte[] decryptedStr, byte[] aesKey) throws NoSuchAlgorithmException, InvalidKeyException {

        // HMAC-SHA256 of the data, used as the signature
        final String HASH_HMAC = "HmacSHA256";
        Mac hmacSHA = Mac.getInstance(HASH_HMAC);
        SecretKeySpec hmacSHAkey = new SecretKeySpec(aesKey, HASH_HMAC);
        hmacSHA.init(hmacSHAkey);
        return hmacSHA.doFinal(decryptedStr);
    }


    /**
     * Thrown by refreshAesKey and encrypt when encryption is not initialized, and by decrypt when
     * decryption is not.
     */
    public static class NotInitializedException extends Exception {

        public NotInitializedException() {
            super();
        }

        public NotInitializedException(String message) {
            super(message);
        }

    }


    /**
     * Thrown by decrypt for input of 73 characters or fewer.
     */
    public static class NoValidDataLength extends Exception {

        public NoValidDataLength() {
            super();
        }

        public NoValidDataLength(String message) {
            super(message);
        }

    }


    /**
     * Thrown by decrypt when the header version is greater than VERSION.
     */
    public static class NoValidVersion extends Exception {

        public NoValidVersion() {
            super();
        }

        public NoValidVersion(String message) {
            super(message);
        }

    }


    /**
     * Thrown by decrypt when the recomputed HMAC differs from the one at the end of the message.
     */
    public static class NoValidSignException extends Exception {

        public NoValidSignException() {
            super();
        }

        public NoValidSignException(String message) {
            super(message);
        }

    }

}
