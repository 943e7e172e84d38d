/*
 * Edits the name and subname of one participant, or deletes it, by sending each change to the
 * server. The local Tournament is changed only after the matching success reply. onCreate resolves
 * the tournament and participant from the intent's ids, fills two input fields and adds the
 * buttons. update and deleteParticipantsData each send one request whose reply goes to
 * processUpdateData or processDeleteData, and both close the screen on success.
 */
package com.fendanex.mistorneos;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.fendanex.mistorneos.data.Participant;
import com.fendanex.mistorneos.data.Tournament;
import com.fendanex.screenlib.ScrollActivity;
import com.fendanex.utils.URLFetcher;
import com.fendanex.utils.URLListener;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class EditarParticipante extends ScrollActivity implements View.OnClickListener {
	
	private static final String TAG = "EditarParticipante";
	private Tournament t = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.editParticipant));
		int tournamentId = this.getIntent().getIntExtra("tournament", 0);
		t = Tournament.torneos.get(tournamentId);
		if (t==null) {
			finish();
			return;
		}
		int participantId = this.getIntent().getIntExtra("participant", 0);
		// The participant's name and subname prefill the fields, and the same object is captured
		// by both button listeners.
		final Participant p = t.getParticipant(participantId);
		final EditText participantName = addInputField(getString(R.string.participant_name));
		participantName.setText(p.name);
		final EditText participantSubname = addInputField(getString(R.string.participant_subname));
		if (p.subname!=null) participantSubname.setText(p.subname);
		addSpace(m_panel, 10);
		addButton(getString(R.string.update), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				update(p, participantName.getText().toString().trim(), participantSubname.getText().toString().trim());
			}
		});
		// Delete is offered only while the tournament is CREATED.
		if (t.status==Tournament.CREATED) {
			addButton(getString(R.string.delete), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteParticipantsData(p);
				}
			});
		}
		setFocus(participantName);
	}
	
	public void update(final Participant p, final String name, final String subname) {
		// An empty subname is left out of the request entirely. Name and subname are URL-encoded
		// so spaces or ampersands do not split the query.
		String subnameParam = (subname!=null && !"".equals(subname))?"&participantsubname=" + URLEncoder.encode(subname):"";
		URLFetcher.fetch(this, "https://tournaments.example/tm/updateparticipant.php?" + MisTorneos.getDeviceURL() + "&tournamentid=" + t.id + "&participantid=" + p.id + "&participantname=" + URLEncoder.encode(name) + subnameParam, new URLListener() {
			public void onFetch(final String jsonData) {processUpdateData(jsonData, name, subname);}
		});
	}

	protected void processUpdateData(String jsonData, String name, String subname) {
		try {
			JSONObject json = new JSONObject(jsonData);
			String error = json.getString("error");
			// The participant to change locally is found from the id in the reply, with 0 as the
			// default, not from the participant the request was built for.
			int participantId = json.optInt("id", 0);
			// Any reply other than "participant_updated" is shown, and the screen stays open with
			// nothing changed locally.
			if (!"participant_updated".equals(error)) {
				Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
				return;
			}
			Participant participant = t.getParticipant(participantId);
			// If that id is not found locally, the change is skipped but the screen still closes.
			// The subname is stored as typed after trimming, so an empty string replaces the old
			// value.
			if (participant!=null) {
				participant.name = name;
				participant.subname = subname;
			}
			finish();
		} catch (JSONException e) {
			hideProgressBar();
			e.printStackTrace();
			Toast.makeText(this, getString(R.string.connectionError), Toast.LENGTH_LONG).show();
			Log.d("checkUser", "Error - " + jsonData);
		}
	}
	
	public void deleteParticipantsData(final Participant p) {
		// The server is told which participant to delete by name rather than id, and
		// processDeleteData removes it locally by that same name.
		URLFetcher.fetch(this, "https://tournaments.example/tm/deleteparticipant.php?" + MisTorneos.getDeviceURL() + "&tournamentid=" + t.id + "&participantname=" + URLEncoder.encode(p.name), new URLListener() {
			public void onFetch(final String jsonData) {processDeleteData(jsonData, p.name);}
		});
	}

	protected void processDeleteData(String jsonData, String name) {
		try {
			JSONObject json = new JSONObject(jsonData);
			String error = json.getString("error");
			if ("participant_deleted".equals(error)) {
				t.deleteParticipant(name);
				finish();
			} else {
				Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			hideProgressBar();
			e.printStackTrace();
			Toast.makeText(this, getString(R.string.connectionError), Toast.LENGTH_LONG).show();
			Log.d("checkUser", "Error - " + jsonData);
		}
	}

	@Override
	public void onClick(View v) {
		// This method only logs; the buttons built in onCreate use their own listeners.
		Log.i(TAG, "Click");
	}
}
