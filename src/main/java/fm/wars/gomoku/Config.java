/*
 * Fixed study-screen settings: the interstitial interval is 5 for every game type, whatever
 * argument is passed.
 */
package fm.wars.gomoku;

/**
 * Settings of the study screens.
 */
public class Config {
	/** The name line of an achievement dialog: solving achievements name no player. */
	static final String dialogName = "";

	/** Solving problems between two interstitials, which is also the solving quota; the same for every game type. */
	static int adInterval(String gtype) {
		return 5;
	}
}
