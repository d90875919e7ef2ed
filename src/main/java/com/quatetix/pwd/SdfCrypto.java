package com.quatetix.pwd;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * SDF container: a JSON object holding MAGIC, VERSION, a random 12-byte IV, AES-256-GCM ciphertext
 * of the JSON text, and a SHA-256 hex checksum of the plaintext.
 */
public class SdfCrypto {
    private static final String MAGIC = "QUATETIX-SDF";
    private static final int VERSION = 1;

    /** Computes SHA-256 hex digest of a byte array */
    public static String sha256(byte[] data) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(data);
        StringBuilder sb = new StringBuilder();
        // Two lowercase hex digits per byte, so the result is always 64 characters.
        for (byte b : hash) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * Encrypts a plaintext JSON payload using AES-256-GCM.
     * @param plainJson  The JSON string to encrypt
     * @param keyB64     Base64-encoded 32-byte key
     * @return           SDF JSON object with magic, version, iv, ciphertext, checksum
     */
    public static JSONObject encrypt(String plainJson, String keyB64) throws Exception {
        byte[] key = Base64.decode(keyB64, Base64.DEFAULT);
        if (key.length != 32) throw new IllegalArgumentException("Key must be 32 bytes (AES-256)");

        // A new random IV on every call. GCM must not reuse an IV with the same key, and this also
        // makes two encryptions of the same text differ.
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE,
            new SecretKeySpec(key, "AES"),
            new GCMParameterSpec(128, iv));
        // doFinal appends the 128-bit tag, so the ciphertext is the UTF-8 length plus 16 bytes.
        byte[] enc = cipher.doFinal(plainJson.getBytes("UTF-8"));

        String checksum = sha256(plainJson.getBytes("UTF-8"));

        return new JSONObject()
            .put("magic", MAGIC)
            .put("version", VERSION)
            .put("iv", Base64.encodeToString(iv, Base64.NO_WRAP))
            .put("ciphertext", Base64.encodeToString(enc, Base64.NO_WRAP))
            .put("checksum", checksum);
    }

    /**
     * Decrypts an SDF JSON payload back to plaintext JSON string.
     * @param sdfJson  SDF JSON string
     * @param keyB64   Base64-encoded 32-byte key
     * @return         Decrypted plaintext JSON
     */
    public static String decrypt(String sdfJson, String keyB64) throws Exception {
        JSONObject obj = new JSONObject(sdfJson);

        // Only "magic" is checked; "version" is never read.
        if (!MAGIC.equals(obj.optString("magic"))) {
            throw new IllegalArgumentException("Not an QUATETIX SDF file");
        }

        byte[] key = Base64.decode(keyB64, Base64.DEFAULT);
        byte[] iv  = Base64.decode(obj.getString("iv"), Base64.DEFAULT);
        byte[] enc = Base64.decode(obj.getString("ciphertext"), Base64.DEFAULT);

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE,
            new SecretKeySpec(key, "AES"),
            new GCMParameterSpec(128, iv));
        // Throws AEADBadTagException when the tag doesn't verify (wrong key, altered iv or
        // ciphertext). That happens before the checksum step.
        byte[] plain = cipher.doFinal(enc);

        // Verify checksum
        String plainText = new String(plain, "UTF-8");
        // Hashes the same UTF-8 bytes that encrypt hashed. A missing "checksum" field reads as ""
        // and fails the comparison.
        String checksum = sha256(plain);
        if (!checksum.equals(obj.optString("checksum"))) {
            throw new SecurityException("SDF integrity check failed — file may be tampered");
        }

        return plainText;
    }
}
