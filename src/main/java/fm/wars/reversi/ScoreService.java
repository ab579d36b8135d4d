/*
 * Holds the one user record that screens share. load clears the record and asks the server for the
 * user's stats in one game type. On the main thread it then stores the answer and notifies every
 * listener.
 */
package fm.wars.reversi;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/** The user that UserActivity loaded, read again by UserDetailActivity. */
public class ScoreService {

    public interface ScoreListener {
        void onStatsChanged(ScoreService service);
    }

    /** A user's standing in one game type; srecords are "category/variant/rating/win/loss/draw". */
    public static class UserStats {
        String gtype, id, name;
        float rating;
        int win, loss, draw, rank;
        String[] srecords;
    }

    private static ScoreService instance;
    private final Set<ScoreListener> listeners = new LinkedHashSet<>();
    UserStats user;

    public static ScoreService getInstance() {
        if (instance == null) instance = new ScoreService();
        return instance;
    }

    public void addListener(ScoreListener l) {
        listeners.add(l);
    }

    public void removeListener(ScoreListener l) {
        listeners.remove(l);
    }

    /** Loads user id in gtype; user stays null until a user arrives. */
    public void load(String gtype, String id) {
        user = null;
        ServerSession.request("/user", UserStats.class, (u, error) -> {
            // A server error also leaves user null, so listeners see null both while loading and
            // after a failure; with two loads in flight, whichever answer arrives last stays.
            user = error == null ? u : null;
            for (ScoreListener l : new ArrayList<>(listeners)) l.onStatsChanged(this);
        }, "gtype", gtype, "id", id);
    }
}
