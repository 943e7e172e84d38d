/*
 * Form that adds a participant, with a name and an optional subname, to the tournament whose id
 * came in the "tournament" extra. The create button trims both fields and sends them to the
 * server. Any parsable response closes the screen; Participantes reloads its list in onResume, so
 * the new participant appears there.
 */
package com.fendanex.mistorneos;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import com.fendanex.mistorneos.data.Tournament;
import com.fendanex.screenlib.ScrollActivity;
import com.fendanex.utils.URLFetcher;
import com.fendanex.utils.URLListener;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class NuevoParticipante extends ScrollActivity implements OnClickListener {

    private static final String TAG = "NuevoParticipante";
    private Tournament t=null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.newParticipant));

        int idTorneo = getIntent().getIntExtra("tournament",0);
        // Null when the id is missing or the tournament is not in the shared registry; create then
        // just closes the screen.
        t = Tournament.torneos.get(idTorneo);

        final EditText participantName=addInputField(getString(R.string.participant_name));
        final EditText participantSubname=addInputField(getString(R.string.participant_subname));

        addSpace(m_panel, 10);
        addButton(getString(R.string.create), new OnClickListener() {
            public void onClick(View v) {
                create(participantName.getText().toString().trim(), participantSubname.getText().toString().trim());
            }
        });
        setFocus(participantName);
    }

    public void create(final String name, final String subname){
        if (t==null){
            finish();
        } else {
            String subapellidos = "";
            // The subname parameter is sent only when the trimmed subname is non-empty; otherwise
            // the request carries the name alone.
            if (subname!=null){
                if (!"".equals(subname)) {
                    subapellidos = "&participantsubname=" + URLEncoder.encode(subname);
                }
            }
            URLFetcher.fetch(this, MisTorneos.ENDPOINT+"addparticipant.php?"+MisTorneos.getDeviceURL()+"&tournamentid="+t.id+"&participantname="+URLEncoder.encode(name)+subapellidos, new URLListener(){
                public void onFetch(String data) {
                    processAddData(data, name, subname);
                }
            });
        }
    }
    /**
     * The "error" field holds "participant_added" on success, which closes the screen silently;
     * any other value is shown as a toast and the screen still closes. On unparsable JSON the
     * screen stays open with a connection-error toast.
     */
    protected void processAddData(String data, String name, String subname){
        String error="";
        try {
            JSONObject jObject = new JSONObject(data);

            error=jObject.getString("error");
            if (!"participant_added".equals(error)) {
                Toast.makeText(NuevoParticipante.this, error, Toast.LENGTH_SHORT).show();
            }

            finish();
        } catch (JSONException e) {
            hideProgressBar();
            e.printStackTrace();
            Toast.makeText(NuevoParticipante.this, getString(R.string.connectionError),Toast.LENGTH_LONG).show();
            Log.d("checkUser", "Error - "+data);
        }
    }

    public void onClick(View v) {
        Log.i(TAG,"Click");
    }
}
