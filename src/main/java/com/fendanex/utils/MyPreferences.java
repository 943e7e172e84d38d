/*
 * Gives every caller the same private preferences file, named after the app's package, so a value
 * written by one class is read by the others. Booleans default to false and are written
 * asynchronously with apply.
 */
package com.fendanex.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class MyPreferences
{
	public static SharedPreferences getPreferences(Context context)
	{
		return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
	}

	public static boolean getBoolean(Context context, String key)
	{
		return getPreferences(context).getBoolean(key, false);
	}

	public static void setBoolean(Context context, String key, boolean value)
	{
		getPreferences(context).edit().putBoolean(key, value).apply();
	}
}
