/*
 * A single shared loader asks the recent-games route for either one user's games of a game type or
 * an attribute's games. It keeps the latest answer in result and then tells every registered
 * listener. Listeners read result from the loader, since the callback passes only the loader, and
 * each new answer replaces the previous one.
 */
package fm.wars.reversi;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/** The latest finished games of a user or of an attribute, for RecentGamesActivity. */
public class GameListLoader {

    public interface GameListListener {
        void onGamesUpdate(GameListLoader loader);
    }

    /** A finished game; finalStatus is "WIN:reason", "LOSE:reason" or "SCORE:n". */
    public static class GameEntry {
        String id, gtype, finalStatus, phrase, id0, id1, name0, name1;
        float rating0, rating1;
        int dan0, dan1, length, ago;

        /**
         * Copies every field one by one, so an entry can be kept apart from the result that later
         * requests replace.
         */
        GameEntry(GameEntry g) {
            id = g.id; gtype = g.gtype; finalStatus = g.finalStatus; phrase = g.phrase;
            id0 = g.id0; id1 = g.id1; name0 = g.name0; name1 = g.name1;
            rating0 = g.rating0; rating1 = g.rating1; dan0 = g.dan0; dan1 = g.dan1;
            length = g.length; ago = g.ago;
        }
    }

    /** userId is the user the games are listed for, null for an attribute. */
    public static class Result {
        String userId;
        GameEntry[] games;
    }

    private static GameListLoader instance;
    private final Set<GameListListener> listeners = new LinkedHashSet<>();
    Result result;

    public static GameListLoader getInstance() {
        // Created on first use and then kept for the life of the process, together with its
        // registered listeners.
        if (instance == null) instance = new GameListLoader();
        return instance;
    }

    public void addListener(GameListListener l) {
        listeners.add(l);
    }

    public void removeListener(GameListListener l) {
        listeners.remove(l);
    }

    public void requestGames(String gtype, String userId) {
        request("gtype", gtype, "id", userId);
    }

    /** attr is "category:name". */
    public void requestGamesByAttr(String attr) {
        request("attr", attr);
    }

    private void request(String... params) {
        ServerSession.request("/games/recent", Result.class, (r, error) -> {
            result = r;
            // Iterates a copy of the listeners, so one may remove itself inside onGamesUpdate
            // without breaking the loop.
            for (GameListListener l : new ArrayList<>(listeners)) l.onGamesUpdate(this);
        }, params);
    }
}
