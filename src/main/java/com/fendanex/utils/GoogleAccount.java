/*
 * Holds an account name that is loaded from the preferences when the object is built. setNew asks
 * the user to pick an account through the platform chooser. The caller must pass the activity
 * result to setData, which updates both the field and the preferences. The name is sent only as a
 * lowercase hex SHA-256 digest of its UTF-8 bytes, and as an empty string when no account is set.
 */
package com.fendanex.utils;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The Google account the user chose, kept in the preferences; the server only sees its hash.
 */
public class GoogleAccount
{
	private static final String PROPERTY_ACCOUNT = "googleAccount";
	/** MisTorneos.onActivityResult reads the chooser's answer under this request code. */
	public static final int REQUEST_ACCOUNT = 1;

	private final Context context;
	private String account;

	public GoogleAccount(Context context)
	{
		this.context = context;
		account = MyPreferences.getPreferences(context).getString(PROPERTY_ACCOUNT, null);
	}

	public boolean isSet()
	{
		return account != null;
	}

	public void setNew(Activity activity, String warning)
	{
		Toast.makeText(activity, warning, Toast.LENGTH_LONG).show();
		// The chooser is limited to the "com.google" account type. With alwaysPromptForAccount
		// false, the platform may return a single matching account without asking.
		Intent chooser = AccountManager.newChooseAccountIntent(null, null, new String[] { "com.google" }, false, null, null, null, null);
		activity.startActivityForResult(chooser, REQUEST_ACCOUNT);
	}

	public void setData(Intent data)
	{
		String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
		// A cancelled chooser gives null data, and a result without a name is ignored too; in both
		// cases the stored account is left as it was.
		if (name == null) return;
		account = name;
		MyPreferences.getPreferences(context).edit().putString(PROPERTY_ACCOUNT, name).apply();
	}

	public String getAccount()
	{
		return account;
	}

	public String getHashedAccount()
	{
		if (account == null) return "";
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(account.getBytes("UTF-8"))) {
				// Each byte becomes exactly two digits, for example -1 gives "ff" and 10 gives
				// "0a", so the 32 digest bytes make 64 characters.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
			// The Java platform must support both SHA-256 and UTF-8, so these exceptions are not
			// expected to occur.
			throw new IllegalStateException(e);
		}
	}
}
