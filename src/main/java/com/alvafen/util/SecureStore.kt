/*
 * Encrypts each string value per key, stores it Base64-encoded in the app's private preferences
 * named after the package, and reverses that on read. Boolean values are written and read as plain
 * preferences. Reads and removals go through SharedPreferencesUtils, while writes use an editor
 * built here. Removal also deletes a companion entry whose suffix depends on which stored format
 * the key is detected in.
 */
package com.alvafen.util

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.alvafen.app.AviOnApplication

class SecureStore {
	companion object {

		private val encriptor = Encryptor()
		private val decriptor = Decryptor()

		/**
		 * Each access builds a fresh editor, so each save method takes it once and applies all its
		 * edits through that instance.
		 */
		private val editor: SharedPreferences.Editor
			get() {
				val preferences = sharedPreferences
				return preferences.edit()
			}

		private val sharedPreferences: SharedPreferences
			get() {
				val application = AviOnApplication.getInstance()
				return application.getSharedPreferences(application.packageName, Context.MODE_PRIVATE)
			}

		fun hasOldSecureData(key: String): Boolean {
			return Decryptor.hasOldSecureData(key)
		}

		fun hasSecureData(key: String): Boolean {
			return Decryptor.hasSecureData(key)
		}

		fun load(key: String): String? {
			return loadString(key, null)
		}

		fun loadBool(key: String, defValue: Boolean?): Boolean {
			return SharedPreferencesUtils.loadPreference(key, defValue)
		}

		fun loadString(key: String, defValue: String?): String? {
			val loadedValue = SharedPreferencesUtils.loadPreference(key, null as String?)
			// A missing or empty stored value returns defValue without calling the decryptor.
			if (loadedValue.isNullOrEmpty()) {
				return defValue
			}

			// Reverses save: the stored text is Base64-decoded and the bytes are handed, with the
			// key, to the decryptor.
			return decriptor.decryptData(key, Base64.decode(loadedValue, Base64.DEFAULT))
		}

		fun remove(key: String) {
			// The current format is checked before the old one. Each of these deletes the value
			// plus its own suffixed companion entry, and a key matching neither loses only its
			// value.
			if (hasSecureData(key)) {
				SharedPreferencesUtils.removePreference(key)
				SharedPreferencesUtils.removePreference(key + "_IV_420")
			} else if (hasOldSecureData(key)) {
				SharedPreferencesUtils.removePreference(key)
				SharedPreferencesUtils.removePreference(key + "_IV")
			} else {
				SharedPreferencesUtils.removePreference(key)
			}
		}

		fun save(key: String, value: String) {
			val encryptedValue = encriptor.encrypt(key, value)
			val editor = editor

			editor.putString(key, Base64.encodeToString(encryptedValue, Base64.DEFAULT))
			// apply writes in the background, while the boolean overload uses commit, which writes
			// before returning.
			editor.apply()
		}

		fun save(key: String, value: Boolean) {
			val editor = editor
			editor.putBoolean(key, value)
			editor.commit()
		}
	}
}
