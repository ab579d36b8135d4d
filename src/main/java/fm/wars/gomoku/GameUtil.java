/*
 * Adds gomoku-specific helpers to UiHelper's shared ones: rating and rank conversions, grade
 * colours, ranking-record parsing, name and time-control texts, and phrase checks. All of them are
 * static and keep no mutable state.
 */
package fm.wars.gomoku;

import android.content.Context;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import fm.wars.reversi.R;
import fm.wars.reversi.UiHelper;

/**
 * Static helpers of the gomoku screens. The messages and texts shared with the reversi screens
 * (showMessage, showAlert, danLabel, formatDuration, formatTournamentName, formatWinRate, ...)
 * are inherited from UiHelper.
 */
public class GameUtil extends UiHelper {
	/** HTML colours of the grades, from the lowest up. */
	private static final String[] GRADE_COLORS = {"#808080", "#008000", "#0000FF", "#FF0000"};

	/** One game type's rank in a player's records. */
	static class RecordEntry {
		String gameType;
		int rank;
	}

	/** Shown instead of a player's name while it is hidden. */
	static CharSequence hiddenName() {
		// Reads the string through the application instance, so the caller needs no Context.
		return MyApplication.getInstance().getString(R.string.hidden_name);
	}

	/** A custom time control: base minutes plus seconds per move. The caller's last argument is always 0. */
	static CharSequence timeControlText(Context context, int customTcb, int customTci, int unused) {
		return context.getString(R.string.time_control_format, customTcb, customTci);
	}

	static void showToast(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	/** A tournament without an owner is held by the app itself. */
	static String formatUserName(Context context, String owner) {
		return owner == null || owner.isEmpty() ? context.getString(R.string.app_name) : owner;
	}

	/** Shown after the rating while a hidden gain is pending but too small to project. */
	static String getDefaultSuffix() {
		return "(+)";
	}

	/**
	 * Solving rating to rank on danLabel's scale: 2000-2099 is 1 dan, 2100-2199 2 dan, and
	 * 1900-1999 is 1 kyu (-1), 1800-1899 2 kyu (-2).
	 */
	static int rankOf(int rating) {
		// floorDiv rounds down, so 1950 gives -1 (1 kyu) where plain division would give 0; 2150
		// gives 1, reported as 2 dan, so no rating maps to 0.
		int r = Math.floorDiv(rating - 2000, 100);
		return r >= 0 ? r + 1 : r;
	}

	/** The rating difference, e.g. "(+12.5)". */
	static String ratingChange(float oldRating, float newRating) {
		// Locale.US keeps the decimal point a dot, and %+ prints a sign for gains and losses
		// alike; e.g. 1500 to 1487.5 gives "(-12.5)".
		return String.format(Locale.US, "(%+.1f)", newRating - oldRating);
	}

	/** Parses records of the form "gameType:rank,gameType:rank"; null or "" gives none. */
	static Iterable<RecordEntry> parseRecords(String records) {
		List<RecordEntry> list = new ArrayList<>();
		if (records == null || records.isEmpty()) return list;
		for (String s : records.split(",")) {
			// Each entry must contain a colon followed by a whole number; otherwise indexing kv[1]
			// or parseInt throws, and no list is returned.
			String[] kv = s.split(":");
			RecordEntry e = new RecordEntry();
			e.gameType = kv[0];
			e.rank = Integer.parseInt(kv[1]);
			list.add(e);
		}
		return list;
	}

	/** The strategy name of a game type from the string resource "strategy_&lt;gameType&gt;", or "". */
	static String getStrategyName(Context context, String gameType) {
		String name = localized(context, "strategy_", gameType);
		// When localized returns the game type itself, no strategy name is taken to exist.
		return name.equals(gameType) ? "" : name;
	}

	/** Grade of a ranking position: 3 for the top 10, 2 for the top 100, 1 for the top 1000, else 0. */
	static int gradeOf(int rank) {
		// e.g. rank 57 is grade 2, and rank 1001 is grade 0.
		return rank <= 10 ? 3 : rank <= 100 ? 2 : rank <= 1000 ? 1 : 0;
	}

	static String gradeColor(int grade) {
		// grade must be 0 to 3, the range that gradeOf returns; any other value throws.
		return GRADE_COLORS[grade];
	}

	/** A private-match phrase is 2 to 8 ASCII letters or digits. */
	static boolean isValidPhrase(String phrase) {
		// matches checks the whole phrase, so "ab1" passes while "a" and "abc-1" fail.
		return phrase.matches("[0-9A-Za-z]{2,8}");
	}
}
