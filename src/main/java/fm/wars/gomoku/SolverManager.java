/*
 * A singleton that keeps the current solving attempt in state and routes every server call through
 * send. requestProblem or loadGame fills state first; syncState, finish and reportSolved read
 * state._id, so they need an attempt already loaded. finish marks the local state ended before
 * asking the server, and send uses that flag to drop a live sync answer that arrives after the
 * end.
 */
package fm.wars.gomoku;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import fm.wars.reversi.ServerSession;

/**
 * Timed solving with the server: it hands out a problem, keeps the attempt, and rates the user by
 * the result it is told.
 */
public class SolverManager {
	public interface SolverListener {
		/** The attempt ended; state holds the new ratings. */
		void onSolverUpdate(SolverManager solver);
		void onProblemLoaded(SolverManager solver);
		/** "user" when the server does not know the login. */
		void onSolverError(SolverManager solver, String reason);
		void onSolverMessage(SolverManager solver, String message);
	}

	/** A problem and the attempt at it, as the server answers it. */
	public static class SolverState {
		public boolean live;
		public String error, _id, pdata;
		public int isotope, limit, pwin, ploss, newUWin;
		public float newPR, oldUR, newUR;
	}

	private static final SolverManager instance = new SolverManager();
	private final Set<SolverListener> listeners = new LinkedHashSet<>();
	/**
	 * Null until the first accepted answer; each accepted answer replaces it whole.
	 */
	public SolverState state;

	public static SolverManager getInstance() {
		return instance;
	}

	public void addListener(SolverListener l) {
		listeners.add(l);
	}

	public void removeListener(SolverListener l) {
		listeners.remove(l);
	}

	/** Asks the server; a problem answer is reported as loaded, an ended attempt as an update. */
	private void send(String path, boolean loaded, String... keyValues) {
		ServerSession.request(path, SolverState.class, (r, error) -> {
			// No answer, or an answer without problem data, counts as failure. The server's
			// "invalid token" becomes "user"; other errors pass through.
			if (r == null || r.pdata == null) {
				for (SolverListener l : new ArrayList<>(listeners)) {
					l.onSolverError(this, "invalid token".equals(error) ? "user" : error);
				}
				return;
			}
			// A live answer that crossed the end of the attempt is stale.
			if (!loaded && r.live && !state.live) return;
			// Reached only for a valid answer that is not stale. E.g. a sync sent just before
			// finish that comes back live after finish set state.live to false is dropped above,
			// so state stays ended until the finish answer arrives. When loaded is false, state
			// must already be non-null for that check.
			state = r;
			for (SolverListener l : new ArrayList<>(listeners)) {
				if (loaded) l.onProblemLoaded(this);
				else if (!r.live) l.onSolverUpdate(this);
			}
		}, keyValues);
	}

	public void requestProblem(String gtype) {
		send("/solving/problem", true, "token", SessionManager.getInstance().token, "gtype", gtype);
	}

	/** Loads a stored attempt to view. */
	public void loadGame(String gameId) {
		send("/solving/game", true, "id", gameId);
	}

	/** Reads the live attempt back from the server; an attempt it ended is reported as an update. */
	public void syncState() {
		send("/solving/sync", false, "token", SessionManager.getInstance().token, "id", state._id);
	}

	public void reportSolved() {
		finish("solved");
	}

	/** Ends the attempt: "dead", "timeup" or "resign" (or "solved"). */
	public void finish(String reason) {
		state.live = false;
		send("/solving/finish", false, "token", SessionManager.getInstance().token, "id", state._id, "result", reason);
	}

	/** Leaving the screen: an unfinished attempt counts as resigned. */
	public void leave(String gtype) {
		if (state != null && state.live) {
			// Cleared locally before the request, so later sync answers are dropped. The answer
			// replaces state only when it carries a problem, and no listener is told.
			state.live = false;
			ServerSession.request("/solving/leave", SolverState.class, (r, error) -> {
				if (r != null && r.pdata != null) state = r;
			}, "token", SessionManager.getInstance().token, "gtype", gtype);
		}
	}
}
