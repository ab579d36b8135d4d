/*
 * Keeps one game screen in step with a server game by polling on the main looper. open resets the
 * state and starts poll. While there is no game id, poll asks /game/queue every second until an id
 * comes back, and then it polls /game/state every 500 ms until the game is finished. Every answer
 * passes through answered, which turns errors into listener calls, and then through update, which
 * compares the new GameInfo with the kept one and raises only the events that changed. The
 * generation counter ties each request to the connection that sent it, so stop or a new open
 * silently drops late answers.
 */
package fm.wars.gomoku;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import fm.wars.reversi.ServerSession;

/**
 * One game screen's connection to a live game: it queues for a game or opens one, polls the
 * server's state from the main thread and tells its listeners what changed. The requests are
 * described in stubs/server/GameRoutes.java. Moves use the notation "Bf5", "Wpass".
 */
public class GameSession {

	public interface SessionListener {
		/** A player left; params maps each player's id to its "left" value. */
		void onStatus(Map<String, String> params);
		/** A server message that is neither fatal nor handled otherwise. */
		void onNotice(GameSession session, String id);
		/** code 1: the server could not be reached. */
		void onDisconnected(GameSession session, int infoErrorCode);
		/** name, score "wins/losses/draws/total/change", rank "index/count", id. */
		void onTournamentScore(GameSession session, Map<String, String> s);
		void onWatchers(GameSession session, int watchers);
		void onGameLoaded(GameSession session);
		void onGameEnd(GameSession session);
		void onUpdate(GameSession session);
		void onSessionClosed(GameSession session);
		void onMaintenance(GameSession session);
		/** A poll has had no answer for STALL_MS. */
		void onTimeout(GameSession session);
		void onReconnect(GameSession session);
		/** A move or resignation came after the game had ended. */
		void onAlreadyFinished(GameSession session);
		void onError(GameSession session, String message);
		void onCallback(GameSession session, SessionCallback callback);
		/** Still queued for gtype, with waiting players queued for it. */
		void onWaiting(GameSession session, String gtype, int waiting);
	}

	public static class SessionCallback {
	}

	public static class PlayerInfo {
		public String id, name;
		public float rating, oldR, newR;
		public int dan, oldD, newD, oldW, left;
	}

	public static class MoveInfo {
		public String text;

		MoveInfo(String text) {
			this.text = text;
		}
	}

	/** The server's state answer. times[i] is the mover's remaining ms after move i. */
	public static class GameInfo {
		public String id, gtype, phrase;
		public boolean finished, local;
		public PlayerInfo[] players;
		int result, myColor, watchers, base, inc;
		int[] remTime;
		List<String> moves;
		List<Integer> times;
		Map<String, String> tourn;
	}

	static class Queued {
		String id;
		int waiting;
	}

	/**
	 * Polls run every POLL_MS, queue checks every 2 * POLL_MS, and retries after a network failure
	 * every 4 * POLL_MS; a request left unanswered for STALL_MS raises onTimeout.
	 */
	private static final long POLL_MS = 500, STALL_MS = 10000;

	public GameInfo info;
	/** -1 watching, else the user's colour: 0 black, 1 white. */
	public int seat = -1;
	private final Set<SessionListener> listeners = new LinkedHashSet<>();
	/**
	 * Identifies this session to the server on state polls and on leave, and is random for each
	 * GameSession object.
	 */
	private final String cid = UUID.randomUUID().toString();
	/**
	 * Polls, retries and the stall timer are all posted here, so stop can cancel them in one call.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	private String gtype, phrase, gameId;
	private int base, inc;
	/** Raised on each new connection, so answers to older requests are dropped. */
	private int generation;
	/**
	 * failed is set by a network error and cleared by the next answer, which raises onReconnect;
	 * fresh makes the update after onGameLoaded report onUpdate and onWatchers whether or not
	 * anything changed.
	 */
	private boolean failed, fresh;

	public static GameSession create() {
		return new GameSession();
	}

	public void addListener(SessionListener l) {
		listeners.add(l);
	}

	public void removeListener(SessionListener l) {
		listeners.remove(l);
	}

	/** Queues for a new game; customTcb minutes and customTci seconds a move, 0 the default. */
	public void createGame(String gtype, String phrase, int customTcb, int customTci, int unused,
			Object extra, String rule) {
		// e.g. 5 minutes and 3 seconds become base 300000 and inc 3000; a 0 leaves the value at 0,
		// and poll then sends no base or inc.
		base = customTcb * 60000;
		inc = customTci * 1000;
		open(gtype, null, phrase);
	}

	/** Opens game id to play or watch it. */
	public void joinGame(String gtype, String id, String phrase) {
		open(gtype, id, phrase);
	}

	private void open(String gtype, String id, String phrase) {
		// Cancels the old connection first, so its answers and scheduled polls cannot touch the
		// new state.
		stop();
		this.gtype = gtype;
		this.phrase = phrase;
		gameId = id;
		info = null;
		seat = -1;
		poll();
	}

	/** Stops polling and leaves the queue, the game or its watchers. */
	public void leave(String gameId, String userId, String token) {
		stop();
		// The answer to leave is ignored, and listeners hear onSessionClosed at once.
		ServerSession.request("/game/leave", Map.class, (r, error) -> {}, "id", gameId, "token", token,
				"cid", cid);
		each(l -> l.onSessionClosed(this));
	}

	private void stop() {
		// Raising generation makes every pending callback see a mismatch and return.
		++generation;
		handler.removeCallbacksAndMessages(null);
	}

	private void poll() {
		final int gen = generation;
		// The stall timer runs beside the request and is cancelled by any answer, whether it is an
		// error or not.
		final Runnable stall = () -> each(l -> l.onTimeout(this));
		handler.postDelayed(stall, STALL_MS);
		String token = SessionManager.getInstance().token;
		if (gameId == null) {
			ServerSession.request("/game/queue", Queued.class, (q, error) -> {
				handler.removeCallbacks(stall);
				// An answer from an older connection, or a failed one, stops here; answered has
				// already rescheduled network failures.
				if (gen != generation || !answered(error, true)) return;
				// A missing game id means the session is still waiting in the queue.
				if (q.id == null) {
					each(l -> l.onWaiting(this, gtype, q.waiting));
					handler.postDelayed(this::poll, POLL_MS * 2);
				} else {
					gameId = q.id;
					// Polls the new game's state straight away instead of after a delay.
					poll();
				}
			}, "token", token, "gtype", gtype, "phrase", phrase, "base", base > 0 ? "" + base : null,
					"inc", inc > 0 ? "" + inc : null);
		} else {
			ServerSession.request("/game/state", GameInfo.class, (g, error) -> {
				handler.removeCallbacks(stall);
				if (gen != generation || !answered(error, true)) return;
				update(g);
				// A finished game ends the loop, and nothing polls it again.
				if (!g.finished) handler.postDelayed(this::poll, POLL_MS);
			}, "id", gameId, "token", token, "cid", cid);
		}
	}

	/**
	 * Reports a failed request; true when the answer can be used. A network failure is retried by
	 * the poll loop; other errors stop it.
	 */
	private boolean answered(String error, boolean polling) {
		// A network error marks the session failed and, for polls only, schedules a retry after
		// 2000 ms; answers to sends are not retried.
		if ("network".equals(error)) {
			failed = true;
			each(l -> l.onDisconnected(this, 1));
			if (polling) handler.postDelayed(this::poll, POLL_MS * 4);
			return false;
		}
		if (failed) {
			final int gen = generation;
			failed = false;
			each(l -> l.onReconnect(this));
			// A listener may have opened or left a game inside onReconnect, and then this answer
			// belongs to the old connection.
			if (gen != generation) return false;
		}
		if (error == null) return true;
		if (error.equals("maintenance")) each(l -> l.onMaintenance(this));
		else if (error.equals("finished")) each(l -> l.onAlreadyFinished(this));
		else if (error.equals("no such game") || error.equals("invalid token")) each(l -> l.onError(this, error));
		else each(l -> l.onNotice(this, error));
		// Every other error is passed to one listener callback, and the answer is not used.
		return false;
	}

	/** Takes a new state and reports what changed. An answer older than the last one is dropped. */
	private void update(GameInfo g) {
		GameInfo old = info;
		// Drops an answer with fewer moves than the kept one, or one that shows an ended game as
		// running again, because a slower request can arrive after a newer one.
		if (old != null && (g.moves.size() < old.moves.size() || old.finished && !g.finished)) return;
		info = g;
		seat = g.myColor;
		if (old == null) {
			// The first state raises only onGameLoaded; because fresh is set, the next update
			// reports the rest.
			fresh = true;
			each(l -> l.onGameLoaded(this));
			return;
		}
		Map<String, String> status = new HashMap<>();
		boolean gone = false, back = false;
		// Index c is the colour, so players must hold two entries in the same order in both
		// states.
		for (int c = 0; c < 2; ++c) {
			status.put(g.players[c].id, "" + g.players[c].left);
			// A rising left value means a player went away; a falling one means a player came
			// back, which also forces onUpdate.
			gone |= g.players[c].left > old.players[c].left;
			back |= g.players[c].left < old.players[c].left;
		}
		// Ending takes priority: the update that finishes the game raises onGameEnd instead of
		// onUpdate.
		if (g.finished && !old.finished) {
			each(l -> l.onGameEnd(this));
			if (g.tourn != null) each(l -> l.onTournamentScore(this, tournScore(g.tourn)));
		} else if (fresh || back || g.moves.size() != old.moves.size()) {
			each(l -> l.onUpdate(this));
		}
		if (gone) each(l -> l.onStatus(status));
		if (fresh || g.watchers != old.watchers) each(l -> l.onWatchers(this, g.watchers));
		fresh = false;
	}

	/** The server's score "rating/win/loss/draw/change" as "wins/losses/draws/total/change". */
	private static Map<String, String> tournScore(Map<String, String> t) {
		Map<String, String> s = new HashMap<>(t);
		// e.g. "1500/3/1/0/12" gives "3/1/0/4/12": the rating field is dropped, and wins, losses
		// and draws are summed into the total.
		String[] f = t.get("score").split("/");
		int total = Integer.parseInt(f[1]) + Integer.parseInt(f[2]) + Integer.parseInt(f[3]);
		s.put("score", f[1] + "/" + f[2] + "/" + f[3] + "/" + total + "/" + f[4]);
		return s;
	}

	private void each(Consumer<SessionListener> call) {
		// Iterates over a copy, so a listener can add or remove listeners during its callback.
		for (SessionListener l : new ArrayList<>(listeners)) call.accept(l);
	}

	/** Sends the user's action; the answer is the new state. */
	private void send(String path, String move, int elapsed) {
		final int gen = generation;
		ServerSession.request(path, GameInfo.class, (g, error) -> {
			// Sends have no stall timer and no retry, and a newer connection also discards their
			// answer.
			if (gen == generation && answered(error, false)) update(g);
		}, "id", info.id, "token", SessionManager.getInstance().token, "move", move,
				"elapsed", "" + elapsed);
	}

	/**
	 * Sends a move of the side to move when that is the user; the opponent's forced moves come
	 * from its own side.
	 */
	public void sendMove(String move, Object extra, int elapsedMs) {
		// A move is sent only when the side to move, taken from the parity of the move count, is
		// the user's seat; a watcher's seat of -1 never matches.
		if (seat == sideToMove()) send("/game/move", move, elapsedMs);
	}

	/** Reports that the user's clock (side) ran out after elapsedMs; the server ends the opponent's. */
	public void sendElapsed(int side, int elapsedMs) {
		// Only the user's own time-out is sent.
		if (side == seat) send("/game/timeup", null, elapsedMs);
	}

	public void resign(int elapsedMs) {
		send("/game/resign", null, elapsedMs);
	}

	public boolean isActive() {
		return info != null;
	}

	/** The user plays in this game, the server answers and both players are present. */
	public boolean isOnline() {
		return info != null && seat >= 0 && !failed && info.players[0].left == 0
				&& info.players[1].left == 0;
	}

	public int moveCount() {
		return info == null ? 0 : info.moves.size();
	}

	/** 0 black, 1 white. */
	public int sideToMove() {
		return moveCount() & 1;
	}

	public PlayerInfo getPlayer(int side) {
		return info.players[side];
	}

	/** (winner+1)*10000 + reason*1000 + margin*2; 0 a draw. */
	public int resultCode() {
		return info.result;
	}

	/** Both sides' clocks after moveIndex moves; -1 gives the live ones. */
	public ClockTick[] getTicks(int moveIndex) {
		int[] t = {info.base, info.base};
		// With a negative index the live remaining times are used, and the loop below runs zero
		// times.
		if (moveIndex < 0) t = info.remTime;
		// Even entries belong to black and odd ones to white; e.g. after 3 moves black's clock is
		// times[2] and white's is times[1], and an index past the recorded times keeps the last
		// known values.
		for (int i = 0; i < moveIndex && i < info.times.size(); ++i) t[i & 1] = info.times.get(i);
		return new ClockTick[] {new ClockTick(t[0], info.inc), new ClockTick(t[1], info.inc)};
	}

	/** The move that led to position moveIndex (-1: the latest), or null before the first. */
	public MoveInfo getMoveInfo(int moveIndex) {
		int n = moveIndex == -1 ? moveCount() : moveIndex;
		// Position n follows move n, so it reads entry n - 1; 0 and counts past the end give null.
		return n < 1 || n > moveCount() ? null : new MoveInfo(info.moves.get(n - 1));
	}

	/** A seated player may report the opponent once the game is over. */
	public boolean canReport() {
		return info.finished && seat >= 0;
	}

	public String getShareSubject(Context context) {
		return GameTypes.displayName(context, info.gtype) + ": " + info.players[0].name + " - "
				+ info.players[1].name;
	}

	/** The players, the moves in notation and the result code. */
	public String getShareText() {
		StringBuilder sb = new StringBuilder();
		for (int c = 0; c < 2; ++c) {
			PlayerInfo p = info.players[c];
			// The rating printed is the one from before the game, cut to an integer.
			sb.append(c == 0 ? "Black: " : "White: ").append(p.name).append(" (").append((int) p.oldR)
					.append(")\n");
		}
		sb.append(String.join(" ", info.moves)).append("\n");
		if (info.finished) sb.append("Result: ").append(info.result).append("\n");
		return sb.toString();
	}
}
