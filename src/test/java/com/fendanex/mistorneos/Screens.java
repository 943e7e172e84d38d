package com.fendanex.mistorneos;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import tournamentserver.TournamentServer;

/** What the tests share: the server, a device of their own, waiting, reading and tapping screens. */
public class Screens {

	/**
	 * Every test reaches the shared server through here.
	 */
	public static TournamentServer server() throws Exception {
		return TournamentServer.startOnce();
	}

	/** A new device id, so that each test sees only its own tournaments. */
	public static String newDevice() {
		String device = "test-" + UUID.randomUUID();
		// The app reads ANDROID_ID as its device, so the random value keeps one test's tournaments
		// apart from another's.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, device);
		return device;
	}

	/**
	 * Polls every 20 ms for up to 15 s. Each check is preceded by a main-looper idle so posted
	 * callbacks can run. The condition is checked once more at the end, and a timeout fails with
	 * the given name.
	 */
	public static void waitFor(String what, BooleanSupplier done) {
		long deadline = System.currentTimeMillis() + 15000;
		shadowOf(Looper.getMainLooper()).idle();
		while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("waited for " + what, done.getAsBoolean());
	}

	/** Calls the server as another user (a device of its own, and an account when one is given). */
	public static JSONObject call(String endpoint, String device, String... params) throws Exception {
		Map<String, String> query = new HashMap<>();
		query.put("device", device);
		// Parameters come as name and value pairs. An odd count throws, and a later duplicate
		// replaces an earlier one, "device" included.
		for (int i = 0; i < params.length; i += 2) query.put(params[i], params[i + 1]);
		return server().tournaments.answer(endpoint, query);
	}

	/** Makes a tournament as the given device, through the server; returns its details and id. */
	public static JSONObject newTournament(String device, String name) throws Exception {
		call("newtournament.php", device, "tournamentname", name);
		JSONObject list = call("mytournaments_v2.php", device).getJSONObject("tournaments");
		// Names can repeat, so the highest matching id is taken. With no match, id stays 0.
		int id = 0;
		for (Iterator<String> keys = list.keys(); keys.hasNext();) {
			JSONObject t = list.getJSONObject(keys.next());
			if (name.equals(t.getString("name"))) id = Math.max(id, t.getInt("id"));
		}
		// The id is added to the returned details, because the caller needs it.
		return call("gettournament_v2.php", device, "tournamentid", String.valueOf(id)).getJSONObject("tournament").put("id", id);
	}

	/** A tournament of the device's with participants P1..Pn; returns its id. */
	public static String tournamentWith(String device, String name, int participants) throws Exception {
		String id = newTournament(device, name).getString("id");
		for (int i = 1; i <= participants; i++) call("addparticipant.php", device, "tournamentid", id, "participantname", "P" + i);
		return id;
	}

	/** Starts the app at its launcher screen and waits for the list of tournaments. */
	public static MisTorneos main() throws Exception {
		// The server has to be up before the activity starts loading.
		server();
		MisTorneos main = start(MisTorneos.class, null);
		String create = main.getString(R.string.createTournament);
		waitFor("the list of tournaments", () -> find(main.m_panel, create) != null);
		return main;
	}

	/** Opens a tournament of the list the way a user does, from MisTorneos. */
	public static VerTorneo open(String name) throws Exception {
		MisTorneos main = main();
		tap(main, name);
		VerTorneo view = next(main);
		String hide = view.getString(R.string.hideTournament);
		waitFor("the tournament's buttons", () -> find(view.m_panel, hide) != null);
		return view;
	}

	public static List<EditText> edits(Activity activity) {
		return edits(activity.getWindow().getDecorView());
	}

	public static List<EditText> edits(View view) {
		List<EditText> edits = new ArrayList<>();
		collectEdits(view, edits);
		return edits;
	}

	private static void collectEdits(View view, List<EditText> edits) {
		if (view instanceof EditText) edits.add((EditText) view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectEdits(((ViewGroup) view).getChildAt(i), edits);
		}
	}

	/** The screen that the given one started, built as Android builds it. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("no screen was started from " + from, intent != null);
		// The intent is passed on, so its extras and data reach the new screen.
		return start((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
	}

	public static <T extends Activity> T start(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
		// setup drives the activity through create, start and resume, so its views exist on
		// return.
		return controller.setup().get();
	}

	/** The texts shown in a view tree, in order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// Hidden subtrees are skipped here and in find, so only what a user could see is counted.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
		}
	}

	public static List<String> screen(Activity activity) {
		return texts(activity.getWindow().getDecorView());
	}

	public static View find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) return null;
		// Only a whole-text match counts.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The row of a panel that shows this text. */
	public static View row(ViewGroup panel, String text) {
		// find returns null when nothing matches, and then the climb fails with a
		// NullPointerException. The climb stops at the panel's direct child.
		View shown = find(panel, text);
		while (shown.getParent() != panel) shown = (View) shown.getParent();
		return shown;
	}

	/** Taps the view that shows this text, or the nearest clickable view holding it. */
	public static void tap(Activity activity, String text) {
		// After the check, the climb reaches the first ancestor with a click listener. With none,
		// the topmost view gets the click.
		View view = find(activity.getWindow().getDecorView(), text);
		assertTrue("no view shows " + text + " in " + screen(activity), view != null);
		while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
