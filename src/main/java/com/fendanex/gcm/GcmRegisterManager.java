/*
 * Obtains a GCM registration id, caches it in preferences and reports it to the tournament server.
 * The constructor loads the cached id through getRegistrationId, which returns "" when the stored
 * app version differs or the stored expiry has passed. register() starts the background
 * registration only when that id is empty. The background task registers with SENDER_ID, stores
 * the id with the version code and an expiry seven days ahead, then sends the id and device
 * parameters to the server. The outcomes are only logged.
 */
package com.fendanex.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.fendanex.mistorneos.MisTorneos;
import com.fendanex.utils.MyPreferences;

import java.io.IOException;
import java.sql.Timestamp;

public class GcmRegisterManager {

	Context context;

	/**
	 * An empty string means a registration is needed; it is set by the constructor and overwritten
	 * on the background thread after a successful register call.
	 */
	String regid;

	public static final String PROPERTY_REG_ID = "com.fendanex.mistorneos";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	/**
	 * 1000 * 3600 * 24 * 7 = 604,800,000 ms, which is seven days; the product fits in an int
	 * before it is widened to long.
	 */
	public static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24 * 7;
	private static final String PROPERTY_ON_SERVER_EXPIRATION_TIME = "onServerExpirationTimeMs";
	protected static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	protected static final String TAG = "GCMRegisterManager";
	public static final String EXTRA_MESSAGE = "message";
	GoogleCloudMessaging gcm;
	private static final String LOG_TAG = "GCMRegisterManager";

	public GcmRegisterManager(Context context) {
		this.context = context;
		regid = getRegistrationId(this.context);
		gcm = GoogleCloudMessaging.getInstance(this.context);
	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			// The stored version code is compared with this value, so a stored id is discarded
			// after the app is updated.
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// The app's own package should always be found, so this is rethrown unchecked rather
			// than passed on to callers.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * @return Registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = MyPreferences.getPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.length() == 0) {
			Log.v(TAG, "[GCM] Registration not found.");
			return "";
		}
		// check if app was updated or the registration expired
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
				Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		// An absent version entry reads as Integer.MIN_VALUE, which differs from any positive
		// versionCode. A stale id is only reported as "" and left in preferences until the next
		// successful registration overwrites it.
		if (registeredVersion != currentVersion || isRegistrationExpired()) {
			Log.v(TAG, "[GCM] App version changed or registration expired.");
			return "";
		}
		return registrationId;
	}

	/**
	 * Stores the registration ID and app versionCode in the app's
	 * {@code SharedPreferences}.
	 * 
	 * @param context
	 *            application's context.
	 * @param regId
	 *            registration ID
	 */
	private void setRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = MyPreferences.getPreferences(context);
		int appVersion = getAppVersion(context);
		Log.v(TAG, "[GCM] Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);

		// For example, an id saved at time T counts as expired from T + 604,800,001 ms, by the
		// strict comparison in isRegistrationExpired.
		long expirationTime = System.currentTimeMillis()
				+ REGISTRATION_EXPIRY_TIME_MS;

		Log.v(TAG, "[GCM] Setting registration expiry time to "
				+ new Timestamp(expirationTime));
		editor.putLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, expirationTime);
		// commit writes synchronously; this matters because registerWithServer, called right
		// after, reads the id back from preferences rather than from regid.
		editor.commit();
	}

	public void register() {
		// An id that is cached and still valid skips the network entirely.
		if(regid.length()==0)
			registerBackground();
		else
			Log.i(TAG, "[GCM] Already registered");
	}

	private void registerBackground() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging
								.getInstance(context);
					}
					if (gcm == null) {
						return "Error: Cannot get GoogleCloudMessaging instance";
					}
					// register blocks on network I/O, which is why this runs inside an AsyncTask
					// and not on the caller's thread.
					regid = gcm.register(SENDER_ID);
					msg = "Device registered, registration id=" + regid;
					// Save the regid - no need to register again.
					setRegistrationId(context, regid);
					// Must follow setRegistrationId: the id sent to the server comes from
					// getRegistrationId, which would return "" before the save.
					registerWithServer();
				} catch (IOException ex) {
					msg = "Error:" + ex.getMessage();
					ex.printStackTrace();
				} catch (NullPointerException ex) {
					msg = "Error:" + ex.getMessage();
					ex.printStackTrace();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				// Runs on the UI thread; success and failure are told apart only by the "Error"
				// prefix that doInBackground puts on its failure messages.
				if (msg.startsWith("Error")) {
					Log.i(LOG_TAG, "Push Registration " + msg);
				} else {
					Log.i(LOG_TAG, "Push Registration successful");
				}
				Log.v(TAG, "[GCM] Registration successful: " + msg);
			}
		}.execute(null, null, null);
	}

	/**
	 * Checks if the registration has expired.
	 * 
	 * @return true if the registration has expired.
	 */
	private boolean isRegistrationExpired() {
		final SharedPreferences prefs = MyPreferences.getPreferences(context);
		// checks if the information is not stale
		long expirationTime = prefs.getLong(
				PROPERTY_ON_SERVER_EXPIRATION_TIME, -1);
		return System.currentTimeMillis() > expirationTime;
	}

	/**
	 * Register this device with the server.
	 */
	private void registerWithServer() {
		String url = "https://tournaments.example/tm/register.php?gcmid=_GCMID_";
		// The _GCMID_ token is replaced with the stored id, and the device query string from
		// MisTorneos is appended.
		url = url.replace("_GCMID_", getRegistrationId(context));
		url += "&" + MisTorneos.getDeviceURL();
		Log.i(TAG, "[GCM] Registering: " + url);
		AQuery aq = new AQuery(context);
		// The request is asynchronous and json is null on failure. The result is only logged, and
		// since the id is already saved, register() will not retry until the id expires or the app
		// version changes.
		aq.ajax(url, String.class, new AjaxCallback<String>() {
			@Override
			public void callback(String url, String json, AjaxStatus status) {
				if (json != null)
					Log.i(TAG, "[GCM] Registration successful: " + json);
				else
					Log.i(TAG,
							"[GCM] Error on Registration: " + status.getError());
			}
		});

	}

}
