/*
 * Decrypts strings saved for a key alias, picking the scheme by which IV entry exists in shared
 * preferences. The "_IV_420" entry selects AES/OFB with a 16-byte key derived from the device's
 * Android ID. The "_IV" entry selects AES/GCM with a key kept in the Android Keystore under the
 * alias. Encryptor reuses the static key and IV helpers and writes the "_IV_420" entry. On a
 * failure, decryptData reports to Crashlytics, starts a local logout and returns an empty string.
 */
package com.alvafen.util;

import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.session.LogoutRunner_;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;

/**
 * Class to decrypt data saved by the Encryptor
 */
@SuppressWarnings("WeakerAccess")
public class Decryptor {

    /**
     * This runs once at class initialisation, so AviOnApplication.getInstance() must already
     * return the application when the class first loads.
     */
    private static final String ANDROID_ID = Settings.Secure.getString(AviOnApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID)!=null ? Settings.Secure.getString(AviOnApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID) : "####0####0####0#";
    private static final int AES_BYTE_SIZE = 16;
    private static final String PADDING_16_BYTE_AES = "####0####0####0#";
    /**
     * The key is always 16 characters. A shorter ID is completed from the padding string starting
     * at the ID's length, so a 10-character ID takes padding characters 10 to 15. A longer ID is
     * cut to its first 16 characters.
     */
    private static final byte[] ANDROID_ID_SANITIZED = ANDROID_ID.length() <AES_BYTE_SIZE ? (ANDROID_ID + PADDING_16_BYTE_AES.substring(ANDROID_ID.length())).substring(0,16).getBytes() : ANDROID_ID.substring(0,16).getBytes();
    /**
     * This is passed as the GCM authentication tag length in bits.
     */
    private static final int AES_KEY_SIZE = 128;
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private KeyStore keyStore;

    Decryptor() {
    }


    /**
     * The cast expects a secret-key entry under the alias. A missing entry makes getSecretKey
     * fail, and decryptData's catch handles that.
     */
    private SecretKey getSecretKey(final String alias) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
        initKeyStore();
        final KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) keyStore.getEntry(alias, null);
        return secretKeyEntry.getSecretKey();
    }

    /**
     * The default suffix is the one Encryptor.saveIV writes.
     */
    public static byte[] getIV(final String preferenceName) {
        return getIV(preferenceName, "_IV_420");

    }

    public static byte[] getSecretKey() {
        return ANDROID_ID_SANITIZED;
    }

    public static boolean hasOldSecureData(String keyAlias) {
        return SharedPreferencesUtils.hasKey(keyAlias + "_IV");
    }

    public static boolean hasSecureData(String keyAlias) {
        return SharedPreferencesUtils.hasKey(keyAlias + "_IV_420");
    }

    /**
     * SneakyThrows lets the checked keystore exceptions propagate without being declared.
     * load(null) initialises the Android keystore, which has no stream to read.
     */
    @SneakyThrows
    private void initKeyStore() {
        keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        keyStore.load(null);
    }

    String decryptData(String keyAlias, byte[] secretData) {
        try {
            // The OFB scheme is checked first, so an alias with both IV entries is always
            // decrypted with OFB.
            if (hasSecureData(keyAlias)) {
                final Cipher cipher = Cipher.getInstance("AES/OFB/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(getSecretKey(), "AES"), new IvParameterSpec(getIV(keyAlias)));
                return new String(cipher.doFinal(secretData), StandardCharsets.UTF_8);
            }

            if (hasOldSecureData(keyAlias)) {
                final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // doFinal verifies the 128-bit tag and throws when it does not match. The catch
                // below handles that.
                GCMParameterSpec spec = new GCMParameterSpec(AES_KEY_SIZE, getIV(keyAlias, "_IV"));
                cipher.init(Cipher.DECRYPT_MODE, getSecretKey(keyAlias), spec);
                return new String(cipher.doFinal(secretData), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            Log.wtf("Decryptor", "Can't decrypt");
            FirebaseCrashlytics.getInstance().recordException(new InterruptedException("Can't decrypt "+ e.toString()));
            Log.wtf("Decryptor", "Performing local logout");
            LogoutRunner_.getInstance_(AviOnApplication.getInstance()).logoutLocalAfterCrash();
        }
        // Returned both when no IV entry exists and after a failure, so callers cannot tell the
        // two cases apart.
        return "";
    }

    public static byte[] getIV(final String preferenceName, String IV_suffix) {
        return Base64.decode(SharedPreferencesUtils.loadPreference(preferenceName + IV_suffix, ""), Base64.DEFAULT);
    }

}
