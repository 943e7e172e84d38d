/*
 * Drives the fixture screens under Robolectric against the TournamentServer test server. The
 * Screens helpers create a device and a tournament with participants P1, P2 and so on, tap through
 * the activities, and then query the server's PHP endpoints. Each test checks the match count,
 * status, rounds or type the server ends up with. The expected counts follow from the participant
 * count: one league cycle of n players has n(n-1)/2 matches. The by-hand tests go through
 * GenerarManualmente, answering its dialogs with answer and reading its warnings from the row
 * views.
 */
package com.fendanex.mistorneos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import tournamentserver.TournamentServer;

/** Choosing the competition and having its fixture made: league, groups, two phases, by hand. */
@RunWith(RobolectricTestRunner.class)
public class FixturesTest {

	/**
	 * Reads the tournament record as the given device sees it; the tests check its status, rounds
	 * and type.
	 */
	private static JSONObject tournament(String device, String id) throws Exception {
		return Screens.call("gettournament_v2.php", device, "tournamentid", id).getJSONObject("tournament");
	}

	/**
	 * The match list comes back under the "tournament" key of getmatches_v2.php.
	 */
	private static JSONArray matches(String device, String id) throws Exception {
		return Screens.call("getmatches_v2.php", device, "tournamentid", id).getJSONArray("tournament");
	}

	/** From the tournament's screen through the competition choice to the league's settings. */
	private static CrearPartidos league(String name) throws Exception {
		VerTorneo view = Screens.open(name);
		Screens.tap(view, view.getString(R.string.createMatches));
		TipoDeCompeticion type = Screens.next(view);
		// All three competition types must be offered before league is chosen, so a missing choice
		// fails here rather than as a missing tap target.
		assertTrue(Screens.texts(type.m_panel).containsAll(java.util.List.of(type.getString(R.string.league), type.getString(R.string.cup), type.getString(R.string.groupStage))));
		Screens.tap(type, type.getString(R.string.league));
		return Screens.next(type);
	}

	@Test
	public void leagueIsGeneratedFromTheChosenCompetition() throws Exception {
		String me = Screens.newDevice();
		String id = Screens.tournamentWith(me, "League", 3);
		CrearPartidos league = league("League");
		// Rounds index 1 means two cycles, as the rounds value of 2 checked below confirms. The
		// points choice is not checked afterwards.
		league.idRounds.setSelection(1);
		league.idPointsVictory.setSelection(2);
		Screens.tap(league, league.getString(R.string.generate));
		// The settings screen closes once generation is done, so isFinishing signals that the
		// server has the matches.
		Screens.waitFor("the league to be made", league::isFinishing);

		// Three players give 3 pairings per cycle, and two cycles double that to 6 matches.
		assertEquals(2 * 3, matches(me, id).length());
		assertEquals(2, tournament(me, id).getInt("status"));
		assertEquals(2, tournament(me, id).getInt("rounds"));
		// A freshly opened VerTorneo must now offer results and standings, as a started tournament
		// does.
		VerTorneo started = Screens.open("League");
		assertTrue(Screens.texts(started.m_panel).contains(started.getString(R.string.results)));
		assertTrue(Screens.texts(started.m_panel).contains(started.getString(R.string.standings)));
	}

	@Test
	public void competitionScreensOfAMissingTournamentClose() {
		for (Class<? extends android.app.Activity> screen : java.util.List.of(TipoDeCompeticion.class, CrearPartidos.class, CrearCopa.class, CrearGrupos.class, Crear2Fases.class)) {
			// Id -1 names no tournament, so each of these screens must finish right after it
			// starts; the class name labels the failing case.
			assertTrue(screen.getSimpleName(), Screens.start(screen, new Intent().putExtra("tournament", -1)).isFinishing());
		}
	}

	@Test
	public void groupsAreMadeResetAndPlayTheirOwnLeagues() throws Exception {
		String me = Screens.newDevice();
		String id = Screens.tournamentWith(me, "Groups", 9);
		VerTorneo view = Screens.open("Groups");
		Screens.tap(view, view.getString(R.string.createMatches));
		TipoDeCompeticion type = Screens.next(view);
		Screens.tap(type, type.getString(R.string.groupStage));
		CrearGrupos groups = Screens.next(type);
		String generate = groups.getString(R.string.generate);
		// The second pass runs after resetGroups, so generation must work again on the same screen
		// once its groups are cleared.
		for (int attempt = 0; attempt < 2; attempt++) {
			Screens.waitFor("the group choice", () -> Screens.find(groups.m_panel, generate) != null);
			// Selector index 1 means three groups, so with 9 players the description must read
			// three groups of three.
			groups.groupsSelector.setSelection(1);
			String described = groups.getString(R.string.format_n0).replace("_N1_", "3").replace("_M1_", "3");
			Screens.waitFor("the description", () -> Screens.find(groups.m_panel, described) != null);
			Screens.tap(groups, generate);
			// The label "Group C" appearing marks that all three groups are drawn.
			Screens.waitFor("the groups", () -> Screens.find(groups.m_panel, "Group C") != null);
			if (attempt == 0) Screens.tap(groups, groups.getString(R.string.resetGroups));
		}
		// Participants are expected to be dealt out in turn, so group A holds P1, P4 and P7.
		assertEquals(java.util.List.of("Group A", "P1", "P4", "P7"), Screens.texts(groups.m_panel).subList(0, 4));
		assertEquals("G", tournament(me, id).getString("type"));

		Screens.tap(groups, groups.getString(R.string.matchGenerator));
		CrearPartidos league = Screens.next(groups);
		Screens.tap(league, league.getString(R.string.generate));
		Screens.waitFor("the group leagues", league::isFinishing);
		JSONArray all = matches(me, id);
		// Three groups of three give 3 pairings each, 9 matches in all, and the loop below checks
		// that both sides of every match are in the same group.
		assertEquals(9, all.length());
		JSONArray players = Screens.call("getparticipants_v2.php", me, "tournamentid", id).getJSONArray("participants");
		java.util.Map<Integer, String> groupOf = new java.util.HashMap<>();
		// Maps each participant id to its group, so that the home and away sides of each match can
		// be compared.
		for (int i = 0; i < players.length(); i++) groupOf.put(players.getJSONObject(i).getInt("id"), players.getJSONObject(i).getString("group"));
		for (int i = 0; i < all.length(); i++) {
			assertEquals(groupOf.get(all.getJSONObject(i).getInt("home")), groupOf.get(all.getJSONObject(i).getInt("away")));
		}
	}

	@Test
	public void twoPhasesMakeGroupsWithTheirMatches() throws Exception {
		String me = Screens.newDevice();
		String id = Screens.tournamentWith(me, "Two phases", 5);
		Screens.open("Two phases");
		// This first instance is started straight from its class with the tournament id, and it
		// only has to finish loading before P5 is deleted on the server.
		Crear2Fases first = Screens.start(Crear2Fases.class, new Intent().putExtra("tournament", Integer.parseInt(id)));
		String generate = first.getString(R.string.generate);
		Screens.waitFor("the group choice", () -> Screens.find(first.m_panel, generate) != null);
		Screens.call("deleteparticipant.php", me, "tournamentid", id, "participantname", "P5");
		// A new instance must load the current count of 4, not the 5 that the first instance saw.
		Crear2Fases phases = Screens.start(Crear2Fases.class, new Intent().putExtra("tournament", Integer.parseInt(id)));
		Screens.waitFor("the group choice", () -> Screens.find(phases.m_panel, generate) != null);
		assertTrue(Screens.texts(phases.m_panel).contains(phases.getString(R.string.participants).replace("_N_", "4")));
		// Index 0 means two groups, and the wait on groups lets the screen apply the choice before
		// generating.
		phases.groupsSelector.setSelection(0);
		Screens.waitFor("a chosen group count", () -> phases.groups == 2);
		Screens.tap(phases, generate);
		Screens.waitFor("the two phases", phases::isFinishing);
		assertEquals("M", tournament(me, id).getString("type"));
		assertEquals(2, tournament(me, id).getInt("status"));
		// Two groups of two give one match each.
		assertEquals(2, matches(me, id).length());
	}

	private static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idling the main looper runs whatever the click queued before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The screen that builds a league of these cycles by hand, once it shows its last participant. */
	private static GenerarManualmente byHand(String name, int cycles, String last) throws Exception {
		CrearPartidos league = league(name);
		// The rounds selector index is the cycle count minus one, so 2 cycles means index 1.
		league.idRounds.setSelection(cycles - 1);
		Screens.tap(league, league.getString(R.string.generate_manually));
		GenerarManualmente manual = Screens.next(league);
		Screens.waitFor("the participants", () -> Screens.find(manual.m_panel, last) != null);
		return manual;
	}

	@Test
	public void fixtureMadeByHandIsCompletedAndSent() throws Exception {
		String me = Screens.newDevice();
		String id = Screens.tournamentWith(me, "By hand", 4);
		GenerarManualmente manual = byHand("By hand", 2, "P4");

		// Tapping all four participants fills round 1 with two matches.
		for (String p : new String[] { "P1", "P2", "P3", "P4" }) Screens.tap(manual, p);
		// The next button sits in the first row of the panel.
		View next = manual.m_panel.getChildAt(0).findViewById(R.id.next);
		next.performClick();
		Screens.tap(manual, "P1");
		Screens.tap(manual, "P2");
		// Pairing P1 with P2 again repeats a round 1 match, so the new row carries a warning
		// naming round 1.
		View repeated = Screens.row(manual.m_panel, "P1");
		assertEquals(manual.getString(R.string.matchAlreadyDefined).replace("_ROUND_", "1"),
				String.valueOf(((android.widget.TextView) repeated.findViewById(R.id.warning)).getText()));
		repeated.findViewById(R.id.delete).performClick();
		// Deleting the row gives P1 back to the list of players still to pair.
		assertTrue(Screens.texts(manual.m_panel).contains("P1"));

		// Rounds 2 and 3 are left empty. Moving past the last round of the first cycle offers to
		// fill in the later cycle automatically.
		manual.m_panel.getChildAt(0).findViewById(R.id.next).performClick();
		manual.m_panel.getChildAt(0).findViewById(R.id.next).performClick();
		assertEquals(manual.getString(R.string.completeRoundsAutomatically), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		answer(DialogInterface.BUTTON_POSITIVE);

		// Declining the cancel question keeps the edits, so the update below still sends them.
		manual.onBackPressed();
		assertEquals(manual.getString(R.string.areYouSureCancelEdition), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		answer(DialogInterface.BUTTON_NEGATIVE);
		shadowOf(manual).clickMenuItem(R.id.action_update);
		Screens.waitFor("the fixture to be sent", manual::isFinishing);

		JSONArray all = matches(me, id);
		// Only round 1 was filled, and the automatic cycle adds its mirror, so there are 2 plus 2
		// matches. With three rounds per cycle, round 1 comes back as round 4 with home and away
		// swapped.
		assertEquals(4, all.length());
		JSONObject first = all.getJSONObject(0), mirrored = all.getJSONObject(2);
		assertEquals(4, mirrored.getInt("round"));
		assertEquals(first.getInt("home"), mirrored.getInt("away"));
		assertEquals(2, tournament(me, id).getInt("rounds"));
		assertEquals(2, tournament(me, id).getInt("status"));
	}

	@Test
	public void twoParticipantsAreOfferedTheLaterCycles() throws Exception {
		Screens.tournamentWith(Screens.newDevice(), "Pair", 2);
		GenerarManualmente manual = byHand("Pair", 3, "P2");
		// With two players, one match fills the only round of the first cycle, so pressing next
		// already asks about the later cycles.
		Screens.tap(manual, "P1");
		Screens.tap(manual, "P2");
		manual.m_panel.getChildAt(0).findViewById(R.id.next).performClick();
		assertEquals(manual.getString(R.string.completeRoundsAutomatically), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
	}

	@Test
	public void fixtureThatCannotBeSentSaysSoAndStays() throws Exception {
		Screens.tournamentWith(Screens.newDevice(), "Unsent", 2);
		GenerarManualmente manual = byHand("Unsent", 1, "P2");
		// Stopping the server makes the send fail, and the screen must report connectionError and
		// stay open with its fixture.
		TournamentServer.stop();
		shadowOf(manual).clickMenuItem(R.id.action_update);
		String error = manual.getString(R.string.connectionError);
		Screens.waitFor("the connection error", () -> error.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(manual.isFinishing());
	}

	@Test
	public void pairingAcrossGroupsIsRefused() throws Exception {
		String me = Screens.newDevice();
		String id = Screens.tournamentWith(me, "Grouped", 4);
		// The groups are made on the server first, so createMatches must lead straight to
		// CrearGrupos instead of the competition choice.
		Screens.call("generategroups.php", me, "tournamentid", id, "groups", "2");
		VerTorneo view = Screens.open("Grouped");
		Screens.tap(view, view.getString(R.string.createMatches));
		CrearGrupos groups = Screens.next(view);
		Screens.waitFor("the groups", () -> Screens.find(groups.m_panel, "Group B") != null);
		Screens.tap(groups, groups.getString(R.string.matchGenerator));
		CrearPartidos league = Screens.next(groups);
		Screens.tap(league, league.getString(R.string.generate_manually));
		GenerarManualmente manual = Screens.next(league);
		Screens.waitFor("the groups", () -> Screens.find(manual.m_panel, "Group B") != null);
		Screens.tap(manual, "P1");
		Screens.tap(manual, "P2");
		// P1 and P2 are in different groups, so that pair is refused with a toast.
		assertEquals(manual.getString(R.string.matchDifferentGroup), ShadowToast.getTextOfLatestToast());
		Screens.tap(manual, "P3");
		// P3 is then accepted, and its row shows a delete button, which means a pairing was
		// formed.
		assertTrue(Screens.row(manual.m_panel, "P3").findViewById(R.id.delete) != null);
	}
}
