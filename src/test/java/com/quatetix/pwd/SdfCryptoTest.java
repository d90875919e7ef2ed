/*
 * Checks SdfCrypto with Base64 keys made of one repeated byte. Encrypt yields a JSON envelope with
 * magic, version, a 12-byte IV and ciphertext, and decrypt with the same key gives the text back.
 * A wrong key fails the AEAD tag check and an altered checksum raises SecurityException. A foreign
 * magic or a 16-byte key raises IllegalArgumentException, and sha256 gives lowercase hex.
 */
package com.quatetix.pwd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdfCryptoTest {

    /**
     * size bytes all equal to fill, e.g. key(32, 1) is 32 bytes of 0x01, Base64-encoded on one
     * line.
     */
    private static String key(int size, int fill) {
        byte[] k = new byte[size];
        Arrays.fill(k, (byte) fill);
        return Base64.encodeToString(k, Base64.NO_WRAP);
    }

    @Test
    public void encryptsDecryptsAndRefusesWhatDoesNotMatch() throws Exception {
        // The é makes the round trip cover non-ASCII UTF-8.
        String text = "{\"name\":\"Ann Lee\",\"note\":\"é\"}";
        JSONObject sdf = SdfCrypto.encrypt(text, key(32, 1));
        assertEquals("QUATETIX-SDF", sdf.getString("magic"));
        assertEquals(1, sdf.getInt("version"));
        assertEquals(12, Base64.decode(sdf.getString("iv"), Base64.DEFAULT).length);
        assertEquals(text, SdfCrypto.decrypt(sdf.toString(), key(32, 1)));
        // Encrypting the same text twice gives different ciphertexts, as each call uses a fresh
        // IV.
        assertNotEquals(sdf.getString("ciphertext"), SdfCrypto.encrypt(text, key(32, 1)).getString("ciphertext"));

        assertThrows(AEADBadTagException.class, () -> SdfCrypto.decrypt(sdf.toString(), key(32, 2)));
        // Only the checksum changes, so the checksum check must fail before any tag check.
        String altered = new JSONObject(sdf.toString()).put("checksum", "00").toString();
        assertThrows(SecurityException.class, () -> SdfCrypto.decrypt(altered, key(32, 1)));
        String other = new JSONObject(sdf.toString()).put("magic", "OTHER").toString();
        assertThrows(IllegalArgumentException.class, () -> SdfCrypto.decrypt(other, key(32, 1)));
        // A 16-byte key is refused; these tests only accept 32 bytes.
        assertThrows(IllegalArgumentException.class, () -> SdfCrypto.encrypt(text, key(16, 1)));

        // Pins the lowercase hex digest of the UTF-8 bytes of "abc".
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                SdfCrypto.sha256("abc".getBytes(StandardCharsets.UTF_8)));
    }
}
