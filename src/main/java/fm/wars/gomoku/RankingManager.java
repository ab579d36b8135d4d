/*
 * Holds the latest /records answer for the logged-in token in a lazily created singleton. Every
 * registered listener is told when a new answer or an error arrives.
 */
package fm.wars.gomoku;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import fm.wars.reversi.ServerSession;

/**
 * The logged-in player's standing across games. The home screen requests it, so it is here when
 * MiscGamesActivity starts.
 */
public class RankingManager {

	public interface RankingListener {
		void onRankingChanged(RankingManager manager);
	}

	/** Total score and position; records are "gtype:rank,gtype:rank", one per game type played. */
	public static class RankingData {
		String name;
		int totalScore, totalRank, totalNum;
		String records;
	}

	private static RankingManager instance;
	/**
	 * Insertion-ordered set: a listener is notified once however often it is added, in the order
	 * first added.
	 */
	private final Set<RankingListener> listeners = new LinkedHashSet<>();
	RankingData rankingData;

	public static RankingManager getInstance() {
		if (instance == null) instance = new RankingManager();
		return instance;
	}

	public void addListener(RankingListener l) {
		listeners.add(l);
	}

	public void removeListener(RankingListener l) {
		listeners.remove(l);
	}

	/** Without a login the server answers an error and rankingData becomes null. */
	public void request() {
		ServerSession.request("/records", RankingData.class, (data, error) -> {
			// An error clears any earlier data rather than keeping it.
			rankingData = error == null ? data : null;
			// Iterates over a copy so a listener may remove itself during the callback.
			for (RankingListener l : new ArrayList<>(listeners)) l.onRankingChanged(this);
		}, "token", SessionManager.getInstance().token);
	}
}
