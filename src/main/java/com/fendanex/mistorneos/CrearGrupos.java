/*
 * Creates, shows and resets the groups of a group-stage tournament. onCreate finds the tournament
 * by the intent's id, and addTournamentData fetches its participants with their groups.
 * processDataGetParticipants then draws one of two screens: the existing groups with buttons to
 * open CrearPartidos or reset, or a group-count spinner with a generate button. Generating calls
 * addGroups, whose reply processDataCreateGroups loads into t before redrawing. Resetting calls
 * resetGroups, whose reply processDataResetGroups clears the local groups and runs
 * addTournamentData again, so the screen is rebuilt from a fresh fetch.
 */
package com.fendanex.mistorneos;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fendanex.mistorneos.data.Participant;
import com.fendanex.mistorneos.data.Tournament;
import com.fendanex.screenlib.ScrollActivity;
import com.fendanex.utils.URLFetcher;
import com.fendanex.utils.URLListener;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrearGrupos extends ScrollActivity {

	protected static final String TAG = "CrearGrupos";

	Tournament t;
	TextView groupCount=null;
	Spinner groupsSelector;
	Spinner classified;
	TextView setupDescription=null;

	/**
	 * Group count picked in the spinner; addGroups sends nothing while it is 0.
	 */
	int groups=0;
	

	@Override
	public void onCreate( Bundle savedInstanceState ) {
	    super.onCreate( savedInstanceState );
	    hideProgressBar();
	    
	    int tournamentId = getIntent().getIntExtra("tournament", 0);
		// An unknown id closes the screen before t is read.
		t = Tournament.torneos.get( tournamentId );
		if (t==null) {
			finish();
			return;
		}
		setTitle( t.name );
		
		m_panel.setGravity(Gravity.CENTER);
	
		addTournamentData();
	}

	public void addTournamentData() {
		// This method also runs after a successful reset, so the panel is cleared before the new
		// fetch redraws it.
		clear();
		String url = "https://tournaments.example/tm/getparticipants_v2.php?" + MisTorneos.getDeviceURL() + "&tournamentid="+t.id;
		URLFetcher.fetch( this, url, new URLListener() {
			@Override
			public void onFetch( String data ) {
				processDataGetParticipants( data );
			}
		} );
	}
	

	protected boolean processDataGetParticipants( String data ) {
		try {
			JSONObject json = new JSONObject( data );
			String error=json.getString("error");
			if ("ok".equals(error)) {
				// Participants and groups are emptied together before the refill, so a refetch
				// leaves no stale entries.
				t.participants.clear();
				t.groups.clear();
				JSONArray pp = json.getJSONArray("participants");
				for(int i=0; i < pp.length(); i++) {
					JSONObject p = (JSONObject) pp.get(i);
					int id = p.optInt( "id", 0 );
					String name = p.optString( "name" );
					String subname = p.optString( "subname" );
					// A missing group becomes an empty string here, while a missing id becomes 0.
					String group = p.optString( "group" );
					t.addParticipant( id, name, subname, group );
				}
			} else {
				// After a server error the screen is still built below from whatever t already
				// held.
				Toast.makeText( this, error, Toast.LENGTH_SHORT ).show();
			}
		} catch ( JSONException e2 ) {
			hideProgressBar();
			e2.printStackTrace();
			Toast.makeText( this, getString( R.string.connectionError ), Toast.LENGTH_LONG ).show();
			Log.d( "checkUser", "Error - " + data );
			return false;
		} 
		
		
		// Which screen is drawn depends only on what t reports after the refill.
		if (t.areGroupsCreated()) {
			return buildScreenGroupsCreated();
		}
		else {
			return buildScreenGroupsNotCreated();
		}
	
		
		
	}

	public void addGroups() {
		if (groups==0) return; 
		// The chosen count is sent as the groups parameter; the reply carries the generated
		// groups.
		String url = "https://tournaments.example/tm/generategroups.php?" + MisTorneos.getDeviceURL() + "&tournamentid="+t.id+"&groups="+groups;
		URLFetcher.fetch( this, url, new URLListener() {
			@Override
			public void onFetch( String data ) {
				processDataCreateGroups( data );
			}
		} );
	}

	private void resetGroups() {
		String url = "https://tournaments.example/tm/resetgroups.php?" + MisTorneos.getDeviceURL() + "&tournamentid="+t.id;
		URLFetcher.fetch( this, url, new URLListener() {
			@Override
			public void onFetch( String data ) {
				processDataResetGroups( data );
			}
		} );

	}

	
	/**
	 * The reply holds the new groups, each with its own participants. t is rebuilt from it and
	 * marked as a group stage, and the screen is redrawn.
	 */
	protected boolean processDataCreateGroups( String data ) {
		try {
			JSONObject json = new JSONObject( data );
			String error=json.getString("error");
			if ("ok".equals(error)) {
				t.participants.clear();
				t.groups.clear();
				JSONObject to = json.getJSONObject("tournament");
				JSONArray groupsJson = to.getJSONArray("groups");
				for(int i=0; i < groupsJson.length(); i++) {
					JSONObject groupJson = (JSONObject) groupsJson.get(i);
					
					// Each group's id becomes the group of every participant listed under it, and
					// it is empty when the id is missing.
					String group = groupJson.optString( "id", "" );

					JSONArray pp = groupJson.getJSONArray("participants");
					for(int j=0; j < pp.length(); j++) {
						JSONObject p = (JSONObject) pp.get(j);
						int id = p.optInt( "id", 0 );
						String name = p.optString( "name" );
						// Unlike the participants fetch, a missing subname here becomes null
						// rather than an empty string.
						String subname = p.optString( "subname", null );
						t.addParticipant( id, name, subname, group );
					}
				}
				t.tournament_type = Tournament.GRUPOS;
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
		
		// The panel still holds the count selector, so it is cleared before the redraw.
		clear();
		if (t.areGroupsCreated()) {
			return buildScreenGroupsCreated();
		}
		else {
			return buildScreenGroupsNotCreated();
		}
	}

	protected void processDataResetGroups( String data ) {
		try {
			JSONObject json = new JSONObject( data );
			String error=json.getString("error");
			if ("ok".equals(error)) {
				// Local state is set to match the server: status CREATED, no tournament type and
				// no group for any participant. The refetch then rebuilds the screen.
				t.status = Tournament.CREATED;
				t.tournament_type = null;
				for (Participant p: t.participants) {
					p.group = null;
				}
				addTournamentData();
			} else {
				Toast.makeText( this, error, Toast.LENGTH_LONG ).show();
			}
			
		} catch ( JSONException e2 ) {
			hideProgressBar();
			e2.printStackTrace();
			Toast.makeText( this, getString( R.string.connectionError ), Toast.LENGTH_LONG ).show();
			Log.d( "checkUser", "Error - " + data );
			return;
		} 
	}

	
	private boolean buildScreenGroupsCreated() {
		
		// Sorting by group puts each group's members next to each other, so the loop writes a
		// header only when the group changes. Groups A, A, B give header A, two names, header B,
		// one name.
		Collections.sort( t.participants, Participant.COMPARE_BY_GROUP );
		
		// Because this starts as the empty string, leading participants whose group is empty get
		// no header.
		String currentGroup = "";
		for (Participant p: t.participants) {
			if (!currentGroup.equals( p.group )) {
				currentGroup = p.group;
				addTextField( getString(R.string.grouptitle).replace("_N_", currentGroup) );
			}
			
			addSmallTextField( p.name );
		}
		
		//Boton generar partidos
		addButton( getString(R.string.matchGenerator), new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				// Match generation moves to CrearPartidos with the same tournament id, and this
				// screen finishes so it leaves the back stack.
				Intent i = new Intent( CrearGrupos.this, CrearPartidos.class );
				i.putExtra("tournament", t.id);
				i.setFlags( Intent.FLAG_ACTIVITY_NO_ANIMATION );
				startActivity( i );
				finish();
			}
		});
		
		//Boton eliminar grupos
		addButton( getString(R.string.resetGroups), new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				// On success the reply handler clears the local groups and refetches.
				resetGroups();						
			}
		});


		return true;
	}

	private boolean buildScreenGroupsNotCreated() {
		
		final int participantCount = t.participants.size();
		
		//Participantes Seleccionados
		addTextField( getString(R.string.participants).replace("_N_", String.valueOf(participantCount)) );
		
		//Selector Grupos
		final ArrayList<String> groupsArray = new ArrayList<String>();
		// The options are 2 groups from 4 participants, then i groups for each i from 3 to 12 once
		// there are at least 3i participants. With 10 participants the spinner shows 2 and 3.
		if (participantCount>=4){ 
			groupsArray.add( "2" );
		}
		for (int i=3; i<=12; i++) {
			if (participantCount>=i*3){ 
				groupsArray.add( String.valueOf(i) );
			}
		}
		if (groupsArray.size()==0) {
			addTextField( getString(R.string.no_tournament_avalaible_for_n_participants).replace("_N_", String.valueOf(participantCount)) );
		} else {
			groupsSelector = addSpinner( m_panel, getString(R.string.groups), groupsArray.toArray(new String[groupsArray.size()]), 0 );
			groupsSelector.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
				@Override
			    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
					// The item id is used as an index into groupsArray, which holds as long as
					// item ids equal positions.
					int pos = (int)((Spinner)adapterView).getSelectedItemId();
					String numberOfGroups = groupsArray.get(pos);
					// Every option lies between 2 and 12, so this loop sets groups to a non-zero
					// value before the division below.
					for (int i=2; i<=12; i++) {
						if (String.valueOf(i).equals( numberOfGroups )) {
							groups=i;
						}
					}
					
					// groupsOfN groups get pGroup participants, extraParticipants groups get pGroup+1
					int pGroup = participantCount/groups;
					int extraParticipants = participantCount - pGroup*groups;
					int groupsOfN = groups-extraParticipants;
					
					Log.i( TAG, "[GROUPS] "+extraParticipants + " " + groupsOfN );

					if (setupDescription!=null) m_panel.removeView( setupDescription );

					// groupsOfN is at least 1 because extraParticipants is below groups, so
					// exactly one of these five tests picks the resource.
					if (groupsOfN>1 && extraParticipants>1) setupDescription = addTextField( getFormatString (R.string.format_nn, groupsOfN, extraParticipants, pGroup) );
					if (groupsOfN>1 && extraParticipants==1) setupDescription = addTextField( getFormatString (R.string.format_n1, groupsOfN, extraParticipants, pGroup) );
					if (groupsOfN==1 && extraParticipants>1) setupDescription = addTextField( getFormatString (R.string.format_1n, groupsOfN, extraParticipants, pGroup) );
					if (groupsOfN==1 && extraParticipants==1) setupDescription = addTextField( getFormatString (R.string.format_11, groupsOfN, extraParticipants, pGroup) );
					if (extraParticipants==0) setupDescription = addTextField( getFormatString (R.string.format_n0, groupsOfN, extraParticipants, pGroup) );
							
				}
				
				private String getFormatString(int formatString, int groupsOfN, int extraParticipants, int pGroup) {
					// _M1_ and _M2_ receive the smaller and larger group sizes.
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
					// Unlike setupDescription, this text is not tracked, so each call adds another
					// one.
					addTextField( "Nothing Selected" );
			    }
			});

			
			//BOTON
			addButton( getString(R.string.generate), new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					addGroups();						
				}
			});

		}
		return true;
	}
	
	protected void processDataCreateMatches( String data ) {
		try {
			JSONObject json = new JSONObject( data );
			String error=json.getString("error");
			if ("ok".equals(error)) {
				t.status = Tournament.CREATED;			
				finish();
			} else {
				Toast.makeText( this, error, Toast.LENGTH_LONG ).show();
			}
			
		} catch ( JSONException e2 ) {
			hideProgressBar();
			e2.printStackTrace();
			Toast.makeText( this, getString( R.string.connectionError ), Toast.LENGTH_LONG ).show();
			Log.d( "checkUser", "Error - " + data );
			return;
		} 
	}
	

}
