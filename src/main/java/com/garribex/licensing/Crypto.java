/*
 * Encrypts and decrypts strings and byte buffers with AES in CBC mode with PKCS5 padding. Each key
 * is a text that is hashed with SHA-256 and cut to 16 bytes, so any key text is accepted. Each
 * encryption draws a fresh random 16-byte IV and writes it before the cipher text, and decryption
 * reads it back from the first 16 bytes. The String methods wrap the byte methods in UTF-8 and
 * Base64, and the IO methods write the result to streams.
 */
package com.garribex.licensing;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128/CBC cipher shared with the licence server; the key is the SHA-256 of a text key, the random IV is prepended.
 */
public class Crypto {

    private static final String SALT_INSTALL_TOKEN = "Ariane-InstallToken-Salt";

    private static Cipher cipher(int mode, String key, byte[] iv) throws UnsupportedEncodingException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
        // The first 16 bytes of the SHA-256 digest form an AES-128 key, so the same text always
        // yields the same key.
        byte[] k = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8")), 16);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(k, "AES"), new IvParameterSpec(iv));
        return c;
    }

    private static byte[] encryptBytes(byte[] plain, String key) throws UnsupportedEncodingException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        byte[] iv = new byte[16];
        // A fresh IV is drawn on every call, so encrypting the same text twice gives different
        // output.
        new SecureRandom().nextBytes(iv);
        byte[] coded = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(plain);
        // The output is the IV followed by the cipher text. Padding rounds up to a whole block, so
        // 5 plain bytes give 16 cipher bytes and 32 bytes in all.
        byte[] out = Arrays.copyOf(iv, iv.length + coded.length);
        System.arraycopy(coded, 0, out, iv.length, coded.length);
        return out;
    }

    private static byte[] decryptBytes(byte[] data, String key) throws UnsupportedEncodingException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        // The input must begin with the 16-byte IV that encryptBytes writes. A wrong key or
        // altered data typically ends in BadPaddingException.
        return cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(data, 16)).doFinal(data, 16, data.length - 16);
    }

    // Base64 text of the IV and cipher text
    public static String encrypt(String plain, String key) throws UnsupportedEncodingException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        // For example, 32 bytes of output become 44 Base64 characters.
        return Base64.getEncoder().encodeToString(encryptBytes(plain.getBytes("UTF-8"), key));
    }

    public static String decrypt(String cipherText, String key) throws UnsupportedEncodingException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        // Accepts only the form that encrypt produces: Base64 of the IV plus cipher text, decoded
        // back to UTF-8.
        return new String(decryptBytes(Base64.getDecoder().decode(cipherText), key), "UTF-8");
    }

    // same key for the same seed on every run
    public static String makeKey(int seed) {
        // A seeded java.util.Random gives the same sequence for the same seed, and hence the same
        // key.
        Random r = new Random(seed);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            // nextInt(94) added to '!' makes each of the 32 characters one of the printable ASCII
            // characters from '!' to '~'.
            sb.append((char) ('!' + r.nextInt(94)));
        }
        return sb.toString();
    }

    public static void encryptIO(String key, ByteArrayOutputStream plainBytes, OutputStream out) throws IOException {
        try {
            // Security failures are rethrown wrapped in IOException. Nothing is written in that
            // case, because encryption finishes before the write.
            out.write(encryptBytes(plainBytes.toByteArray(), key));
        } catch (GeneralSecurityException ex) {
            throw new IOException(ex);
        }
    }

    public static void decryptIO(String key, File encryptedFile, ByteArrayOutputStream out) throws IOException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        // Reads the whole file into memory and decrypts it the same way as the byte-array form.
        decryptIO(key, Files.readAllBytes(encryptedFile.toPath()), out);
    }

    public static void decryptIO(String key, byte[] encrypted, ByteArrayOutputStream out) throws IOException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        // The plain bytes are appended to out, after whatever it already holds.
        out.write(decryptBytes(encrypted, key));
    }

    // key of the server's replies
    public static String getSaltforInstallToken() {
        return SALT_INSTALL_TOKEN;
    }
}
