/*
 * Holds one fixture: its round, its home and away participants and the two scores, which start at
 * -1. Constructors without an id leave it at 0, and the one-participant form leaves away null
 * until setAway fills it.
 */
package com.fendanex.mistorneos.data;

public class Match {
	public int id;
	public int round;
	public Participant home, away;
	public int homeres = -1, awayres = -1;
	public String group = null;
	boolean played = false;
	
	public Match(int round, Participant home) {
		id = 0;
		this.round = round;
		this.home = home;
	}

	public Match(int round, Participant home, Participant away) {
		id = 0;
		this.round = round;
		this.home = home;
		this.away = away;
	}
	
	public Match(int id, int round, Participant home, Participant away) {
		this.id = id;
		this.round = round;
		this.home = home;
		this.away = away;
	}
	
	public void setAway(Participant p) {
		away = p;
	}
}
