/*
 * Persists the signed-in User and a few flags kept per user. The email lists for users who saw the
 * tour and for migrated users are each stored as one comma-joined string in SecureStore. When a
 * read finds a value only in older secure storage or in shared preferences, it copies that value
 * into SecureStore. Saves of the current user go through one static ThrottledCommand shared by
 * saveCurrentUser and restore; the posted runnable writes User.getInstance() and sends a local
 * USER_SAVED broadcast.
 */
package com.alvafen.persistence;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.common.ThrottledCommand;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.app.session.LogoutRunner_;
import com.alvafen.domain.User;
import com.alvafen.util.SecureStore;
import com.alvafen.util.SharedPreferencesUtils;
import com.google.common.collect.Lists;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;
import java.util.StringTokenizer;

public class UserManager extends Manager<User> {
	private static String TAG = "UserManager";

	private static final String LAST_USER_EMAIL = "last_user_mail";
	private static final String STORAGE_PERMISSION_REQUEST = "storage_request";
	private static final String MIGRATED_USERS_EMAILS = "migrated_user_mail_v3";
	private static final String SEEN_TOUR_USERS_EMAILS = "seen_tour_users_emails";



	/**
	 * Throttle delay passed to ThrottledCommand.create; ThrottledCommand defines its unit.
	 */
	private static final int SAVE_THROTTLE_TIME = 100;
	/**
	 * Created lazily by whichever of saveCurrentUser or restore runs first, and reused after that.
	 */
	private static ThrottledCommand saveCommand;
	/**
	 * Action of the local broadcast sent after each throttled save; its value is
	 * "UserManagerUSER_SAVED".
	 */
	public static String USER_SAVED = TAG + "USER_SAVED";
	public UserManager() {
		super(User.class);
	}

	/**
	 * Nothing checks for duplicates, so adding the same email twice stores it twice;
	 * hasSeenTourUser still finds it.
	 */
	public static void addHasSeenTourUserEmail(String email) {
		List<String> hasSeenTourUsersEmails = getHasSeenTourUsersEmails();
		hasSeenTourUsersEmails.add(email);
		saveHasSeenTourUsersEmails(hasSeenTourUsersEmails);
	}

	public static void clearMigratedUsersEmails() {
		saveMigratedUsersEmails(Lists.newArrayList());
	}

	/**
	 * Removes the stored user through the inherited remove and resets the storage-permission flag
	 * to false.
	 */
	public static void forgetCurrentUser() {

		new UserManager().remove();
		UserManager.storagePermissionRequested(false);
		AviOnLogger.d(TAG, "User completely logged out");
	}

	public static List<String> getHasSeenTourUsersEmails() {
		return getUsersEmailList(SEEN_TOUR_USERS_EMAILS);
	}

	/**
	 * Checks the current SecureStore value first, then an old secure value, then a shared
	 * preference. A value found in either of the last two places is re-saved to SecureStore, and
	 * the shared-preference branch returns null when nothing is stored.
	 */
	public static String getLastUserEmail() {

		if (SecureStore.Companion.hasSecureData(LAST_USER_EMAIL)) {
			return SecureStore.Companion.loadString(LAST_USER_EMAIL, "");
		} else if (SecureStore.Companion.hasOldSecureData(LAST_USER_EMAIL)) {
			String last_email = SecureStore.Companion.load(LAST_USER_EMAIL);
			if (last_email != null) SecureStore.Companion.save(LAST_USER_EMAIL, last_email);
			return last_email;
		} else {
			String last_email = SharedPreferencesUtils.loadPreference(LAST_USER_EMAIL);
			if (last_email != null) SecureStore.Companion.save(LAST_USER_EMAIL, last_email);
			return last_email;
		}
	}

	private static List<String> getMigratedUsersEmails() {
		return getUsersEmailList(MIGRATED_USERS_EMAILS);
	}

	/**
	 * StringTokenizer drops empty tokens, so the trailing comma that saveEmailsList writes yields
	 * no empty entry. For example, "a,b," parses to [a, b]. When nothing is stored, the result is
	 * an empty, mutable list.
	 */
	public static List<String> getUsersEmailList(String saveKey) {
		List<String> usersEmails = Lists.newArrayList();

		String strEmails = null;
		if (SecureStore.Companion.hasSecureData(saveKey)) {
			strEmails = SecureStore.Companion.loadString(saveKey, "");
		} else if (SecureStore.Companion.hasOldSecureData(saveKey)) {
			strEmails = SecureStore.Companion.loadString(saveKey, "");
			if (strEmails != null) SecureStore.Companion.save(saveKey, strEmails);
		} else {
			strEmails = SharedPreferencesUtils.loadPreference(saveKey);
			if (strEmails != null) SecureStore.Companion.save(saveKey, strEmails);
		}

		if (strEmails != null) {

			StringTokenizer st = new StringTokenizer(strEmails, ",", false);
			while (st.hasMoreElements()) {
				usersEmails.add((String)st.nextElement());
			}
		}

		return usersEmails;
	}

	public static boolean hasSeenTourUser(String email) {
		if (email != null) {
			for(String mail : getHasSeenTourUsersEmails()) {
				if (email.equals(mail)) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean isMigratedUser(String email) {
		if (email != null) {
			for(String mail : getMigratedUsersEmails()) {
				if (email.equals(mail)) {
					return true;
				}
			}
		}
		return false;
	}

	private static void notifyUserSaved(){
		Intent intent = new Intent(USER_SAVED);
		LocalBroadcastManager.getInstance(AviOnApplication.getInstance()).sendBroadcast(intent);
	}

	public static void removeLastUserEmail() {
		SecureStore.Companion.remove(LAST_USER_EMAIL);
	}

	/**
	 * Does nothing unless a user is authenticated. Any pending post is cancelled before the new
	 * one, so only the latest save request stays queued.
	 */
	public static void saveCurrentUser() {
		if(User.isAuthenticated()) {
			if(saveCommand != null) {
				saveCommand.cancel();
			} else {
				saveCommand = ThrottledCommand.create(SAVE_THROTTLE_TIME);
			}
			saveCommand.post(saveRunner);
		}
	}

	/**
	 * Each email is followed by a comma, so [a, b] is stored as "a,b," and an empty list stores an
	 * empty string.
	 */
	public static void saveEmailsList(String saveKey, List<String> usersEmails) {
		StringBuffer sb = new StringBuffer();
		for(String mail :  usersEmails) {
			sb.append(mail + ",");
		}
		SecureStore.Companion.save(saveKey, sb.toString());
	}

	public static void saveHasSeenTourUsersEmails(List<String> hasSeenTourUsersEmails) {
		saveEmailsList(SEEN_TOUR_USERS_EMAILS,hasSeenTourUsersEmails);
	}

	public static void saveLastUserEmail(String lastMail) {
		SecureStore.Companion.save(LAST_USER_EMAIL, lastMail);
	}

	private static void saveMigratedUsersEmails(List<String> usersEmailsMigrated) {
		saveEmailsList(MIGRATED_USERS_EMAILS, usersEmailsMigrated);
	}

	public static void storagePermissionRequested(boolean isRequested) {
		SecureStore.Companion.save(STORAGE_PERMISSION_REQUEST, isRequested);
	}

	public static boolean wasStoragePermissionRequested() {
		// Returns false when the flag was never saved.
		return SecureStore.Companion.loadBool(STORAGE_PERMISSION_REQUEST, false);
	}

	public User restore() {
		// Cancels any pending throttled save before loading, or creates the command if none exists
		// yet.
		if(saveCommand != null) {
			saveCommand.cancel();
		} else {
			saveCommand = ThrottledCommand.create(SAVE_THROTTLE_TIME);
		}

		User loadedUser;
		try {
			loadedUser = load();
		}catch (Exception e) {
			e.printStackTrace();
			Log.wtf(TAG, "Can't load user");
			// The failure is wrapped in an InterruptedException that carries the original
			// exception's text before it is sent to Crashlytics.
			FirebaseCrashlytics.getInstance().recordException(new InterruptedException("Can't load user " + e.toString()));
			Log.wtf(TAG, "Performing local logout");
			LogoutRunner_.getInstance_(AviOnApplication.getInstance()).logoutLocalAfterCrash();
			// After the local logout an empty User is returned, so a failed load still gives the
			// caller a User object.
			loadedUser = new User();
		}

		return loadedUser;
	}

	/**
	 * Saves the current user, if any, and broadcasts USER_SAVED.
	 **/
	private static Runnable saveRunner = new Runnable() {
		@Override
		public void run() {
			// The current user is checked when the throttled command runs, not when it is posted.
			if (User.getInstance() != null) {
				new UserManager().save(User.getInstance());
				notifyUserSaved();
			}
		}
	};
}
