/*
 * Keeps one process-wide game connection. Without a game id it polls the queue route until the
 * server names a game; with one it polls the state route every 500 ms until the game is finished.
 * Every answer passes through answered, which turns errors into listener calls and schedules
 * retries after network failures. update then compares the new state with the previous one to
 * choose which events to fire. The generation counter, raised through stop, makes late answers
 * from an earlier connection be ignored, and the user's actions feed their answers into the same
 * update.
 */
package fm.wars.reversi;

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

/**
 * The live game connection shared by the game screens. It queues for a game or opens one, polls
 * the server's state from the main thread and tells its listeners what changed. The requests are
 * described in stubs/server/GameRoutes.java.
 */
public class GameSession {

    public interface GameListener {
        /** code 1: the server could not be reached. */
        void onDisconnected(GameSession game, int code);
        void onReconnect(GameSession game);
        void onWaiting(GameSession game, String gtype, int waitingNum);
        void onGameStart(GameSession game);
        void onFatalError(GameSession game, String message);
        /** A request has had no answer for STALL_MS. */
        void onStalled(GameSession game);
        void onRefresh(GameSession game);
        /** A move or resignation came after the game had ended. */
        void onGameFinished(GameSession game);
        /** A player left; presence maps each player's id to its "left" value. */
        void onPlayerPresence(Map<String, String> presence);
        void onGameResult(GameSession game);
        /** "life", "user", "version", "frozen:<seconds>" or another server message. */
        void onServerMessage(GameSession game, String message);
        void onWatcherCount(GameSession game, int n);
        void onMaintenance(GameSession game);
        void onTournamentScoreUpdate(GameSession game, Map<String, String> event);
    }

    public static class PlayerInfo {
        public String id, name;
        public float rating, oldR, newR;
        public int dan, oldD, newD, oldW, left;
    }

    public static class MoveRecord {
        public String m;

        MoveRecord(String m) {
            this.m = m;
        }
    }

    /** The server's state answer. times[i] is the mover's remaining ms after move i. */
    public static class GameInfo {
        public String id, gtype, phrase;
        public boolean finished, local;
        public int result, myColor, watchers, base;
        public PlayerInfo[] players;
        public int[] remTime;
        public List<String> moves;
        public List<Integer> times;
        /** A tournament score event that came with the result, or null. */
        public Map<String, String> tourn;
    }

    static class Queued {
        String id;
        int waiting;
    }

    /**
     * A poll waits 500 ms in a game and 1000 ms in the queue. A network failure retries after 2000
     * ms, and a request unanswered after 10000 ms fires onStalled.
     */
    private static final long POLL_MS = 500, RETRY_MS = 2000, STALL_MS = 10000;
    private static final GameSession instance = new GameSession();

    /** -1 watching, else the user's colour. */
    public int myColor = -1;
    public GameInfo info;
    private final Set<GameListener> listeners = new LinkedHashSet<>();
    /**
     * Generated once, because the session is a singleton, and sent with the state and leave
     * requests.
     */
    private final String cid = UUID.randomUUID().toString();
    private Handler handler;
    private String gtype, phrase, gameId;
    /** Raised by connect and leave, so answers to older requests are dropped. */
    private int generation;
    /**
     * failed remembers a network failure so that the next good answer fires onReconnect. sending
     * keeps isMyTurn false while an action awaits its answer. started makes the first compare
     * after onGameStart also fire onRefresh and onWatcherCount.
     */
    private boolean failed, sending, started;

    public static GameSession getInstance() {
        return instance;
    }

    public void addListener(GameListener l) {
        listeners.add(l);
    }

    public void removeListener(GameListener l) {
        listeners.remove(l);
    }

    /** Opens game id (to play or watch), or without one queues for gtype with the phrase. */
    public void connect(String gtype, String id, String phrase) {
        // stop runs first so the previous connection's queued polls are dropped and its answers
        // fail the generation check.
        stop();
        sending = failed = false;
        this.gtype = gtype;
        this.phrase = phrase;
        // An empty id counts as none, so the call queues instead.
        gameId = id == null || id.isEmpty() ? null : id;
        // The old state is kept only when the same game is reopened, so the next answer goes
        // through the change checks instead of onGameStart. Queueing always clears it.
        if (info != null && !info.id.equals(gameId)) {
            info = null;
            myColor = -1;
        }
        poll();
    }

    /** Stops polling and leaves the queue, the game or its watchers. userId is the token's user. */
    public void leave(String gameId, String userId, String token) {
        // Polling stops before the leave request goes out, and that request's answer and error are
        // ignored.
        stop();
        ServerSession.request("/game/leave", Object.class, (r, error) -> {}, "id", gameId,
                "token", token, "cid", cid);
    }

    private void stop() {
        // Raising generation makes every answer still on its way be ignored. The fresh handler is
        // the one that later polls and timers use.
        ++generation;
        if (handler != null) handler.removeCallbacksAndMessages(null);
        handler = new Handler(Looper.getMainLooper());
    }

    private void poll() {
        final int gen = generation;
        // The stall callback is removed as soon as any answer arrives, so onStalled fires only
        // when a request takes more than 10 s.
        final Runnable stall = () -> each(l -> l.onStalled(this));
        handler.postDelayed(stall, STALL_MS);
        if (gameId == null) {
            ServerSession.request("/game/queue", Queued.class, (q, error) -> {
                handler.removeCallbacks(stall);
                if (gen != generation || !answered(error, true)) return;
                // A null id means the user is still waiting. The count goes to onWaiting and the
                // queue is asked again 1 s later.
                if (q.id == null) {
                    each(l -> l.onWaiting(this, gtype, q.waiting));
                    handler.postDelayed(this::poll, POLL_MS * 2);
                } else {
                    // Once matched, the game id is kept and the state route is polled at once, in
                    // the same generation.
                    gameId = q.id;
                    poll();
                }
            }, "token", AppState.token, "gtype", gtype, "phrase", phrase);
        } else {
            ServerSession.request("/game/state", GameInfo.class, (g, error) -> {
                handler.removeCallbacks(stall);
                if (gen != generation || !answered(error, true)) return;
                update(g);
                // A finished game ends the loop, and nothing polls again until connect is called.
                if (!g.finished) handler.postDelayed(this::poll, POLL_MS);
            }, "id", gameId, "token", AppState.token, "cid", cid);
        }
    }

    /**
     * Reports a failed request; true when the answer can be used. A network failure is retried
     * by the poll loop; other errors stop it.
     */
    private boolean answered(String error, boolean polling) {
        // gen is read before any listener runs, because a listener may call connect or leave; if
        // one does, the retry and the answer are both dropped.
        final int gen = generation;
        if ("network".equals(error)) {
            failed = true;
            each(l -> l.onDisconnected(this, 1));
            // Only the poll loop retries. A failed action sent through send is reported but never
            // sent again.
            if (polling && gen == generation) handler.postDelayed(this::poll, RETRY_MS);
            return false;
        }
        if (failed) {
            failed = false;
            each(l -> l.onReconnect(this));
            if (gen != generation) return false;
        }
        if (error == null) return true;
        // After any reconnect event, each error goes to its own callback. An invalid token becomes
        // the message user, and any other text is passed on unchanged.
        if (error.equals("maintenance")) each(l -> l.onMaintenance(this));
        else if (error.equals("finished")) each(l -> l.onGameFinished(this));
        else if (error.equals("no such game")) each(l -> l.onFatalError(this, error));
        else each(l -> l.onServerMessage(this, error.equals("invalid token") ? "user" : error));
        // Any error ends the poll loop, because the poll callbacks return without scheduling
        // another poll.
        return false;
    }

    /** Takes a new state and reports what changed. */
    private void update(GameInfo g) {
        GameInfo old = info;
        info = g;
        myColor = g.myColor;
        // The first state of a connection only fires onGameStart, since there is nothing to
        // compare it with.
        if (old == null) {
            started = true;
            each(l -> l.onGameStart(this));
            return;
        }
        Map<String, String> presence = new HashMap<>();
        boolean gone = false, back = false;
        // presence maps each player's id to its left value. gone is set when a left value grew,
        // for example from 0 to 1, and back is set when one shrank.
        for (int c = 0; c < 2; ++c) {
            presence.put(g.players[c].id, "" + g.players[c].left);
            gone |= g.players[c].left > old.players[c].left;
            back |= g.players[c].left < old.players[c].left;
        }
        // The end of the game fires onGameResult instead of onRefresh, then a tournament event if
        // one came with the result.
        if (g.finished && !old.finished) {
            each(l -> l.onGameResult(this));
            if (g.tourn != null) each(l -> l.onTournamentScoreUpdate(this, g.tourn));
        } else if (started || back || g.moves.size() != old.moves.size()) {
            each(l -> l.onRefresh(this));
        }
        if (gone) each(l -> l.onPlayerPresence(presence));
        if (started || g.watchers != old.watchers) each(l -> l.onWatcherCount(this, g.watchers));
        started = false;
    }

    private void each(Consumer<GameListener> call) {
        // Iterates a copy, so listeners may add or remove themselves during a callback.
        for (GameListener l : new ArrayList<>(listeners)) call.accept(l);
    }

    /** Sends the user's action; the answer is the new state. */
    private void send(String path, String move, int elapsed) {
        final int gen = generation;
        // sending is cleared when any answer arrives, even one from an older generation, and
        // isMyTurn is false until then.
        sending = true;
        ServerSession.request(path, GameInfo.class, (g, error) -> {
            sending = false;
            // polling is false, so a network failure here is reported without scheduling a poll.
            if (gen == generation && answered(error, false)) update(g);
        }, "id", info.id, "token", AppState.token, "move", move, "elapsed", "" + elapsed);
    }

    /** Plays the user's move at column x, row y; elapsed is the ms used on it. */
    public void move(int x, int y, int elapsed) {
        // The colour is taken from the move count, so call this only when the user is to move.
        send("/game/move", BoardState.moveNotation(getTurn(), x, y), elapsed);
    }

    public void pass() {
        send("/game/move", BoardState.passNotation(getTurn()), 0);
    }

    public void resign(int elapsed) {
        send("/game/resign", null, elapsed);
    }

    /** Reports that the user's clock (colour color, the side to move) ran out after elapsed ms. */
    public void timeUp(int color, int elapsed) {
        send("/game/timeup", null, elapsed);
    }

    public boolean isLoaded() {
        return info != null;
    }

    public boolean isMyTurn() {
        return info != null && !info.finished && !sending && myColor == getTurn();
    }

    /** The colour to move: 0 black, 1 white. */
    public int getTurn() {
        // Passes count as moves, so parity alone gives the side: after 3 moves, white is to move.
        return getMoveCount() & 1;
    }

    public int getMoveCount() {
        return info == null ? 0 : info.moves.size();
    }

    /** Both colours' remaining ms after moveIndex moves; -1 gives the latest. */
    public int[] getRemTimes(int moveIndex) {
        // The latest times come straight from the server, and earlier ones are rebuilt from base.
        if (moveIndex < 0) return info.remTime;
        int[] t = {info.base, info.base};
        // Both clocks start at base, and move i sets colour i & 1. For moveIndex 3, black gets
        // times[2] and white gets times[1].
        for (int i = 0; i < moveIndex && i < info.times.size(); ++i) t[i & 1] = info.times.get(i);
        return t;
    }

    /** (winner+1)*10000 + reason*1000 + margin*2; 0 a draw. */
    public int getResult() {
        return info.result;
    }

    public PlayerInfo getPlayer(int color) {
        return info.players[color];
    }

    /** The move that led to position moveIndex (-1: the latest); null for none or a pass. */
    public MoveRecord getMove(int moveIndex) {
        int n = moveIndex == -1 ? getMoveCount() : moveIndex;
        // A moveIndex of 0 or past the end gives null, as does a move whose text ends in pass. A
        // moveIndex of 1 returns the first move.
        if (n < 1 || n > getMoveCount() || info.moves.get(n - 1).endsWith("pass")) return null;
        return new MoveRecord(info.moves.get(n - 1));
    }

    public boolean isLastMove(int moveIndex, int x, int y) {
        MoveRecord m = getMove(moveIndex);
        // The second and third characters are the column letter and the row digit, so a text with
        // c and 4 there matches x 2, y 3.
        return m != null && m.m.charAt(1) - 'a' == x && m.m.charAt(2) - '1' == y;
    }

    public String getKifTitle(Context context) {
        return UiHelper.gameTypeName(context, info.gtype) + ": " + info.players[0].name + " - "
                + info.players[1].name;
    }

    /** The players, the moves in notation and the result code. */
    public String getKifText() {
        StringBuilder sb = new StringBuilder();
        for (int c = 0; c < 2; ++c) {
            PlayerInfo p = info.players[c];
            // Shows the pre-game rating cut to an integer, so 1523.8 is written as 1523.
            sb.append(c == 0 ? "Black: " : "White: ").append(p.name).append(" (")
                    .append((int) p.oldR).append(")\n");
        }
        sb.append(String.join(" ", info.moves)).append("\n");
        // The raw result code is written only once the game is finished.
        if (info.finished) sb.append("Result: ").append(info.result).append("\n");
        return sb.toString();
    }
}
