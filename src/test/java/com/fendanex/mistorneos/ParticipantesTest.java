/*
 * Exercises the participant screens under Robolectric against the test server. Participantes lists
 * a tournament's participants, NuevoParticipante adds one, and EditarParticipante renames or
 * deletes one, each finishing once its request succeeds. The helpers reopen the list for every
 * step, so each check sees freshly loaded data. The end state is compared with both the server and
 * the local Tournament copy, and a started tournament must offer no way to add or delete.
 */
package com.fendanex.mistorneos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.fendanex.mistorneos.data.Tournament;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ParticipantesTest {

	private static Participantes participants(int id) {
		Participantes list = Screens.start(Participantes.class, new Intent().putExtra("tournament", id));
		String hint = list.getString(R.string.click_participant_to_edit);
		// The edit hint appears once the list has loaded.
		Screens.waitFor("the participants", () -> Screens.find(list.m_panel, hint) != null);
		return list;
	}

	private static void add(int id, String name, String subname) throws Exception {
		Participantes list = participants(id);
		Screens.tap(list, list.getString(R.string.addParticipant));
		NuevoParticipante add = Screens.next(list);
		// The first edit field holds the name and the second the subname.
		Screens.edits(add).get(0).setText(name);
		Screens.edits(add).get(1).setText(subname);
		Screens.tap(add, add.getString(R.string.create));
		Screens.waitFor("the new participant to be sent", add::isFinishing);
	}

	@Test
	public void addRenameAndDeleteParticipants() throws Exception {
		String me = Screens.newDevice();
		JSONObject t = Screens.newTournament(me, "Club");
		int id = t.getInt("id");
		VerTorneo view = Screens.open("Club");
		Screens.tap(view, view.getString(R.string.manageParticipants));
		// The first visit goes through VerTorneo, as a user would, and later steps open the list
		// directly by id.
		Participantes first = Screens.next(view);
		Screens.waitFor("the add button", () -> Screens.find(first.m_panel, first.getString(R.string.addParticipant)) != null);

		add(id, "Ann", "Captain");
		add(id, "Bob", "");
		Participantes list = participants(id);
		// A subname is listed under its name, and Bob's empty subname adds no line, so Bob follows
		// Captain directly.
		assertEquals("Ann", Screens.texts(list.m_panel).get(0));
		assertEquals("Captain", Screens.texts(list.m_panel).get(1));
		assertEquals("Bob", Screens.texts(list.m_panel).get(2));

		Screens.tap(list, "Bob");
		EditarParticipante edit = Screens.next(list);
		// A blank name is sent and refused by the server; the test waits for one more toast and
		// expects the editor to stay open.
		Screens.edits(edit).get(0).setText(" ");
		int shown = ShadowToast.shownToastCount();
		Screens.tap(edit, edit.getString(R.string.update));
		Screens.waitFor("the server's refusal", () -> ShadowToast.shownToastCount() > shown);
		assertFalse(edit.isFinishing());
		Screens.edits(edit).get(0).setText("Bobby");
		Screens.tap(edit, edit.getString(R.string.update));
		Screens.waitFor("the rename to be sent", edit::isFinishing);

		list = participants(id);
		Screens.tap(list, "Ann");
		EditarParticipante delete = Screens.next(list);
		Screens.tap(delete, delete.getString(R.string.delete));
		Screens.waitFor("the deletion to be sent", delete::isFinishing);

		JSONArray left = Screens.call("getparticipants_v2.php", me, "tournamentid", String.valueOf(id)).getJSONArray("participants");
		assertEquals(1, left.length());
		assertEquals("Bobby", left.getJSONObject(0).getString("name"));
		// The empty subname was not stored, so the key is absent.
		assertFalse(left.getJSONObject(0).has("subname"));
		// The local Tournament copy must agree with the server after the rename and the delete.
		Tournament local = Tournament.getTournament(id);
		assertEquals(1, local.participants.size());
		assertEquals("Bobby", local.participants.get(0).name);
	}

	@Test
	public void startedTournamentOffersNoAddOrDelete() throws Exception {
		String me = Screens.newDevice();
		JSONObject t = Screens.newTournament(me, "Running");
		String id = t.getString("id");
		Screens.call("addparticipant.php", me, "tournamentid", id, "participantname", "Ann");
		Screens.call("addparticipant.php", me, "tournamentid", id, "participantname", "Bob");
		// Generating the round robin on the server starts the tournament.
		Screens.call("generateroundrobin.php", me, "tournamentid", id);
		Screens.open("Running");
		Participantes list = participants(t.getInt("id"));
		// Once the tournament has started, neither adding nor deleting a participant is offered.
		assertEquals(null, Screens.find(list.m_panel, list.getString(R.string.addParticipant)));
		Screens.tap(list, "Ann");
		EditarParticipante edit = Screens.next(list);
		assertEquals(null, Screens.find(edit.m_panel, edit.getString(R.string.delete)));
	}
}
