/*
 * Reads and writes four account keys in a SharedPreferences through one shared instance. Each
 * setter commits at once, so a written value is stored by the time the call returns. getInstance
 * swaps in the prefs it is given on every call, so every holder of the instance then uses those
 * prefs.
 */
package net.jaldanix.store;

import android.content.SharedPreferences;

/**
 * The account data of the app, kept in the SharedPreferences handed to getInstance.
 */
public class SharedPreferencesCredentialStore {
	private static final String FIRST = "first";
	private static final String GOOGLE_EMAIL = "google_email";
	private static final String VERIFIED = "verified";
	private static final String CLIENT_IP = "client_ip";

	private static SharedPreferencesCredentialStore store;
	private SharedPreferences prefs;

	private SharedPreferencesCredentialStore(SharedPreferences prefs) {
		this.prefs = prefs;
	}

	/** One instance, always over the prefs of the latest call. */
	public static synchronized SharedPreferencesCredentialStore getInstance(SharedPreferences prefs) {
		if (store == null) {
			store = new SharedPreferencesCredentialStore(prefs);
		}
		store.prefs = prefs;
		return store;
	}

	/** True until a login has been stored. */
	public boolean getFirst() {
		return prefs.getBoolean(FIRST, true);
	}

	/** Forgets the account, so that the welcome screen shows again. */
	public void clearAccountInfo() {
		// CLIENT_IP stays; FIRST is put back to true rather than removed, which getFirst reads the
		// same way.
		prefs.edit().remove(GOOGLE_EMAIL).remove(VERIFIED).putBoolean(FIRST, true).commit();
	}

	public String getGoogleEmail() {
		return prefs.getString(GOOGLE_EMAIL, "");
	}

	public void setGoogleEmail(String email) {
		prefs.edit().putString(GOOGLE_EMAIL, email).commit();
	}

	public boolean getVerified() {
		return prefs.getBoolean(VERIFIED, false);
	}

	public String getClientIp() {
		return prefs.getString(CLIENT_IP, "");
	}

	public void setclientIp(String ip) {
		prefs.edit().putString(CLIENT_IP, ip).commit();
	}
}
