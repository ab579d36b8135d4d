/*
 * Fetches ranking pages and name searches from the server and passes each answer to the registered
 * listeners. Both kinds of request use the shared request helper. Every answer, whatever it asked
 * for, is stored in the one result field before the listeners run, so a listener reads
 * manager.result rather than a value passed to it.
 */
package fm.wars.reversi;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The shared ranking pages and search results. Each answer replaces result and is reported to
 * the listeners. Pages are zero-based.
 */
public class RankingManager {

    public interface RankingListener {
        void onRankingUpdate(RankingManager manager);
    }

    /** One user row: rating in a game type's ranking, score in the "total" ranking. */
    public static class RankingPage {
        String name;
        float rating;
        int score;
    }

    public static class Result {
        String gtype;
        int page, start, total;
        RankingPage[] users;
    }

    private static RankingManager instance;
    /**
     * LinkedHashSet calls listeners in the order they registered and ignores a second add of the
     * same listener.
     */
    private final Set<RankingListener> listeners = new LinkedHashSet<>();
    Result result;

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

    /** gtype "total" ranks by the score summed over game types; category "opening" by name. */
    public void requestRanking(String gtype, String category, String name, int page) {
        // page is sent as text, so 2 becomes "2"; a null category or name is left out of the
        // request body.
        request("/ranking", "gtype", gtype, "category", category, "name", name, "page", "" + page);
    }

    public void search(String name) {
        request("/search", "name", name);
    }

    private void request(String path, String... params) {
        ServerSession.request(path, Result.class, (r, error) -> {
            result = r;
            // Looping over a copy lets a listener remove itself inside its callback. On a network
            // failure r is null, so result becomes null too.
            for (RankingListener l : new ArrayList<>(listeners)) l.onRankingUpdate(this);
        }, params);
    }
}
