/*
 * Encrypts a text into a four-field string and decrypts it back, using AES in CBC mode with PKCS5
 * padding and keys derived with SHA-256. encrypt seals the id under a fixed key and the text under
 * a key hashed from a salt and the current key, both with one random IV. decrypt derives that key
 * again from the salt and IV carried in the string. All hashing, including the account key, id and
 * password helpers, goes through one SHA-256 instance created once in the static block.
 */
package com.jalmerio.free.api;

import android.util.Base64;

import com.jalmerio.free.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class PHPStringCipher {
    private static MessageDigest digest;

    static {
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (final NoSuchAlgorithmException e) {
        }
    }

    public static String encrypt(String text, String staticKeyForId, String currentId, String currentKey) throws GeneralSecurityException {

        return encrypt(text, staticKeyForId, currentId, base64_decode(currentKey));
    }

    public static String encrypt(String text, String staticKeyForId, String currentId, byte[] currentKey_b) throws GeneralSecurityException {

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The bytes of staticKeyForId are used directly as the AES key, so they must number 16, 24
        // or 32, or init throws.
        SecretKeySpec keyspec = new SecretKeySpec(staticKeyForId.getBytes(), "AES");
        cipher.init(Cipher.ENCRYPT_MODE, keyspec);
        SecureRandom random = new SecureRandom();
        // The IV array returned after the first init is refilled with fresh random bytes and then
        // set explicitly by the second init.
        byte[] iv_b = cipher.getIV();
        random.nextBytes(iv_b);

        IvParameterSpec ivspec = new IvParameterSpec(iv_b);
        cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);

        // The salt has the IV's length, which is 16 bytes for AES.
        byte[] salt_b = new byte[iv_b.length];
        random.nextBytes(salt_b);

        byte[] keyAES_b = getKeyAES(currentKey_b, salt_b);

        //encrypt current id
        byte[] encryptedId_b = cipher.doFinal(currentId.getBytes());

        SecretKeySpec keyspec1 = new SecretKeySpec(keyAES_b, "AES");
        cipher.init(Cipher.ENCRYPT_MODE, keyspec1, ivspec);
        byte[] encryptedText_b = cipher.doFinal(text.getBytes());

        // Base64 output never contains '|', so decrypt can split on it; the fields are id, text,
        // salt and IV in that order.
        return base64_encode(encryptedId_b) + "|" + base64_encode(encryptedText_b) + "|" + base64_encode(salt_b) + "|" + base64_encode(iv_b);
    }

    public static String decrypt(String text, String currentKey) throws GeneralSecurityException {

        return decrypt(text, base64_decode(currentKey));
    }

    public static String decrypt(String text, byte[] currentKey_b) throws GeneralSecurityException {

        // Only fields 1 to 3 are read, and the encrypted id at index 0 is not used here; fewer
        // than four fields throws ArrayIndexOutOfBoundsException.
        String txs[] = text.split("\\|");
        byte[] salt_b = base64_decode(txs[2]);
        byte[] keyAES_b = getKeyAES(currentKey_b, salt_b);

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        SecretKeySpec keyspec = new SecretKeySpec(keyAES_b, "AES");
        IvParameterSpec ivspec = new IvParameterSpec(base64_decode(txs[3]));
        cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
        return new String(cipher.doFinal(base64_decode(txs[1])));
    }

    static String base64_encode(String s) {
        return base64_encode(s.getBytes());
    }

    static byte[] base64_decode(String s) {
        return base64_decode(s.getBytes());
    }

    static String base64_encode(byte[] s) {
        return Base64.encodeToString(s, Base64.NO_WRAP);
    }

    static byte[] base64_decode(byte[] s) {
        return Base64.decode(s, Base64.NO_WRAP);
    }

    /**
     * Computes SHA-256(salt + '|' + SHA-256(currentKey)), giving 32 bytes and so an AES-256 key;
     * encrypt and decrypt must see the same salt and key bytes to agree.
     */
    static byte[] getKeyAES(byte[] currentKey_b, byte[] salt_b) {

        byte[] currentKeyHash_b = digest.digest(currentKey_b);
        byte[] saltAndKey_b = concat(salt_b, currentKeyHash_b);
        return digest.digest(saltAndKey_b);
    }

    static byte[] concat(final String s1, final byte[] s2_b) {
        final byte[] s1_b = s1.getBytes(StandardCharsets.US_ASCII);
        return concat(s1_b, s2_b);
    }

    static byte[] concat(final byte[] s1, final byte[] s2) {
        // For a 16-byte salt and a 32-byte hash the result is 49 bytes, with '|' at index 16.
        final byte[] res = new byte[s1.length + 1 + s2.length];
        System.arraycopy(s1, 0, res, 0, s1.length);
        res[s1.length] = (byte) '|';
        System.arraycopy(s2, 0, res, s1.length + 1, s2.length);
        return res;
    }

    public static byte[] getKeyForGetAccount(final String userLogin, final String userPassword, final String saltForGetAccountKey) {
        return digest.digest((userLogin + '|' + userPassword + '|' + saltForGetAccountKey).getBytes());
    }

    public static String getMuidFromId(String id) {
        return Utils.bytesToHex(digest.digest(id.getBytes()));
    }

    public static String getPasswordFromLogin(String userLogin, String saltForTempAccountPassword) {
        // SHA-256 yields 32 bytes, which encode to a 44-character base64 string.
        return base64_encode(digest.digest((userLogin + "||" + saltForTempAccountPassword).getBytes()));
    }
}
