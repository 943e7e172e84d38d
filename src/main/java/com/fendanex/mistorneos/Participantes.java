/*
 * Lists the participants of the tournament passed in the "tournament" extra, as rows that open
 * EditarParticipante for editing. The list is fetched again in every onResume, so changes made on
 * the edit or add screens show up on return. On success each row is added to the Tournament object
 * and to the panel, followed by an add button while the tournament is still in CREATED status, and
 * then a hint line.
 */
package com.fendanex.mistorneos;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fendanex.mistorneos.data.Participant;
import com.fendanex.mistorneos.data.Tournament;
import com.fendanex.screenlib.ScrollActivity;
import com.fendanex.utils.URLFetcher;
import com.fendanex.utils.URLListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Participantes extends ScrollActivity {

	Tournament t;
	 
	private static final String TAG = "Participantes";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int idTorneo = getIntent().getIntExtra("tournament",0);
		// Stays null if the tournament is not in the shared registry; then only the panel is
		// cleared and nothing is fetched.
		t = Tournament.torneos.get(idTorneo);
		if (t!=null){
			setTitle(t.name);
		}
		m_panel.setGravity(Gravity.CENTER);
	}
	@Override
	protected void onResume(){
		super.onResume();
		// Cleared before the fetch and again when data arrives, so rows are never duplicated
		// across resumes.
		clear();
		if (t!=null){
			getParticipantsData();
		}
	}
	public void getParticipantsData(){
		URLFetcher.fetch(this, MisTorneos.ENDPOINT+"getparticipants_v2.php?"+MisTorneos.getDeviceURL()+"&tournamentid="+t.id, new URLListener(){
			public void onFetch(String data) {
				processParticipantData(data);
			}
		});
	}
	public void processParticipantData(String data){
		String error="";
		try {
			JSONObject jObject = new JSONObject(data);

			error=jObject.getString("error");
			if (("ok").equals(error)){
				clear();
				JSONArray participantsJSON = jObject.getJSONArray("participants");
				for(int loop = 0; loop< participantsJSON.length(); loop++) {
					JSONObject rowJSON = (JSONObject) participantsJSON.get(loop);

					// A missing id becomes 0, and missing name fields become empty strings.
					int participantID = rowJSON.optInt("id", 0);
					String participantName = rowJSON.optString("name");
					String participantSubname = rowJSON.optString("subname");
					// Each participant is registered on the tournament before its row is built, so
					// the row and the tournament share the same Participant.
					Participant p = t.addParticipant(participantID, participantName, participantSubname);
					addParticipant(p);
				}
				// Participants can be added only while the tournament is in CREATED status.
				if (t.status==Tournament.CREATED){
					addAddPlayerButton();
				}
				addSmallTextField(getString(R.string.click_participant_to_edit));
			} else {
				Toast.makeText(Participantes.this, error, Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			hideProgressBar();
			e.printStackTrace();
			Toast.makeText(Participantes.this, getString(R.string.connectionError),Toast.LENGTH_LONG).show();
			Log.d("checkUser", "Error - "+data);
		}
	}

	private void addParticipant(final Participant participant) {
		// Inflated against m_panel for its layout parameters but not attached; the view is added
		// explicitly at the end.
		RelativeLayout rl = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.participant_layout, m_panel, false);

		TextView label = (TextView)rl.findViewById(R.id.participant);
		TextView subname = (TextView)rl.findViewById(R.id.subname);

		if (typeface!=null) {
			label.setTypeface(typeface);
			subname.setTypeface(typeface);
		}
		label.setText(participant.name);
		// org.json's optString turns a JSON null into the text "null", so that value is hidden
		// along with null and empty subnames.
		if (participant.subname==null || "".equals(participant.subname) || "null".equals(participant.subname)){
			subname.setVisibility(TextView.GONE);
		} else {
			subname.setVisibility(TextView.VISIBLE);
			subname.setText(participant.subname);
		}
		rl.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(Participantes.this, EditarParticipante.class);
				i.putExtra("tournament", t.id);
				i.putExtra("participant",participant.id);
				i.setFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
				startActivity(i);
			}
		});

		m_panel.addView(rl);
	}
	
	private void addAddPlayerButton(){
		addButton(getString(R.string.addParticipant), new OnClickListener() {
			public void onClick(View v) {
				Intent i=new Intent(Participantes.this, NuevoParticipante.class);
				i.putExtra("tournament",t.id);
				i.setFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
			 	startActivity(i);
			}
		});
	}
}
