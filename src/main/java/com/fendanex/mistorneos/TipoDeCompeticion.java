/*
 * Lets the user pick how a tournament is played: league, cup or group stage. onCreate finds the
 * tournament from the intent id and closes at once if it is unknown. It then adds a heading and
 * three options, each opening its own creation screen with the tournament id.
 */
package com.fendanex.mistorneos;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;

import com.fendanex.mistorneos.data.Tournament;
import com.fendanex.screenlib.ScrollActivity;

public class TipoDeCompeticion extends ScrollActivity {
	private static final String TAG = "TipoDeCompeticion";
	Tournament t;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Nothing is loaded here, so the progress bar is hidden straight away.
		hideProgressBar();
		Intent i = getIntent();
		final int tournamentId = i.getIntExtra("tournament", 0);
		t = Tournament.torneos.get(tournamentId);
		if (t==null) {
			// finish alone does not end onCreate; the return stops the rest from using a null
			// tournament.
			finish();
			return;
		}
		setTitle(t.name);
		
		m_panel.setGravity(Gravity.CENTER);
    	addTextField(getString(R.string.selectTypeOfCompetition));

    	Drawable ligaImg = ContextCompat.getDrawable(this, R.drawable.btn_liga);
    	String ligaTitle = getString(R.string.league);
    	String ligaDesc = getString(R.string.leagueDesc);
    	
    	addOption(m_panel, ligaImg, ligaTitle, ligaDesc, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TipoDeCompeticion.this, CrearPartidos.class);
				intent.putExtra("tournament", t.id);
				// Each option opens its screen without a transition animation and passes t.id as
				// the same tournament extra this screen read.
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				TipoDeCompeticion.this.startActivity(intent);
			}
		});
    	
    	Drawable copaImg = ContextCompat.getDrawable(this, R.drawable.btn_copa);
    	String copaTitle = getString(R.string.cup);
    	String copaDesc = getString(R.string.cupDesc);
    	
    	addOption(m_panel, copaImg, copaTitle, copaDesc, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TipoDeCompeticion.this, CrearCopa.class);
				intent.putExtra("tournament", t.id);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				TipoDeCompeticion.this.startActivity(intent);
			}
		});
    	
    	Drawable groupsImg = ContextCompat.getDrawable(this, R.drawable.btn_group);
    	String groupsTitle = getString(R.string.groupStage);
    	String groupsDesc = getString(R.string.groupStageDesc);
    	
    	addOption(m_panel, groupsImg, groupsTitle, groupsDesc, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TipoDeCompeticion.this, CrearGrupos.class);
				intent.putExtra("tournament", t.id);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				TipoDeCompeticion.this.startActivity(intent);
			}
		});
	}
}
