/*
 * Static login and display values read across the game screens; until something fills them they
 * stay null, false and 0.
 */
package fm.wars.reversi;

/**
 * The login and display settings that GameActivity reads. MainActivity.loadCredentials fills the
 * login, and AccountManager the settings.
 */
public class AppState {
    public static String userId;
    public static String token;
    /** Hides ratings and dans in the user's own unfinished game (AccountManager.hideOpponentStats). */
    public static boolean hideRating;
    public static boolean hideWatchers;
    /** 0 selects the mizu stones (AccountManager.boardStyle). */
    public static int stoneStyle;

    /**
     * A user counts as logged in only when both the id and the token are non-null and non-empty.
     */
    public static boolean isLoggedIn() {
        return userId != null && !userId.isEmpty() && token != null && !token.isEmpty();
    }
}
