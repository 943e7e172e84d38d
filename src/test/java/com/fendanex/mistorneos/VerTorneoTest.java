/*
 * Tests for VerTorneo, the screen of one tournament. They check which buttons a writer and a
 * reader see, the access details dialog, the shared link, removal guarded by the write password,
 * hiding, and a tournament deleted while its list was on screen. Each test sets up owners and
 * readers through Screens.call, opens the screen the way a user does and answers dialogs with
 * confirm.
 */
package com.fendanex.mistorneos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VerTorneoTest {

	/**
	 * Confirms the latest dialog, which must be a support-library AlertDialog. It then idles the
	 * looper so the button's posted work runs.
	 */
	private static void confirm() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void writerSeesManagementButtonsAndAccessDetails() throws Exception {
		String me = Screens.newDevice();
		JSONObject t = Screens.newTournament(me, "Mine");
		VerTorneo view = Screens.open("Mine");
		List<String> shown = Screens.texts(view.m_panel);
		// A writer of a tournament without matches sees exactly these five buttons, in this order.
		assertEquals(List.of(view.getString(R.string.manageParticipants), view.getString(R.string.createMatches),
				view.getString(R.string.tournamentAccessDetails), view.getString(R.string.removeTournament),
				view.getString(R.string.hideTournament)), shown);

		Screens.tap(view, view.getString(R.string.tournamentAccessDetails));
		String details = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
		// The details message includes the id and both passwords.
		assertTrue(details, details.contains(t.getString("id")) && details.contains(t.getString("readpass")) && details.contains(t.getString("writepass")));
	}

	@Test
	public void readerOfStartedTournamentSeesResultsAndSharesItsLink() throws Exception {
		String me = Screens.newDevice();
		String owner = "owner-" + me;
		JSONObject t = Screens.newTournament(owner, "Started");
		String id = t.getString("id");
		Screens.call("addparticipant.php", owner, "tournamentid", id, "participantname", "Ann");
		Screens.call("addparticipant.php", owner, "tournamentid", id, "participantname", "Bob");
		Screens.call("generateroundrobin.php", owner, "tournamentid", id, "rounds", "1");
		// Matches exist before this device joins with the read password, so it is a reader of a
		// started tournament.
		Screens.call("addtournament.php", me, "tournamentid", id, "pass", t.getString("readpass"));

		VerTorneo view = Screens.open("Started");
		// A reader sees only these four buttons.
		assertEquals(List.of(view.getString(R.string.results), view.getString(R.string.standings),
				view.getString(R.string.publicLink), view.getString(R.string.hideTournament)), Screens.texts(view.m_panel));
		Screens.tap(view, view.getString(R.string.publicLink));
		// The link is shared through a chooser; the wrapped intent is an ACTION_SEND whose text
		// ends in /<id>_<readpass>.
		Intent chooser = shadowOf(view).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/" + id + "_" + t.getString("readpass")));
	}

	@Test
	public void removeAsksForTheWritePasswordAndDeletesForEveryone() throws Exception {
		String me = Screens.newDevice();
		JSONObject t = Screens.newTournament(me, "Doomed");
		// A second device reads the tournament, so the test can show the deletion reaches it too.
		Screens.call("addtournament.php", "reader-" + me, "tournamentid", t.getString("id"), "pass", t.getString("readpass"));
		VerTorneo view = Screens.open("Doomed");

		Screens.tap(view, view.getString(R.string.removeTournament));
		// Removal takes two confirmations: the first opens a dialog with a password field.
		confirm();
		Screens.edits(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(0).setText("wrong");
		confirm();
		// A wrong password shows a toast and leaves the screen open.
		assertEquals(view.getString(R.string.wrongPassword), ShadowToast.getTextOfLatestToast());
		assertFalse(view.isFinishing());

		Screens.tap(view, view.getString(R.string.removeTournament));
		confirm();
		Screens.edits(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(0).setText(t.getString("writepass"));
		confirm();
		Screens.waitFor("the screen to close", view::isFinishing);
		// With the write password the screen closes and the reader's list becomes empty.
		assertEquals(0, Screens.call("mytournaments_v2.php", "reader-" + me).getInt("count"));
	}

	@Test
	public void hideRemovesItForThisUserButNotForTheOnlyWriter() throws Exception {
		String me = Screens.newDevice();
		JSONObject mine = Screens.newTournament(me, "Only mine");
		JSONObject theirs = Screens.newTournament("owner-" + me, "Theirs");
		Screens.call("addtournament.php", me, "tournamentid", theirs.getString("id"), "pass", theirs.getString("readpass"));

		VerTorneo view = Screens.open("Only mine");
		Screens.tap(view, view.getString(R.string.hideTournament));
		confirm();
		// Hiding the tournament this device alone can write is refused with the onlyPermission
		// toast.
		Screens.waitFor("the only-writer refusal", () -> view.getString(R.string.onlyPermission).equals(ShadowToast.getTextOfLatestToast()));

		VerTorneo other = Screens.open("Theirs");
		Screens.tap(other, other.getString(R.string.hideTournament));
		confirm();
		Screens.waitFor("the screen to close", other::isFinishing);
		JSONObject left = Screens.call("mytournaments_v2.php", me);
		// Hiding the read-only tournament removes it from this device's list, and only the one it
		// owns remains.
		assertEquals(1, left.getInt("count"));
		assertTrue(left.getJSONObject("tournaments").has("t" + mine.getInt("id")));
	}

	@Test
	public void tournamentGoneElsewhereSaysSoAndCloses() throws Exception {
		String me = Screens.newDevice();
		JSONObject t = Screens.newTournament("owner-" + me, "Vanishing");
		Screens.call("addtournament.php", me, "tournamentid", t.getString("id"), "pass", t.getString("readpass"));
		MisTorneos main = Screens.main();
		// Deletion happens after the list has loaded, so the tap opens a tournament the server no
		// longer has.
		Screens.call("deletetournament.php", "owner-" + me, "tournamentid", t.getString("id"));
		Screens.tap(main, "Vanishing");
		VerTorneo view = Screens.next(main);
		String deleted = view.getString(R.string.tournamentDeleted);
		Screens.waitFor("the deleted message", () -> deleted.equals(ShadowToast.getTextOfLatestToast()));
		// Advancing the looper's clock by a second lets the delayed close run before the finishing
		// check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(view.isFinishing());
	}
}
