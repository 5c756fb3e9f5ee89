/*
 * Encrypts and decrypts bytes with an AES-GCM key kept in the Android Keystore under an alias
 * given by the caller. The 12-byte IV is placed in front of the ciphertext, and the result is
 * Base64 without padding. Both public methods go through initCipher, which loads the key or
 * creates one on first use. Any failure deletes that alias's entry and returns null, so the next
 * call makes a new key and data sealed with the old key can no longer be decrypted.
 */
package com.belrebex.framework;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.annotation.Keep;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class FeralCipher {
   public Context context;
   public boolean useFixedIv;

   /**
    * Returns a cipher ready for opmode. Decryption needs the caller's IV with a 128-bit tag, while
    * encryption lets the keystore pick a random IV, as the generated key requires randomized
    * encryption. An alias holding a non-secret entry falls through to key generation under the
    * same alias.
    */
   public final Cipher initCipher(int opmode, String keyId, byte[] iv) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, NoSuchPaddingException {
      KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
      keyStore.load(null);
      SecretKey secretKey = null;
      if (keyStore.containsAlias(keyId)) {
         KeyStore.Entry key = keyStore.getEntry(keyId, null);
         if (key instanceof KeyStore.SecretKeyEntry) {
            secretKey = ((KeyStore.SecretKeyEntry)key).getSecretKey();
         }
      }

      if (secretKey == null) {
         KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
         keyGenerator.init((new KeyGenParameterSpec.Builder(keyId, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)).setBlockModes(new String[]{"GCM"}).setEncryptionPaddings(new String[]{"NoPadding"}).setRandomizedEncryptionRequired(true).build());
         secretKey = keyGenerator.generateKey();
      }

      // Because the flag is cleared here, encryptBase64 always reads the cipher's own IV after a
      // successful init.
      this.useFixedIv = false;
      Cipher cipher = null;
      if (secretKey != null) {
         cipher = Cipher.getInstance("AES/GCM/NoPadding");
         if (opmode == Cipher.DECRYPT_MODE) {
            cipher.init(opmode, secretKey, new GCMParameterSpec(128, iv));
         } else {
            cipher.init(opmode, secretKey);
         }
      }

      return cipher;
   }

   @Keep
   public String encryptBase64(String keyId, byte[] plainData) {
      String encryptedBase64 = null;

      try {
         Cipher cipher = this.initCipher(Cipher.ENCRYPT_MODE, keyId, null);
         if (cipher != null) {
            byte[] iv = this.useFixedIv ? "!@$abdc0123+".getBytes() : cipher.getIV();
            // Checking for 12 bytes keeps the layout fixed, so decryptBase64 can always take the
            // first 12 bytes as the IV.
            if (iv.length != 12) {
               throw new UnknownError();
            }

            // The output size includes the 16-byte tag. For example, 20 plain bytes give 36, so
            // the buffer holds 12 + 36 = 48 bytes before encoding.
            int encryptedSize = cipher.getOutputSize(plainData.length);
            byte[] encrypted = new byte[iv.length + encryptedSize];
            System.arraycopy(iv, 0, encrypted, 0, iv.length);
            if (cipher.doFinal(plainData, 0, plainData.length, encrypted, iv.length) != encryptedSize) {
               throw new UnknownError();
            }

            encryptedBase64 = Base64.encodeToString(encrypted, Base64.NO_PADDING);
         }
      } catch (Exception encryptError) {
         try {
            // Any error, including bad input, deletes the key, which discards it for every value
            // stored under this alias.
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            keyStore.deleteEntry(keyId);
         } catch (Exception deleteError) {
            deleteError.printStackTrace();
         }

         encryptError.printStackTrace();
      }

      return encryptedBase64;
   }

   @Keep
   public byte[] decryptBase64(String keyId, String encryptedBase64) {
      byte[] decrypted = null;

      try {
         byte[] encrypted = Base64.decode(encryptedBase64, Base64.NO_PADDING);
         // Input shorter than 12 bytes is zero-padded here, and the negative length then makes
         // doFinal throw, which also deletes the key.
         byte[] initialisationVector = Arrays.copyOf(encrypted, 12);
         Cipher cipher = this.initCipher(Cipher.DECRYPT_MODE, keyId, initialisationVector);
         if (cipher != null) {
            // doFinal checks the GCM tag, so altered data or data from another key throws and ends
            // in the catch below.
            decrypted = cipher.doFinal(encrypted, initialisationVector.length, encrypted.length - initialisationVector.length);
         }
      } catch (Exception decryptError) {
         try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            keyStore.deleteEntry(keyId);
         } catch (Exception deleteError) {
            deleteError.printStackTrace();
         }

         decryptError.printStackTrace();
      }

      return decrypted;
   }

   public FeralCipher(Context context) {
      this.context = context;
   }
}
