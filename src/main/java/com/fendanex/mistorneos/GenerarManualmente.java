/*
 * Lets the user build a tournament's fixture by hand, one round (jornada) at a time, on top of the
 * shared Tournament object. Match data is fetched from the server, parsed into that object, and
 * drawn into the scroll panel by paint(), which rebuilds the whole panel after every change.
 * Tapping a free participant opens a pending match in currentMatch, and tapping a second one
 * completes the match and stores it under the current round. With repeated rounds, later blocks of
 * rounds can be filled by mirroring the first block. The options menu posts all matches back to
 * the server, and the back key asks for confirmation once anything has been edited.
 */
package com.fendanex.mistorneos;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fendanex.mistorneos.data.Match;
import com.fendanex.mistorneos.data.Participant;
import com.fendanex.mistorneos.data.Tournament;
import com.fendanex.screenlib.ScrollActivity;
import com.fendanex.utils.URLFetcher;
import com.fendanex.utils.URLListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenerarManualmente extends ScrollActivity {

	private static final String TAG = "GenerarManualmente";
	Tournament tournament;
	/**
	 * Current round on screen. It is 1-based and is used as the key into tournament.jornadas.
	 */
	int jornada = 1;
	
	/**
	 * How many times the basic round set is played. It feeds the total-round count, and values
	 * above 1 enable the offer to mirror rounds automatically.
	 */
	int rounds = 1;
	/**
	 * The point settings are only sent back to the server when updateTournamentDetails is set.
	 */
	int pointsVictory = 2;
	int pointsTie = 1;
	int pointsLose = 0;
	int extraPointWin = 0;
	int extraPointLose = 0;
	
	/**
	 * True when the caller passed new tournament settings in the intent. These then replace the
	 * stored rounds and are appended to the update request.
	 */
	boolean updateTournamentDetails = false;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A missing extra gives 0. The lookup may yield null, which is why later steps check
		// tournament before using it.
		int tournamentId = getIntent().getIntExtra("tournament", 0);
		tournament = Tournament.torneos.get(tournamentId);
		
		updateTournamentDetails = getIntent().getBooleanExtra("updateTournamentDetails", false);
		if (updateTournamentDetails)
		{
			// The fallback values equal the field initialisers, so a missing extra keeps the
			// default.
			rounds = getIntent().getIntExtra("rounds", 1);
			pointsVictory = getIntent().getIntExtra("pointsVictory", 2);
			pointsTie = getIntent().getIntExtra("pointsTie", 1);
			pointsLose = getIntent().getIntExtra("pointsLose", 0);
			extraPointWin = getIntent().getIntExtra("extraPointWin", 0);
			extraPointLose = getIntent().getIntExtra("extraPointLose", 0);
		}
		else
		{
			// Rounds from tournament settings!!! 
			if (tournament != null)
				rounds = tournament.rounds;
			// A stored NOT_SET is treated as one round.
			if (rounds == Tournament.NOT_SET)
				rounds = 1;					
		}
		
		if (tournament != null)
			setTitle(tournament.name);
		
		m_panel.setGravity(Gravity.CENTER);
		m_panel.setPadding(3, 3, 3, 3);

		// Without a tournament nothing is fetched and the panel stays empty.
		if (tournament != null)
			getMatchData();
	}
    
    public void getMatchData()
    {
    	// The request combines the device query string with the tournament id.
    	String url = "https://tournaments.example/tm/getmatches_v2.php?"+MisTorneos.getDeviceURL()+"&tournamentid="+tournament.id;
    	URLFetcher.fetch(this, url, new URLListener() {
			public void onFetch(String result) 
			{	
				// processData returns false when the reply does not parse.
				boolean success = processData(result);
				if (!success)
					success = processData(result);
				if (!success)
					success = processData(result);
				
				if (!success)
					Toast.makeText(GenerarManualmente.this, getString(R.string.connectionError), Toast.LENGTH_LONG).show();				
			}
		});    	
    }
    
    /**
     * Returns true whenever the reply parses, even if the server reports an error. It returns
     * false only on a JSONException, after hiding the progress bar. On "ok" it adds the
     * participants, rebuilds the calendar and shows round 1.
     */
    protected boolean processData(String result)
    {
    	try
		{
			JSONObject json = new JSONObject (result);
			
			// getString throws when "error" is absent, so such a reply counts as a parse failure.
			String error = json.getString("error");

			if ("ok".equals(error))
			{		
				
				// Load players list in tournament
				JSONArray players = json.getJSONArray("players");			
				for (int i=0;i<players.length();i++)
				{
					JSONObject player = (JSONObject)players.get(i);
    				int id = player.getInt("id");
    				String name = player.getString("name");
    				// optString yields an empty string when the key is absent.
    				String subname = player.optString("subname");
    				String group = player.optString("group");
    				tournament.addParticipant(id, name, subname, group);
				}
				
				// Load tournament (FIXTURE) 
				tournament.clearCalendar();
				JSONArray array = json.getJSONArray("tournament");
				for (int i=0;i<array.length();i++)
				{
    				JSONObject match = (JSONObject)array.get(i);
    				// The round number arrives as a string and is parsed to an int.
    				int round = Integer.parseInt(match.getString("round"));
    				int id = match.getInt("id");
    				int homeId = match.getInt("home");
    				int awayId = match.getInt("away");
    				
    				// A value of -1 means no result. isNull is also true for a missing key, so
    				// absent and null scores behave the same.
    				int homeRes = -1;    				
    				if (!match.isNull("homeres"))
    					homeRes = match.getInt("homeres");  
    				
    				int awayRes = -1;
    				if (!match.isNull("awayres"))
    					awayRes = match.getInt("awayres");

    				String group = match.optString("group");
    				tournament.addMatch(id, round, homeId, awayId, homeRes, awayRes, group);
    			}
				
				// After a reload, the view returns to the first round.
				jornada = 1;
				paint();
				
			}
			else
			{
				Toast.makeText(this, error, Toast.LENGTH_LONG).show();				
			}

    		// This step also runs when the server returned an error, using whatever participants
    		// the tournament already holds.
    		int totalParticipants = tournament.participants.size();
    		int participantsPerGroup = totalParticipants;
    		if (tournament.isGroupStage())
    			participantsPerGroup = tournament.getParticipantsPerGroup();
			int totalRounds = Tournament.getTotalRoundsFromParticipants(participantsPerGroup, rounds);
			Log.d(TAG, "[MANUAL] Rounds:"+totalRounds);
			
			// When the calendar's last round differs from the expected total, createRounds is
			// asked to produce totalRounds rounds before the repaint.
			if (tournament.getLastRound() != totalRounds) {
				Log.d(TAG, "[MANUAL] Generando rondas de "+tournament.getLastRound()+" a "+totalRounds);
				tournament.createRounds(totalRounds);
			}	
			paint();			

			return true;
		}
		catch (JSONException e)
		{
			hideProgressBar();
			e.printStackTrace();
	        Log.d("checkUser", "Error - "+result);
			return false;
		}

    }
    
    /**
     * Rebuilds the panel from scratch: navigation first, then each group's free participants and
     * matches. Participants already placed in a saved or pending match of this round are left out
     * of the free list.
     */
    private void paint()
    {
    	ArrayList<Match> matches = tournament.jornadas.get(jornada);
    	// Guarantees the current round has a list, so addMatches and addToMatch can use it without
    	// a null check.
    	if (matches == null)
    	{
    		matches = new ArrayList<Match>();
    		tournament.jornadas.put(jornada, matches);
    	}
    	
    	m_panel.removeAllViews();
    	
    	addNavigation();
    	
    	// ArrayList.clone makes a shallow copy, so removing entries here leaves
    	// tournament.participants untouched.
    	ArrayList<Participant> freeParticipants = (ArrayList<Participant>) tournament.participants.clone();
    	for (Match match : matches)
    	{
    		if (match.home != null)
    			freeParticipants.remove(match.home);
    		if (match.away != null)
    			freeParticipants.remove(match.away);
    	}
    	if (currentMatch != null)
    	{
    		if (currentMatch.home != null)
    			freeParticipants.remove(currentMatch.home);
    		if (currentMatch.away != null)
    			freeParticipants.remove(currentMatch.away);
    	}
    	
    	addGroups(freeParticipants);
    	    	
    	
    	
    	// Offer to complete the remaining rounds automatically
    	int participantsPerGroup = tournament.participants.size();
		if (tournament.isGroupStage())
			participantsPerGroup = tournament.getParticipantsPerGroup();
		
		if (rounds>1)
		{
			int simpleRounds = Tournament.getSimpleRoundsFromParticipants(participantsPerGroup);
			// Triggers on the first round of each later block. For example, with simpleRounds = 3
			// the offer appears at jornada 4, 7, 10 and so on.
			if (jornada>1 && (jornada - 1) % simpleRounds == 0)
			{
				// The offer is made only while the round is still empty, meaning no saved matches
				// and no pending pick.
				if (freeParticipants.size() == tournament.participants.size())
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(getString(R.string.completeRoundsAutomatically))
					       .setCancelable(false)
					       .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					        	   completeRounds();
					           }
					       })
					       .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					                dialog.cancel();
					           }
					       });
					AlertDialog alert = builder.create();
					alert.show();					
				}
			}
			
		}

    }
    
    /**
     * In group stage, each group gets a title, its free participants and its matches, in the order
     * of tournament.groups. Otherwise everything is shown as one flat list.
     */
    private void addGroups(ArrayList<Participant> freeParticipants)
    {
    	if (tournament.isGroupStage()) {
    		Log.d(TAG, "[GROUPS] is Group Stage");
    		for(String group : tournament.groups)
    		{
    			Log.d(TAG, "[GROUPS] Adding group "+group);
    			addGroupTitle(group);
    			addParticipants(freeParticipants, group);
    			addMatches(group);
    		}
    	}
    	else
    	{
    		Log.d(TAG, "[GROUPS] is NOT Group Stage: "+tournament.tournament_type);
    		addParticipants(freeParticipants);
        	addMatches();    		
    	}
    }
    
    private void addGroupTitle(String group)
    {
    	// Fills the _N_ placeholder of the string resource with the group name.
    	String text = getString(R.string.grouptitle).replace("_N_", group);
    	addTextField(text);
    }
    
    private void addParticipants(ArrayList<Participant> freeParticipants)
    {
    	for (final Participant p : freeParticipants)
    	{
    		addParticipant(p);
    	}
    }
    
    private void addParticipants(ArrayList<Participant> freeParticipants, String group)
    {
    	// A null group draws nothing, and participants whose group is null never match a group
    	// here.
    	if (group==null)
    		return;
    	
    	for (final Participant p : freeParticipants)
    	{
    		if (group.equals(p.group))
    			addParticipant(p);
    	}
    	
    }
    
    /**
     * Inflates one tappable row per free participant. Passing m_panel with attach set to false
     * lets the row's layout parameters resolve without adding it twice.
     */
    private void addParticipant(final Participant p)
    {
    	LayoutInflater inflater = LayoutInflater.from(this);
    	RelativeLayout plantilla = (RelativeLayout)inflater.inflate(R.layout.participant_layout, m_panel, false);
    	
    	
    	TextView name = (TextView) plantilla.findViewById(R.id.participant);
		TextView subname = (TextView) plantilla.findViewById(R.id.subname);
		
		if (typeface != null)
		{
			name.setTypeface(typeface);
			subname.setTypeface(typeface);
		}

    	
    	name.setText(p.name);
    	
    	// Hides the subtitle when it is empty or holds the literal text "null", as well as when it
    	// is null.
    	if (p.subname == null || "".equals(p.subname) || "null".equals(p.subname))
    	{
			subname.setVisibility(View.GONE);
    	}
    	else
    	{
			subname.setVisibility(View.VISIBLE);
    		subname.setText(p.subname);
    	}

		// rows clicking
		plantilla.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addToMatch(p);
			}
		});
		m_panel.addView(plantilla);     	
    }
    
    /**
     * Pending match whose home is set and whose away is not yet chosen. It is null when no pairing
     * is in progress, and it is drawn after the round's saved matches.
     */
    private Match currentMatch = null; 
    
    /**
     * The first tap makes p the home side of a new pending match. The second tap sets the away
     * side, appends the match to the current round and clears the pending state. Every call
     * repaints.
     */
    private void addToMatch(Participant p)
    {
    	// Any edit marks the screen dirty so the back key asks before discarding.
    	changes = true;
    	Log.d(TAG, "[MANUAL] addToMatch "+p.name);
    	if (currentMatch == null)
    	{
    		currentMatch = new Match(jornada,p); 
    		if (tournament.isGroupStage())
    			currentMatch.group = p.group;
    		Log.d(TAG, "[MANUAL] new Match");    		
    	}
		else {
			Log.d(TAG, "[MANUAL] existing");
			// In group stage, a participant from another group is rejected and the pending match
			// stays open. A participant with a null group passes this check.
			if (tournament.isGroupStage() && p.group != null && !p.group.equals(currentMatch.group))
			{
				Toast.makeText(this, getString(R.string.matchDifferentGroup), Toast.LENGTH_SHORT).show();
			}  
			else
			{
				currentMatch.setAway(p);
				ArrayList<Match> matches = tournament.jornadas.get(jornada);
				if (matches == null)
					matches = new ArrayList<Match>();
				matches.add(currentMatch);
				tournament.jornadas.put(jornada, matches);
				currentMatch = null;				
			}
			
    	}
    	
		paint();

    }  
    
    /**
     * Rebuilds every round from the current one up to the number of stored rounds. Rounds past the
     * first block copy the matching round of that block, swapping home and away in even blocks.
     * For example, with simpleRounds = 3, i = 5 gives equalIndex 2 and roundGroup 2, so round 5 is
     * round 2 reversed. i = 7 gives equalIndex 1 and roundGroup 3, so it keeps round 1's order.
     */
    private void completeRounds()
    {
    	changes = true;
    	for(int i = jornada;i<=tournament.jornadas.size();i++)
    	{
    		int participantsPerGroup = tournament.participants.size();
    		if (tournament.isGroupStage())
    			participantsPerGroup = tournament.getParticipantsPerGroup();
    		int simpleRounds = Tournament.getSimpleRoundsFromParticipants(participantsPerGroup);
    		int equalIndex = i % simpleRounds;
    		// A remainder of 0 maps to the last round of the block. With simpleRounds = 3, i = 6
    		// refers to round 3.
    		if (equalIndex==0)
    			equalIndex = simpleRounds;
    		
    		int roundGroup = ((i-1)/simpleRounds)+1;
    		// Rounds in the first block are the reference and stay as they are.
    		if (roundGroup > 1)
    		{
    			ArrayList<Match> refRoundMatches = tournament.jornadas.get(equalIndex);
        		ArrayList<Match> roundMatches = new ArrayList<Match>();
        		for(Match refMatch : refRoundMatches)
        		{
        			if (refMatch != null)
        			{
        				Match match = null;
        				if (roundGroup % 2 == 0)
        					match = new Match(i, refMatch.away, refMatch.home);
        				else
        					match = new Match(i, refMatch.home, refMatch.away);
        				
        				match.group = refMatch.group;
        				
        				roundMatches.add(match);
        			}
        		}
        		// Replaces any matches already stored for that round.
        		tournament.jornadas.put(i, roundMatches);
    		}
    		
    	}
    	paint();
    }

    /**
     * Builds the header with the round title and arrows. The previous arrow is hidden on round 1
     * and the next arrow on the last round. Each click re-checks the bound before moving and
     * repainting.
     */
    private void addNavigation()
    {
    	LayoutInflater inflater = LayoutInflater.from(this);
    	// Inflated without a parent, unlike the other rows.
    	RelativeLayout plantilla = (RelativeLayout)inflater.inflate(R.layout.results_navigation_layout, null, false);
    	
		ImageView prev = (ImageView)plantilla.findViewById(R.id.prev);
		if (jornada > 1)
		{
			prev.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (jornada > 1)
						jornada--;
					
					paint();
				}
			});			
		}
		else
		{
			prev.setVisibility(View.INVISIBLE);
		}

		TextView title = (TextView) plantilla.findViewById(R.id.text);
		if (typeface != null)
			title.setTypeface(typeface);
		
		String text = getString(R.string.roundn).replace("_N_", String.valueOf(jornada));
		title.setText(text);
		// Cup tournaments replace the numbered title with the tournament's name for that round.
		if (tournament.isCup())
		{
			title.setText(tournament.getCupRoundName(this, jornada));
		}
		
		ImageView next = (ImageView)plantilla.findViewById(R.id.next);
		if (jornada < tournament.getLastRound())
		{
			next.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (jornada < tournament.getLastRound())
						jornada++;
					
					paint();
				}
			});			
		}
		else
		{
			next.setVisibility(View.INVISIBLE);
		}
		m_panel.addView(plantilla);
    }


    /**
     * The saved matches come first, then the pending one. The list is non-null because paint
     * creates it before this runs.
     */
    private void addMatches()
    {
		ArrayList<Match> matches = tournament.jornadas.get(jornada);
		for (Match m : matches)
		{
			addMatch(m);
		}
		if (currentMatch != null)
			addMatch(currentMatch);
    }
    
    private void addMatches(String group)
    {
    	if (group==null)
    		return;
    	
		// Only the round's matches whose group equals this one are drawn, plus the pending match
		// if it belongs to the group.
		ArrayList<Match> matches = tournament.jornadas.get(jornada);
		for (Match m : matches)
		{
			if (group.equals(m.group))
				addMatch(m);
		}
		if (currentMatch != null)
			if (group.equals(currentMatch.group))
				addMatch(currentMatch);
    }
    
    /**
     * Draws one match row with a delete button. When both sides are set, it warns if the same
     * home/away pairing appears in an earlier round.
     */
    private void addMatch(final Match m)
    {
		LayoutInflater inflater = LayoutInflater.from(this);
		RelativeLayout plantilla = (RelativeLayout)inflater.inflate(R.layout.line_match_layout, m_panel, false);
		
		TextView team1 = (TextView) plantilla.findViewById(R.id.team1);
		TextView team2 = (TextView) plantilla.findViewById(R.id.team2);
		
		if (typeface != null)
		{
			team1.setTypeface(typeface);
			team2.setTypeface(typeface);
		}
		if (m.home != null)
			team1.setText(m.home.name);
		if (m.away != null)
			team2.setText(m.away.name);
		
	    View warningbox = plantilla.findViewById(R.id.wariningbox);
	    TextView warning = (TextView) plantilla.findViewById(R.id.warning);
	    
	    if (m.home != null && m.away != null)
	    {
    		int foundOnRound = -1;
	    	// Only rounds before the current one are searched, and the same pair with sides
	    	// reversed is not flagged. A later hit overwrites an earlier one, so the highest
	    	// matching round is reported.
	    	for(int round = 1;round<jornada;round++)
	    	{
	    		ArrayList<Match> matches = tournament.jornadas.get(round);
	    		if (matches != null)
	    			for(Match match : matches)
	    			{
	    				if (m.home.id == match.home.id && m.away.id == match.away.id)
	    					foundOnRound = round;
	    			}
	    	}
	    	
	    	if (foundOnRound > 0)
	    	{
	    		warningbox.setVisibility(View.VISIBLE);
	    		String msg = getString(R.string.matchAlreadyDefined);
	    		// Fills the _ROUND_ placeholder with the round where the pairing was found.
	    		msg = msg.replace("_ROUND_", String.valueOf(foundOnRound));
	    		warning.setText(msg);
	    	}
	    	else
	    	{
	    		warningbox.setVisibility(View.GONE);
	    		warning.setText("");
	    	}	    	
	    	
	    }
	    else
	    {
    		// Incomplete matches, which have only a home side, never show the warning.
    		warningbox.setVisibility(View.GONE);
    		warning.setText("");
	    }
	    
	    ImageButton deleteButton = (ImageButton) plantilla.findViewById(R.id.delete);
	    deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				deleteMatch(m);
			}
		});
		m_panel.addView(plantilla);    	
    }
    
    

    
    /**
     * Deleting the pending match only clears currentMatch. Otherwise the match is removed from the
     * current round's list, and the repaint returns its participants to the free list.
     */
    private void deleteMatch(Match m)
    {
    	changes = true;
    	if (m == currentMatch)
    	{
    		currentMatch = null;
    	}
    	else
    	{
			ArrayList<Match> matches = tournament.jornadas.get(jornada);
			matches.remove(m);
			tournament.jornadas.put(jornada, matches);    		
    	}
		paint();
    }
    
    /**
     * Set by any edit. It is never reset, since a successful save closes the activity.
     */
    private boolean changes = false;
    
    @Override
    public void onBackPressed() {

    	// When there are unsaved edits, leaving requires a confirmation dialog, and choosing yes
    	// finishes without saving.
    	if (changes)
    	{
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.areYouSureCancelEdition))
			       .setCancelable(false)
			       .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   finish();
			           }
			       })
			       .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			           }
			       });
			AlertDialog alert = builder.create();
			alert.show();	    		
    	}
    	else 
    	{
    		super.onBackPressed();
    	}
    }    
    

    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.update_menu, menu);
		return true;
	}

	/**
	 * Only the update action is handled here. It reports the item as consumed even when there is
	 * no tournament to send.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId())
		{
		case R.id.action_update:
			if (tournament != null)
	    		updateMatchData();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}    
    
    public void updateMatchData()
    {
    	// The tournament settings are appended only when the caller supplied them.
    	String url = "https://tournaments.example/tm/updatematches.php?"+MisTorneos.getDeviceURL()+"&tournamentid="+tournament.id;
    	if (updateTournamentDetails)
    		url += "&rounds="+rounds+"&victory="+pointsVictory+"&tie="+pointsTie+"&lose="+pointsLose+"&extrawin="+extraPointWin+"&extralose="+extraPointLose;
    	
	    String postData = tournament.getMatchesPostData();
		// No request is made when the tournament produces no post data.
		if (postData != null)
		{
			URLFetcher.post(this, url, "data="+postData, new URLListener() {
				public void onFetch(String result) 
				{	
					boolean success = processUpdateData(result);
					if (!success)
						success = processUpdateData(result);
					if (!success)
						success = processUpdateData(result);
					
					if (!success)
						Toast.makeText(GenerarManualmente.this, getString(R.string.connectionError), Toast.LENGTH_LONG).show();				}
			});
		}    	  
    }
    
    /**
     * An "ok" reply closes the activity, while any other server message is shown as a toast. Both
     * cases return true, and only a reply that fails to parse returns false.
     */
    protected boolean processUpdateData(String result)
    {
    	try
		{
			JSONObject json = new JSONObject (result);
			
			String error = json.getString("error");

			if ("ok".equals(error))
			{		
				finish();				
			}
			else
			{
				Toast.makeText(this, error, Toast.LENGTH_LONG).show();				
			}
			return true;
		}
		catch (JSONException e)
		{
			hideProgressBar();
			e.printStackTrace();
	        Log.d("checkUser", "Error - "+result);
			return false;
		}
    }
    
}
