/*
 * Fetches one page of the live games list and keeps the last successful answer in result. start
 * sets the single listener and sends the request, and each answer goes to exactly one of the four
 * callbacks. After removeListener, answers are dropped. reset clears result but does not stop a
 * request already sent.
 */
package fm.wars.reversi;

import android.content.Context;

/** One page of the games being played, fetched for one listener. Pages are zero-based. */
public class GamesFetcher {

    public interface GamesListener {
        void onGamesMaintenance(GamesFetcher fetcher);
        void onSessionRequired(GamesFetcher fetcher);
        void onNetworkError(GamesFetcher fetcher);
        void onGamesLoaded(GamesFetcher fetcher);
    }

    /** A game being played; length is its number of moves. */
    public static class GameSummary {
        String id, gtype, id0, id1, name0, name1;
        float rating0, rating1;
        int dan0, dan1, length;

        /**
         * Copies every field one by one, so an entry can be kept apart from result.
         */
        GameSummary(GameSummary g) {
            id = g.id; gtype = g.gtype; id0 = g.id0; id1 = g.id1; name0 = g.name0; name1 = g.name1;
            rating0 = g.rating0; rating1 = g.rating1; dan0 = g.dan0; dan1 = g.dan1; length = g.length;
        }

        String makeLengthString(Context context) {
            return context.getString(R.string.moves_played, length);
        }
    }

    /** length is the number of games being played, games those of this page. */
    public static class Result {
        String gtype;
        int page, length;
        GameSummary[] games;
    }

    private GamesListener listener;
    Result result;

    public void start(String gtype, int pageIndex, GamesListener l) {
        // The listener is replaced, not added to, so a second caller takes over the answers meant
        // for the first.
        listener = l;
        request(gtype, pageIndex);
    }

    public void removeListener(GamesListener l) {
        // Only the current listener can detach itself; passing any other listener has no effect.
        if (listener == l) listener = null;
    }

    public void reset() {
        result = null;
    }

    /** Needs a login: any other error than maintenance or network asks for one. */
    public void request(String gtype, int pageIndex) {
        ServerSession.request("/games/live", Result.class, (r, error) -> {
            // Answers that arrive after the listener is removed are ignored, and result keeps its
            // old value.
            if (listener == null) return;
            if (error == null) {
                result = r;
                listener.onGamesLoaded(this);
            } else if (error.equals("maintenance")) {
                listener.onGamesMaintenance(this);
            } else if (error.equals("network")) {
                listener.onNetworkError(this);
            } else {
                listener.onSessionRequired(this);
            }
        }, "gtype", gtype, "page", "" + pageIndex, "token", AccountManager.getInstance().token);
    }

    /** Whether userId plays the game gameId of this page. */
    public boolean isPlayerInGame(String userId, String gameId) {
        // result must already be loaded. Only this page's games are searched, so a game on another
        // page gives false.
        for (GameSummary g : result.games) {
            if (g.id.equals(gameId) && (userId.equals(g.id0) || userId.equals(g.id1))) return true;
        }
        return false;
    }
}
