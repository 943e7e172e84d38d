/*
 * Generates a knockout bracket for the tournament whose id the intent carries. The screen offers a
 * drawn-match choice (no selection or random winner) and a generate button. addMatches sends that
 * choice to the server, and processData marks the tournament CREATED and closes when the reply's
 * error is ok.
 */
package com.fendanex.mistorneos;

import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Spinner;
import android.widget.Toast;

import com.fendanex.mistorneos.data.Tournament;
import com.fendanex.screenlib.ScrollActivity;
import com.fendanex.utils.URLFetcher;
import com.fendanex.utils.URLListener;

import org.json.JSONException;
import org.json.JSONObject;

public class CrearCopa extends ScrollActivity {

		Tournament t;

		/**
		 * Position 1 means a random winner settles drawn matches; position 0 means none is chosen.
		 */
		Spinner drawnMatch;

		@Override
		public void onCreate( Bundle savedInstanceState ) {
		    super.onCreate( savedInstanceState );
		    hideProgressBar();
		    
		    int tournamentId = getIntent().getIntExtra("tournament", 0);
			t = Tournament.torneos.get( tournamentId );
			// An unknown id closes the screen before t is used.
			if (t==null) {
				finish();
				return;
			}
			setTitle( t.name );		
			
			m_panel.setGravity(Gravity.CENTER);

			//Drawn Match selector
			drawnMatch = addSpinner( m_panel, getString( R.string.drawn_match ), new String[]{getString( R.string.not_select ), getString( R.string.random_winner )}, 0 );
			
			//BOTON
			addButton( getString(R.string.generate), new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					addMatches();					
					// Disabled right after the request starts, so repeated taps cannot send it
					// again.
					v.setEnabled( false );
				}
			});
			
		}
		
		public void addMatches() {
			String luckyWinner;
			// Any position other than 1, including the default 0, sends n.
			if ( drawnMatch.getSelectedItemPosition() == 1 ) luckyWinner = "&lucky_winner=y"; else luckyWinner = "&lucky_winner=n"; 
			
			String url = "https://tournaments.example/tm/generateknockout.php?" + MisTorneos.getDeviceURL() + "&tournamentid="+t.id+luckyWinner;
			URLFetcher.fetch( this, url, new URLListener() {
				@Override
				public void onFetch( String data ) {
					processData( data );
				}
			} );
		}

		
		/**
		 * Closes the screen on "ok" after setting status CREATED. Otherwise the error is shown as a
		 * toast and the button stays disabled.
		 */
		protected void processData( String data ) {
			try {
				JSONObject json = new JSONObject( data );
				String error=json.getString("error");
				if ("ok".equals(error)) {
					// t is the object held in Tournament.torneos, so the CREATED status stays
					// visible after finish.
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
