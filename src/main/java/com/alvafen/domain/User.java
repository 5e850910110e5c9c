/*
 * Holds the app-wide current user in a static slot. getInstance lazily restores it through
 * UserManager, falls back to a new User when nothing is stored, and attaches a PermissionsManager.
 * Fields marked @Expose are the ones Gson handles when it honours that annotation. Session
 * responses feed updateCredentials and updateRangesAvids, which replace credentials or the active
 * location and post CapabilitiesUpdatedEvent. The access checks pair the static isAuthenticated,
 * which reads the singleton, with this instance's permissions manager.
 */
package com.alvafen.domain;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.PermissionsManager;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.changes.UserChanges;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.event.CapabilitiesUpdatedEvent;
import com.alvafen.event.EventManager;
import com.alvafen.persistence.PersistenceUtils;
import com.alvafen.persistence.UserManager;
import com.alvafen.rest.CreateSessionResponse;
import com.alvafen.util.FirebaseCustomKeys;
import com.google.common.base.Strings;
import com.google.gson.annotations.Expose;

public class User {

	private final String TAG = User.class.getName();

	private static User SINGLETON;

	@Expose
	private UserChanges changes;

	@Expose
	public Credentials credentials;

	@Expose
	private int databaseVersion;

	@Expose
	private String email;

	@Expose
	private long lastUpdate;

	@Expose
	private boolean networkStatusAck;

	private boolean fullUiMode;

	private EventManager eventManager;

	@Expose
	private Boolean seenTour;

	@Expose
	public ActiveLocation activeLocation;

	private PermissionsManager permissionsManager;

	/**
	 * Restore runs only while the slot is empty. The permissions manager is filled in on any call
	 * where it is still null, which covers restored users and users installed through
	 * setCurrentUser.
	 */
	public static User getInstance() {
		if (SINGLETON == null) {
			SINGLETON = new UserManager().restore();
		}

		// If the DB is clear, we need a fresh one
		if (SINGLETON == null) {
			SINGLETON = new User();
		}

		// If I have more elements to add, they could be null
		if (SINGLETON.permissionsManager == null) {
			SINGLETON.permissionsManager = PermissionsManager_
					.getInstance_(AviOnApplication
							.getInstance());
		}

		return SINGLETON;
	}

	public static User getNewUser() {
		return new User();
	}

	/**
	 * Reads the slot directly without restoring, so it is false until getInstance or
	 * setCurrentUser has put a user with credentials there.
	 */
	public static boolean isAuthenticated() {
		final User user = SINGLETON;
		return user != null && user.getCredentials() != null;
	}

	public static void setCurrentUser(final User user) {
		User.SINGLETON = user;
	}

	/**
	 * Starts unauthenticated, with network status acknowledged, the tour unseen and lastUpdate
	 * zero; permissionsManager stays null until getInstance sets it.
	 */
	public User() {
		changes = new UserChanges();
		credentials = null;
		networkStatusAck = true;
		fullUiMode = false;
		eventManager = new EventManager();
		this.seenTour = false;
	}

	public UserChanges getChanges() {
		return changes;
	}

	public Credentials getCredentials() {
		return credentials;
	}

	public int getDatabaseVersion() {
		return databaseVersion;
	}

	public String getEmail() {
		return email;
	}

	public long getLastUpdate() {
		return lastUpdate;
	}

	public boolean hasDBUpdated() {
		return (PersistenceUtils.getDBVersion() == getDatabaseVersion());
	}

	/**
	 * Authentication is checked on the singleton, not on this instance, before this instance's
	 * permissions manager is asked.
	 */
	public boolean hasFavoritesAccess() {
		return isAuthenticated() && permissionsManager.isFavoritesAvailable();
	}

	public boolean hasGroupsAccess() {
		return isAuthenticated() && permissionsManager.hasGroupAccess();
	}

	public boolean hasScenesAccess() {
		return isAuthenticated() && permissionsManager.hasScenesAccess();
	}

	public Boolean hasSeenTour() {
		// sometimes seen tour is null in stored users
		if (seenTour != null) {
			return seenTour;
		} else {
			return false;
		}
	}

	public boolean isFullUiMode() {
		return fullUiMode;
	}

	public boolean isNetworkStatusAck() {
		return networkStatusAck;
	}

	public void markTourSeen() {
		this.seenTour = true;
	}

	public boolean needEmailVerification() {
		return credentials != null && credentials.needEmailVerification();
	}

	public boolean needPhoneVerification() {
		return credentials != null && credentials.needPhoneVerification();
	}

	/**
	 * True only until a positive timestamp is stored, since setLastUpdate never lowers the value.
	 */
	public boolean needUpdate() {
		// it could be better if we made a diff between the last time we made an
		// update with the user and now.
		return (getLastUpdate() == 0);
	}

	public void setDatabaseVersion(final int databaseVersion) {
		this.databaseVersion = databaseVersion;
	}

	public void setEmail(final String email) {
		this.email = email;
	}

	public void setFullUiMode(final boolean fullUi) {
		fullUiMode = fullUi;
	}

	/**
	 * Example: with 500 stored, 400 is ignored and 600 is stored and passed to FirebaseCustomKeys;
	 * an equal value is ignored too.
	 */
	public void setLastUpdate(final long lastUpdate) {
		// only update if last is bigger than current so we have the most recent
		// timestamp
		if (lastUpdate > this.lastUpdate) {
			this.lastUpdate = lastUpdate;
			FirebaseCustomKeys.setLastUpdate(lastUpdate);
		}
	}

	public void setNetworkStatusAck(final boolean ackNetworkStatus) {
		networkStatusAck = ackNetworkStatus;
	}

	/**
	 * A non-empty auth token replaces the credentials. The location's capabilities are first
	 * copied into the response, so the new Credentials carry them, and the active location is
	 * replaced only when one is given. Without a token the existing credentials keep their token,
	 * and only their verification flags and modes change.
	 */
	public void updateCredentials(CreateSessionResponse.Credentials cred,
			CreateSessionResponse.ActiveLocation location) {
		if (!Strings.isNullOrEmpty(cred.getAuthToken())) {
			if (location != null) {

				cred.setCapabilities(location.getCapabilities());
				activeLocation = new ActiveLocation(location);
			}
			credentials = new Credentials(cred);
			eventManager.post(new CapabilitiesUpdatedEvent());
		} else {
			AviOnLogger.d(TAG, "updateCredentials with null token");
			// set some fields and keep the user pending for verification
			if (cred.getEmailVerified()) {
				credentials.setEmailVerified(true);
				credentials.setEmailVerification(Credentials.Verification.NO
						.name());
			} else {
				credentials.setEmailVerified(false);
				credentials.setEmailVerification(cred.getEmailVerification());
			}
			if (cred.isPhoneVerified()) {
				credentials.setPhoneVerified(true);
				credentials.setPhoneVerification(Credentials.Verification.NO);
			} else {
				credentials.setPhoneVerified(false);
				credentials.setPhoneVerification(cred.getPhoneVerification());
			}
		}

	}

	/**
	 * Replaces the active location, writes its capabilities onto the singleton's active location,
	 * saves the current user, and only then posts CapabilitiesUpdatedEvent.
	 */
	public void updateRangesAvids(
			CreateSessionResponse.ActiveLocation location) {
		activeLocation = new ActiveLocation(location);
		User.getInstance().activeLocation.setCapabilities(location
				.getCapabilities());
		// persist
		UserManager.saveCurrentUser();
		eventManager.post(new CapabilitiesUpdatedEvent());
	}

}
