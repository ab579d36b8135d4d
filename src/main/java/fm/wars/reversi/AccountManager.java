/*
 * A singleton that holds the login and display settings, talks to the server for login, account
 * creation, settings and profile, and keeps the search history in the default preferences. Login
 * answers go through loggedIn, settings answers through apply, and every local setting change
 * through save. Both apply and save call keep. keep writes the display settings to preferences and
 * copies them into AppState and SessionManager, so the game screens of both folders see one value.
 * Listeners are notified through fire.
 */
package fm.wars.reversi;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import fm.wars.gomoku.MyApplication;
import fm.wars.gomoku.SessionManager;

/**
 * The account: login, settings kept on the server, and the local search history.
 */
public class AccountManager {

    /** Account callbacks; implementers override only the ones they need. */
    public interface AccountListener {
        default void onSettingsLoaded(AccountManager manager) {}
        default void onProfileUpdated(AccountManager manager) {}
        default void onSettingsError(AccountManager manager, String message) {}
        default void onSettingsLoadError(AccountManager manager, String message) {}
        default void onSettingsSaved(AccountManager manager) {}
        default void onSettingsChanged(AccountManager manager) {}
        default void onSettingsSaveError(AccountManager manager, String message) {}
        default void onAccountChanged(AccountManager manager) {}
        default void onAccountCleared(AccountManager manager) {}
        default void onLoginStarted(AccountManager manager) {}
        default void onLoginSuccess(AccountManager manager) {}
        default void onLoginError(AccountManager manager, String error) {}
        default void onSignupError(AccountManager manager, String error) {}
        default void onTransferCodeError(AccountManager manager, String error) {}
    }

    /** The server's answer to a login or account creation. */
    static class Login {
        String id, name, token;
    }

    /** The server's answer to a settings request. */
    static class Settings {
        Map<String, Integer> bots;
        int boardStyle;
        boolean hideOpponentStats, hideWatchers;
        String password, profile;
    }

    private static final AccountManager instance = new AccountManager();
    /**
     * Insertion-ordered; adding the same listener twice keeps one entry.
     */
    private final Set<AccountListener> listeners = new LinkedHashSet<>();

    public String userId, userName, token;
    /** 0 normal board, 1 book style. */
    public int boardStyle;
    public boolean hideOpponentStats, hideWatchers;
    /** Bot preference of "reversi" and "reversi1": 1 like, 0 default, -2 no. */
    public int[] botPreferences = {0, 0};
    public String password, profile;

    public static AccountManager getInstance() {
        return instance;
    }

    /** Reads the saved login through the given context. */
    public void setContext(Context context) {
        // Delegates to MainActivity, which fills the login from saved data.
        MainActivity.loadCredentials(context);
    }

    public void addListener(AccountListener listener) {
        listeners.add(listener);
    }

    public void removeListener(AccountListener listener) {
        listeners.remove(listener);
    }

    private void fire(java.util.function.Consumer<AccountListener> call) {
        // Iterates over a copy, so a callback may add or remove listeners without breaking the
        // loop.
        for (AccountListener l : new ArrayList<>(listeners)) call.accept(l);
    }

    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(token);
    }

    /** Creates an account with this name; "ALREADY USED" comes back when the name is taken. */
    public void createAccount(String name) {
        // Listeners hear onLoginStarted before the request goes out. A failure gives
        // onSignupError; success takes the same path as a transfer-code login.
        fire(l -> l.onLoginStarted(this));
        ServerSession.request("/account/create", Login.class, (r, error) -> {
            if (error != null) fire(l -> l.onSignupError(this, error));
            else loggedIn(r);
        }, "name", name);
    }

    public void loginWithTransferCode(String code) {
        fire(l -> l.onLoginStarted(this));
        ServerSession.request("/account/login", Login.class, (r, error) -> {
            // A failure gives onLoginError rather than onSignupError, so screens can tell the two
            // cases apart.
            if (error != null) fire(l -> l.onLoginError(this, error));
            else loggedIn(r);
        }, "code", code);
    }

    private void loggedIn(Login r) {
        // Kept in memory only; listeners get onAccountChanged first, then onLoginSuccess.
        userId = r.id;
        userName = r.name;
        token = r.token;
        fire(l -> l.onAccountChanged(this));
        fire(l -> l.onLoginSuccess(this));
    }

    public void loadSettings() {
        // Needs the token from a login. On success apply replaces every setting before
        // onSettingsLoaded.
        ServerSession.request("/account/settings", Settings.class, (r, error) -> {
            if (error != null) fire(l -> l.onSettingsLoadError(this, error));
            else {
                apply(r);
                fire(l -> l.onSettingsLoaded(this));
            }
        }, "token", token);
    }

    public void setBotPreference(String gtype, int code) {
        // Any gtype other than "reversi" writes index 1.
        botPreferences[gtype.equals("reversi") ? 0 : 1] = code;
        // E.g. setBotPreference("reversi1", -2) sends gtype "reversi1", bot "-2" and the token.
        save("gtype", gtype, "bot", "" + code);
    }

    public void setBoardStyle(int style) {
        boardStyle = style;
        save("boardStyle", "" + style);
    }

    public void setHideOpponentStats(boolean hide) {
        hideOpponentStats = hide;
        save("hideOpponentStats", "" + hide);
    }

    public void setHideWatchers(boolean hide) {
        hideWatchers = hide;
        save("hideWatchers", "" + hide);
    }

    /** Stores one changed setting on the server. */
    private void save(String... keyValues) {
        // Local fields, preferences and shared values change before the server answers. A failed
        // save leaves them changed; listeners only get onSettingsSaveError.
        keep();
        fire(l -> l.onSettingsChanged(this));
        // Appends the token pair after the caller's pairs: setBoardStyle(1) sends {"boardStyle",
        // "1", "token", token}.
        String[] params = Arrays.copyOf(keyValues, keyValues.length + 2);
        params[keyValues.length] = "token";
        params[keyValues.length + 1] = token;
        ServerSession.request("/account/settings/save", Settings.class, (r, error) -> {
            if (error != null) fire(l -> l.onSettingsSaveError(this, error));
            else fire(l -> l.onSettingsSaved(this));
        }, params);
    }

    public void updateProfile(String text) {
        // The answer goes through apply, replacing every setting, not only the profile.
        ServerSession.request("/account/profile", Settings.class, (r, error) -> {
            if (error != null) fire(l -> l.onSettingsError(this, error));
            else {
                apply(r);
                fire(l -> l.onProfileUpdated(this));
            }
        }, "token", token, "profile", text);
    }

    private void apply(Settings s) {
        // A game type absent from the map gives 0, the default preference.
        Integer reversi = s.bots.get("reversi"), reversi1 = s.bots.get("reversi1");
        botPreferences = new int[] {reversi == null ? 0 : reversi, reversi1 == null ? 0 : reversi1};
        boardStyle = s.boardStyle;
        hideOpponentStats = s.hideOpponentStats;
        hideWatchers = s.hideWatchers;
        password = s.password;
        profile = s.profile;
        // Stores and shares the loaded values, as a local change does.
        keep();
    }

    /**
     * Keeps the display settings with the saved login, which MainActivity.loadCredentials reads
     * back, and shares them.
     */
    private void keep() {
        // apply() writes asynchronously; the in-memory preferences change at once.
        preferences().edit().putInt("boardStyle", boardStyle)
                .putBoolean("hideOpponentStats", hideOpponentStats).putBoolean("hideWatchers", hideWatchers).apply();
        share();
    }

    /** Hands the display settings to the game screens of both folders. */
    void share() {
        // The receivers name the fields differently: hideOpponentStats becomes hideRating, and
        // boardStyle becomes stoneStyle or theme.
        AppState.hideRating = hideOpponentStats;
        AppState.hideWatchers = hideWatchers;
        AppState.stoneStyle = boardStyle;
        SessionManager session = SessionManager.getInstance();
        session.hideRating = hideOpponentStats;
        session.hideWatchers = hideWatchers;
        session.theme = boardStyle;
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance());
    }

    /** The searched names, latest first, as they were displayed. */
    public List<String> getSearchHistory() {
        String saved = preferences().getString("searchHistory", "");
        // Entries are separated by newlines; an empty stored string gives an empty, mutable list.
        return saved.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(saved.split("\n")));
    }

    public void addSearchHistory(String name) {
        List<String> names = getSearchHistory();
        // A repeated name moves to the front: history [a, b, c] with b added becomes [b, a, c].
        // The list has no size limit.
        names.remove(name);
        names.add(0, name);
        preferences().edit().putString("searchHistory", TextUtils.join("\n", names)).apply();
    }
}
