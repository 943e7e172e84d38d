/*
 * Starts MisTorneos under Robolectric with a fresh device from Screens and checks its first
 * screens. It covers the connection error toast when the TournamentServer is down and the order
 * and colour of the listed tournaments. It also checks that the change log is shown only once for
 * the installed version, and that the account chooser's result brings that account's tournaments
 * into the list.
 */
package com.fendanex.mistorneos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fendanex.utils.GoogleAccount;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import tournamentserver.TournamentServer;

@RunWith(RobolectricTestRunner.class)
public class MisTorneosTest {

	@Test
	public void startWithoutServerShowsConnectionError() {
		// The server is stopped before the activity starts, so the first load must fail and toast
		// connectionError.
		TournamentServer.stop();
		Screens.newDevice();
		MisTorneos main = Screens.start(MisTorneos.class, null);
		String expected = main.getString(R.string.connectionError);
		Screens.waitFor("the connection error", () -> expected.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void listsWriteTournamentsFirstThenReadEachByName() throws Exception {
		String me = Screens.newDevice();
		Screens.newTournament(me, "Beta");
		Screens.newTournament(me, "Alpha");
		JSONObject other = Screens.newTournament("other-" + me, "Aardvark");
		// Adding another device's tournament with its read password gives this device read-only
		// access to it.
		Screens.call("addtournament.php", me, "tournamentid", other.getString("id"), "pass", other.getString("readpass"));

		MisTorneos main = Screens.start(MisTorneos.class, null);
		String create = main.getString(R.string.createTournament);
		// The create button appearing marks the list as drawn.
		Screens.waitFor("the list", () -> Screens.find(main.m_panel, create) != null);
		List<String> names = new ArrayList<>();
		List<Integer> colours = new ArrayList<>();
		for (int i = 0; i < main.m_panel.getChildCount(); i++) {
			View child = main.m_panel.getChildAt(i);
			if (child instanceof RelativeLayout) {
				// Each row must have been laid out with a height and be on screen, not merely be
				// present in the panel.
				assertTrue("shown with a height: " + names, child.getHeight() > 0 && child.getGlobalVisibleRect(new Rect()));
				names.add(((TextView) ((RelativeLayout) child).getChildAt(0)).getText().toString());
				colours.add(shadowOf(child.getBackground()).getCreatedFromResId());
			}
		}
		// Tournaments this device can write come first, sorted by name, followed by read-only
		// ones, so Aardvark comes last though it sorts first. Red marks write access and blue
		// marks read access.
		assertEquals(List.of("Alpha", "Beta", "Aardvark"), names);
		assertEquals(List.of(R.drawable.btn_red, R.drawable.btn_red, R.drawable.btn_blue), colours);
		assertNotNull(Screens.find(main.m_panel, main.getString(R.string.addTournamentButton)));
	}

	@Test
	public void changeLogShowsOncePerVersion() {
		Screens.newDevice();
		MisTorneos first = Screens.start(MisTorneos.class, null);
		// On the first start with fresh preferences, the change log dialog appears.
		assertEquals(first.getString(R.string.changelog), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		int shown = ShadowDialog.getShownDialogs().size();
		Screens.start(MisTorneos.class, null);
		// A second start of the same version must add no dialog.
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void chosenAccountBringsItsTournaments() throws Exception {
		Screens.newDevice();
		MisTorneos main = Screens.start(MisTorneos.class, null);
		ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
		// Request code 1 is GoogleAccount.REQUEST_ACCOUNT; the chooser opens because no account is
		// stored yet.
		assertEquals(1, chooser.requestCode);

		Intent chosen = new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "player@example.com");
		GoogleAccount sameAccount = new GoogleAccount(main);
		// A second GoogleAccount on the same context gives the hash the server will receive, and
		// its setData also stores the account.
		sameAccount.setData(chosen);
		Screens.call("newtournament.php", "another-device", "account", sameAccount.getHashedAccount(), "tournamentname", "On my account");

		// Delivering the chooser result must make the list load the tournament that another device
		// created for that hashed account.
		shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, chosen);
		Screens.waitFor("the account's tournament", () -> Screens.find(main.m_panel, "On my account") != null);
		main.onStart();
		// With the account now stored, onStart must not open the chooser again.
		assertEquals(null, shadowOf(main).getNextStartedActivityForResult());
	}
}
