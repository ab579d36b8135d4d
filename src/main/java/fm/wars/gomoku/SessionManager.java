/*
 * A process-wide holder of the login (userId, userName, token), the user's display settings and
 * the server's per-gtype player counts, with listeners told of changes. The login comes in through
 * setUser. Display settings come from the answers to refreshUser and setSurveyValue, and also from
 * AccountManager.share, which writes these fields directly. Each addListener call asks /status,
 * and the answer goes to every listener, not only the new one. The listener set is copied before
 * each notification, so a callback may add or remove listeners.
 */
package fm.wars.gomoku;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import fm.wars.reversi.ServerSession;

/**
 * The logged-in user of the gomoku-folder screens (fm.wars.reversi.MainActivity.loadCredentials
 * fills the login), the user's display settings, and the server status.
 */
public class SessionManager {

	/** Session callbacks; implementers override only the ones they need. */
	public interface Listener {
		default void onLoginStarted(SessionManager m) {}
		default void onLoginSucceeded(SessionManager m) {}
		default void onLoginFailed(SessionManager m, String reason) {}
		default void onLogoutStarted(SessionManager m) {}
		/** gtypeCounts changed. */
		default void onManagerUpdated(SessionManager m) {}
		default void onUserChanged(SessionManager m, String user) {}
		default void onNetworkChanged(SessionManager m) {}
		default void onMessage(SessionManager m, String type) {}
		default void onSessionRefreshed(SessionManager m) {}
	}

	/** Connection callbacks; implementers override only the ones they need. */
	public interface SessionListener {
		default void onConnected(SessionManager m) {}
		default void onDisconnected(SessionManager m) {}
		default void onPlayerJoined(SessionManager m) {}
		default void onPlayerLeft(SessionManager m) {}
		default void onSessionUpdated(SessionManager m) {}
		default void onStatusChanged(SessionManager m, String status) {}
		default void onErrorReceived(SessionManager m, String error) {}
		default void onMessageReceived(SessionManager m, String message) {}
		default void onRefresh(SessionManager m) {}
	}

	/** The server's answer about the user. */
	static class User {
		String name;
		int boardStyle, survey;
		boolean hideOpponentStats, hideWatchers, blindMode;
	}

	private static final SessionManager instance = new SessionManager();
	/**
	 * Insertion-ordered; adding the same listener twice keeps one entry.
	 */
	private final Set<Listener> listeners = new LinkedHashSet<>();

	public String userId, userName, token;
	/** 0 selects the mizu stones. */
	public int theme;
	/** Hides the opponent's rank, rating and (blindMode) name in an unfinished game. */
	public boolean hideRating, blindMode, hideWatchers;
	public int surveyValue;
	/** Players waiting or playing by gtype; null until the first status answer. */
	public Map<String, Integer> gtypeCounts;

	public static SessionManager getInstance() {
		return instance;
	}

	public boolean isLoggedIn() {
		// Both must be non-empty; TextUtils.isEmpty treats null and "" alike.
		return !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(token);
	}

	/** The solving quota: the problems between two interstitials, none without a login. */
	public int getSolvingQuota(String gtype) {
		return isLoggedIn() ? Config.adInterval(gtype) : 0;
	}

	/** Sets the user in memory; notify tells the listeners. MainActivity.saveCredentials saves it. */
	public void setUser(String userId, String name, String token, boolean notify) {
		this.userId = userId;
		this.userName = name;
		this.token = token;
		if (notify) {
			// Each listener gets onLoginSucceeded, then onUserChanged, before the next listener is
			// called.
			for (Listener l : new ArrayList<>(listeners)) {
				l.onLoginSucceeded(this);
				l.onUserChanged(this, name);
			}
		}
	}

	/** Adds the listener and asks the server for its status, reported by onManagerUpdated. */
	public void addListener(Listener listener) {
		listeners.add(listener);
		// Sent without a token. The answer replaces gtypeCounts only on success, so an error keeps
		// the previous map, which is null before any success.
		ServerSession.request("/status", ServerSession.Status.class, (r, error) -> {
			if (error == null) gtypeCounts = r.gtypeCounts;
			for (Listener l : new ArrayList<>(listeners)) {
				// The error text is passed as the type argument of onMessage.
				if (error != null) l.onMessage(this, error);
				else l.onManagerUpdated(this);
			}
		});
	}

	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	/** Reloads the user from the server. */
	public void refreshUser() {
		// The answer goes through userLoaded, as setSurveyValue's does.
		ServerSession.request("/account/user", User.class, this::userLoaded, "token", token);
	}

	/** Stores the survey answer on the server; refreshUser reads it back. */
	public void setSurveyValue(int value) {
		// Set before the request, so the value is visible at once; a successful answer overwrites
		// it with the server's survey field.
		surveyValue = value;
		ServerSession.request("/account/survey", User.class, this::userLoaded, "token", token,
				"val", "" + value);
	}

	/**
	 * Maps the server's names onto this class's: boardStyle to theme, hideOpponentStats to
	 * hideRating, survey to surveyValue. On error no field changes and listeners get
	 * onLoginFailed, even when the failing call was the survey update.
	 */
	private void userLoaded(User r, String error) {
		if (error == null) {
			userName = r.name;
			theme = r.boardStyle;
			hideRating = r.hideOpponentStats;
			hideWatchers = r.hideWatchers;
			blindMode = r.blindMode;
			surveyValue = r.survey;
		}
		for (Listener l : new ArrayList<>(listeners)) {
			if (error != null) l.onLoginFailed(this, error);
			else l.onSessionRefreshed(this);
		}
	}
}
