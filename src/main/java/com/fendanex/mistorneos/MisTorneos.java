/*
 * Shows the user's tournaments. It builds a device identifier, fetches this device's tournament
 * list from the server and fills the scroll panel with one button per tournament, followed by
 * create and add buttons. onStart starts each refresh, and so does onActivityResult after an
 * account is chosen: myTournaments fetches the list and processData rebuilds the shared Tournament
 * registry and the panel. A tournament id from a notification waits in moveTo until processData
 * finds it in the loaded list. A tournament deep link goes through addTournament and
 * processAddTournamentData.
 */
package com.fendanex.mistorneos;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.InterstitialAd;
import com.fendanex.gcm.GcmRegisterManager;
import com.fendanex.mistorneos.data.Tournament;
import com.fendanex.screenlib.ScrollActivity;
import com.fendanex.utils.Ads;
import com.fendanex.utils.ChangeLogDialog;
import com.fendanex.utils.GoogleAccount;
import com.fendanex.utils.URLFetcher;
import com.fendanex.utils.URLListener;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MisTorneos extends ScrollActivity {

    /**
     * Base URL for every request in these screens; each caller appends a PHP script name and its
     * query string.
     */
    public static final String ENDPOINT="https://tournaments.example/tm/";
    /**
     * Instance flag so the account chooser opens at most once per activity instance, although
     * onStart runs on every return to the screen.
     */
    private boolean accountsRequested = false;

    /**
     * Builds the device part of a query, e.g. "device=abc" with no account object, or
     * "device=abc&account=<hash>" once one exists; callers put it right after "?" and add further
     * parameters with "&".
     */
    public static String getDeviceURL(){
        if (google_account==null){
            return "device="+android_id;
        }
        return "device="+android_id+"&account="+google_account.getHashedAccount();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        android_id = Settings.Secure.getString(getBaseContext().getContentResolver(),Settings.Secure.ANDROID_ID);
        if (android_id==null){
            // Without a secure id, a random number from 0 to 100 is used as the suffix, e.g.
            // "EMULATOR_42.7…", so the id differs on every onCreate.
            android_id="EMULATOR_"+Math.random()*100;
        }
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // The telephony device id is appended only if READ_PHONE_STATE is already granted;
            // nothing here asks for the permission, so without it the id is the secure id alone.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                android_id+=telephonyManager.getDeviceId();
            }
        }

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(false);
        }
        // Must exist before onStart, which reads it unconditionally.
        google_account = new GoogleAccount(this);
        Log.i(TAG,"[ADS] Preparando Interstitial");
        interstitial = Ads.prepareInterstitial(this, INTERSTITIAL_UNIT_ID);

        changelog();

        int idNotification = getIntent().getIntExtra("id",0);
        if (idNotification>0){
            // The jump is deferred: processData opens this tournament only after the list has
            // loaded and the id is found in it.
            moveTo=idNotification;
            Log.i(TAG,"[GCM] Notification from Tournament "+idNotification);
        } else {
            Log.i(TAG,"[GCM] Fresh start");
        }

        Uri data = getIntent().getData();
        if (data!=null){
            String scheme = data.getScheme();
            String schemePart = data.getSchemeSpecificPart(); // "//" + authority + path or
            String frag = data.getFragment(); // "ref" or null
            Log.i(TAG,"[INIT] scheme: "+scheme);
            Log.i(TAG,"[INIT] schemePart: "+schemePart);
            Log.i(TAG,"[INIT] frag:"+frag);
            if (("tournament").equals(scheme)){
                if (schemePart!=null){
                    schemePart = schemePart.replace("/","");
                    if (schemePart.contains("_")){
                        // Limit -1 keeps trailing empty parts, so "123_" still gives two elements
                        // (an empty password); with more underscores, e.g. "123_a_b", only "a" is
                        // passed on.
                        String[] details = schemePart.split("_", -1);
                        addTournament(details[0],details[1]);
                    }
                }

            }
        } else {
            Log.i(TAG,"[INIT] : Nada que importar");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // For an instance that is already running, the tournament is opened directly instead of
        // going through moveTo.
        int idNotification = intent.getIntExtra("id",0);
        if (idNotification>0){
            // Clears the id on this intent so it is not handled again.
            intent.putExtra("id",0);
            Log.i(TAG,"[GCM] NEW Notification from Tournament "+idNotification);

            Intent i = new Intent(this, VerTorneo.class);
            i.putExtra("tournament", idNotification);
            i.setFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
            startActivity(i);
        } else {
            Log.i(TAG,"[GCM] NEW Fresh start");
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only the account chooser's result is handled, and only on RESULT_OK; the list is then
        // refetched so the request carries the new account.
        switch (requestCode) {
            // account chooser result
            case GoogleAccount.REQUEST_ACCOUNT:
            if (resultCode == RESULT_OK) {
                google_account.setData(data);
                myTournaments();
            }
        }
    }
    @Override
    protected void onStart(){
        super.onStart();
        // Asks for an account only when none is set and it has not been asked before in this
        // instance.
        if (!google_account.isSet()){
            if (!accountsRequested){
                accountsRequested=true;
                google_account.setNew(this, getString(R.string.warningGoogleAccount));
            }
        }

        Crashlytics.setUserIdentifier(android_id);
        Crashlytics.setUserEmail(google_account.getAccount());
        // Refetches on every start, so tournaments created or added on other screens appear on
        // return.
        myTournaments();
        GcmRegisterManager gcmm = new GcmRegisterManager(this);
        gcmm.register();
    }

    public void myTournaments(){
        URLFetcher.fetch(this, ENDPOINT+"mytournaments_v2.php?"+getDeviceURL(), new URLListener(){
            public void onFetch(String data) {
                // Parses the same response up to three times, one second apart; the
                // connection-error toast appears only if all three attempts fail.
                if (!processData(data)){
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                    if (!processData(data)){
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ie) {
                            ie.printStackTrace();
                        }
                        if (!processData(data)){
                            Toast.makeText(MisTorneos.this, getString(R.string.connectionError),Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });
    }
    /**
     * Returns true once the JSON parses and the panel is rebuilt, and false on any JSON error.
     */
    protected boolean processData(String data){
        try {
            JSONObject jObject = new JSONObject(data);
            // The panel is emptied before the count is read, so a response with a count of 0 or
            // less leaves only the create and add buttons.
            m_panel.removeAllViews();
            Log.i(TAG, "[ACC] JSON=" + jObject.toString());

            int numTorneos = jObject.getInt("count");
            if (numTorneos>0){
                // The shared registry is cleared and refilled, so other screens that look up
                // tournaments by id see only this response's entries.
                Tournament.clean();
                JSONObject jObjectTorneos = jObject.getJSONObject("tournaments");
                Iterator<String> keys = jObjectTorneos.keys();

                while( keys.hasNext() ){
                    String key = keys.next();
                    JSONObject jObjectTorneo = jObjectTorneos.getJSONObject(key);
                    Tournament.add(jObjectTorneo);
                }

                // Sorted by Tournament's own ordering, then shown in two passes: first every ADMIN
                // tournament, then every USER one.
                List<Tournament> sorted = new ArrayList<>(Tournament.torneos.values());
                Collections.sort(sorted);

                for (Tournament torneo : sorted) {
                    if (torneo.type==Tournament.ADMIN){
                        torneo.addTournamentButton(this, m_panel);
                    }
                }
                for (Tournament torneo : sorted) {
                    if (torneo.type==Tournament.USER){
                        torneo.addTournamentButton(this, m_panel);
                    }
                }
                // Opens the tournament saved from a notification once it appears in the registry.
                if (moveTo>0) {
                    for (Tournament torneo : Tournament.torneos.values()) {
                        if (torneo.id == moveTo) {
                            Intent i = new Intent(this, VerTorneo.class);
                            i.putExtra("tournament", torneo.id);
                            i.setFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
                            startActivity(i);
                            // Reset so later refreshes do not open it again.
                            moveTo=0;
                        }
                    }
                }
            }

        } catch (JSONException e) {
            // On a parse error the create and add buttons are not added and false goes back to
            // myTournaments, which may try again.
            hideProgressBar();
            e.printStackTrace();
            Log.d("checkUser", "Error - "+data);
            return false;
        }
        // A centred horizontal row holding the create and add buttons, placed after every
        // tournament button.
        LinearLayout ll = new LinearLayout(this);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        ll.setLayoutParams(rlp);

        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setPadding(10, 10, 10, 10);
        m_panel.setGravity(Gravity.CENTER);
        m_panel.addView(ll);
        addButton(ll, getString(R.string.createTournament), new OnClickListener() {
            public void onClick(View v) {
                Intent i=new Intent(MisTorneos.this, NuevoTorneo.class);
                i.setFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
                startActivity(i);
            }
        }, 2);

        addButton(ll, getString(R.string.addTournamentButton), new OnClickListener() {
            public void onClick(View v) {
                Intent i=new Intent(MisTorneos.this, AnyadirTorneo.class);
                i.setFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
                startActivity(i);
            }
        }, 2);
        return true;
    }

    public void addTournament(String idTorneo, String pass){
        // Language code of the device locale, sent so the server can answer in that language.
        String idioma = Locale.getDefault().getLanguage();
        // Id and password are URL-encoded with the single-argument URLEncoder.encode, which uses
        // the platform default charset.
        URLFetcher.fetch(this, ENDPOINT+"addtournament.php?"+getDeviceURL()+"&tournamentid="+URLEncoder.encode(idTorneo)+"&pass="+URLEncoder.encode(pass)+"&lang="+idioma, new URLListener(){
            public void onFetch(String data) {
                processAddTournamentData(data);
            }
        });
    }

    protected void processAddTournamentData(String data){
        String error="";
        try {
            JSONObject jObject = new JSONObject(data);

            // The server reports its status in "error": "ok" means success, and any other value is
            // shown to the user as it is.
            error=jObject.getString("error");
            if (("ok").equals(error)){
                // Refreshes the list so the new tournament appears alongside the confirmation
                // dialog.
                myTournaments();
                alert(getString(R.string.tournamentAdded));
            } else {
                Toast.makeText(MisTorneos.this, error, Toast.LENGTH_SHORT).show();
            }


        } catch (JSONException e) {
            hideProgressBar();
            e.printStackTrace();
            Toast.makeText(MisTorneos.this, getString(R.string.connectionError),Toast.LENGTH_LONG).show();
            Log.d("checkUser", "Error - "+data);
        }
    }

    /**
     * Dialog with the add-tournament title and a single close button.
     */
    private void alert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MisTorneos.this);
        builder.setTitle(getString(R.string.addTournamentTitle));
        builder.setMessage(message);

        builder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private static final String TAG = "MisTorneos";
    /**
     * Static so getDeviceURL can build requests for other activities; it is reset in every
     * onCreate.
     */
    private static String android_id = "";
    /**
     * Static account read by getDeviceURL; until onCreate runs it is null and requests carry only
     * the device id.
     */
    public static GoogleAccount google_account;
    /**
     * Tournament id waiting to be opened after the next list load; 0 means none.
     */
    public static int moveTo=0;
    public static InterstitialAd interstitial;
    private static final String INTERSTITIAL_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";


    /**
     * Shows the change log only when ChangeLogDialog reports that it needs to be shown.
     */
    private void changelog(){
        ChangeLogDialog changeLog = new ChangeLogDialog(this);

        if (changeLog.hasToShow())
            changeLog.show();
    }
}
