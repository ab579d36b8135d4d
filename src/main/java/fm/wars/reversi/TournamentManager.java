/*
 * Wraps the tournament calls to the server and sends each answer to the matching listener
 * callback. fetch, load and create store the answer in summary before notifying, so listeners read
 * manager.summary. join gives its answer only to the callback and leaves summary untouched. Every
 * answer passes through answer, so error always reflects the request outcome, and a failed request
 * still yields a non-null summary.
 */
package fm.wars.reversi;

import java.util.ArrayList;
import java.util.List;

/**
 * Tournaments on the server: a user's latest tournament, one tournament's window of entrants,
 * creation and entry. The last answer about a tournament is kept in summary.
 */
public class TournamentManager {

    /** Each screen implements the answers it asks for. */
    public interface TournamentListener {
        /** fetchTournament answered. */
        default void onTournamentChanged(TournamentManager manager) {
        }

        /** loadTournament or createTournament answered. */
        default void onTournamentUpdate(TournamentManager manager) {
        }

        /** joinTournament answered, whether it succeeded (summary.error null) or not. */
        default void onTournamentJoined(TournamentManager manager, TournSummary summary) {
        }
    }

    /**
     * A tournament as the server tells it. start and end are the seconds left until it starts and ends
     * (end < 0: ended). users are "name/rating/win/loss/draw/gtype" rows from offset from to to,
     * of n entrants. userName is the entrant asked about, score is theirs ("rating/win/loss/draw")
     * and rank their zero-based place.
     */
    public static class TournSummary {
        public String id, error, gtype, name, userName, score;
        public int style, minR, maxR, n, from, to, rank;
        /**
         * A summary that answer makes after a failure has an empty users array rather than null,
         * so callers can loop over it without a check.
         */
        public String[] users = {};
        public long start, end;
    }

    private static TournamentManager instance;
    private final List<TournamentListener> listeners = new ArrayList<>();
    /**
     * summary is never null: it starts as an empty summary and is replaced only by answer's
     * non-null result.
     */
    public TournSummary summary = new TournSummary();

    public static TournamentManager getInstance() {
        if (instance == null) {
            instance = new TournamentManager();
        }
        return instance;
    }

    public void addListener(TournamentListener listener) {
        // The contains check keeps a screen from being notified twice when it registers again.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(TournamentListener listener) {
        listeners.remove(listener);
    }

    /** The latest tournament of gtype that userName entered. */
    public void fetchTournament(String gtype, String userName) {
        ServerSession.request("/tourn/latest", TournSummary.class, (result, error) -> {
            summary = answer(result, error);
            // The loop walks the live list, so a listener must not add or remove listeners from
            // inside its callback.
            for (TournamentListener l : listeners) l.onTournamentChanged(this);
        }, "gtype", gtype, "userName", userName);
    }

    /** The window of entrants from the row offset from; userName is null when logged out. */
    public void loadTournament(String id, int from, String userName) {
        // from is sent as decimal text, and a null userName is dropped from the request body.
        ServerSession.request("/tourn/page", TournSummary.class, (result, error) -> {
            summary = answer(result, error);
            for (TournamentListener l : listeners) l.onTournamentUpdate(this);
        }, "id", id, "from", String.valueOf(from), "userName", userName);
    }

    /**
     * startsIn and durationMinutes are sent as decimal strings under the keys startsIn and
     * duration, and creator is sent under the key owner.
     */
    public void createTournament(String gtype, String creator, String name, long startsIn, long durationMinutes) {
        ServerSession.request("/tourn/create", TournSummary.class, (result, error) -> {
            summary = answer(result, error);
            for (TournamentListener l : listeners) l.onTournamentUpdate(this);
        }, "gtype", gtype, "owner", creator, "name", name, "startsIn", String.valueOf(startsIn),
                "duration", String.valueOf(durationMinutes));
    }

    public void joinTournament(String id, String userName) {
        ServerSession.request("/tourn/enter", TournSummary.class, (result, error) -> {
            // The result goes only to the callbacks, so summary still describes the tournament
            // last fetched, loaded or created.
            TournSummary s = answer(result, error);
            for (TournamentListener l : listeners) l.onTournamentJoined(this, s);
        }, "id", id, "userName", userName);
    }

    /** The answer, or an empty summary when the request failed; error set either way. */
    private static TournSummary answer(TournSummary result, String error) {
        TournSummary s = result != null ? result : new TournSummary();
        // This overwrites any error field parsed from the body with the request outcome, which
        // ServerSession already took from that field or set to "network".
        s.error = error;
        return s;
    }
}
