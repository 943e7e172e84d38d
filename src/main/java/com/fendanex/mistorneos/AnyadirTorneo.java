/*
 * Lets the user add a tournament by entering its numeric id and password. onCreate builds two
 * input fields and a button on the ScrollActivity panel; either the button or the send action of
 * the password field runs the same validation. A missing id or password opens a dialog asking for
 * it. Otherwise a request carries the device parameters, id, encoded password and language. An
 * "error" value of "ok" in the reply shows a dialog that closes the screen; any other value is
 * shown as a toast.
 */
package com.fendanex.mistorneos;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fendanex.screenlib.ScrollActivity;
import com.fendanex.utils.URLFetcher;
import com.fendanex.utils.URLListener;

import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AnyadirTorneo extends ScrollActivity implements View.OnClickListener {

	private static final String TAG = "AnyadirTorneo";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final EditText tournamentId = addLineInputField(getString(R.string.tournamentId));
		// DigitsKeyListener(false, true) allows digits and a decimal point but no sign, so input
		// such as "12.5" can be typed; it then fails parseInt and is treated as a missing id.
		tournamentId.setKeyListener(new DigitsKeyListener(false, true));
		tournamentId.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		final EditText tournamentPass = addLineInputField(getString(R.string.tournamentPassword));
		tournamentPass.setImeOptions(EditorInfo.IME_ACTION_SEND);
		addButton(getString(R.string.add),new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addTournamentButtonClicked(tournamentId, tournamentPass);
			}
		});
		tournamentPass.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Fires on the keyboard's send action, or on Enter from a hardware keyboard, which
                // arrives as IME_NULL; key-up events are ignored so one press submits once.
                // Returning true consumes every editor action on this field.
                if (  (actionId == EditorInfo.IME_ACTION_SEND) || ((actionId == EditorInfo.IME_NULL) && (event.getAction() == KeyEvent.ACTION_DOWN)) ) {
                    addTournamentButtonClicked(tournamentId, tournamentPass);
                }
                return true;
            }
        });
		
		setFocus(tournamentId);

		
	}
	
	protected void addTournamentButtonClicked(EditText tournamentId
			, EditText tournamentPass) {
		String tournament_Id=getInputFieldString(tournamentId);
		// Trimming makes a password of only spaces count as empty, so it gets the "enter password"
		// dialog.
		String tournament_Pass=getInputFieldString(tournamentPass).trim();
		int t_id=0;
		try {
			// An empty, non-numeric, decimal or out-of-int-range id throws here and leaves t_id at
			// 0, as does a typed "0"; all of these get the "enter id" dialog.
			t_id = Integer.parseInt(tournament_Id.trim());
		}
		catch(NumberFormatException nfe) {}
		if(t_id==0)
			new AlertDialog.Builder(AnyadirTorneo.this)
			.setTitle(getString(R.string.addTournamentTitle))
			.setMessage(getString(R.string.enterTournamentId))
			.setNeutralButton(getString(R.string.close), new DialogInterface.OnClickListener()
		    {
		        public void onClick(DialogInterface dialog, int which)
		        {
		            dialog.dismiss();
		        }
		    }).show();
		else if("".equals(tournament_Pass))
			new AlertDialog.Builder(AnyadirTorneo.this)
			.setTitle(getString(R.string.addTournamentTitle))
			.setMessage(getString(R.string.enterTournamentPass))
			.setNeutralButton(getString(R.string.close), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			}).show();
		else {
			this.addTournament(t_id,tournament_Pass);
		}

	}

	@Override
	public void onClick(View v) {
		Log.i(TAG,"Click");
		
	}


	public void addTournament(int tournamentid
			,String password) {	
		// Two-letter language of the default locale (for example "es"), sent so the server can
		// choose the reply language.
		String lang =Locale.getDefault().getLanguage();
		// The one-argument URLEncoder.encode uses the platform default charset and turns spaces
		// into "+"; the id needs no encoding because it is an int.
		String url ="https://tournaments.example/tm/addtournament.php?" + MisTorneos.getDeviceURL()
				+"&tournamentid=" + tournamentid + "&pass=" + URLEncoder.encode(password)
				+"&lang=" + lang;
		URLFetcher.fetch(this, url,new URLListener(){
			@Override
			public void onFetch(String data) {
				processData(data);				
			}
		});
	}
	
	
	protected void processData(String data) {
		try {
			JSONObject json=new JSONObject(data);
			// The server puts "ok" in "error" on success and otherwise a message, which is shown
			// verbatim as a toast.
			String error=json.getString("error");
			if("ok".equals(error)) {
				alert(getString(R.string.tournamentAdded));
			}
			else {
				Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			// An unparsable reply (including a null or HTML body) hides the progress bar, shows a
			// generic connection error and logs the raw data.
			hideProgressBar();
			e.printStackTrace();
			Toast.makeText(this
					, getString(R.string.connectionError)
					, Toast.LENGTH_LONG).show();
			Log.d("checkUser", "Error - " + data);
		}
		
	}

	private void alert(String msg) {
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.addTournamentTitle));
		builder.setMessage(msg);
		builder.setNegativeButton(getString(R.string.close),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Closing the success dialog also finishes the activity, returning to the previous
				// screen.
				AnyadirTorneo.this.finish();
			}
		});
		AlertDialog ad= builder.create();
		ad.show();
		
	}

}
