/*
 * Collects round-robin settings for one tournament through spinners. It then either asks the
 * server to generate the matches or hands the same settings to the manual generation screen.
 * onCreate builds four basic spinners, two more in an advanced section, and two buttons. The
 * generate button leads to addMatches, which turns spinner positions into values and sends one
 * request; processData reads the reply's error field. The manual button converts the spinners the
 * same way and starts GenerarManualmente with them as extras.
 */
package com.fendanex.mistorneos;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.fendanex.mistorneos.data.Tournament;
import com.fendanex.screenlib.ScrollActivity;
import com.fendanex.utils.URLFetcher;
import com.fendanex.utils.URLListener;

import org.json.JSONException;
import org.json.JSONObject;

public class CrearPartidos extends ScrollActivity {
	Tournament t;
	int idAllInOne;
	LinearLayout advancedPanel;
	View generateButton;
	Spinner idRounds, idPointsVictory, idPointsTie, idPointsLose, idPointsExtraWin, idPointsExtraLose; 
	/**
	 * These arrays hold the point values for the two extra-point spinners. Their labels are built
	 * from the arrays in the same order, so a spinner position indexes straight into them; for
	 * example, position 2 of the winner spinner gives 5.
	 */
	int[] extraWinValues = new int[]{0, 2, 5, 10};
	int[] extraLoseValues = new int[]{0, 1, 5, 10};
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hideProgressBar();
		int idTournament = getIntent().getIntExtra("tournament", 0);
		// A tournament id missing from the local map closes the screen before any button is built.
		t = Tournament.torneos.get(idTournament);
		if (t==null) {
			finish();
			return;
		}
		setTitle(t.name);
		m_panel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		// Each option list equals its spinner position plus a fixed offset, which addMatches
		// relies on. Rounds and victory points are position+1, so position 0 gives 1; tie and loss
		// points are the position itself.
		idRounds = addSpinner(m_panel, getString(R.string.numberRounds), new String[] { "1", "2", "3", "4", "5", "6", "7", "8" }, 0);
		idPointsVictory = addSpinner(m_panel, getString(R.string.pointsVictory), new String[] { "1", "2", "3" }, 1);
		idPointsTie = addSpinner(m_panel, getString(R.string.pointsTie), new String[] { "0", "1", "2" }, 1);
		idPointsLose = addSpinner(m_panel, getString(R.string.pointsLose), new String[] { "0", "1" }, 0);
		advancedPanel = addAdvancedSection(m_panel, getString(R.string.advanced));
		String[] extraWinLabels = new String[extraWinValues.length];
		String[] extraLoseLabels = new String[extraLoseValues.length];
		// Zero is shown as disabled, and any other value replaces the _N_ placeholder in the
		// string resource; for example, 10 is placed into nGoalsW.
		for (int i=0; i<extraWinValues.length; i++) {
			if (extraWinValues[i]==0) {
				extraWinLabels[i] = getString(R.string.disabled);
			} else {
				extraWinLabels[i] = getString(R.string.nGoalsW).replace("_N_", String.valueOf(extraWinValues[i]));
			}
		}
		for (int i=0; i<extraLoseValues.length; i++) {
			if (extraLoseValues[i]==0) {
				extraLoseLabels[i] = getString(R.string.disabled);
			} else if (extraLoseValues[i]==1) {
				extraLoseLabels[i] = getString(R.string.OneGoalL);
			} else {
				extraLoseLabels[i] = getString(R.string.nGoalsL).replace("_N_", String.valueOf(extraLoseValues[i]));
			}
		}
		idPointsExtraWin = addSpinner(advancedPanel, getString(R.string.extraPointToWinner), extraWinLabels, 0);
		idPointsExtraLose = addSpinner(advancedPanel, getString(R.string.extraPointToLoser), extraLoseLabels, 0);
		// The button is disabled after one tap so a second round-robin request is not sent while
		// the first is pending; a refused or failed request enables it again.
		addButton(getString(R.string.generate), new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				// The clicked view is kept so processData can enable it again after a refused or
				// unreadable reply.
				generateButton = v;
				addMatches();
				v.setEnabled(false);
			}
		});
		addButton(getString(R.string.generate_manually), new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				// These are the same conversions as in addMatches. The values go out only as
				// intent extras and this screen closes, so no request is sent from here.
				int rounds = idRounds.getSelectedItemPosition()+1;
				int pointsVictory = idPointsVictory.getSelectedItemPosition()+1;
				int pointsTie = idPointsTie.getSelectedItemPosition();
				int pointsLose = idPointsLose.getSelectedItemPosition();
				int extraPointsVictory = extraWinValues[idPointsExtraWin.getSelectedItemPosition()];
				int extraPointsLose = extraLoseValues[idPointsExtraLose.getSelectedItemPosition()];
				Intent in = new Intent(CrearPartidos.this, GenerarManualmente.class);
				in.putExtra("tournament", t.id);
				in.putExtra("updateTournamentDetails", true);
				in.putExtra("rounds", rounds);
				in.putExtra("pointsVictory", pointsVictory);
				in.putExtra("pointsTie", pointsTie);
				in.putExtra("pointsLose", pointsLose);
				in.putExtra("extraPointWin", extraPointsVictory);
				in.putExtra("extraPointLose", extraPointsLose);
				in.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(in);
				finish();
			}
		});
	}
	
	public void addMatches() {
		int rounds = idRounds.getSelectedItemPosition()+1;
		int pointsVictory = idPointsVictory.getSelectedItemPosition()+1;
		int pointsTie = idPointsTie.getSelectedItemPosition();
		int pointsLose = idPointsLose.getSelectedItemPosition();
		int extraPointsVictory = extraWinValues[idPointsExtraWin.getSelectedItemPosition()];
		int extraPointsLose = extraLoseValues[idPointsExtraLose.getSelectedItemPosition()];
		// allinone is always n in this request, and the listener passes the raw reply text to
		// processData.
		URLFetcher.fetch(this, "https://tournaments.example/tm/generateroundrobin.php?" + MisTorneos.getDeviceURL() + "&tournamentid="+t.id+"&allinone=n&rounds="+rounds+"&victory="+pointsVictory+"&tie="+pointsTie+"&lose="+pointsLose+"&extrawin="+extraPointsVictory+"&extralose="+extraPointsLose, new URLListener() {
			public void onFetch(final String jsonData) {processData(jsonData);}
		});
	}

	protected void processData(String data) {
		try {
			JSONObject json = new JSONObject(data);
			// getString throws JSONException when the reply is not JSON or has no error field, so
			// those replies reach the catch below and are reported as a connection error.
			String error = json.getString("error");
			if ("ok".equals(error)) {
				// CREATED is set locally without reloading the tournament; EditarParticipante
				// offers delete only while the status is CREATED.
				t.status = Tournament.CREATED;
				finish();
			} else {
				// Any value other than ok is shown to the user as it arrived.
				Toast.makeText(this, error, Toast.LENGTH_LONG).show();
				generateButton.setEnabled(true);
			}
		} catch (JSONException e) {
			hideProgressBar();
			e.printStackTrace();
			Toast.makeText(this, getString(R.string.connectionError), Toast.LENGTH_LONG).show();
			Log.d("checkUser", "Error - " + data);
			generateButton.setEnabled(true);
		}
	}

}
