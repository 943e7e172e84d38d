/*
 * Robolectric tests that drive the results screen and the standings screen against the test
 * server. Each test makes a fresh device, builds its tournament and matches through Screens.call,
 * then opens the screen from the tournament's own screen with fromTournament. On the results
 * screen, enter types a score into the edit dialog and page moves between rounds. Test code reads
 * each screen back either from its views or from the server's answers.
 */
package com.fendanex.mistorneos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Cup rounds, entering and clearing results, notices to other users, and standings. */
@RunWith(RobolectricTestRunner.class)
public class ResultsTest {

	/**
	 * Opens the named tournament from the list, taps the button labelled by the given string
	 * resource and builds the activity that tap started. T is cast without a check, so asking for
	 * the wrong screen type only fails where the result is assigned.
	 */
	private static <T extends android.app.Activity> T fromTournament(String name, int button) throws Exception {
		VerTorneo view = Screens.open(name);
		Screens.tap(view, view.getString(button));
		return Screens.next(view);
	}

	private static Resultados results(String name) throws Exception {
		Resultados results = fromTournament(name, R.string.results);
		// The rounds load after the screen starts, so this waits until a first-page heading shows.
		// The heading is either roundn with _N_ replaced by 1, or r_2, which is what the cup
		// bracket shows first in the cup test.
		Screens.waitFor("the first round", () -> Screens.find(results.m_panel, results.getString(R.string.roundn).replace("_N_", "1")) != null
				|| Screens.find(results.m_panel, results.getString(R.string.r_2)) != null);
		return results;
	}

	/**
	 * Throws if the row has no TextView with this id, so a wrong id or a row of another kind fails
	 * loudly.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Finds the match row that shows the team, opens its edit dialog and fills the home and away
	 * fields. Passing two empty strings clears the result instead of setting one.
	 */
	private static void enter(Resultados results, String team, String home, String away) {
		Screens.row(results.m_panel, team).findViewById(R.id.edit).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Edits are collected in view-tree order, so index 0 is taken as the home field and index
		// 1 as the away field.
		Screens.edits(dialog.getWindow().getDecorView()).get(0).setText(home);
		Screens.edits(dialog.getWindow().getDecorView()).get(1).setText(away);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button's work is posted to the main looper; idling runs it so the caller
		// sees the toast or the request it started.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Child 0 of the panel holds the round navigation, so match rows start at child 1.
	 */
	private static void page(Resultados results, int button) {
		results.m_panel.getChildAt(0).findViewById(button).performClick();
	}

	@Test
	public void cupNamesRoundsAndMovesTheWinnerOn() throws Exception {
		// With five players the bracket needs a preliminary match before the next round, which
		// this test relies on.
		String me = Screens.newDevice();
		String id = Screens.tournamentWith(me, "Cup", 5);
		TipoDeCompeticion type = fromTournament("Cup", R.string.createMatches);
		Screens.tap(type, type.getString(R.string.cup));
		CrearCopa cup = Screens.next(type);
		Screens.tap(cup, cup.getString(R.string.generate));
		Screens.waitFor("the bracket", cup::isFinishing);
		// The server records the tournament type as "C" once the bracket is generated.
		assertEquals("C", Screens.call("gettournament_v2.php", me, "tournamentid", id).getJSONObject("tournament").getString("type"));

		Resultados results = results("Cup");
		assertEquals(results.getString(R.string.r_2), Screens.texts(results.m_panel).get(0));
		// The first page holds two children: the navigation row plus one match, P4 against P5.
		assertEquals(2, results.m_panel.getChildCount());
		assertEquals("P5", text(Screens.row(results.m_panel, "P4"), R.id.team2));
		// The label an empty slot shows until the earlier round's match has a winner, built with
		// _R_ replaced by the r_2 heading.
		String winnerFrom = results.getString(R.string.winner_from).replace("_R_", results.getString(R.string.r_2));
		page(results, R.id.next);
		assertEquals(results.getString(R.string.r_1), Screens.texts(results.m_panel).get(0));
		// Before any result is in, P3's opponent in the next round is that placeholder.
		assertEquals(winnerFrom, text(Screens.row(results.m_panel, "P3"), R.id.team2));

		page(results, R.id.prev);
		// A score of 1 to 3 makes the away side, P5, the winner. The wait checks that the row now
		// shows P5's 3.
		enter(results, "P4", "1", "3");
		Screens.waitFor("the result", () -> "3".equals(text(Screens.row(results.m_panel, "P5"), R.id.score2)));
		page(results, R.id.next);
		// The winner is moved into the next round as P3's opponent.
		assertEquals("P5", text(Screens.row(results.m_panel, "P3"), R.id.team2));

		page(results, R.id.prev);
		// Clearing the score must take the winner back out of the next round, as the final wait
		// checks.
		enter(results, "P4", "", "");
		page(results, R.id.next);
		Screens.waitFor("the winner taken back", () -> winnerFrom.equals(text(Screens.row(results.m_panel, "P3"), R.id.team2)));
	}

	@Test
	public void resultsAreEnteredClearedAndNotified() throws Exception {
		String me = Screens.newDevice();
		// Three players give a round robin with more than one round, so the next button reaches
		// round 2.
		String id = Screens.tournamentWith(me, "Results", 3);
		Screens.call("generateroundrobin.php", me, "tournamentid", id);
		String reader = "reader-" + me;
		// The reader joins with the read password and registers its own push id, so there is
		// another user to notify.
		String readpass = Screens.call("gettournament_v2.php", me, "tournamentid", id).getJSONObject("tournament").getString("readpass");
		Screens.call("addtournament.php", reader, "tournamentid", id, "pass", readpass);
		Screens.call("register.php", reader, "gcmid", "push-" + reader);

		Resultados results = results("Results");
		page(results, R.id.next);
		assertEquals(results.getString(R.string.roundn).replace("_N_", "2"), Screens.texts(results.m_panel).get(0));
		page(results, R.id.prev);
		// Home team of the first match row (child 1, after the navigation row).
		String home = text(results.m_panel.getChildAt(1), R.id.team1);

		// A non-numeric score is refused on screen with a toast, before anything is sent.
		enter(results, home, "x", "1");
		assertEquals("Wrong values", ShadowToast.getTextOfLatestToast());
		enter(results, home, "2", "1");
		Screens.waitFor("the result", () -> "2".equals(text(Screens.row(results.m_panel, home), R.id.score1)));
		enter(results, home, "", "");
		Screens.waitFor("the result cleared", () -> "".equals(text(Screens.row(results.m_panel, home), R.id.score1)));
		// After clearing, the server's first match has a null homeres rather than an empty or zero
		// value.
		JSONObject first = Screens.call("getmatches_v2.php", me, "tournamentid", id).getJSONArray("tournament").getJSONObject(0);
		assertTrue(first.isNull("homeres"));

		// Push count before leaving, so only notices sent from here on are counted.
		int pushed = Screens.server().tournaments.pushed.size();
		// Leaving the results screen is what sends the notice.
		results.onBackPressed();
		Screens.waitFor("the notice to the other user", () -> {
			try {
				// The supplier cannot throw checked exceptions, so a failure from server() is
				// rethrown as an assertion error.
				return Screens.server().tournaments.pushed.size() > pushed;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		// The first new push is addressed to the reader's push id.
		assertEquals("push-" + reader, Screens.server().tournaments.pushed.get(pushed)[0]);
	}

	/**
	 * Reads the standings table into rows. A group-title row becomes a one-element array, and any
	 * other row becomes cell0, cell1 and cell7.
	 */
	private static List<String[]> table(Clasificacion standings) {
		List<String[]> rows = new ArrayList<>();
		TableLayout table = standings.findViewById(R.id.tabla);
		for (int i = 0; i < table.getChildCount(); i++) {
			TableRow row = (TableRow) table.getChildAt(i);
			rows.add(row.findViewById(R.id.title) != null ? new String[] { text(row, R.id.title) } : new String[] { text(row, R.id.cell0), text(row, R.id.cell1), text(row, R.id.cell7) });
		}
		return rows;
	}

	@Test
	public void standingsShareEqualPlacesByGroupAndKeepTheGoalsToggle() throws Exception {
		String me = Screens.newDevice();
		String id = Screens.tournamentWith(me, "Standings", 4);
		Screens.call("generategroups.php", me, "tournamentid", id, "groups", "2");
		// Two groups of two give one match each. The win-points parameter is set to 3, and the
		// test expects 3 for a winner's cell7.
		Screens.call("generateroundrobin.php", me, "tournamentid", id, "rounds", "1", "victory", "3");
		org.json.JSONArray matches = Screens.call("getmatches_v2.php", me, "tournamentid", id).getJSONArray("tournament");
		for (int i = 0; i < matches.length(); i++) {
			JSONObject m = matches.getJSONObject(i);
			// Group A's match ends 1 to 0 and group B's ends 1 to 1, so only group B has a tie.
			String goals = "A".equals(m.getString("group")) ? "0" : "1";
			Screens.call("addresult.php", me, "tournamentid", id, "round", "1", "home", m.getString("home"), "away", m.getString("away"), "homeres", "1", "awayres", goals);
		}
		Clasificacion standings = fromTournament("Standings", R.string.standings);
		// Eight rows are expected: per group a title, one row the test does not read, and two
		// participant rows (2 × 4).
		Screens.waitFor("the table", () -> standings.findViewById(R.id.tabla) != null && ((TableLayout) standings.findViewById(R.id.tabla)).getChildCount() == 8);
		List<String[]> rows = table(standings);
		assertEquals("Group A", rows.get(0)[0]);
		// In group A, P1 is first with 3 and P3 is second with 0.
		assertEquals(List.of("1", "P1", "3"), List.of(rows.get(2)));
		assertEquals(List.of("2", "P3", "0"), List.of(rows.get(3)));
		assertEquals("Group B", rows.get(4)[0]);
		// Both group B players share place 1, since their records are equal.
		assertEquals(List.of("1", "1"), List.of(rows.get(6)[0], rows.get(7)[0]));

		// Row 2 is group A's first participant row.
		TableRow line = (TableRow) ((TableLayout) standings.findViewById(R.id.tabla)).getChildAt(2);
		assertEquals(View.GONE, line.findViewById(R.id.cell6f).getVisibility());
		// Tapping cell6 shows the hidden cell6f column.
		line.findViewById(R.id.cell6).performClick();
		assertEquals(View.VISIBLE, line.findViewById(R.id.cell6f).getVisibility());
		// After reopening the screen, cell6f is still visible, so the toggle is kept across
		// screens.
		Clasificacion again = fromTournament("Standings", R.string.standings);
		Screens.waitFor("the table", () -> again.findViewById(R.id.tabla) != null && ((TableLayout) again.findViewById(R.id.tabla)).getChildCount() == 8);
		assertEquals(View.VISIBLE, ((TableLayout) again.findViewById(R.id.tabla)).getChildAt(2).findViewById(R.id.cell6f).getVisibility());
	}
}
