/*
 * Covers the push path in two halves. The first is GcmRegisterManager keeping a registration id in
 * the shared app preferences and renewing it when it has expired or was made by another app
 * version. The second is a message broadcast to the receiver, handed as a service start to
 * GcmIntentService and turned into a notification. receive runs the service's handleIntent
 * directly and returns the last posted notification, so each test can inspect its title, text and
 * content intent.
 */
package com.fendanex.mistorneos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.fendanex.gcm.GcmIntentService;
import com.fendanex.gcm.GcmRegisterManager;
import com.fendanex.utils.MyPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/**
	 * This is the same preferences file the app writes, so tests can read and seed its
	 * registration state.
	 */
	private static SharedPreferences preferences() {
		return MyPreferences.getPreferences(RuntimeEnvironment.getApplication());
	}

	private static String registration() {
		// An empty string means no registration is stored.
		return preferences().getString(GcmRegisterManager.PROPERTY_REG_ID, "");
	}

	@Test
	public void startRegistersOnceAndTheServerKeepsTheId() throws Exception {
		String me = Screens.newDevice();
		Screens.main();
		// Starting the main screen triggers the first registration.
		Screens.waitFor("the registration", () -> !registration().isEmpty());
		String id = registration();

		JSONObject t = Screens.newTournament("owner-" + me, "Noticed");
		Screens.call("addtournament.php", me, "tournamentid", t.getString("id"), "pass", t.getString("readpass"));
		// The test does not wait for the id to be sent to the server, so notify.php is retried
		// until the server's pushed list gains an entry whose first field is this device's id.
		Screens.waitFor("the registration to reach the server", () -> {
			try {
				int before = Screens.server().tournaments.pushed.size();
				Screens.call("notify.php", "owner-" + me, "tournamentid", t.getString("id"), "send", "y", "pass", t.getString("writepass"));
				return Screens.server().tournaments.pushed.size() > before && id.equals(Screens.server().tournaments.pushed.get(before)[0]);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});

		Screens.main();
		// The pause gives a second start time to register again, which must not happen.
		Thread.sleep(200);
		assertEquals(id, registration());
	}

	@Test
	public void expiredOrOtherVersionRegistrationIsRenewed() throws Exception {
		Screens.newDevice();
		Context app = RuntimeEnvironment.getApplication();
		int version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
		// First the same version with an expiry one second past, then the previous version with a
		// fresh expiry; both must replace the "old" id.
		for (int stored : new int[] { version, version - 1 }) {
			boolean expired = stored == version;
			// commit returns only after the values are written, so register sees them.
			preferences().edit().putString(GcmRegisterManager.PROPERTY_REG_ID, "old").putInt("appVersion", stored)
					.putLong("onServerExpirationTimeMs", System.currentTimeMillis() + (expired ? -1000 : GcmRegisterManager.REGISTRATION_EXPIRY_TIME_MS)).commit();
			new GcmRegisterManager(app).register();
			Screens.waitFor("a new registration", () -> !"old".equals(registration()));
		}
		// With the current version and an expiry a minute ahead, the id must be kept.
		preferences().edit().putString(GcmRegisterManager.PROPERTY_REG_ID, "kept").putInt("appVersion", version)
				.putLong("onServerExpirationTimeMs", System.currentTimeMillis() + 60000).commit();
		new GcmRegisterManager(app).register();
		Thread.sleep(200);
		assertEquals("kept", registration());
	}

	private static Notification receive(Intent message) {
		Context app = RuntimeEnvironment.getApplication();
		// The message is broadcast with the GCM receive action, and the next started service must
		// then be GcmIntentService.
		app.sendBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE"));
		Screens.waitFor("the push service", () -> true);
		Intent handed = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), handed.getComponent().getClassName());
		// handleIntent runs the service's work on the test thread, so the notification is posted
		// before the list is read.
		Robolectric.buildIntentService(GcmIntentService.class, handed).create().handleIntent();
		List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// Returns null when nothing was posted, otherwise the most recent notification.
		return posted.isEmpty() ? null : posted.get(posted.size() - 1);
	}

	@Test
	public void noticeOpensItsTournamentThroughMisTorneos() throws Exception {
		String me = Screens.newDevice();
		JSONObject t = Screens.newTournament(me, "Pushed");
		// A notice carries the message kind, the tournament id and the tournament name as JSON.
		String notice = new JSONObject().put("message", "results").put("tournamentid", t.getInt("id")).put("tournamentname", "Pushed").toString();
		Notification posted = receive(new Intent().putExtra("Notice", notice));
		assertEquals("Pushed", shadowOf(posted).getContentTitle());
		// The title is the tournament name, and the text is the string for the message kind.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.results), shadowOf(posted).getContentText());

		Intent open = shadowOf(posted.contentIntent).getSavedIntent();
		int other = Screens.newTournament(me, "Pushed too").getInt("id");
		// A second notice for another tournament must carry its own id, while the first
		// notification's intent must still open the first tournament, as checked below.
		Notification second = receive(new Intent().putExtra("Notice", new JSONObject(notice).put("tournamentid", other).toString()));
		assertEquals(other, shadowOf(second.contentIntent).getSavedIntent().getIntExtra("id", 0));
		// Starting MisTorneos with the saved intent must start VerTorneo for that tournament.
		MisTorneos main = Screens.start(MisTorneos.class, open);
		Screens.waitFor("the tournament to open", () -> shadowOf(main).peekNextStartedActivity() != null
				&& VerTorneo.class.getName().equals(shadowOf(main).peekNextStartedActivity().getComponent().getClassName()));
		assertEquals(t.getInt("id"), shadowOf(main).getNextStartedActivity().getIntExtra("tournament", 0));

		// A MisTorneos that is already running and receives the intent again through newIntent
		// must also open VerTorneo.
		MisTorneos alreadyOpen = Robolectric.buildActivity(MisTorneos.class).setup().newIntent(new Intent(open)).get();
		Intent again = shadowOf(alreadyOpen).getNextStartedActivity();
		assertEquals(VerTorneo.class.getName(), again.getComponent().getClassName());
		assertEquals(t.getInt("id"), again.getIntExtra("tournament", 0));
	}

	@Test
	public void otherMessagesPostTheirKindAndBadNoticesNothing() {
		Screens.newDevice();
		// A notice that is not JSON posts nothing.
		assertEquals(null, receive(new Intent().putExtra("Notice", "not json")));
		// A deleted_messages type posts its own text and still has an intent to open.
		Notification deleted = receive(new Intent().putExtra("Notice", "{}").putExtra("message_type", "deleted_messages"));
		assertTrue(String.valueOf(shadowOf(deleted).getContentText()).startsWith("Deleted messages on server"));
		assertNotEquals(null, deleted.contentIntent);
	}
}
