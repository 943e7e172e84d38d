/*
 * Holds tournaments in process-wide static registries and models one tournament's participants,
 * groups and rounds of matches. add builds a tournament from a JSON object and files it by id in
 * torneos and, by its W or R type code, in adminTorneos or userTorneos; remove and clean undo
 * that. Within a tournament, participants must be added before matches, because addMatch and
 * setMatch find the home and away sides by participant id. Matches live in jornadas, keyed by
 * round number; getMatchesPostData turns them back into JSON, and addTournamentButton draws the
 * tournament as a tappable entry that opens VerTorneo.
 */
package com.fendanex.mistorneos.data;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fendanex.mistorneos.R;
import com.fendanex.mistorneos.VerTorneo;
import com.fendanex.screenlib.ScrollActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tournament implements Comparable<Tournament>
{
    /**
     * Access level set by add from the JSON type code: W gives ADMIN and R gives USER. Any other
     * code leaves type at 0, so the tournament goes into neither list.
     */
    public final static int ADMIN = 1;
    public final static int USER = 2;

    /**
     * Codes compared against tournament_type by isCup, isGroupStage, areGroupsCreated and
     * isLeague.
     */
    public final static String LIGA = "L";
    public final static String COPA = "C";
    public final static String GRUPOS = "G";
    public final static String MIXTO = "M";

    /**
     * Values of status; isLeague holds only once status is above CREATED.
     */
    public final static int CREATED = 1;
    public final static int INPROGRESS = 2;
    public final static int FINISHED = 3;

    private final static String TAG = "Tournament";

    /**
     * Static, so the whole process shares them: torneos maps id to tournament, and the two lists
     * split those tournaments by type. The lists find entries with equals, which compares only the
     * id.
     */
    public static Hashtable<Integer, Tournament> torneos = new Hashtable<Integer, Tournament>();
    public static ArrayList<Tournament> adminTorneos = new ArrayList<Tournament>();
    public static ArrayList<Tournament> userTorneos = new ArrayList<Tournament>();

    public static final int NOT_SET = -1;

    public String name;
    public int id;
    public int rounds = NOT_SET;
    public String tournament_type;
    public int status;
    public String readPass;
    public String writePass;

    public ArrayList<Participant> players = new ArrayList<Participant>();
    public ArrayList<Participant> participants = new ArrayList<Participant>();
    /**
     * Maps a round number to the matches of that round; addMatch and createRounds create each
     * round's list the first time it is needed.
     */
    public Hashtable<Integer, ArrayList<Match>> jornadas = new Hashtable<Integer, ArrayList<Match>>();

    /**
     * Distinct non-null group names, which addParticipant keeps sorted.
     */
    public ArrayList<String> groups = new ArrayList<String>();

    public int type;

    /**
     * The lists are searched with equals, so this removes any entry with the same id, not only
     * this instance.
     */
    public static void remove(Tournament tournament)
    {
        if (adminTorneos.contains(tournament)) adminTorneos.remove(tournament);
        if (userTorneos.contains(tournament)) userTorneos.remove(tournament);
        torneos.remove(tournament.id);
    }

    /**
     * Empties all three registries together so they stay in step.
     */
    public static void clean()
    {
        torneos.clear();
        adminTorneos.clear();
        userTorneos.clear();
    }

    public static Tournament add(JSONObject tj) throws JSONException
    {
        Tournament t = new Tournament();
        t.id = tj.getInt("id");
        t.name = tj.getString("name");
        String type = tj.getString("type");
        if ("W".equals(type))
            t.type = ADMIN;
        else if ("R".equals(type))
            t.type = USER;
        // put replaces an earlier tournament with the same id in the map. A list that already
        // holds that id keeps its earlier object, because contains compares by id.
        torneos.put(t.id, t);
        Log.i(TAG, "[GCM] Add Torneo:" + t.id);
        if (t.type == ADMIN)
        {
            if (!adminTorneos.contains(t)) adminTorneos.add(t);
        }
        if (t.type == USER)
        {
            if (!userTorneos.contains(t)) userTorneos.add(t);
        }
        return t;
    }

    /**
     * Returns null for an unknown id.
     */
    public static Tournament getTournament(int id)
    {
        if (torneos.containsKey(id))
            return torneos.get(id);
        return null;
    }

    /**
     * An even count n gives n - 1 and an odd count gives n: 6 gives 5, 5 gives 5, and 0 gives -1.
     */
    public static int getSimpleRoundsFromParticipants(int numparticipants)
    {
        if ((numparticipants % 2) == 0)
            return numparticipants - 1;
        return numparticipants;
    }

    public static int getTotalRoundsFromParticipants(int numparticipants, int cycles)
    {
        // cycles multiplies the single cycle. With cycles 2 and 6 players the result is
        // 5 × 2 = 10.
        return getSimpleRoundsFromParticipants(numparticipants) * cycles;
    }

    /**
     * Adds one full-width entry with 10 px margins to panel. It has a red background for ADMIN,
     * blue for USER and none for any other type, with the name centred in bold Arial, or in the
     * activity's typeface when one is set. Tapping it starts VerTorneo, passing this tournament's
     * id as the extra "tournament".
     */
    public void addTournamentButton(final ScrollActivity activity, LinearLayout panel)
    {
        LinearLayout.LayoutParams LLparams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LLparams.setMargins(10, 10, 10, 10);
        RelativeLayout rl = new RelativeLayout(activity);
        if (type == Tournament.ADMIN)
        {
            rl.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.btn_red));
        }
        if (type == Tournament.USER)
        {
            rl.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.btn_blue));
        }
        TextView view = new TextView(activity);
        view.setText(name);
        view.setTextColor(Color.BLACK);
        view.setTextSize(18);
        view.setTypeface(Typeface.create("arial", Typeface.BOLD));
        if (activity.typeface != null)
            view.setTypeface(activity.typeface);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        rl.addView(view, params);
        rl.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(activity, VerTorneo.class);
                intent.putExtra("tournament", id);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                activity.startActivity(intent);
            }
        });
        panel.addView(rl, LLparams);
    }

    /**
     * The new object is returned even when participants already holds an equal one, so the caller
     * may get an object that is not the one stored.
     */
    public Participant addParticipant(int id, String playername, String displayName) throws JSONException
    {
        Participant p = new Participant(id, playername, displayName);
        if (!participants.contains(p))
            participants.add(p);
        return p;
    }

    /**
     * Works like the three-argument form and also records a non-null group. groups is re-sorted
     * only when a new name joins it, which keeps it sorted and free of duplicates.
     */
    public Participant addParticipant(int id, String playername, String displayName, String group) throws JSONException
    {
        Participant p = new Participant(id, playername, displayName, group);
        if (!participants.contains(p))
            participants.add(p);
        if (group != null)
        {
            if (!groups.contains(group))
            {
                groups.add(group);
                Collections.sort(groups);
            }
        }
        return p;
    }

    public void addParticipant(Participant p) throws JSONException
    {
        if (!participants.contains(p))
            participants.add(p);
    }

    /**
     * Sides are looked up with getParticipant, so an unknown id leaves that side null, and
     * getMatchesPostData then sends it as 0. Results are stored as given, and getMatchesPostData
     * leaves a negative result out of the JSON. The round's list is created the first time a match
     * is added to it.
     */
    public Match addMatch(int id, int jornada, int homeid, int awayid, int homeresult, int awayresult, String group) throws JSONException
    {
        Log.i(TAG, "[MATCH] Add Match (" + id + ", " + jornada + ", " + homeid + ", " + awayid + ", " + group + ")");
        Participant home = getParticipant(homeid);
        Participant away = getParticipant(awayid);
        Match m = new Match(id, jornada, home, away);
        m.homeres = homeresult;
        m.awayres = awayresult;
        // A null group leaves m.group as the Match constructor set it.
        if (group != null)
            m.group = group;
        ArrayList<Match> partidos = jornadas.get(jornada);
        if (partidos == null)
        {
            partidos = new ArrayList<Match>();
            jornadas.put(jornada, partidos);
        }
        if (!partidos.contains(m)) partidos.add(m);
        return m;
    }

    /**
     * Scans the list and returns the first participant with this id, or null.
     */
    public Participant getParticipant(int id)
    {
        for (Participant p : participants)
            if (p.id == id) return p;

        return null;
    }

    /**
     * Matches by name; if several participants share that name, the loop keeps the last one, and
     * only that one is removed.
     */
    public void deleteParticipant(String playerName)
    {
        if (playerName == null)
            return;
        Participant pdel = null;
        for (Participant p : participants)
        {
            if (playerName.equals(p.name))
                pdel = p;
        }
        if (pdel != null)
            participants.remove(pdel);
    }

    /**
     * Identity is the id alone, and the list lookups in add and remove rely on this.
     */
    @Override
    public boolean equals(Object object)
    {
        return object instanceof Tournament && ((Tournament) object).id == this.id;
    }

    public void clearCalendar()
    {
        jornadas.clear();
    }

    /**
     * Counts round keys, not the highest round number: rounds 1 and 3 give 2. After
     * createRounds(n) on an empty calendar, it equals n.
     */
    public int getLastRound()
    {
        return jornadas.size();
    }

    public boolean isCup()
    {
        return COPA.equals(tournament_type);
    }

    public boolean isGroupStage()
    {
        return GRUPOS.equals(tournament_type);
    }

    /**
     * True only for a group tournament in which every participant has a group; with no
     * participants, it is true.
     */
    public boolean areGroupsCreated()
    {
        if (!GRUPOS.equals(tournament_type))
            return false;
        for (Participant p : participants)
        {
            if (p.group == null)
                return false;
        }
        return true;
    }

    /**
     * Any type other than C or G, including L, M or null, counts as a league once status is past
     * CREATED.
     */
    public boolean isLeague()
    {
        return status > Tournament.CREATED && !COPA.equals(tournament_type) && !GRUPOS.equals(tournament_type);
    }

    /**
     * Picks a string by distance from the last round, where diff = total rounds - round: with 5
     * rounds, round 5 gives r_0 and round 3 gives r_2. A distance above 6 or below 0 falls through
     * to r_n, with _N_ replaced by the round number.
     */
    public String getCupRoundName(Context context, int round)
    {
        int rondas = jornadas.size();
        int diff = rondas - round;
        if (diff == 0)
            return context.getString(R.string.r_0);
        if (diff == 1)
            return context.getString(R.string.r_1);
        if (diff == 2)
            return context.getString(R.string.r_2);
        if (diff == 3)
            return context.getString(R.string.r_3);
        if (diff == 4)
            return context.getString(R.string.r_4);
        if (diff == 5)
            return context.getString(R.string.r_5);
        if (diff == 6)
            return context.getString(R.string.r_6);
        return context.getString(R.string.r_n).replace("_N_", String.valueOf(round));
    }

    /**
     * Searches every round and rebinds the sides of each match with this id; an unknown
     * participant id sets that side to null.
     */
    public void setMatch(int id, int homeid, int awayid)
    {
        Log.i(TAG, "[MATCH] Setting " + id + " " + homeid + " " + awayid);
        for (ArrayList<Match> matches : jornadas.values())
        {
            for (Match m : matches)
            {
                Log.i(TAG, "[MATCH] Check Match " + m.id);
                if (m.id == id)
                {
                    Log.i(TAG, "[MATCH] Match " + id + " found");
                    m.home = getParticipant(homeid);
                    m.away = getParticipant(awayid);
                }
            }
        }
    }

    /**
     * Orders by name, so two tournaments with different ids but the same name compare as 0 even
     * though equals is false. A null name throws.
     */
    @Override
    public int compareTo(Tournament another)
    {
        return this.name.compareTo(another.name);
    }

    /**
     * Makes sure rounds 1 to rounds exist as keys and keeps any matches already stored; a value of
     * 0 or less does nothing.
     */
    public void createRounds(int rounds)
    {
        for (int i = 1; i <= rounds; i++)
        {
            ArrayList<Match> jornada = jornadas.get(i);
            if (jornada == null)
            {
                jornada = new ArrayList<Match>();
                jornadas.put(i, jornada);
            }
        }
    }

    /**
     * Builds {"m": [...]} with one object per match, holding round j, sides h and a, group and,
     * when not negative, the results hr and ar. Matches come out in Hashtable iteration order, not
     * round order. Returns null if building the JSON fails.
     */
    public String getMatchesPostData()
    {
        try
        {
            JSONObject jo = new JSONObject();
            JSONArray ja = new JSONArray();

            for (ArrayList<Match> jornada : jornadas.values())
            {
                for (Match m : jornada)
                {
                    JSONObject jp = new JSONObject();
                    jp.put("j", m.round);
                    // A side never resolved to a participant is sent as id 0, the empty side.
                    jp.put("h", m.home == null ? 0 : m.home.id);
                    jp.put("a", m.away == null ? 0 : m.away.id);
                    // JSONObject.put with a null value drops the key, so a match without a group
                    // has no "group" entry.
                    jp.put("group", m.group);
                    if (m.homeres >= 0)
                        jp.put("hr", m.homeres);
                    if (m.awayres >= 0)
                        jp.put("ar", m.awayres);
                    ja.put(jp);
                }
            }
            jo.put("m", ja);
            Log.d(TAG, "[MANUAL] " + jo.toString());
            return jo.toString();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Counts participants per group name, with null as a key of its own, and returns the largest
     * count: groups of 3 and 4 give 4. The result is at least 1, even with no participants.
     */
    public int getParticipantsPerGroup()
    {
        HashMap<String, Integer> grupossize = new HashMap<String, Integer>();
        int max = 1;
        for (Participant p : participants)
        {
            int count;
            if (grupossize.containsKey(p.group))
                count = grupossize.get(p.group) + 1;
            else
                count = 1;
            grupossize.put(p.group, count);
            if (count > max)
                max = count;
        }
        return max;
    }
}
