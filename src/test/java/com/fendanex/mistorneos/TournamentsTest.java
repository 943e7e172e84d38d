package com.fendanex.mistorneos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Creating a tournament and adding one by id and password. */
@RunWith(RobolectricTestRunner.class)
public class TournamentsTest {

	/**
	 * Returns null when no alert dialog has been shown yet, so a wait on it keeps polling instead
	 * of failing.
	 */
	private static String latestDialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	/** The create screen, opened from MisTorneos, with this name typed. */
	private static NuevoTorneo typed(String name) throws Exception {
		MisTorneos main = Screens.main();
		Screens.tap(main, main.getString(R.string.createTournament));
		NuevoTorneo create = Screens.next(main);
		// The first edit field on the create screen is the name.
		Screens.edits(create).get(0).setText(name);
		return create;
	}

	private static NuevoTorneo create(String name) throws Exception {
		NuevoTorneo create = typed(name);
		// Does not wait, because both success and refusal are checked by the caller.
		Screens.tap(create, create.getString(R.string.create));
		return create;
	}

	@Test
	public void createdTournamentIsListedWithWriteAccess() throws Exception {
		String me = Screens.newDevice();
		// The surrounding spaces are trimmed, and the server lists "Spring league".
		NuevoTorneo create = create("  Spring league ");
		String created = create.getString(R.string.tournamentCreated);
		Screens.waitFor("the created message", () -> created.equals(latestDialogMessage()));

		JSONObject listed = Screens.call("mytournaments_v2.php", me).getJSONObject("tournaments");
		// A new device owns only this tournament, so the first key is the created one.
		JSONObject tournament = listed.getJSONObject(listed.keys().next());
		assertEquals("Spring league", tournament.getString("name"));
		// The creator gets write access, shown by type "W".
		assertEquals("W", tournament.getString("type"));
	}

	@Test
	public void keyboardDoneCreatesTheTournament() throws Exception {
		Screens.newDevice();
		NuevoTorneo create = typed("Typed");
		// The keyboard's Done action on the name field creates the tournament just like the
		// button.
		Screens.edits(create).get(0).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
		String created = create.getString(R.string.tournamentCreated);
		Screens.waitFor("the created message", () -> created.equals(latestDialogMessage()));
	}

	@Test
	public void emptyTournamentNameIsRefusedOnScreen() throws Exception {
		String me = Screens.newDevice();
		// A name of only spaces counts as empty: the screen refuses it and the server's count
		// stays 0.
		NuevoTorneo create = create("   ");
		assertEquals(create.getString(R.string.enterTournamentName), latestDialogMessage());
		assertEquals(0, Screens.call("mytournaments_v2.php", me).getInt("count"));
	}

	private static AnyadirTorneo add(String id, String pass) throws Exception {
		MisTorneos main = Screens.main();
		Screens.tap(main, main.getString(R.string.addTournamentButton));
		AnyadirTorneo add = Screens.next(main);
		Screens.edits(add).get(0).setText(id);
		Screens.edits(add).get(1).setText(pass);
		Screens.tap(add, add.getString(R.string.add));
		return add;
	}

	@Test
	public void addingByPasswordGivesItsAccess() throws Exception {
		String me = Screens.newDevice();
		// Both tournaments belong to another device, so this device can only get them by password.
		JSONObject read = Screens.newTournament("owner-" + me, "Read me");
		JSONObject write = Screens.newTournament("owner-" + me, "Write me");
		for (JSONObject t : new JSONObject[] { read, write }) {
			// The read tournament is added with its read password and the write one with its write
			// password.
			AnyadirTorneo add = add(t.getString("id"), t == read ? t.getString("readpass") : t.getString("writepass"));
			String added = add.getString(R.string.tournamentAdded);
			Screens.waitFor("the added message", () -> added.equals(latestDialogMessage()));
			// Resetting matters: without it, the second wait would match the first loop's
			// identical message at once.
			ShadowAlertDialog.reset();
		}
		JSONObject listed = Screens.call("mytournaments_v2.php", me).getJSONObject("tournaments");
		// List keys are "t" plus the id. A read password gives type "R" and a write password gives
		// "W".
		assertEquals("R", listed.getJSONObject("t" + read.getInt("id")).getString("type"));
		assertEquals("W", listed.getJSONObject("t" + write.getInt("id")).getString("type"));
	}

	@Test
	public void emptyIdOrPasswordIsRefusedOnScreen() throws Exception {
		Screens.newDevice();
		AnyadirTorneo add = add("", "secret");
		assertEquals(add.getString(R.string.enterTournamentId), latestDialogMessage());
		// A password of one space counts as empty.
		add = add("1001", " ");
		assertEquals(add.getString(R.string.enterTournamentPass), latestDialogMessage());
	}

	@Test
	public void wrongPasswordShowsTheServersText() throws Exception {
		String me = Screens.newDevice();
		JSONObject t = Screens.newTournament("owner-" + me, "Closed");
		// The server's refusal text is fetched directly, so the toast can be compared with it.
		String refusal = Screens.call("addtournament.php", "someone", "tournamentid", t.getString("id"), "pass", "100%").getString("error");
		add(t.getString("id"), "100%");
		Screens.waitFor("the server's refusal", () -> refusal.equals(ShadowToast.getTextOfLatestToast()));
		// After the refusal, the device's list stays empty.
		assertEquals(0, Screens.call("mytournaments_v2.php", me).getInt("count"));
	}

	@Test
	public void tournamentLinkAddsItWithItsPassword() throws Exception {
		String me = Screens.newDevice();
		JSONObject t = Screens.newTournament("owner-" + me, "Linked");
		Intent link = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("tournament://" + t.getString("id") + "_" + t.getString("readpass")));
		MisTorneos main = Screens.start(MisTorneos.class, link);
		String added = main.getString(R.string.tournamentAdded);
		Screens.waitFor("the added message", () -> added.equals(latestDialogMessage()));
		Screens.waitFor("the linked tournament in the list", () -> Screens.find(main.m_panel, "Linked") != null);
		// Gives late work time to run before the exact list check, so a second copy of the entry
		// would show up.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("Linked", main.getString(R.string.createTournament), main.getString(R.string.addTournamentButton)), Screens.texts(main.m_panel));

		Screens.start(MisTorneos.class, new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("tournament://" + t.getString("id") + "_nope")));
		String refusal = Screens.call("addtournament.php", "someone", "tournamentid", t.getString("id"), "pass", "nope").getString("error");
		Screens.waitFor("the server's refusal", () -> refusal.equals(ShadowToast.getTextOfLatestToast()));

		// The refusal text is the same as before, so a rise in the toast count is what shows that
		// a new toast was shown.
		int shown = ShadowToast.shownToastCount();
		Screens.start(MisTorneos.class, new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("tournament://" + t.getString("id") + "_")));
		Screens.waitFor("the refusal of an empty password", () -> ShadowToast.shownToastCount() > shown && refusal.equals(ShadowToast.getTextOfLatestToast()));
	}
}
