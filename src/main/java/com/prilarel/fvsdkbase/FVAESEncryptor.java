/*
 * Encrypts a string with AES in CBC mode under one fixed key and a fresh random IV, puts the
 * 16-byte IV in front of the cipher text and Base64-encodes the whole, so decrypt can split them
 * apart again without any other stored state.
 */
package com.prilarel.fvsdkbase;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-CBC with a random IV for the passwords that FVPasswordStorage keeps. The stored text is
 * Base64 of the IV followed by the cipher text.
 */
public class FVAESEncryptor {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * The 16-character ASCII string gives 16 key bytes, which makes this AES-128.
     */
    private static final SecretKeySpec KEY = new SecretKeySpec(
            "kPrilarelAccount".getBytes(StandardCharsets.UTF_8), "AES");

    public static String encrypt(String plainText) throws GeneralSecurityException {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, KEY, new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        // For an 11-byte text, PKCS5 padding gives 16 cipher bytes, so 32 bytes are stored and
        // Base64 turns them into 44 characters.
        byte[] stored = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, stored, 0, iv.length);
        System.arraycopy(encrypted, 0, stored, iv.length, encrypted.length);
        return Base64.encodeToString(stored, Base64.NO_WRAP);
    }

    /**
     * Returns "" when the text can't be decrypted.
     */
    public static String decrypt(String storedText) {
        try {
            byte[] stored = Base64.decode(storedText, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The first 16 bytes are the IV. Input that is not valid Base64, or is too short to
            // hold them, throws IllegalArgumentException. A wrong key or broken padding throws a
            // GeneralSecurityException. Both end in the empty string.
            cipher.init(Cipher.DECRYPT_MODE, KEY, new IvParameterSpec(stored, 0, 16));
            return new String(cipher.doFinal(stored, 16, stored.length - 16), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return "";
        }
    }
}
