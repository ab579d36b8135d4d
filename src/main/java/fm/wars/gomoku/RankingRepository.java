/*
 * Fetches one page of a ranking from /ranking and keeps it in currentPage of a lazily created
 * singleton. Every listener is notified after each answer.
 */
package fm.wars.gomoku;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import fm.wars.reversi.ServerSession;

/** Pages of a ranking for TotalRankingActivity. Pages are zero-based. */
public class RankingRepository {

	public interface Listener {
		void onRankingLoaded(RankingRepository repository);
	}

	public static class User {
		String name;
		int score;
	}

	public static class Page {
		User[] users;
		int page, start, total;
	}

	private static RankingRepository instance;
	private final Set<Listener> listeners = new LinkedHashSet<>();
	Page currentPage;

	public static RankingRepository getInstance() {
		if (instance == null) instance = new RankingRepository();
		return instance;
	}

	public void addListener(Listener l) {
		listeners.add(l);
	}

	public void removeListener(Listener l) {
		listeners.remove(l);
	}

	/** kind "total" ranks by the score summed over game types. */
	public void request(String kind, String category, String name, int page) {
		ServerSession.request("/ranking", Page.class, (p, error) -> {
			// The error is not checked: currentPage takes whatever page object the callback
			// receives, and listeners are told in either case.
			currentPage = p;
			// A copy of the set is iterated, so a listener may unregister inside its callback.
			for (Listener l : new ArrayList<>(listeners)) l.onRankingLoaded(this);
		}, "gtype", kind, "category", category, "name", name, "page", "" + page);
	}
}
