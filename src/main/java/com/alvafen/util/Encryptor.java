/*
 * Encrypts a string for a key alias with AES/OFB/NoPadding, using the 16-byte key from
 * Decryptor.getSecretKey and a fresh random 16-byte IV on every call. The IV is saved as Base64 in
 * shared preferences under the alias plus "_IV_420". That is the entry Decryptor.decryptData
 * checks to choose the same scheme, and the caller keeps the returned ciphertext. On failure the
 * error goes to Crashlytics, a local logout starts, and an empty array is returned.
 */
package com.alvafen.util;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.session.LogoutRunner_;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;

@SuppressWarnings("ALL")
public class Encryptor {

    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private KeyStore keyStore;

    Encryptor() {
    }

    byte[] encrypt(String keyAlias, String input) {
        final Cipher cipher;
        try {
            cipher = Cipher.getInstance("AES/OFB/NoPadding");
            // OFB needs an IV the size of one AES block, which is 16 bytes.
            byte[] iv = new byte[16];
            SecureRandom rnd = new SecureRandom();
            rnd.nextBytes(iv);
            // Each call replaces the saved IV for the alias, so only the ciphertext from the
            // latest call for an alias decrypts correctly.
            saveIV(keyAlias, iv);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Decryptor.getSecretKey(), "AES"), new IvParameterSpec(iv));
            // OFB is a stream mode without padding, so the output is exactly as long as the UTF-8
            // input.
            return cipher.doFinal(input.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.wtf("Encryptor", "Can't encrypt AES/OFB/NoPadding");
            FirebaseCrashlytics.getInstance().recordException(new InterruptedException("Can't encrypt "+ e.toString()));
            Log.wtf("Encryptor", "Performing local logout");
            LogoutRunner_.getInstance_(AviOnApplication.getInstance()).logoutLocalAfterCrash();
        }
        return new byte[]{};
    }


    private SecretKey getSecretKey(final String alias) throws InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException {
        initKeyStore();
        if (keyStore.containsAlias(alias)) {
            // Get the key that was created before for the given alias.
            final KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) keyStore.getEntry(alias, null);
            return secretKeyEntry.getSecretKey();
        } else {
            // If the key wasn't created yet for the given alias,
            // we'll create a new key and stored with the given alias.
            final KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
            // The key is limited to GCM with no padding, which matches the cipher Decryptor uses
            // for aliases with an "_IV" entry.
            keyGenerator.init(
                    new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                            .build());

            return keyGenerator.generateKey();
        }
    }

    /**
     * SneakyThrows rethrows the checked keystore exceptions without declaring them. load(null)
     * opens the Android keystore without an input stream.
     */
    @SneakyThrows
    private void initKeyStore() {
        keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        keyStore.load(null);
    }


    private void saveIV(final String preferenceName, final byte[] IV) {
        // Base64.DEFAULT wraps lines, and Decryptor.getIV decodes with the same flag, so the
        // stored text round-trips.
        final String iv = Base64.encodeToString(IV, Base64.DEFAULT);
        final String preferenceKey = preferenceName + "_IV_420";
        SharedPreferencesUtils.savePreference(preferenceKey, iv);
        Log.wtf("Encryptor", preferenceKey + Arrays.toString(IV));
    }
}
