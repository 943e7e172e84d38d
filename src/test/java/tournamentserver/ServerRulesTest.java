/*
 * Drives the in-memory tournament server straight through its answer method, with no HTTP in
 * between, to check the rules the app relies on: password access, write-only changes, hiding,
 * refusal of empty names, round-robin and knockout schedules, group splits and standings. Each
 * test gets a fresh server because JUnit 4 creates a new instance per test method. The helpers
 * build a request from a device and name/value pairs, read the reply's "error" field, which
 * carries success words as well as failures, and set up a tournament whose id the test then uses.
 */
package tournamentserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The rules of the server's replacement that the app's jobs rest on. */
public class ServerRulesTest {
	/**
	 * Holds every tournament, participant and match for one test only, so ids and data never carry
	 * over between tests.
	 */
	private final Tournaments server = new Tournaments();

	/**
	 * The device is always sent and identifies the caller. The rest of the arguments alternate
	 * name, value, name, value; an odd count throws at params[i + 1]. Values go in as given, since
	 * no URL encoding takes place.
	 */
	private JSONObject ask(String endpoint, String device, String... params) throws Exception {
		Map<String, String> query = new HashMap<>();
		query.put("device", device);
		for (int i = 0; i < params.length; i += 2) query.put(params[i], params[i + 1]);
		return server.answer(endpoint, query);
	}

	/**
	 * Replies carry their outcome under "error" even on success ("ok", "participant_added",
	 * "tournament_deleted"), so tests compare this one string. getString throws if a reply has no
	 * such field.
	 */
	private String error(String endpoint, String device, String... params) throws Exception {
		return ask(endpoint, device, params).getString("error");
	}

	/** A tournament of the owner's with these participants; returns its id. */
	private String tournament(String owner, int participants) throws Exception {
		// The creator is granted write access, so the owner can add participants straight away.
		assertEquals("ok", error("newtournament.php", owner, "tournamentname", "Cup of " + owner));
		JSONObject list = ask("mytournaments_v2.php", owner).getJSONObject("tournaments");
		// Takes the first key of the owner's list. This is right only while the owner sees just
		// this one tournament, which is why tests that build several tournaments give each one a
		// different owner.
		String id = list.getJSONObject(list.keys().next()).getString("id");
		for (int i = 1; i <= participants; i++) {
			// Participants are named P1 to Pn. Adding them works only while the tournament has not
			// started.
			assertEquals("participant_added", error("addparticipant.php", owner, "tournamentid", id, "participantname", "P" + i));
		}
		return id;
	}

	private JSONArray matches(String owner, String id) throws Exception {
		// Matches come back under "tournament", sorted by round and then by creation order. Tests
		// index into this list on that basis.
		return ask("getmatches_v2.php", owner, "tournamentid", id).getJSONArray("tournament");
	}

	@Test
	public void accessFollowsThePasswordAndReachesTheAccount() throws Exception {
		String id = tournament("owner", 0);
		JSONObject details = ask("gettournament_v2.php", "owner", "tournamentid", id).getJSONObject("tournament");
		// The two passwords must differ. Otherwise the read password would match the write
		// password first and hand out write access.
		assertNotEquals(details.getString("readpass"), details.getString("writepass"));

		// The reader joins under account "acc" as well as its device, so any device sending that
		// account counts as the same member.
		assertEquals("ok", error("addtournament.php", "reader", "account", "acc", "tournamentid", id, "pass", details.getString("readpass")));
		// A read-only caller gets the tournament without its write password.
		assertFalse(ask("gettournament_v2.php", "reader", "tournamentid", id).getJSONObject("tournament").has("writepass"));
		// "tablet" never joined. It is matched only through the shared account, and it sees the
		// reader's "R" access under the key "t" plus the id.
		assertEquals("R", ask("mytournaments_v2.php", "tablet", "account", "acc").getJSONObject("tournaments").getJSONObject("t" + id).getString("type"));
		assertEquals("ok", error("addtournament.php", "writer", "tournamentid", id, "pass", details.getString("writepass")));
		assertEquals(details.getString("writepass"), ask("gettournament_v2.php", "writer", "tournamentid", id).getJSONObject("tournament").getString("writepass"));

		assertNotEquals("ok", error("addtournament.php", "stranger", "tournamentid", id, "pass", "guess"));
		// A caller with no membership gets the same answer as for a tournament that does not
		// exist, so its existence is not revealed.
		assertEquals("tournament_not_found", error("gettournament_v2.php", "stranger", "tournamentid", id));
	}

	@Test
	public void onlyWritersChangeATournament() throws Exception {
		// Two participants are enough for a round robin, so the refusal below comes from read-only
		// access, not from too few players.
		String id = tournament("owner", 2);
		String readpass = ask("gettournament_v2.php", "owner", "tournamentid", id).getJSONObject("tournament").getString("readpass");
		ask("addtournament.php", "reader", "tournamentid", id, "pass", readpass);
		// A reader's change gets "You can only read this tournament"; only deletion answers with
		// "only_permission".
		assertNotEquals("participant_added", error("addparticipant.php", "reader", "tournamentid", id, "participantname", "Eve"));
		assertNotEquals("ok", error("generateroundrobin.php", "reader", "tournamentid", id));
		assertEquals("only_permission", error("deletetournament.php", "reader", "tournamentid", id));
		assertEquals("tournament_deleted", error("deletetournament.php", "owner", "tournamentid", id));
		// Deleting removes the tournament for every member, so the reader's list becomes empty
		// too.
		assertEquals(0, ask("mytournaments_v2.php", "reader").getInt("count"));
	}

	@Test
	public void theOnlyWriterCannotHideButOthersCan() throws Exception {
		String id = tournament("owner", 0);
		// Hiding is refused while the caller is the only writer, since nobody with write access
		// would remain.
		assertEquals("only_permission", error("hidetournament.php", "owner", "tournamentid", id));
		String writepass = ask("gettournament_v2.php", "owner", "tournamentid", id).getJSONObject("tournament").getString("writepass");
		ask("addtournament.php", "second", "tournamentid", id, "pass", writepass);
		// Once a second writer exists, hiding removes only the caller's membership, even though
		// the reply word is "tournament_deleted".
		assertEquals("tournament_deleted", error("hidetournament.php", "owner", "tournamentid", id));
		assertEquals(0, ask("mytournaments_v2.php", "owner").getInt("count"));
		assertEquals(1, ask("mytournaments_v2.php", "second").getInt("count"));
	}

	@Test
	public void emptyNamesAreRefused() throws Exception {
		// The name is trimmed before the check, so blanks count as empty.
		assertNotEquals("ok", error("newtournament.php", "owner", "tournamentname", "  "));
		assertEquals(0, ask("mytournaments_v2.php", "owner").getInt("count"));
		String id = tournament("owner", 1);
		assertNotEquals("participant_added", error("addparticipant.php", "owner", "tournamentid", id, "participantname", " "));
		// Takes the id of the only participant, P1.
		int participant = ask("getparticipants_v2.php", "owner", "tournamentid", id).getJSONArray("participants").getJSONObject(0).getInt("id");
		// Updating to an empty name is refused just as adding one is.
		assertNotEquals("participant_updated", error("updateparticipant.php", "owner", "tournamentid", id, "participantid", String.valueOf(participant), "participantname", ""));
	}

	/** Checks a round robin: each round's players play once, each pair meets once a cycle, later cycles swapped. */
	private void checkRoundRobin(int participants, int cycles) throws Exception {
		// Each participant count gets its own owner, so the tournament helper still finds exactly
		// one tournament.
		String id = tournament("owner" + participants, participants);
		// "rounds" is the number of cycles, that is, full passes through all pairs.
		assertEquals("ok", error("generateroundrobin.php", "owner" + participants, "tournamentid", id, "rounds", String.valueOf(cycles)));
		JSONArray all = matches("owner" + participants, id);
		// An odd count gets a dummy opponent, so each cycle has n rounds. With 4 players a cycle
		// is 3 rounds; with 5 it is 5.
		int roundsPerCycle = participants % 2 == 0 ? participants - 1 : participants;
		// Every cycle plays each of the n(n-1)/2 pairs once. With 4 players and 2 cycles that is
		// 12 matches; with 5 players and 1 cycle it is 10.
		assertEquals(cycles * participants * (participants - 1) / 2, all.length());
		Map<Integer, List<JSONObject>> rounds = new HashMap<>();
		for (int i = 0; i < all.length(); i++) rounds.computeIfAbsent(all.getJSONObject(i).getInt("round"), r -> new ArrayList<>()).add(all.getJSONObject(i));
		// Expected distinct round numbers: 6 for 4 players over 2 cycles, 5 for 5 players over 1.
		assertEquals(cycles * roundsPerCycle, rounds.size());
		Set<String> pairs = new HashSet<>();
		for (int round = 1; round <= cycles * roundsPerCycle; round++) {
			Set<Integer> playing = new HashSet<>();
			for (JSONObject m : rounds.get(round)) {
				assertTrue(playing.add(m.getInt("home")) && playing.add(m.getInt("away")));
				// The key joins the cycle index with the pair in sorted order. A pair may meet
				// again in a later cycle, but not twice within one.
				assertTrue("pair twice in a cycle", pairs.add((round - 1) / roundsPerCycle + ":" + Math.min(m.getInt("home"), m.getInt("away")) + "-" + Math.max(m.getInt("home"), m.getInt("away"))));
				if (round > roundsPerCycle) {
					// Compares with the match at the same position one cycle earlier. This works
					// because later cycles repeat the first cycle's matches in the same order, and
					// the list is sorted by round and then by creation.
					JSONObject first = rounds.get(round - roundsPerCycle).get(rounds.get(round).indexOf(m));
					assertEquals(first.getInt("home"), m.getInt("away"));
					assertEquals(first.getInt("away"), m.getInt("home"));
				}
			}
			// With an odd count one player sits out each round, so 5 players leave 4 playing; 4
			// players all play.
			assertEquals(participants - participants % 2, playing.size());
		}
	}

	@Test
	public void roundRobinPairsEveryoneOnceACycle() throws Exception {
		// Covers an even count over two cycles, which tests the home/away swap, and an odd count
		// with a player sitting out.
		checkRoundRobin(4, 2);
		checkRoundRobin(5, 1);
	}

	@Test
	public void knockoutGivesByesAndMovesWinnersOn() throws Exception {
		// With 5 participants the bracket grows to 8, giving 3 rounds and 8 - 5 = 3 byes.
		String id = tournament("owner", 5);
		assertEquals("ok", error("generateknockout.php", "owner", "tournamentid", id, "lucky_winner", "n"));
		JSONArray all = matches("owner", id);
		// 4 first-round matches, 2 semi-finals and 1 final.
		assertEquals(4 + 2 + 1, all.length());
		// The byes are the first three first-round matches, each with away 0.
		for (int i = 0; i < 3; i++) assertEquals(0, all.getJSONObject(i).getInt("away"));
		// Index 3 is the only first-round match actually played. Indexes 4 and 5 are the round-2
		// matches.
		JSONObject bye = all.getJSONObject(0), played = all.getJSONObject(3), semi = all.getJSONObject(4), laterSemi = all.getJSONObject(5);
		// First-round match 0, an even position, feeds the home side of semi-final 0; match 1, an
		// odd position, feeds its away side.
		assertEquals(bye.getInt("home"), semi.getInt("home"));
		assertEquals(all.getJSONObject(1).getInt("home"), semi.getInt("away"));
		// The later semi-final takes its home side from bye match 2. Its away side waits for match
		// 3, so it is still 0.
		assertEquals(0, laterSemi.getInt("away"));

		// A 1-3 score makes the away side the winner.
		JSONObject reply = ask("addresult.php", "owner", "tournamentid", id, "round", "1", "home", played.getString("home"),
				"away", played.getString("away"), "homeres", "1", "awayres", "3");
		assertEquals("result_updated", reply.getString("error"));
		// The reply names the next-round match the winner moved into, with its updated sides.
		assertEquals(laterSemi.getInt("id"), reply.getJSONObject("updated").getInt("id"));
		assertEquals(played.getInt("away"), reply.getJSONObject("updated").getInt("away"));

		// Clearing the result moves 0, meaning nobody, back into that slot and sets both scores to
		// null.
		reply = ask("clearresult.php", "owner", "tournamentid", id, "round", "1", "home", played.getString("home"), "away", played.getString("away"));
		assertEquals(0, reply.getJSONObject("updated").getInt("away"));
		assertTrue(matches("owner", id).getJSONObject(3).isNull("homeres"));
	}

	@Test
	public void cupDrawMovesARandomSideOnlyWithTheRandomWinnerOption() throws Exception {
		// Runs once without and once with the random-winner option, each time with its own owner
		// and tournament.
		for (String lucky : new String[] { "n", "y" }) {
			String id = tournament("owner-" + lucky, 4);
			ask("generateknockout.php", "owner-" + lucky, "tournamentid", id, "lucky_winner", lucky);
			JSONObject first = matches("owner-" + lucky, id).getJSONObject(0);
			// A 2-2 draw has no winner by score. Four participants give no byes, so the next
			// match's home slot starts at 0.
			JSONObject moved = ask("addresult.php", "owner-" + lucky, "tournamentid", id, "round", "1", "home", first.getString("home"),
					"away", first.getString("away"), "homeres", "2", "awayres", "2").getJSONObject("updated");
			// Without the option the draw advances nobody, so the home slot stays 0. With the
			// option, one of the two drawn sides is picked at random.
			if (lucky.equals("n")) assertEquals(0, moved.getInt("home"));
			else assertTrue(moved.getInt("home") == first.getInt("home") || moved.getInt("home") == first.getInt("away"));
		}
	}

	@Test
	public void groupsShareParticipantsEvenlyAndPlayWithinThemselves() throws Exception {
		// Participants are dealt into groups by position modulo 3. Of 7, group A gets 3 and groups
		// B and C get 2 each.
		String id = tournament("owner", 7);
		JSONArray groups = ask("generategroups.php", "owner", "tournamentid", id, "groups", "3").getJSONObject("tournament").getJSONArray("groups");
		assertEquals(3, groups.length());
		Map<Integer, String> groupOf = new HashMap<>();
		for (int g = 0; g < 3; g++) {
			JSONArray members = groups.getJSONObject(g).getJSONArray("participants");
			assertEquals(g == 0 ? 3 : 2, members.length());
			for (int i = 0; i < members.length(); i++) groupOf.put(members.getJSONObject(i).getInt("id"), groups.getJSONObject(g).getString("id"));
		}
		// Making groups alone leaves the tournament in status 1 (created), so a round robin can
		// still be generated afterwards.
		assertEquals(1, ask("gettournament_v2.php", "owner", "tournamentid", id).getJSONObject("tournament").getInt("status"));
		ask("generateroundrobin.php", "owner", "tournamentid", id, "rounds", "1");
		JSONArray all = matches("owner", id);
		// The 3-member group plays 3 matches and each 2-member group plays 1, for 5 in all.
		assertEquals(3 + 1 + 1, all.length());
		for (int i = 0; i < all.length(); i++) {
			JSONObject m = all.getJSONObject(i);
			assertEquals(m.getString("group"), groupOf.get(m.getInt("home")));
			assertEquals(m.getString("group"), groupOf.get(m.getInt("away")));
		}
	}

	@Test
	public void standingsFollowThePointsRulesAndOrder() throws Exception {
		String id = tournament("owner", 4);
		// Wins give 3 points, plus 1 more for winning by 3 or more. A loss by 1 or less earns 1
		// point.
		ask("generateroundrobin.php", "owner", "tournamentid", id, "rounds", "1", "victory", "3", "tie", "1", "lose", "0", "extrawin", "3", "extralose", "1");
		JSONArray all = matches("owner", id);
		// Results are assigned in match-list order, sorted by round and then by creation.
		int[][] results = { { 4, 0 }, { 1, 0 }, { 2, 2 }, { 0, 1 }, { 1, 1 }, { 3, 2 } };
		Map<Integer, Integer> points = new HashMap<>();
		for (int i = 0; i < all.length(); i++) {
			JSONObject m = all.getJSONObject(i);
			int h = results[i][0], a = results[i][1];
			ask("addresult.php", "owner", "tournamentid", id, "round", m.getString("round"), "home", m.getString("home"), "away", m.getString("away"),
					"homeres", String.valueOf(h), "awayres", String.valueOf(a));
			// Applies the same rule the server uses. A 4-0 win gives the home side 3 + 1 = 4 and
			// the away side 0; 1-0 gives 3 and 1; 2-2 gives 1 each.
			points.merge(m.getInt("home"), h > a ? 3 + (h - a >= 3 ? 1 : 0) : h == a ? 1 : (a - h <= 1 ? 1 : 0), Integer::sum);
			points.merge(m.getInt("away"), a > h ? 3 + (a - h >= 3 ? 1 : 0) : h == a ? 1 : (h - a <= 1 ? 1 : 0), Integer::sum);
		}
		// The table comes back under "class", with "pt" for points, "pf" for points scored and
		// "pc" for points conceded.
		JSONArray table = ask("standings_v2.php", "owner", "tournamentid", id).getJSONArray("class");
		for (int i = 0; i < table.length(); i++) {
			JSONObject row = table.getJSONObject(i);
			assertEquals((int) points.get(row.getInt("id")), row.getInt("pt"));
			assertEquals(row.getInt("pf") - row.getInt("pc"), row.getInt("dif"));
			if (i > 0) {
				JSONObject above = table.getJSONObject(i - 1);
				// All participants share one group here, so the order depends only on points and
				// then on difference.
				assertTrue(above.getInt("pt") > row.getInt("pt") || (above.getInt("pt") == row.getInt("pt") && above.getInt("dif") >= row.getInt("dif")));
			}
		}
	}
}
