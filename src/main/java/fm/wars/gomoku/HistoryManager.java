/*
 * Single shared loader of a user's solving history and solving record; listeners register and are
 * told whether each load worked. The record is cached under a key built from user, game type,
 * login token and server URL. loadRecord answers from the cache while the key matches, and
 * markDirty clears the key after a solve so that the next call asks the server again.
 */
package fm.wars.gomoku;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import fm.wars.reversi.ServerSession;

/**
 * A user's solving attempts and solving record from the server. The record of the login is kept
 * until markDirty says a solve may have changed it.
 */
public class HistoryManager {
	/** Implementers override the callbacks of the loads they start. */
	public interface HistoryListener {
		default void onHistoryLoaded(HistoryManager hm) {}
		default void onHistoryError(HistoryManager hm) {}
		default void onRecordLoaded(HistoryManager hm) {}
		default void onRecordFailed(HistoryManager hm) {}
	}

	/** One attempt: result 1 solved, else failed; ago in seconds. */
	public static class HistoryGame {
		public int result, pwin, ploss, isotope;
		public float newPR;
		public long ago;
		public String _id, pdata;
	}

	public static class History {
		public HistoryGame[] games;
	}

	public static class SolvingResult {
		public String error;
		public float rating, high, hiddenR;
		public int win, loss;
	}

	private static final HistoryManager instance = new HistoryManager();
	private final Set<HistoryListener> listeners = new LinkedHashSet<>();
	/** Whose record result holds (user, gtype, login and server); null when it may have changed. */
	private String resultKey;
	public History history;
	public SolvingResult result;

	public static HistoryManager getInstance() {
		return instance;
	}

	public void addListener(HistoryListener l) {
		listeners.add(l);
	}

	public void removeListener(HistoryListener l) {
		listeners.remove(l);
	}

	public void load(String userId, String gtype) {
		ServerSession.request("/solving/history", History.class, (r, error) -> {
			// A failed load keeps the previous history, so listeners that get onHistoryError can
			// still read older games.
			if (error == null) history = r;
			for (HistoryListener l : new ArrayList<>(listeners)) {
				if (error == null) l.onHistoryLoaded(this);
				else l.onHistoryError(this);
			}
		}, "id", userId, "gtype", gtype);
	}

	private static String key(String userId, String gtype) {
		// The token and the server URL are part of the key, so logging in again or switching
		// servers misses the cache.
		return userId + "/" + gtype + "/" + SessionManager.getInstance().token + "@"
				+ ServerSession.serverUrl(MyApplication.getInstance());
	}

	/** Reports the kept record, or asks the server when there is none for this login and server or it is dirty. */
	public void loadRecord(String userId, String gtype) {
		String key = key(userId, gtype);
		if (key.equals(resultKey)) {
			// A cache hit calls the listeners synchronously, before loadRecord returns.
			for (HistoryListener l : new ArrayList<>(listeners)) l.onRecordLoaded(this);
			return;
		}
		ServerSession.request("/solving/record", SolvingResult.class, (r, error) -> {
			if (r != null) {
				result = r;
				// A record that carries an error is kept and reported but not cached, so the next
				// call asks the server again.
				resultKey = r.error == null ? key : null;
			}
			for (HistoryListener l : new ArrayList<>(listeners)) {
				if (r != null) l.onRecordLoaded(this);
				else l.onRecordFailed(this);
			}
		}, "id", userId, "gtype", gtype);
	}

	/** The record may change: the next loadRecord asks the server. */
	public void markDirty(String userId, String gtype) {
		// A key for another user or game type leaves the cache alone.
		if (key(userId, gtype).equals(resultKey)) resultKey = null;
	}
}
