/*
 * Shows a tournament's standings table. The tournament is looked up in Tournament.torneos by the
 * "tournament" intent extra and its standings are fetched as JSON. processData replaces the panel
 * with an inflated table and adds one row per participant, plus a group title and column header
 * whenever the group changes. Tied entries share a rank. Each row has goals-for and goals-against
 * cells plus a difference cell. Tapping toggles which pair is visible across all rows via the fc
 * and diff lists, and the choice is stored in the show_fc_goals preference.
 */
package com.fendanex.mistorneos;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.fendanex.mistorneos.data.Participant;
import com.fendanex.mistorneos.data.Tournament;
import com.fendanex.screenlib.ScrollActivity;
import com.fendanex.utils.MyPreferences;
import com.fendanex.utils.URLFetcher;
import com.fendanex.utils.URLListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Clasificacion extends ScrollActivity {

	private static final String SHOW_FC_GOALS = "show_fc_goals";
	Tournament t;
	int jornada=1;
	/**
	 * fc holds every goals-for and goals-against cell added, header rows included, and diff holds
	 * every difference cell; showFCGoals and showDiffGoals switch visibility over these lists.
	 */
	ArrayList<View> fc=new ArrayList<View>();
	ArrayList<View> diff=new ArrayList<View>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Intent i = getIntent();
		// A missing extra reads as 0; when no tournament is found, nothing is fetched and only the
		// title is set.
		int tournamentId = i.getIntExtra("tournament", 0);
		t=Tournament.torneos.get(tournamentId);
		m_panel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		if (t != null) {
			addStandings();
		}
		
		setTitle(getString(R.string.standings));
	}
	
	public void addStandings() {
		String url = "https://tournaments.example/tm/standings_v2.php?" + MisTorneos.getDeviceURL()
				+ "&tournamentid=" + t.id;
		URLFetcher.fetch(this, url,new URLListener(){
			@Override
			public void onFetch(String data) {
				// tries parsing up to three times before reporting an error
				if (!Clasificacion.this.processData(data)) {
					if (!Clasificacion.this.processData(data)) {
						if (!Clasificacion.this.processData(data)) {
							// The toast appears only if the third call also returns false;
							// processData returns false only on a JSONException.
							Toast.makeText(Clasificacion.this, getString(R.string.connectionError),
									Toast.LENGTH_LONG).show();
						}	
					}
				}				
			}
		});
	}

	@SuppressLint("InflateParams")
	protected boolean processData(String data) {
		try {
			JSONObject json=new JSONObject(data);
			String error=json.getString("error");
			if("ok".equals(error)) {
				JSONArray class_array=json.getJSONArray("class");
				LayoutInflater inflater = LayoutInflater.from(this);
				RelativeLayout ll
				  = (RelativeLayout)inflater.inflate(R.layout.clasificacion_tabla_layout, null, false);
				// Clears the panel before adding the table layout, so the later
				// findViewById(R.id.tabla) calls resolve to this fresh table.
				m_panel.removeAllViews();
				m_panel.addView(ll);

				JSONObject part;
				long total=-1;
				long total2=-1;
				String group=null;
				String last_group="";
				int pos=0;
				int is_last_with_same_total=0;
				boolean add_header=true;
				for(int i=0;i<class_array.length();i++) {
					part=(JSONObject)class_array.get(i);
					int id=part.getInt("id");
					String name=part.optString("name");
					String subname=part.optString("subname");
					// isNull is also true for a missing key, so absent or null stats count as 0.
					int j=part.isNull("j")?0:part.getInt("j");
					int g=part.isNull("g")?0:part.getInt("g");
					int e=part.isNull("e")?0:part.getInt("e");
					int p=part.isNull("p")?0:part.getInt("p");
					int pf=part.isNull("pf")?0:part.getInt("pf");
					int pc=part.isNull("pc")?0:part.getInt("pc");
					int dif=part.isNull("dif")?0:part.getInt("dif");
					int pt=part.isNull("pt")?0:part.getInt("pt");
					// When an entry has no group, the previous entry's group carries over.
					if(!part.isNull("group"))
						group=part.getString("group");
					// A new group restarts ranking, so positions count from 1 within each group.
					if(group!=null && !last_group.equals(group)) {
						pos=0;
						total2=-1;
						is_last_with_same_total=0;
					}
					t.addParticipant(id, name, subname, group);
					Participant participant=t.getParticipant(id);
					// Ranks by points, then goal difference, and two rows tie only when both
					// match. For example, pt 10 with dif +3 gives 10,000,003, and pt 10 with dif
					// -2 gives 9,999,998.
					total=1000000*pt+dif;
					if(total==total2) {
						is_last_with_same_total++;
					}
					else {
						// Gives standard competition ranking in arrival order, with no sorting.
						// For totals 30, 30, 25, the first row gets pos 1; the second ties,
						// raising the counter to 1 and keeping pos 1; the third gets 1 + 1 + 1 =
						// 3.
						pos+=1+is_last_with_same_total;
						is_last_with_same_total=0;
					}
					participant.setStandingsData(pos, name, subname, j, g, e, p, pf, pc, dif, pt);
					if(group!=null) {
						participant.setGroup(group);
						// The group title is added only at a group change, and add_header then
						// triggers a column header under it; without groups, the header is added
						// once, before the first row.
						if(!last_group.equals(group)) {
							last_group=group;
							add_header=true;
							addTitleHeader(group);
						}
						
					}
					if(add_header) {
						addHeaderLine();
						add_header=false;
					}
					this.addLine(participant);
					// Remembered after each row so the next row can detect a tie.
					total2=total;
				}
			}
			else {
				// A non-"ok" reply is shown as a toast and still returns true, so the caller does
				// not retry.
				Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			hideProgressBar();
			e.printStackTrace();
			Log.d("checkUser", "Error - " + data);
			// Signals the caller to try again.
			return false;
		}
		return true;
	}
	
	public void addHeaderLine() {
		String pos="";
		String name="";
		String j= this.getString(R.string.j);
		String g= this.getString(R.string.g);
		String e= this.getString(R.string.e);
		String p= this.getString(R.string.p);
		String pf= this.getString(R.string.pf);
		String pc= this.getString(R.string.pa);
		String dif= this.getString(R.string.dif);
		String pt= this.getString(R.string.pt);
		// The header reuses the data-row builder, so its pf, pa and dif cells also join fc and
		// diff and follow the same toggle.
		TableRow row=addLine(pos,name,j,g,e,p,pf,pc,dif,pt);
		TextView tv0 = (TextView) row.findViewById(R.id.cell0);
		// Removes the background from the empty position and name cells of the header row.
		tv0.setBackgroundDrawable(null);
		TextView tv1 = (TextView) row.findViewById(R.id.cell1);
		tv1.setBackgroundDrawable(null);
	}

	public void addLine(Participant participant) {
		String pos="";
		// A position of 0 is shown as a blank cell.
		if (participant.pos>0)
			pos=String.valueOf(participant.pos);
		String name=participant.name;
		String j=String.valueOf(participant.j);
		String g=String.valueOf(participant.g);
		String e=String.valueOf(participant.e);
		String p=String.valueOf(participant.p);
		String pf=String.valueOf(participant.pf);
		String pc=String.valueOf(participant.pa);
		String dif=String.valueOf(participant.dif);
		// Positive differences get a leading "+"; zero and negative values print unchanged.
		if(participant.dif>0)
			dif="+"+dif;
		String pt=String.valueOf(participant.pt);
		this.addLine(pos,name,j,g,e,p,pf,pc,dif,pt);
	}

	@SuppressLint("InflateParams")
	public TableRow addLine(String pos
			,String name
			,String j
			,String g
			,String e
			,String p
			,String pf
			,String pc
			,String dif
			,String pt) {
		// Only resolves after processData has added the table layout to m_panel.
		TableLayout tl = (TableLayout) findViewById(R.id.tabla);
		TableRow tr = (TableRow) getLayoutInflater().inflate(R.layout.clasificacion_linea_layout, null); 

		TextView tv = (TextView) tr.findViewById(R.id.cell0);
		if(typeface!=null)
			tv.setTypeface(typeface);
		tv.setText(pos);
		tv = (TextView) tr.findViewById(R.id.cell1);
		if(typeface!=null)
			tv.setTypeface(typeface);
		tv.setText(name);
		tv = (TextView) tr.findViewById(R.id.cell2);
		if(typeface!=null)
			tv.setTypeface(typeface);
		tv.setText(j);
		tv = (TextView) tr.findViewById(R.id.cell3);
		if(typeface!=null)
			tv.setTypeface(typeface);
		tv.setText(g);
		tv = (TextView) tr.findViewById(R.id.cell4);
		if(typeface!=null)
			tv.setTypeface(typeface);
		tv.setText(e);
		tv = (TextView) tr.findViewById(R.id.cell5);
		if(typeface!=null)
			tv.setTypeface(typeface);
		tv.setText(p);
		tv = (TextView) tr.findViewById(R.id.cell6f);
		if(typeface!=null)
			tv.setTypeface(typeface);
		tv.setText(pf);
		fc.add(tv);
		tv = (TextView) tr.findViewById(R.id.cell6c);
		if(typeface!=null)
			tv.setTypeface(typeface);
		tv.setText(pc);
		fc.add(tv);
		tv = (TextView) tr.findViewById(R.id.cell6);
		if(typeface!=null)
			tv.setTypeface(typeface);
		tv.setText(dif);
		diff.add(tv);
		// Tapping the difference shows goals for/against, and tapping either of those shows the
		// difference again; the choice persists through MyPreferences.
		tv.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				MyPreferences.setBoolean(Clasificacion.this,SHOW_FC_GOALS,true);
				showFCGoals();
			}
		});
		tv = (TextView)tr.findViewById(R.id.cell6f);
		tv.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				MyPreferences.setBoolean(Clasificacion.this,SHOW_FC_GOALS,false);
				showDiffGoals();
			}
		});
		tv = (TextView)tr.findViewById(R.id.cell6c);
		tv.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				MyPreferences.setBoolean(Clasificacion.this,SHOW_FC_GOALS,false);
				showDiffGoals();
			}
		});
		tv = (TextView) tr.findViewById(R.id.cell7);
		if(typeface!=null)
			tv.setTypeface(typeface);
		tv.setText(pt);
		tl.addView(tr);
		
		// Each new row re-applies the stored choice to every collected cell, so the new row
		// matches the rest.
		if(MyPreferences.getBoolean(this,SHOW_FC_GOALS))
			showFCGoals();
		else
			showDiffGoals();

		return tr;
	}

	@SuppressLint("InflateParams")
	public TableRow addTitleHeader(String groupName) {
		String title=this.getString(R.string.grouptitle);
		// The grouptitle string carries an _N_ token that is replaced with the group name.
		title=title.replace("_N_", groupName);
		TableLayout tl = (TableLayout) findViewById(R.id.tabla);
		TableRow tr = (TableRow) getLayoutInflater().inflate(
				R.layout.clasificacion_titulo_layout, null);

		TextView tv = (TextView) tr.findViewById(R.id.title);
		if(typeface!=null)
			tv.setTypeface(typeface);
		tv.setText(title);

		tl.addView(tr);

		return tr;
	}
	
	/**
	 * GONE, unlike INVISIBLE, removes the hidden cells from layout, so the table has either one
	 * column or two in that slot.
	 */
	protected void showDiffGoals() {
		for(View d:diff)
			d.setVisibility(View.VISIBLE);
		for(View f:fc)
			f.setVisibility(View.GONE);
	}

	protected void showFCGoals() {
		for(View d:diff)
			d.setVisibility(View.GONE);
		for(View f:fc)
			f.setVisibility(View.VISIBLE);
	}


}
