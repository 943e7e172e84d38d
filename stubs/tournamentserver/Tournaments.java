/*
 * The data and rules of the tournament server's replacement (see TournamentServer): one method an
 * endpoint, each reply computed from what is kept here.
 */
package tournamentserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class Tournaments {
    static final int CREATED = 1, INPROGRESS = 2;

    static class Member {
        String device, account, access;
    }

    static class Participant {
        int id;
        String name, subname, group;
    }

    static class Match {
        int id, round, home, away;
        Integer homeres, awayres;
        String group;
    }

    static class Tournament {
        int id, status = CREATED;
        String name, readpass, writepass, type = "L";
        Integer rounds;
        int victory = 2, tie = 1, lose = 0, extrawin = 0, extralose = 0;
        boolean luckyWinner;
        final List<Member> members = new ArrayList<>();
        final List<Participant> participants = new ArrayList<>();
        final List<Match> matches = new ArrayList<>();
    }

    private final Map<Integer, Tournament> tournaments = new LinkedHashMap<>();
    private final Map<String, String> pushIds = new LinkedHashMap<>();
    /** Notices handed to the push service: registration id, then the notice. */
    public final List<String[]> pushed = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final Random draws = new Random();
    private int nextTournamentId = 1001, nextParticipantId = 1, nextMatchId = 1;

    private static JSONObject error(String text) throws JSONException {
        return new JSONObject().put("error", text);
    }

    /** Who asks: the device, and the account when one was sent. */
    private static class Caller {
        final String device, account;

        Caller(Map<String, String> params) {
            device = params.getOrDefault("device", "");
            String hash = params.get("account");
            account = hash == null || hash.isEmpty() ? null : hash;
        }

        boolean is(Member m) {
            return device.equals(m.device) || (account != null && account.equals(m.account));
        }
    }

    private static String access(Tournament t, Caller caller) {
        String access = null;
        for (Member m : t.members) {
            if (caller.is(m) && !"W".equals(access)) access = m.access;
        }
        return access;
    }

    private static void grant(Tournament t, Caller caller, String access) {
        for (Member m : t.members) {
            if (caller.is(m)) {
                if ("W".equals(access)) m.access = access;
                if (m.account == null) m.account = caller.account;
                return;
            }
        }
        Member m = new Member();
        m.device = caller.device;
        m.account = caller.account;
        m.access = access;
        t.members.add(m);
    }

    private String password() {
        String letters = "abcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder pass = new StringBuilder();
        for (int i = 0; i < 6; i++) pass.append(letters.charAt(random.nextInt(letters.length())));
        return pass.toString();
    }

    private static int number(Map<String, String> params, String name, int fallback) {
        try {
            return Integer.parseInt(params.get(name).trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    public synchronized JSONObject answer(String endpoint, Map<String, String> params) throws JSONException {
        Caller caller = new Caller(params);
        switch (endpoint) {
            case "newtournament.php": return newTournament(caller, params.getOrDefault("tournamentname", "").trim());
            case "mytournaments_v2.php": return myTournaments(caller);
            case "addtournament.php": return addTournament(caller, tournaments.get(number(params, "tournamentid", 0)), params.getOrDefault("pass", ""));
            case "register.php": return register(caller, params.getOrDefault("gcmid", ""));
        }
        Tournament t = tournaments.get(number(params, "tournamentid", 0));
        String access = t == null ? null : access(t, caller);
        if (access == null) return error("tournament_not_found");
        switch (endpoint) {
            case "gettournament_v2.php": return getTournament(t, access);
            case "hidetournament.php": return hide(t, caller, access);
            case "getparticipants_v2.php": return new JSONObject().put("error", "ok").put("participants", players(t));
            case "getmatches_v2.php": return getMatches(t);
            case "standings_v2.php": return standings(t);
        }
        if (!"W".equals(access)) {
            return "deletetournament.php".equals(endpoint) ? error("only_permission") : error("You can only read this tournament");
        }
        switch (endpoint) {
            case "deletetournament.php":
                tournaments.remove(t.id);
                return error("tournament_deleted");
            case "addparticipant.php": return addParticipant(t, params.getOrDefault("participantname", "").trim(), params.get("participantsubname"));
            case "updateparticipant.php": return updateParticipant(t, number(params, "participantid", 0), params.getOrDefault("participantname", "").trim(), params.get("participantsubname"));
            case "deleteparticipant.php": return deleteParticipant(t, params.getOrDefault("participantname", ""));
            case "generateroundrobin.php": return generateRoundRobin(t, params);
            case "generateknockout.php": return generateKnockout(t, "y".equals(params.get("lucky_winner")));
            case "generategroups.php": return generateGroups(t, number(params, "groups", 0), false);
            case "generate2phases.php": return generateGroups(t, number(params, "groups", 0), true);
            case "resetgroups.php": return resetGroups(t);
            case "updatematches.php": return updateMatches(t, params);
            case "addresult.php": return setResult(t, params, true);
            case "clearresult.php": return setResult(t, params, false);
            case "notify.php": return notify(t, caller, params);
        }
        return error("Unknown request " + endpoint);
    }

    private JSONObject newTournament(Caller caller, String name) throws JSONException {
        if (name.isEmpty()) return error("The tournament needs a name");
        Tournament t = new Tournament();
        t.id = nextTournamentId++;
        t.name = name;
        t.readpass = password();
        do {
            t.writepass = password();
        } while (t.writepass.equals(t.readpass));
        grant(t, caller, "W");
        tournaments.put(t.id, t);
        return error("ok");
    }

    private JSONObject myTournaments(Caller caller) throws JSONException {
        JSONObject list = new JSONObject();
        for (Tournament t : tournaments.values()) {
            String access = access(t, caller);
            if (access != null) {
                list.put("t" + t.id, new JSONObject().put("id", t.id).put("name", t.name).put("type", access));
            }
        }
        return new JSONObject().put("error", "ok").put("count", list.length()).put("tournaments", list);
    }

    private JSONObject addTournament(Caller caller, Tournament t, String pass) throws JSONException {
        if (t == null) return error("There is no tournament with that id");
        if (pass.equals(t.writepass)) grant(t, caller, "W");
        else if (pass.equals(t.readpass)) grant(t, caller, "R");
        else return error("Wrong password for this tournament");
        return error("ok");
    }

    private JSONObject register(Caller caller, String gcmid) throws JSONException {
        if (gcmid.isEmpty()) return error("No registration id");
        pushIds.put(caller.device, gcmid);
        return error("ok");
    }

    private static JSONObject getTournament(Tournament t, String access) throws JSONException {
        JSONObject tj = new JSONObject().put("name", t.name).put("readpass", t.readpass)
                .put("status", t.status).put("type", t.type).put("rounds", t.rounds);
        if ("W".equals(access)) tj.put("writepass", t.writepass);
        return new JSONObject().put("error", "ok").put("tournament", tj);
    }

    private JSONObject hide(Tournament t, Caller caller, String access) throws JSONException {
        boolean otherWriter = false;
        for (Member m : t.members) {
            if (!caller.is(m) && "W".equals(m.access)) otherWriter = true;
        }
        if ("W".equals(access) && !otherWriter) return error("only_permission");
        t.members.removeIf(caller::is);
        return error("tournament_deleted");
    }

    private static JSONObject player(Participant p) throws JSONException {
        return new JSONObject().put("id", p.id).put("name", p.name).put("subname", p.subname).put("group", p.group);
    }

    private static JSONArray players(Tournament t) throws JSONException {
        JSONArray list = new JSONArray();
        for (Participant p : t.participants) list.put(player(p));
        return list;
    }

    private JSONObject addParticipant(Tournament t, String name, String subname) throws JSONException {
        if (t.status != CREATED) return error("The tournament has already started");
        if (name.isEmpty()) return error("The participant needs a name");
        Participant p = new Participant();
        p.id = nextParticipantId++;
        p.name = name;
        p.subname = subname == null || subname.trim().isEmpty() ? null : subname.trim();
        t.participants.add(p);
        return error("participant_added").put("id", p.id);
    }

    private static Participant participant(Tournament t, int id) {
        for (Participant p : t.participants) {
            if (p.id == id) return p;
        }
        return null;
    }

    private static JSONObject updateParticipant(Tournament t, int id, String name, String subname) throws JSONException {
        Participant p = participant(t, id);
        if (p == null) return error("There is no such participant");
        if (name.isEmpty()) return error("The participant needs a name");
        p.name = name;
        p.subname = subname == null || subname.trim().isEmpty() ? null : subname.trim();
        return error("participant_updated").put("id", p.id);
    }

    private static JSONObject deleteParticipant(Tournament t, String name) throws JSONException {
        if (t.status != CREATED) return error("The tournament has already started");
        for (Participant p : t.participants) {
            if (p.name.equals(name)) {
                t.participants.remove(p);
                return error("participant_deleted");
            }
        }
        return error("There is no such participant");
    }

    private Match addMatch(Tournament t, int round, int home, int away, String group) {
        Match m = new Match();
        m.id = nextMatchId++;
        m.round = round;
        m.home = home;
        m.away = away;
        m.group = group;
        t.matches.add(m);
        return m;
    }

    /**
     * Every pair meets once a cycle (circle method; with an odd count the one paired with the rest
     * sits out that round); later cycles repeat the first with home and away swapped every other
     * cycle.
     */
    private void roundRobin(Tournament t, List<Participant> players, int cycles, String group) {
        List<Integer> ids = new ArrayList<>();
        for (Participant p : players) ids.add(p.id);
        if (ids.size() % 2 == 1) ids.add(0);
        int n = ids.size();
        List<int[]> firstCycle = new ArrayList<>();
        for (int round = 1; round < n; round++) {
            for (int i = 0; i < n / 2; i++) {
                int home = ids.get(i), away = ids.get(n - 1 - i);
                if (home == 0 || away == 0) continue;
                firstCycle.add(round % 2 == 0 && i == 0 ? new int[] { round, away, home } : new int[] { round, home, away });
            }
            ids.add(1, ids.remove(n - 1));
        }
        for (int cycle = 0; cycle < cycles; cycle++) {
            for (int[] m : firstCycle) {
                int round = cycle * (n - 1) + m[0];
                if (cycle % 2 == 0) addMatch(t, round, m[1], m[2], group);
                else addMatch(t, round, m[2], m[1], group);
            }
        }
    }

    private Map<String, List<Participant>> groups(Tournament t) {
        Map<String, List<Participant>> groups = new LinkedHashMap<>();
        for (Participant p : t.participants) groups.computeIfAbsent(p.group, g -> new ArrayList<>()).add(p);
        return groups;
    }

    private JSONObject generateRoundRobin(Tournament t, Map<String, String> params) throws JSONException {
        if (t.status != CREATED) return error("The tournament has already started");
        if (t.participants.size() < 2) return error("At least two participants are needed");
        int cycles = Math.max(1, number(params, "rounds", 1));
        t.matches.clear();
        for (Map.Entry<String, List<Participant>> group : groups(t).entrySet()) {
            roundRobin(t, group.getValue(), cycles, group.getKey());
        }
        storeSettings(t, params);
        t.status = INPROGRESS;
        return error("ok");
    }

    private static void storeSettings(Tournament t, Map<String, String> params) {
        t.rounds = number(params, "rounds", 1);
        t.victory = number(params, "victory", t.victory);
        t.tie = number(params, "tie", t.tie);
        t.lose = number(params, "lose", t.lose);
        t.extrawin = number(params, "extrawin", t.extrawin);
        t.extralose = number(params, "extralose", t.extralose);
    }

    /**
     * The whole bracket at once: round 1 for the next power of two, the first participants getting
     * a bye (a match with no away side) and going straight on; later rounds start empty.
     */
    private JSONObject generateKnockout(Tournament t, boolean luckyWinner) throws JSONException {
        if (t.status != CREATED) return error("The tournament has already started");
        int count = t.participants.size();
        if (count < 2) return error("At least two participants are needed");
        int size = 1, rounds = 0;
        while (size < count) {
            size *= 2;
            rounds++;
        }
        t.matches.clear();
        t.type = "C";
        t.luckyWinner = luckyWinner;
        int byes = size - count, next = 0;
        List<Match> firstRound = new ArrayList<>();
        for (int i = 0; i < size / 2; i++) {
            int home = t.participants.get(next++).id;
            int away = i < byes ? 0 : t.participants.get(next++).id;
            firstRound.add(addMatch(t, 1, home, away, null));
        }
        for (int round = 2, matches = size / 4; round <= rounds; round++, matches /= 2) {
            for (int i = 0; i < matches; i++) addMatch(t, round, 0, 0, null);
        }
        for (int i = 0; i < byes; i++) moveOn(t, firstRound.get(i), firstRound.get(i).home);
        t.status = INPROGRESS;
        return error("ok");
    }

    private static List<Match> round(Tournament t, int round) {
        List<Match> matches = new ArrayList<>();
        for (Match m : t.matches) {
            if (m.round == round) matches.add(m);
        }
        return matches;
    }

    /** Puts the winner (0 for nobody) of a cup match into its side of the next round's match. */
    private static Match moveOn(Tournament t, Match m, int winner) {
        int index = round(t, m.round).indexOf(m);
        List<Match> nextRound = round(t, m.round + 1);
        if (nextRound.isEmpty()) return null;
        Match next = nextRound.get(index / 2);
        if (index % 2 == 0) next.home = winner;
        else next.away = winner;
        return next;
    }

    private JSONObject generateGroups(Tournament t, int groups, boolean withMatches) throws JSONException {
        if (t.status != CREATED) return error("The tournament has already started");
        if (groups < 2 || t.participants.size() < groups * 2) return error("Not enough participants for " + groups + " groups");
        for (int i = 0; i < t.participants.size(); i++) {
            t.participants.get(i).group = String.valueOf((char) ('A' + i % groups));
        }
        t.matches.clear();
        JSONArray list = new JSONArray();
        for (Map.Entry<String, List<Participant>> group : groups(t).entrySet()) {
            JSONArray members = new JSONArray();
            for (Participant p : group.getValue()) {
                members.put(new JSONObject().put("id", p.id).put("name", p.name).put("subname", p.subname));
            }
            list.put(new JSONObject().put("id", group.getKey()).put("participants", members));
            if (withMatches) roundRobin(t, group.getValue(), 1, group.getKey());
        }
        t.type = withMatches ? "M" : "G";
        if (withMatches) {
            t.rounds = 1;
            t.status = INPROGRESS;
        }
        return error("ok").put("tournament", new JSONObject().put("groups", list));
    }

    private static JSONObject resetGroups(Tournament t) throws JSONException {
        for (Participant p : t.participants) p.group = null;
        t.matches.clear();
        t.status = CREATED;
        t.type = "L";
        return error("ok");
    }

    private static JSONObject getMatches(Tournament t) throws JSONException {
        JSONArray matches = new JSONArray();
        List<Match> sorted = new ArrayList<>(t.matches);
        sorted.sort(Comparator.comparingInt((Match m) -> m.round).thenComparingInt(m -> m.id));
        for (Match m : sorted) {
            matches.put(new JSONObject().put("id", m.id).put("round", m.round).put("home", m.home).put("away", m.away)
                    .put("homeres", m.homeres == null ? JSONObject.NULL : m.homeres)
                    .put("awayres", m.awayres == null ? JSONObject.NULL : m.awayres).put("group", m.group));
        }
        return new JSONObject().put("error", "ok").put("tournament_users", t.members.size())
                .put("players", players(t)).put("tournament", matches);
    }

    private JSONObject updateMatches(Tournament t, Map<String, String> params) throws JSONException {
        JSONArray posted = new JSONObject(params.getOrDefault("data", "{}")).optJSONArray("m");
        if (posted == null) return error("No matches were sent");
        t.matches.clear();
        for (int i = 0; i < posted.length(); i++) {
            JSONObject pm = posted.getJSONObject(i);
            Match m = addMatch(t, pm.getInt("j"), pm.getInt("h"), pm.getInt("a"), pm.has("group") ? pm.getString("group") : null);
            if (pm.has("hr") && pm.has("ar")) {
                m.homeres = pm.getInt("hr");
                m.awayres = pm.getInt("ar");
            }
        }
        if (params.containsKey("rounds")) storeSettings(t, params);
        t.status = INPROGRESS;
        return error("ok");
    }

    private JSONObject setResult(Tournament t, Map<String, String> params, boolean add) throws JSONException {
        int round = number(params, "round", 0), home = number(params, "home", 0), away = number(params, "away", 0);
        Match match = null;
        for (Match m : round(t, round)) {
            if (m.home == home && m.away == away) match = m;
        }
        if (match == null) return error("There is no such match");
        int homeres = number(params, "homeres", -1), awayres = number(params, "awayres", -1);
        if (add && (homeres < 0 || awayres < 0)) return error("Wrong values");
        match.homeres = add ? homeres : null;
        match.awayres = add ? awayres : null;
        JSONObject reply = error("result_updated");
        if ("C".equals(t.type)) {
            int winner = 0;
            if (add && homeres != awayres) winner = homeres > awayres ? home : away;
            else if (add && t.luckyWinner) winner = draws.nextBoolean() ? home : away;
            Match next = moveOn(t, match, winner);
            if (next != null) {
                reply.put("updated", new JSONObject().put("id", next.id).put("home", next.home).put("away", next.away));
            }
        }
        return reply;
    }

    private static class Row {
        Participant p;
        int j, g, e, l, pf, pc, pt;
    }

    private static JSONObject standings(Tournament t) throws JSONException {
        Map<Integer, Row> rows = new LinkedHashMap<>();
        for (Participant p : t.participants) {
            Row row = new Row();
            row.p = p;
            rows.put(p.id, row);
        }
        for (Match m : t.matches) {
            Row home = rows.get(m.home), away = rows.get(m.away);
            if (home == null || away == null || m.homeres == null || m.awayres == null) continue;
            score(t, home, m.homeres, m.awayres);
            score(t, away, m.awayres, m.homeres);
        }
        List<Row> table = new ArrayList<>(rows.values());
        table.sort(Comparator.comparing((Row r) -> r.p.group == null ? "" : r.p.group)
                .thenComparing(r -> -r.pt).thenComparing(r -> -(r.pf - r.pc)).thenComparing(r -> -r.pf));
        JSONArray list = new JSONArray();
        for (Row r : table) {
            list.put(new JSONObject().put("id", r.p.id).put("name", r.p.name).put("subname", r.p.subname)
                    .put("j", r.j).put("g", r.g).put("e", r.e).put("p", r.l).put("pf", r.pf).put("pc", r.pc)
                    .put("dif", r.pf - r.pc).put("pt", r.pt).put("group", r.p.group));
        }
        return new JSONObject().put("error", "ok").put("class", list);
    }

    /** Scoring: victory, tie and lose points, plus one for winning by extrawin or more and one for losing by extralose or fewer. */
    private static void score(Tournament t, Row row, int own, int other) {
        row.j++;
        row.pf += own;
        row.pc += other;
        if (own > other) {
            row.g++;
            row.pt += t.victory + (t.extrawin > 0 && own - other >= t.extrawin ? 1 : 0);
        } else if (own == other) {
            row.e++;
            row.pt += t.tie;
        } else {
            row.l++;
            row.pt += t.lose + (t.extralose > 0 && other - own <= t.extralose ? 1 : 0);
        }
    }

    /** Hands a notice of new results to the push service for every other user with a registration. */
    private JSONObject notify(Tournament t, Caller caller, Map<String, String> params) throws JSONException {
        if (!t.writepass.equals(params.get("pass"))) return error("Wrong password for this tournament");
        int sent = 0;
        if ("y".equals(params.get("send"))) {
            String notice = new JSONObject().put("message", "results").put("tournamentid", t.id).put("tournamentname", t.name).toString();
            for (Member m : t.members) {
                String pushId = pushIds.get(m.device);
                if (!caller.is(m) && pushId != null) {
                    pushed.add(new String[] { pushId, notice });
                    sent++;
                }
            }
        }
        return error("ok").put("result", new JSONObject().put("sent", sent));
    }
}
