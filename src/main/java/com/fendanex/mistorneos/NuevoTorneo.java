/*
 * Form for creating a tournament from a single name. The create button and the keyboard's Done or
 * Enter key both pass the text to create, which trims it and either warns about an empty name or
 * sends it to the server with the device identity and locale language. On success a dialog
 * confirms the creation and closes the screen when dismissed; a failure shows the server's message
 * or a connection error, and the screen stays open.
 */
package com.fendanex.mistorneos;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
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

public class NuevoTorneo extends ScrollActivity implements OnClickListener {

    private static final String TAG = "NuevoTorneos";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final EditText tournament=addLineInputField(getString(R.string.tournamentName));
        addButton(getString(R.string.create), new OnClickListener() {
            public void onClick(View v) {
                create(tournament.getText().toString());
            }
        });
        tournament.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Submits on the Done action, or on Enter reported as IME_NULL, but only on key
                // down so that one press does not submit twice.
                if ((id == EditorInfo.IME_ACTION_DONE) || ((id == EditorInfo.IME_NULL) && (keyEvent.getAction() == KeyEvent.ACTION_DOWN))) {
                    create(tournament.getText().toString());
                }
                // Returns true for every action, so the editor consumes them all.
                return true;
            }
        });
        // Makes the keyboard show a Done key, which the listener above handles.
        tournament.setImeOptions(EditorInfo.IME_ACTION_DONE);
        setFocus(tournament);
    }
    protected void create(String tournamentName){
        // Names made only of spaces count as empty and open the warning dialog instead of a
        // request.
        tournamentName=tournamentName.trim();
        if ("".equals(tournamentName)){
            new AlertDialog.Builder(this).setTitle(getString(R.string.newTournament
            )).setMessage(getString(R.string.enterTournamentName)).setNeutralButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }).show();
        } else {
            addTournament(tournamentName);
        }
    }
    public void onClick(View v) {
        Log.i(TAG,"Click");
    }

    public void addTournament(String name){
        // Language code of the device locale, e.g. "es", so the server can answer in that
        // language.
        String idioma = Locale.getDefault().getLanguage();
        URLFetcher.fetch(this, MisTorneos.ENDPOINT+"newtournament.php?"+MisTorneos.getDeviceURL()+"&tournamentname="+URLEncoder.encode(name)+"&lang="+idioma, new URLListener(){
            public void onFetch(String data) {
                processData(data);
            }
        });
    }
    protected void processData(String data){
        String error="";
        try {
            JSONObject jObject = new JSONObject(data);

            // "ok" means the tournament was created; any other value is the server's message and
            // is shown as it is.
            error=jObject.getString("error");
            if (("ok").equals(error)){
                alert(getString(R.string.tournamentCreated));
            } else {
                Toast.makeText(NuevoTorneo.this, error, Toast.LENGTH_SHORT).show();
            }


        } catch (JSONException e) {
            hideProgressBar();
            e.printStackTrace();
            Toast.makeText(NuevoTorneo.this, getString(R.string.connectionError),Toast.LENGTH_LONG).show();
            Log.d("checkUser", "Error - "+data);
        }
    }

    /**
     * The close button also finishes the activity, so a created tournament returns the user to the
     * previous screen.
     */
    private void alert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(NuevoTorneo.this);
        builder.setMessage(message);

        builder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                NuevoTorneo.this.finish();
            }
        });

        AlertDialog alert = builder.create();
        // Centres the message text after show(); any exception while showing or centring is
        // ignored.
        try {
            alert.show();
            TextView message2 = (TextView)alert.findViewById(android.R.id.message);
            message2.setGravity(Gravity.CENTER);
        } catch (Exception e){

        }
    }
}
