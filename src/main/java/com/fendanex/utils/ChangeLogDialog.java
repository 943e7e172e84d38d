/*
 * Decides whether the change log is due by comparing the version code stored in the app
 * preferences with the installed one, and stores the installed code as soon as the dialog is
 * shown.
 */
package com.fendanex.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;

/**
 * Shows the change log once for each version of the app.
 */
public class ChangeLogDialog
{
	private static final String PROPERTY_SHOWN_VERSION = "changeLogVersion";

	private final Activity activity;

	public ChangeLogDialog(Activity activity)
	{
		this.activity = activity;
	}

	private int getAppVersion()
	{
		try {
			return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// The app's own package should always be found, so a miss is turned into an unchecked
			// error.
			throw new IllegalStateException(e);
		}
	}

	public boolean hasToShow()
	{
		// With nothing stored the -1 default is compared, so on a first run the log shows unless
		// the version code is -1.
		return MyPreferences.getPreferences(activity).getInt(PROPERTY_SHOWN_VERSION, -1) != getAppVersion();
	}

	public void show()
	{
		new AlertDialog.Builder(activity)
				.setTitle(R.string.app_name)
				.setMessage(R.string.changelog)
				.setPositiveButton(R.string.close, null)
				.show();
		// The version is recorded right after the dialog opens, not when it is closed, so
		// dismissing it in any way still counts as shown.
		MyPreferences.getPreferences(activity).edit().putInt(PROPERTY_SHOWN_VERSION, getAppVersion()).apply();
	}
}
