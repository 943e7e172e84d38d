/*
 * Both entry points go through request, which shows the progress bar and reads the reply on a new
 * thread. It then posts the hiding of the bar and the listener call back to the main looper. A
 * null body means GET; any other body means a form-encoded POST.
 */
package com.fendanex.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fendanex.screenlib.ScrollActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs a request off the main thread, with the activity's progress bar shown meanwhile, and hands
 * the reply to the listener on the main thread.
 */
public class URLFetcher
{
	private static final String TAG = "URLFetcher";

	public static void fetch(ScrollActivity activity, String url, URLListener listener)
	{
		request(activity, url, null, listener);
	}

	public static void post(ScrollActivity activity, String url, String body, URLListener listener)
	{
		request(activity, url, body, listener);
	}

	private static void request(final ScrollActivity activity, final String url, final String body, final URLListener listener)
	{
		activity.displayProgressBar();
		// The handler is bound to the main looper, so the callback runs on the main thread
		// whichever thread started the request.
		final Handler mainThread = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				// read catches I/O failures and returns "" instead, so every request ends with the
				// progress bar hidden and the listener called.
				final String reply = read(url, body);
				mainThread.post(new Runnable() {
					public void run() {
						activity.hideProgressBar();
						listener.onFetch(reply);
					}
				});
			}
		}).start();
	}

	private static String read(String url, String body)
	{
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// A connection attempt gives up after 15 seconds, and the connection stops waiting for
			// reply data after 30 seconds.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			if (body != null) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				// Setting POST and enabling output must happen before the output stream is opened;
				// the body is written as UTF-8.
				OutputStream out = connection.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// The reply is collected in chunks of up to 4096 bytes until read reports the end of
			// the stream.
			for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
				reply.write(buffer, 0, n);
			}
			in.close();
			return reply.toString("UTF-8");
		} catch (IOException e) {
			Log.w(TAG, "Request failed: " + url, e);
			// Any network failure is logged with its URL and turned into an empty reply, which is
			// what listeners take as failure.
			return "";
		} finally {
			if (connection != null) connection.disconnect();
		}
	}
}
