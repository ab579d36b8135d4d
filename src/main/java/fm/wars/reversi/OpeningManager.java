/*
 * A shared holder, created on first use, for the server's opening statistics. request fetches them
 * and on success replaces openingSet and tells every listener. A failed request keeps the previous
 * set and tells no one.
 */
package fm.wars.reversi;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The openings of finished games by category, as the server counted them. The home screen
 * requests them, so they are here when KakoiListActivity opens.
 */
public class OpeningManager {

    public interface OpeningListener {
        void onOpeningsUpdated(OpeningManager manager);
    }

    /** entries by category; an entry is "attr/name/rating/win/loss/draw/kif". */
    public static class OpeningSet {
        String name, gtype;
        Map<String, String[]> entries;
    }

    private static OpeningManager instance;
    private final Set<OpeningListener> listeners = new LinkedHashSet<>();
    /**
     * Starts as an empty set, so getEntries returns null rather than failing before any answer has
     * arrived.
     */
    OpeningSet openingSet = new OpeningSet();

    public static OpeningManager getInstance() {
        if (instance == null) instance = new OpeningManager();
        return instance;
    }

    public void addListener(OpeningListener l) {
        listeners.add(l);
    }

    public void removeListener(OpeningListener l) {
        listeners.remove(l);
    }

    public void request() {
        ServerSession.request("/openings", OpeningSet.class, (set, error) -> {
            if (error != null) return;
            openingSet = set;
            // Iterates a copy of the listeners, so one may unregister itself during its callback.
            for (OpeningListener l : new ArrayList<>(listeners)) l.onOpeningsUpdated(this);
        });
    }

    /** Null until the openings have arrived. */
    public String[] getEntries(String category) {
        // A category the server did not send also gives null.
        return openingSet.entries == null ? null : openingSet.entries.get(category);
    }
}
