/*
 * Lets the user choose how many groups a two-phase tournament will have, then asks the server to
 * generate it. onCreate finds the tournament in Tournament.torneos by the intent's id and starts a
 * participant fetch. processData refreshes t.participants from the reply and builds two things: a
 * group-count spinner limited by the participant count, and a generate button. Choosing a count
 * stores it in the groups field and replaces the group-size description. The button's addMatches
 * sends that count, and on success processGenerateData marks the tournament CREATED and closes the
 * screen.
 */
package com.fendanex.mistorneos;

import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fendanex.mistorneos.data.Tournament;
import com.fendanex.screenlib.ScrollActivity;
import com.fendanex.utils.URLFetcher;
import com.fendanex.utils.URLListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Crear2Fases extends ScrollActivity {

	protected static final String TAG = "Crear2Fases";

	Tournament t;
	TextView groupCount=null;
	Spinner groupsSelector;
	Spinner classified;
	/**
	 * The description currently on the panel, null until the first selection; it is kept so each
	 * new selection removes the old one before adding its own.
	 */
	TextView setupDescription=null;

	/**
	 * Group count picked in the spinner; it stays 0 until a selection is made, and addMatches
	 * sends nothing while it is 0.
	 */
	int groups=0;
	

	@Override
	public void onCreate( Bundle savedInstanceState ) {
	    super.onCreate( savedInstanceState );
	    hideProgressBar();
	    
	    // The intent carries the tournament's id, the key of Tournament.torneos.
	    int tournamentId = getIntent().getIntExtra("tournament", 0);
		t = Tournament.torneos.get( tournamentId );
		// An id with no tournament behind it closes the screen before anything reads t.
		if (t==null) {
			finish();
			return;
		}
		setTitle( t.name );
		
		m_panel.setGravity(Gravity.CENTER);
	
		addTournamentData();
	}
	
	public void addTournamentData() {
		// The reply comes back through the listener to processData, which builds the rest of the
		// screen.
		String url = "https://tournaments.example/tm/getparticipants_v2.php?" + MisTorneos.getDeviceURL() + "&tournamentid="+t.id;
		URLFetcher.fetch( this, url, new URLListener() {
			@Override
			public void onFetch( String data ) {
				processData( data );
			}
		} );
	}


	/**
	 * Replaces t's participants with the returned ones, then builds the group selector. Returns
	 * false only when the reply is not valid JSON; a server error still builds the screen from
	 * whatever participants t already holds.
	 */
	protected boolean processData( String data ) {
		try {
			JSONObject json = new JSONObject( data );
			// getString throws when the reply has no error key, so such a reply is handled like
			// unparsable text in the catch below.
			String error=json.getString("error");
			if ("ok".equals(error)) {
				JSONArray pp = json.getJSONArray("participants");
				// Cleared first so a refetch replaces the list instead of adding duplicates;
				// missing ids become 0 and missing names become empty strings.
				t.participants.clear();
				for(int i=0; i < pp.length(); i++) {
					JSONObject p = (JSONObject) pp.get(i);
					int id = p.optInt( "id", 0 );
					String name = p.optString( "name" );
					String subname = p.optString( "subname" );
					t.addParticipant( id, name, subname );
				}
			} else {
				Toast.makeText( this, error, Toast.LENGTH_SHORT ).show();
			}
		} catch ( JSONException e2 ) {
			hideProgressBar();
			e2.printStackTrace();
			Toast.makeText( this, getString( R.string.connectionError ), Toast.LENGTH_LONG ).show();
			Log.d( "checkUser", "Error - " + data );
			return false;
		}

		
		final int participantCount = t.participants.size();
		
		//Participantes Seleccionados
		addTextField( getString(R.string.participants).replace("_N_", String.valueOf(participantCount)) );
		
		//Selector Grupos
		final ArrayList<String> groupsArray = new ArrayList<String>();
		// The offered counts grow with the field: 2 groups from 4 participants, 4 from 12, 8 from
		// 24. With 13 participants the spinner shows 2 and 4.
		if (participantCount>=4){ 
			groupsArray.add( "2" );
		}
		if (participantCount>=12){ 
			groupsArray.add( "4" );
		}
		if (participantCount>=24){ 
			groupsArray.add( "8" );
		}
		
		if (groupsArray.size()==0) {
			addTextField( getString(R.string.no_tournament_avalaible_for_n_participants).replace("_N_", String.valueOf(participantCount)) );
		} else {
			groupsSelector = addSpinner( m_panel, getString(R.string.groups), groupsArray.toArray(new String[groupsArray.size()]), 0 );
			groupsSelector.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
				@Override
			    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
					// The item id is used as an index into groupsArray, which holds as long as the
					// spinner's item ids equal positions.
					int pos = (int)((Spinner)adapterView).getSelectedItemId();
					String numberOfGroups = groupsArray.get(pos);
					// Every entry of groupsArray matches one of these, so groups is non-zero
					// before the division below.
					if ("2".equals( numberOfGroups )) groups=2;
					if ("4".equals( numberOfGroups )) groups=4;
					if ("8".equals( numberOfGroups )) groups=8;
					
					// groupsOfN groups get pGroup participants, extraParticipants groups get pGroup+1
					int pGroup = participantCount/groups;
					int extraParticipants = participantCount - pGroup*groups;
					int groupsOfN = groups-extraParticipants;
					
					Log.i( TAG, "[GROUPS] "+extraParticipants + " " + groupsOfN );

					if (setupDescription!=null) m_panel.removeView( setupDescription );

					// Since extraParticipants is below groups, groupsOfN is at least 1, and
					// exactly one of these five tests matches; the 13-over-4 example picks
					// format_n1.
					if (groupsOfN>1 && extraParticipants>1) setupDescription = addTextField( getFormatString (R.string.format_nn, groupsOfN, extraParticipants, pGroup) );
					if (groupsOfN>1 && extraParticipants==1) setupDescription = addTextField( getFormatString (R.string.format_n1, groupsOfN, extraParticipants, pGroup) );
					if (groupsOfN==1 && extraParticipants>1) setupDescription = addTextField( getFormatString (R.string.format_1n, groupsOfN, extraParticipants, pGroup) );
					if (groupsOfN==1 && extraParticipants==1) setupDescription = addTextField( getFormatString (R.string.format_11, groupsOfN, extraParticipants, pGroup) );
					if (extraParticipants==0) setupDescription = addTextField( getFormatString (R.string.format_n0, groupsOfN, extraParticipants, pGroup) );
							
				}
				
				private String getFormatString(int formatString, int groupsOfN, int extraParticipants, int pGroup) {
					// _M2_ is the size of the larger groups, one more than pGroup.
					String s = getString(formatString)
										.replace("_N1_", String.valueOf(groupsOfN))
										.replace("_N2_", String.valueOf(extraParticipants))
										.replace("_M1_", String.valueOf(pGroup))
										.replace("_M2_", String.valueOf(pGroup+1));
					Log.i( TAG, "[GROUPS] "+s );
					return s;
				}


				@Override
			    public void onNothingSelected(AdapterView<?> adapterView) {
					addTextField( "Nothing Selected" );
			    }
			});

			
			//BOTON
			addButton( getString(R.string.generate), new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					addMatches();						
				}
			});

		}
		
		return true;
	}

	public void addMatches() {
		if (groups==0) return; 
		// The chosen count travels as the groups parameter, alongside the device parameters and
		// the tournament id.
		String url = "https://tournaments.example/tm/generate2phases.php?" + MisTorneos.getDeviceURL() + "&tournamentid="+t.id+"&groups="+groups;
		URLFetcher.fetch( this, url, new URLListener() {
			@Override
			public void onFetch( String data ) {
				processGenerateData( data );
			}
		} );
	}

	
	/**
	 * On "ok" the tournament is marked with status CREATED and the screen closes. Any other error
	 * text is shown as a toast and the screen stays open.
	 */
	protected void processGenerateData( String data ) {
		try {
			JSONObject json = new JSONObject( data );
			String error=json.getString("error");
			if ("ok".equals(error)) {
				// t is the same object stored in Tournament.torneos, so the new status is visible
				// there after this screen closes.
				t.status = Tournament.CREATED;			
				finish();
			} else {
				Toast.makeText( this, error, Toast.LENGTH_LONG ).show();
			}
			
		} catch ( JSONException e2 ) {
			// Reached on unparsable text or a missing error key; the screen stays open.
			hideProgressBar();
			e2.printStackTrace();
			Toast.makeText( this, getString( R.string.connectionError ), Toast.LENGTH_LONG ).show();
			Log.d( "checkUser", "Error - " + data );
			return;
		} 
	}

}
