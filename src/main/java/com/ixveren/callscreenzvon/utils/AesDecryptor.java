/*
 * Decrypts a Base64 string made by AES in CBC mode with PKCS5 padding and returns the plaintext
 * decoded as UTF-8. The AES key is the SHA-256 digest of the passphrase's UTF-8 bytes. The IV is
 * the first 16 decoded bytes, and the remaining bytes are the ciphertext.
 */
package com.ixveren.callscreenzvon.utils;

import android.annotation.SuppressLint;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@SuppressLint("NewApi")
public class AesDecryptor {

    private final static String TAG = "a";
    private static byte[] key;
    private static byte[] iv = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    public AesDecryptor() {
        SecureRandom r = new SecureRandom();
        iv = new byte[16];
        r.nextBytes(iv);
    }

    public String decrypt(String cipherTextString, String keyS)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, ClassNotFoundException, IOException {
        byte[] cipherText = Base64.decode(cipherTextString, Base64.DEFAULT);
        // SHA-256 always yields 32 bytes, whatever the passphrase length, so the key is for
        // AES-256. A 5-character ASCII passphrase logs 5 and then 32.
        key = keyS.getBytes("UTF-8");
        Log.d(TAG, "Long KEY: " + key.length);
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update(key);
        key = sha.digest();
        Log.d(TAG, "Long KEY: " + key.length);
        // the first 16 bytes of the input are the IV, the rest is the cipher text
        byte[] ivBytes = Arrays.copyOfRange(cipherText, 0, 16);
        Log.d(TAG, "IV: " + new String(ivBytes));
        // The input must decode to at least 16 bytes, or this copy throws
        // IllegalArgumentException. For example, 48 decoded bytes leave 32 bytes, two AES blocks,
        // to decrypt.
        cipherText = Arrays.copyOfRange(cipherText, 16, cipherText.length);

        // decrypt
        IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
        SecretKeySpec newKey = new SecretKeySpec(key, "AES");

        Cipher outputCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        outputCipher.init(Cipher.DECRYPT_MODE, newKey, ivSpec);
        // A wrong passphrase or damaged data usually fails here with BadPaddingException. A
        // ciphertext whose length is not a multiple of 16 gives IllegalBlockSizeException.
        cipherText = outputCipher.doFinal(cipherText);
        return new String(cipherText, "UTF-8");
    }
}
