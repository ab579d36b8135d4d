/*
 * Sends tournament requests and stores the answers. fetchTourns sets result; load, requestPage and
 * createTourn set info; enter hands its answer only to onEntered without keeping it. Each
 * TournInfo answer passes through answer, so even a failed request yields a non-null TournInfo
 * with its error set. Listeners are held per instance, so a subclass instance such as
 * TournamentManager notifies only its own.
 */
package fm.wars.gomoku;

import java.util.ArrayList;
import java.util.List;

import fm.wars.reversi.ServerSession;

/**
 * Tournaments on the server: the list of a game type, a user's latest tournament, one tournament's
 * window of entrants, creation and entry. The last answer about a tournament is kept in info, the
 * last list in result.
 */
public class TournManager {

	/** Each screen implements the answers it asks for. */
	public interface TournManagerListener {
		/** load or requestPage answered. */
		default void onTournamentLoaded(TournManager manager) {
		}

		/** enter answered; info.error is null when it succeeded. */
		default void onEntered(TournManager manager, TournInfo info) {
		}

		/** createTourn answered. */
		default void onTournCreateResult(TournManager manager) {
		}

		/** A tournament changed; this manager does not send it. */
		default void onTournUpdate(TournManager manager, TournInfo info) {
		}

		/** fetchTourns answered. */
		default void onTournsLoaded(TournManager manager) {
		}
	}

	/**
	 * A tournament as the server tells it. start and end are the seconds left until it starts and ends
	 * (end < 0: ended); style bit 0 marks it non-rated. users are "name/rating/wins/losses/draws/gtype"
	 * rows from offset from to to, of n entrants. userName is the entrant asked about, score is theirs
	 * ("rating/wins/losses/draws") and rank their zero-based place.
	 */
	public static class TournInfo {
		public String id, error, gtype, name, owner, userName, score;
		public int style, minR, maxR, n, from, to, rank;
		/**
		 * Empty rather than null, so an info made for a failed request has no rows to show.
		 */
		public String[] users = {};
		public long start, end;
	}

	/** The tournaments of a game type. */
	public static class TournList {
		public TournInfo[] tourns;
	}

	private static TournManager instance;
	private final List<TournManagerListener> listeners = new ArrayList<>();
	/**
	 * Starts as an empty info, so readers see no tournament before the first answer.
	 */
	public TournInfo info = new TournInfo();
	public TournList result;

	public static TournManager getInstance() {
		if (instance == null) {
			instance = new TournManager();
		}
		return instance;
	}

	public void addListener(TournManagerListener listener) {
		// A List with a contains check, so a listener is registered once.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(TournManagerListener listener) {
		listeners.remove(listener);
	}

	public void fetchTourns(String gtype) {
		ServerSession.request("/tourn/list", TournList.class, (r, error) -> {
			// The error is not checked; result takes the received list as it is.
			result = r;
			// Iterates the live list, not a copy as the other managers do.
			for (TournManagerListener l : listeners) l.onTournsLoaded(this);
		}, "gtype", gtype);
	}

	/** The latest tournament of gtype that userName entered. */
	public void load(String gtype, String userName) {
		ServerSession.request("/tourn/latest", TournInfo.class, (r, error) -> {
			info = answer(r, error);
			for (TournManagerListener l : listeners) l.onTournamentLoaded(this);
		}, "gtype", gtype, "userName", userName);
	}

	/** The window of entrants from offset; userName is null when logged out. */
	public void requestPage(String tournId, int offset, String userName) {
		ServerSession.request("/tourn/page", TournInfo.class, (r, error) -> {
			info = answer(r, error);
			for (TournManagerListener l : listeners) l.onTournamentLoaded(this);
		}, "id", tournId, "from", String.valueOf(offset), "userName", userName);
	}

	public void enter(String tournId, String userName) {
		ServerSession.request("/tourn/enter", TournInfo.class, (r, error) -> {
			TournInfo i = answer(r, error);
			// Not stored in info, so a tournament page keeps its last loaded window after
			// entering.
			for (TournManagerListener l : listeners) l.onEntered(this, i);
		}, "id", tournId, "userName", userName);
	}

	public void createTourn(String gtype, String userId, String name, long startsIn, long durationMinutes) {
		// startsIn and durationMinutes are sent as decimal strings under "startsIn" and
		// "duration".
		ServerSession.request("/tourn/create", TournInfo.class, (r, error) -> {
			info = answer(r, error);
			for (TournManagerListener l : listeners) l.onTournCreateResult(this);
		}, "gtype", gtype, "owner", userId, "name", name, "startsIn", String.valueOf(startsIn),
				"duration", String.valueOf(durationMinutes));
	}

	/** The answer, or an empty info when the request failed; error set either way. */
	private static TournInfo answer(TournInfo r, String error) {
		// The callback's error always overwrites any error field on the parsed answer.
		TournInfo i = r != null ? r : new TournInfo();
		i.error = error;
		return i;
	}
}
