package com.fendanex.mistorneos;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The README's start command: starts the server's replacement and the app at MisTorneos, creates a
 * tournament through NuevoTorneo (named by -Dtournament, "My tournament" by default) and prints
 * what MisTorneos then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartMisTorneos {

	@Test
	public void start() throws Exception {
		// A fresh device id, so the printed list holds only what this run creates.
		Screens.newDevice();
		MisTorneos main = Screens.main();
		System.out.println("MisTorneos shows: " + Screens.texts(main.m_panel));

		Screens.tap(main, main.getString(R.string.createTournament));
		NuevoTorneo create = Screens.next(main);
		Screens.edits(create).get(0).setText(System.getProperty("tournament", "My tournament"));
		Screens.tap(create, create.getString(R.string.create));
		// The tournament counts as created only once the tournamentCreated dialog is shown.
		Screens.waitFor("the tournament to be created", () -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && create.getString(R.string.tournamentCreated).equals(String.valueOf(shadowOf(dialog).getMessage()));
		});

		// A new MisTorneos loads the list again, now including the new tournament.
		main = Screens.main();
		System.out.println("MisTorneos shows: " + Screens.texts(main.m_panel));
	}
}
