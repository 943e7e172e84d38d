/*
 * Holds one participant's identity, optional group and standings row. equals compares ids only, so
 * two objects with different names but the same id are equal. COMPARE_BY_GROUP orders participants
 * by their group string.
 */
package com.fendanex.mistorneos.data;

import java.util.Comparator;

public class Participant {
	public int id, pt, pos, j, g, e, p,
			pf, pa, dif;
	public String name, subname, group;
	
	public Participant(int id, String name, String subname) {
		this.id = id;
		this.name = name;
		this.subname = subname;
	}
	
	public Participant(int id, String name, String subname, String group) {
		this.id = id;
		this.name = name;
		this.subname = subname;
		this.group = group;
	}
	
	@Override
	public boolean equals(Object o) {
		return o instanceof Participant && ((Participant)o).id == id;
	}

	/**
	 * Longer group names sort first, e.g. "10" before "9" because length 2 > 1; equal lengths
	 * compare lexicographically, "A" before "B"; a null group sorts after any non-null one, and
	 * two nulls compare equal.
	 */
	public static final Comparator COMPARE_BY_GROUP = new Comparator<Participant>() {
	    
		@Override
		public int compare(Participant part1, Participant part2) {
			if (part1.group == null || part2.group == null) {
				// Participants without a group sort after those with one.
				return (part1.group == null ? 1 : 0) - (part2.group == null ? 1 : 0);
			} else if (part1.group.length() > part2.group.length()) {
				return -1;
			} else if (part1.group.length() < part2.group.length()) {
				return 1;
			}
			return part1.group.compareTo(part2.group);
		}
	};

	/**
	 * Copies a standings row into short fields: j played, g won, e drawn, p lost, pf and pa points
	 * for and against, dif the difference, pt the points.
	 */
	public void setStandingsData(int pos, String name, String subname, int gamesPlayed, int gamesWon, int gamesDrawn, int gamesLost, int pointsFor, int pointsAgainst, int dif, int points) {
		this.pos = pos;
		this.name = name;
		this.subname = subname;
		this.j = gamesPlayed;
		this.g = gamesWon;
		this.e = gamesDrawn;
		this.p = gamesLost;
		this.pf = pointsFor;
		this.pa = pointsAgainst;
		this.dif = dif;
		this.pt = points;
	}
	
	public void setGroup(String group) {
		this.group = group;
	}
}
