/*
 * Maps game-type keys to the positions of the selector buttons and to display texts, and turns
 * move notation into the labelled form shown to players.
 */
package fm.wars.gomoku;

import android.content.Context;

import java.util.Arrays;

import fm.wars.reversi.R;
import fm.wars.reversi.UiHelper;

/**
 * The game types the app plays, in the order of the game-type selector's buttons.
 */
public class GameTypes {
	/** "reversi" is the 5-minute game, "reversi1" the 1-minute game. */
	static final String[] gtypes = {"reversi", "reversi1"};

	static String gtypeAt(int index) {
		return gtypes[index];
	}

	/** The button index of a game type; 0 for an unknown or null one. */
	static int indexOf(String gtype) {
		// indexOf answers -1 for a missing key, and max turns that into the first button.
		return Math.max(0, Arrays.asList(gtypes).indexOf(gtype));
	}

	static String displayName(Context context, String gtype) {
		return UiHelper.gameTypeName(context, gtype);
	}

	/** The short name, e.g. "1 min"; an unknown game type shows as it is. */
	static String shortName(Context context, String gtype) {
		if ("reversi".equals(gtype)) return context.getString(R.string.gtype_reversi_short);
		if ("reversi1".equals(gtype)) return context.getString(R.string.gtype_reversi1_short);
		return gtype;
	}

	/** A move text such as "Bf5" or "Wpass" as "Black f5" / "White pass"; other texts as they are. */
	static CharSequence format(Context context, String text) {
		// Only a colour letter followed by a board cell or "pass" is rewritten; e.g. "Wd3" passes
		// "d3" into the white format.
		if (!text.matches("[BW]([a-h][1-8]|pass)")) return text;
		return context.getString(text.charAt(0) == 'B' ? R.string.black_move_format : R.string.white_move_format,
				text.substring(1));
	}
}
