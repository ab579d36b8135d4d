/*
 * Subclasses TournManager only to get a second instance with its own listener list and info.
 * TournamentListener lets a screen implement a typed onTournamentLoaded. Its default bridge casts
 * the manager, which holds when the listener is registered with a TournamentManager.
 */
package fm.wars.gomoku;

/**
 * The latest tournament of a user, as CurrentTournActivity asks for it: a TournManager of its own,
 * so that its answers reach only the screens listening here, and a tournament page's answers only
 * the screens listening to TournManager.
 */
public class TournamentManager extends TournManager {

	public interface TournamentListener extends TournManager.TournManagerListener {
		void onTournamentLoaded(TournamentManager manager);

		@Override
		default void onTournamentLoaded(TournManager manager) {
			onTournamentLoaded((TournamentManager) manager);
		}
	}

	private static TournamentManager instance;

	public static TournamentManager getInstance() {
		if (instance == null) {
			instance = new TournamentManager();
		}
		return instance;
	}
}
