/*
 * Shows a tournament's fixtures and results one round at a time and lets an admin enter or clear
 * scores. onCreate looks up the tournament and calls addMatches, and processData loads the server
 * reply into the Tournament as participants and matches before paint draws round 1. paint rebuilds
 * the scroll panel from scratch each time: a navigation bar from addNavigation, then one row per
 * match from addMatch. Score edits go through setResult to the server, and processAddData applies
 * the reply to the local Match and redraws. The cambios counter built up there decides, in
 * onBackPressed, whether other users get notified.
 */
package com.fendanex.mistorneos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.fendanex.mistorneos.data.Match;
import com.fendanex.mistorneos.data.Tournament;
import com.fendanex.screenlib.ScrollActivity;
import com.fendanex.utils.Ads;
import com.fendanex.utils.URLFetcher;
import com.fendanex.utils.URLListener;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Resultados extends ScrollActivity {
	private static final String TAG = "Resultados";

	/**
	 * Tournament looked up in the static Tournament.torneos map by the id passed in the intent;
	 * null when the id is unknown, in which case nothing is fetched or drawn.
	 */
	Tournament t;
	/**
	 * Round number currently shown, starting at 1; it indexes t.jornadas and the navigation arrows
	 * keep it between 1 and t.getLastRound().
	 */
	int jornada = 1;
	/**
	 * Count of server replies that changed a score or another match; a value above zero lets
	 * onBackPressed send a notification.
	 */
	int cambios = 0;
	/**
	 * User count reported by the server in processData; the notification is only sent when it is
	 * above one.
	 */
	int usuariosDelTorneo = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent i = getIntent();
		// A missing extra defaults to id 0; if no tournament matches, the title stays unset and
		// addMatches is skipped below.
		int tournamentId = i.getIntExtra("tournament", 0);
		t = Tournament.torneos.get(tournamentId);
		if (t != null) {
			setTitle(t.name);
		}

		m_panel.setGravity(Gravity.CENTER);
		m_panel.setPadding(3, 3, 3, 3);
		
		if (t != null) addMatches();
	}

	public void addMatches() {
		URLFetcher.fetch(this,
				"https://tournament-api.example/tm/getmatches_v2.php?"
						+ MisTorneos.getDeviceURL() + "&tournamentid="
						+ t.id, new URLListener() {
					@Override
					public void onFetch(String result) {
						// processData returns false only when the reply is not valid JSON or lacks
						// a required key; only then is the connection-error toast shown.
						if (!processData(result)) {
							if (!processData(result)) {
								if (!processData(result)) {
									Toast.makeText(
											Resultados.this,
											Resultados.this.getString(R.string.connectionError),
											Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				});
	}

	protected boolean processData(String result) {
		try {
			JSONObject jsonResult = new JSONObject(result);
			String status = jsonResult.getString("error");
			// Read before the status check, so a reply without tournament_users throws and counts
			// as a parse failure even when the status is not ok.
			usuariosDelTorneo = jsonResult.getInt("tournament_users");
    		Log.i(TAG, "[GCM] Users: " + usuariosDelTorneo);
			if ("ok".equals(status)) {
				// Participants are added before the matches that refer to them by id.
				JSONArray users = jsonResult.getJSONArray("players");
				for (int i = 0; i < users.length(); ++i) {
					JSONObject user = (JSONObject) users.get(i);
					int id = user.getInt("id");
					String name = user.getString("name");
					// optString yields an empty string for a missing subname or group.
					String subname = user.optString("subname");
					String group = user.optString("group");
					t.addParticipant(id, name, subname, group);
				}

				t.clearCalendar();

				JSONArray matches = jsonResult.getJSONArray("tournament");
				for (int i = 0; i < matches.length(); ++i) {
					JSONObject match = (JSONObject) matches.get(i);
					int round = Integer.parseInt(match.getString("round"));
					int id = match.getInt("id");
					int home = match.getInt("home");
					int away = match.getInt("away");
					// -1 marks a side without a score; a JSON null keeps it, and addMatch leaves
					// negative scores blank.
					int homeres = -1;
					int awayres = -1;
					if (!match.isNull("homeres")) {
						homeres = match.getInt("homeres");
					}
					if (!match.isNull("awayres")) {
						awayres = match.getInt("awayres");
					}
					String group = match.optString("group");
					t.addMatch(id, round, home, away, homeres, awayres, group);
				}

				// Every successful load returns to the first round before redrawing.
				jornada = 1;
				paint();
			} else {
				// For any status other than ok, the status text itself is shown and true is still
				// returned, so no connection error follows.
				Toast.makeText(this, status, Toast.LENGTH_LONG).show();
			}
			return true;
		} catch (JSONException e) {
			// false tells addMatches the reply could not be parsed.
			hideProgressBar();
			e.printStackTrace();
			Log.d("checkUser", "Error - " + result);
		}
		return false;
	}

	private void paint() {
		ArrayList<Match> partidos = t.jornadas.get(jornada);
		// The panel is emptied and rebuilt each time, navigation bar first, so round changes and
		// score updates redraw everything.
		m_panel.removeAllViews();
    	addNavigation(this, m_panel);

		if (partidos != null) {
			// A header is added whenever a match's group differs from the previous one; a group
			// that recurs after another gets a second header, and an empty group before any header
			// gets none.
			String currentGroup = "";
			for (Match partido : partidos) {
				if (partido.group != null && !currentGroup.equals(partido.group)) {
					currentGroup = partido.group;
					addTextField(Resultados.this
							.getString(R.string.grouptitle).replace(
									"_N_", currentGroup));
				}
				
				// Round 1 matches missing a participant are skipped; later rounds are drawn anyway
				// so cups can show placeholder text for teams not yet known.
				if (partido.round > 1 || (partido.home != null && partido.away != null)) {
					addMatch(this, m_panel, partido);
				}
			}
		}
	}
	
	public void addNavigation(Activity caller, LinearLayout panel) {
		LayoutInflater inflater = LayoutInflater.from(caller);
		RelativeLayout nav = (RelativeLayout) inflater.inflate(R.layout.results_navigation_layout, null, false);
		
		ImageView prev = (ImageView)nav.findViewById(R.id.prev);
		// On round 1 the back arrow is hidden rather than disabled; the click handler rechecks the
		// bound before decrementing.
		if (jornada > 1) {
			prev.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (jornada > 1) jornada--;
					paint();
				}
			});
		} else {
			prev.setVisibility(View.INVISIBLE);
		}
		
		TextView text = (TextView)nav.findViewById(R.id.text);
		if (typeface != null) text.setTypeface(typeface);
    	text.setText(getString(R.string.roundn).replace("_N_", String.valueOf(jornada)));
    	// Cup tournaments replace the numbered label with the tournament's name for the round.
    	if (t.isCup()) {
    		text.setText(t.getCupRoundName(this, jornada));
    	}

    	ImageView next = (ImageView)nav.findViewById(R.id.next);
		// Same pattern at the upper bound, t.getLastRound().
		if (jornada < t.getLastRound()) {
			next.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (jornada < t.getLastRound()) jornada++;
					paint();					
				}
			});
		} else {
			next.setVisibility(View.INVISIBLE);
		}
		
		panel.addView(nav);		
	}
		
	public void addMatch(Activity caller, LinearLayout panel, final Match m) {
		LayoutInflater inflater = LayoutInflater.from(caller);
		// The panel is passed only for layout params; with attachToRoot false the row is added at
		// the end of this method.
		RelativeLayout match = (RelativeLayout) inflater.inflate(R.layout.match_layout, panel, false);
	
		TextView user1 = (TextView)match.findViewById(R.id.team1);
		TextView subuser1 = (TextView)match.findViewById(R.id.subteam1);
		if (typeface != null) {
			user1.setTypeface(typeface);
			subuser1.setTypeface(typeface);
		}
		if (m.home != null) {
			user1.setText(m.home.name);
			// Subnames that are empty or the literal text null are hidden, which covers JSON nulls
			// read through optString.
			if (m.home.subname != null && !"".equals(m.home.subname) && !"null".equals(m.home.subname)) {
				subuser1.setText(m.home.subname);
		    	subuser1.setVisibility(View.VISIBLE);
			} else {
		    	subuser1.setVisibility(View.GONE);
			}
		}
        // An unknown cup participant gets a smaller italic note naming the previous round; for a
        // round 3 match it uses getCupRoundName for round 2.
        if (m.home == null && t.isCup()) {
        	user1.setTextSize(14);
        	user1.setTypeface(null, Typeface.ITALIC);
        	if (typeface != null) user1.setTypeface(typeface, Typeface.ITALIC);
        	user1.setText(getString(R.string.winner_from).replace(
					"_R_", t.getCupRoundName(this, m.round - 1)));
        }
		
		TextView user2 = (TextView)match.findViewById(R.id.team2);
		TextView subuser2 = (TextView)match.findViewById(R.id.subteam2);
		if (typeface != null) {
			user2.setTypeface(typeface);
			subuser2.setTypeface(typeface);
		}
		if (m.away != null) {
			user2.setText(m.away.name);
			if (m.away.subname != null && !"".equals(m.away.subname) && !"null".equals(m.away.subname)) {
				subuser2.setText(m.away.subname);
		    	subuser2.setVisibility(View.VISIBLE);
			} else {
		    	subuser2.setVisibility(View.GONE);
			}
		}
        if (m.away == null && t.isCup()) {
        	user2.setTextSize(14);
        	user2.setTypeface(null, Typeface.ITALIC);
        	if (typeface != null) user2.setTypeface(typeface, Typeface.ITALIC);
        	user2.setText(getString(R.string.winner_from).replace(
					"_R_", t.getCupRoundName(this, m.round - 1)));
        }
		
		TextView score1 = (TextView)match.findViewById(R.id.score1);
		if (typeface != null) score1.setTypeface(typeface);
		// Negative scores mean no result, so the label keeps its layout text.
		if (m.homeres >= 0) score1.setText(String.valueOf(m.homeres));
		
		TextView score2 = (TextView)match.findViewById(R.id.score2);
		if (typeface != null) score2.setTypeface(typeface);
		if (m.awayres >= 0) score2.setText(String.valueOf(m.awayres));
		
        // Only ADMIN tournaments with both teams known get an edit button; every other row has it
        // removed from the layout.
        if (t.type == Tournament.ADMIN && m.home != null && m.away != null) {
        	ImageButton edit = (ImageButton)match.findViewById(R.id.edit);
        	edit.setBackgroundResource(R.drawable.btn_edit);
        	edit.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Resultados.this);
					final EditText local = new EditText(Resultados.this);
					final EditText visitante = new EditText(Resultados.this);
					// Current scores are only hints, so the fields start empty; leaving both empty
					// clears the result in setResult.
					if (m.homeres >= 0) local.setHint(String.valueOf(m.homeres));
					if (m.awayres >= 0) visitante.setHint(String.valueOf(m.awayres));
	        		// One listener is shared by both fields: digits without a sign but with a
	        		// decimal point; a decimal entry later fails parseInt and shows Wrong values.
	        		DigitsKeyListener keyListener = new DigitsKeyListener(false, true);
	        		local.setKeyListener(keyListener);
	        		local.setImeOptions(EditorInfo.IME_ACTION_NEXT);
	                local.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	                    
	                    @Override
	                    public void onFocusChange(View view, boolean has_focus) {
	                        // Posted so the keyboard request runs after the focus change is
	                        // handled.
	                        local.post(new Runnable() {
	                            
	                            @Override
	                            public void run() {
	                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	                                imm.showSoftInput(local, InputMethodManager.SHOW_IMPLICIT);
	                            }
	                        });
	                    }
	                });        		
	        		visitante.setKeyListener(keyListener);
	        		visitante.setImeOptions(EditorInfo.IME_ACTION_SEND);
					builder.setView(getResultView(m.home.name, m.away.name, local, visitante));
					builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int whichButton) {
					        		setResult(local, visitante, m);
					           }
					        });

					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int whichButton) {
				            // Canceled
				        }
					});        		
					final AlertDialog dialog = builder.create();
					dialog.show();
					// Attached after show(); the send action on the second field submits like the
					// Ok button and also closes the dialog.
					visitante.setOnEditorActionListener(new OnEditorActionListener() {
						
						@Override
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
							if (actionId == EditorInfo.IME_ACTION_SEND) {
								setResult(local, visitante, m);
								dialog.dismiss();
								return true;
							}
							return false;
						}
					});
					// Focusing the home field triggers its focus listener, which opens the
					// keyboard.
					local.requestFocus();
				}
			});        		
        } else {
        	ImageButton edit = (ImageButton)match.findViewById(R.id.edit);
        	edit.setVisibility(View.GONE);
        }
        
		panel.addView(match);
	}

	public void setResult(EditText local, EditText visitante, final Match m) {
		// Cogemos el resultado
		String h = local.getText().toString();
		String a = visitante.getText().toString();
		// Both fields empty clears the stored result; exactly one empty reaches parseInt below and
		// gets the Wrong values toast.
		if ("".equals(h) && "".equals(a)) {
			// Borramos el resultado
    		URLFetcher.fetch(
			        					Resultados.this,
	        					"https://tournament-api.example/tm/clearresult.php?"
	        					+ MisTorneos.getDeviceURL()
	        					+ "&tournamentid="
	        					+ t.id
	        					+ "&round="
	        					+ m.round
	        					+ "&home="
	        					+ m.home.id
	        					+ "&away="
	        					+ m.away.id,
	        					new URLListener() {
	        	        			@Override
	        	        			public void onFetch(String result) {
	        	        				// -1, -1 match the no-result marker used in processData,
	        	        				// so the local match becomes unscored.
	        	        				processAddData(result, m, -1, -1);
	        	        			}
	        	    			});
    		return;
		} 
		// final so the callback below can capture them.
		final int homeres;
		final int awayres;
		try {
			homeres = Integer.parseInt(h);
			awayres = Integer.parseInt(a);
		} catch(NumberFormatException e) {
			Toast.makeText(this, "Wrong values", Toast.LENGTH_LONG).show();
    		return;
		}
		
		URLFetcher.fetch(
        					Resultados.this,
        					"https://tournament-api.example/tm/addresult.php?"
        					+ MisTorneos.getDeviceURL()
        					+ "&tournamentid="
        					+ t.id
        					+ "&round="
        					+ m.round
        					+ "&home="
        					+ m.home.id
        					+ "&away="
        					+ m.away.id
        					+ "&homeres="
        					+ homeres
        					+ "&awayres="
        					+ awayres,
        					new URLListener() {
        	        			@Override
        	        			public void onFetch(String result) {
        	        				processAddData(result, m, homeres, awayres);
        	        			}
        	    			});		
	}
	
	private void processAddData(String result, Match m, int homeres, int awayres) {
		try {
			JSONObject jsonResult = new JSONObject(result);
			String status = jsonResult.getString("error");
			// Only result_updated counts as success; any other status is shown as a toast and the
			// local match is left unchanged.
			if ("result_updated".equals(status)) {
				boolean changes = false;

				// An updated object means the server also changed another match; its new home and
				// away go through setMatch, and the change is counted even when no id is present.
				if (jsonResult.has("updated")) {
					// Se ha actualizado un partido que ya estaba.
					JSONObject updated = jsonResult.getJSONObject("updated");
					if (updated != null) {
						if (updated.has("id")) {
							int id = updated.getInt("id");
							int home = updated.getInt("home");
							int away = updated.getInt("away");
							t.setMatch(id, home, away);
						}
						changes = true;
					}
				} 
				// Example: 2-1 resubmitted as 2-1 with no updated object leaves changes false; 3-1
				// sets it, and cambios grows by at most one per reply.
				if (m.homeres != homeres) {
					changes = true;
				}
				if (m.awayres != awayres) {
					changes = true;
				}
				m.homeres = homeres;
				m.awayres = awayres;
				if (changes) cambios++;
	    		Log.i(TAG, "[GCM] Cambios = " + cambios);
				// Redraws the current round; jornada is kept.
				paint();
			} else {
				Toast.makeText(this, status,
						Toast.LENGTH_LONG).show();
			}
		} catch (JSONException e) {
			hideProgressBar();
			e.printStackTrace();
			Toast.makeText(this, getString(R.string.connectionError),
					Toast.LENGTH_LONG).show();
			Log.d(TAG, "Error - " + result);
		}
	}


	
	/**
	 * Builds the dialog body: a vertical layout with one labelled input row per team, home first.
	 */
	protected View getResultView(final String local_name,
			final String away_name, final EditText home_score,
			final EditText away_score) {
       	RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
       	LinearLayout linearLayout = new LinearLayout(this);
       	linearLayout.setLayoutParams(lparams);
       	linearLayout.setOrientation(LinearLayout.VERTICAL);

		addLineInputField(linearLayout, local_name, home_score, -1);
		addLineInputField(linearLayout, away_name, away_score, -1);

        return linearLayout;
    }

	@Override
	public void onBackPressed() {
		// super runs first, so the notification and ad are triggered as the activity closes.
		super.onBackPressed();
		if (cambios > 0) {
    		Log.i(TAG, "[GCM] Cambios [" + cambios + "] - Users [" + usuariosDelTorneo + "]");
			// Notifies only when someone else follows the tournament and this visit changed
			// something; the reply is parsed but its values are not used.
			if (usuariosDelTorneo > 1 && cambios > 0) {
	    		Log.i(TAG, "[GCM] Notificando");
				// Notificamos a través de GCM.
	    		URLFetcher.fetch(
	    				Resultados.this,
	    				"https://tournament-api.example/tm/notify.php?"
	    				+ MisTorneos.getDeviceURL()
	    				+ "&tournamentid="
	    				+ t.id
	    				+ "&send=y&pass="
	    				+ t.writePass,
        					new URLListener() {
        	        			@Override
        	        			public void onFetch(String result) {
        	        				try {
										JSONObject jsonResult = new JSONObject(result);
										jsonResult.getString("error");
										jsonResult.getString("result");
									} catch (JSONException e) {
										e.printStackTrace();
									}
        	        			}
    	    			});
			}
		}
		Random rand = new Random(); 
		// nextFloat is in [0, 1), so the interstitial shows on about half of back presses when one
		// is loaded.
		if (MisTorneos.interstitial != null && rand.nextFloat() > 0.5) {
			Ads.displayInterstitial(MisTorneos.interstitial);
		}
	}
}
