/*
 * Builds a single-elimination bracket as one flat array of matches, ordered from the first round
 * down to the final. It then fills the first-round matches with team rosters sliced in order from
 * one flat list of player ids. Each match holds its round number, two team arrays, a state code
 * and two scores. A match starts as not defined and becomes not started once its players are
 * assigned.
 */
package uk.co.zalnovik.fireballUI;

public class TournamentTable {    	
	public static final int MATCH_NOT_DEFINED 		= 0;	//No information on players who will be playing
	public static final int MATCH_NOT_STARTED 		= 1;	//Players known but game not started
	public static final int MATCH_IN_PROGRESS 		= 2;	
	public static final int MATCH_COMPLETE			= 3;
	
	public static final int MATCH_ROUND_FINAL	    = 1;
	public static final int MATCH_ROUND_SEMIFINAL	= 2;
	public static final int MATCH_ROUND_QUARTERFINAL= 3;
	
	public TournamentMatch[]	mMatches = null;
	
	public int mRoundsTotal = -1;
	
	
	public boolean  tournamentInitialise(int roundsPerTournament, int playersPerTeam, int[] playersIds) {
		int i,j,k;
		mRoundsTotal = roundsPerTournament;
		
		//one match per pair of entrants: 2^rounds - 1 matches in total
		boolean retval = false;
		
		// For mRoundsTotal = 3 this allocates 7 slots.
		mMatches = new TournamentMatch[(int) Math.pow(2, mRoundsTotal) - 1];
		
		i=0;
		// Rounds count down, so round j gets 2^(j-1) matches: with 3 rounds, indices 0–3 are round
		// 3, 4–5 are round 2 and 6 is round 1, the final.
		for(j=mRoundsTotal;j>0;j--) {
			int roundMatches = (int) Math.pow(2, j-1);
			for(k=0;k<roundMatches;k++) {
				mMatches[i] = new TournamentMatch(j);
				i++;
			}			
		}
		
		int firstRoundMatches = (int) Math.pow(2, mRoundsTotal-1);
		// Players are assigned only if the list exactly fills every first-round team slot;
		// otherwise all matches stay MATCH_NOT_DEFINED and false is returned.
		if (playersIds.length == firstRoundMatches * 2 * playersPerTeam)  {
			int teamOffset = playersPerTeam;
			for(j=0;j<firstRoundMatches;j++) {
				int[] p1 = new int[playersPerTeam];
				int[] p2 = new int[playersPerTeam];
				// Example with playersPerTeam 2 and j = 1: team 1 takes ids at 4 and 5, team 2
				// takes 6 and 7.
				for(k=0;k<playersPerTeam;k++) p1[k] = playersIds[2*j*playersPerTeam+k];
				for(k=0;k<playersPerTeam;k++) p2[k] = playersIds[2*j*playersPerTeam+k + teamOffset];
				// The first-round matches are the first firstRoundMatches entries, because filling
				// began with the highest round number.
				mMatches[j].SetupMatchPlayers(p1,p2);
			}
			retval = true;
		}
		
		
		
		return retval;
	}
	
		
	public class TournamentMatch {			
		int[] 	mPlayers_Team1;
		int[] 	mPlayers_Team2;
		int 	mRound;
		int 	mState = MATCH_NOT_STARTED;		
		int		mScore_Team1;
		int		mScore_Team2;
				
		public TournamentMatch(int round) {
			mRound = round;			
			mScore_Team1 = 0;
			mScore_Team2 = 0;
			mState = MATCH_NOT_DEFINED;			
		}
		
		public void SetupMatchPlayers(int[]Team1, int[] Team2) {
			mPlayers_Team1 = Team1;
			mPlayers_Team2 = Team2;
			mState = MATCH_NOT_STARTED;			
		}
		
		
	}
	
	
	
	
}
