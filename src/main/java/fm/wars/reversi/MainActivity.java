/*
 * Builds the home screen in code: a scrolling column of buttons, each labelled from LABELS and
 * starting the screen at the same index in SCREENS. Every onStart asks for the openings and the
 * ranking data, so both are loading before their screens open. The static helpers read display
 * metrics, and save the login to the default shared preferences. They then copy that login, with
 * the saved display settings, into AccountManager, AppState, ServerSession and the gomoku
 * SessionManager.
 */
package fm.wars.reversi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import fm.wars.gomoku.ForumActivity;
import fm.wars.gomoku.MiscGamesActivity;
import fm.wars.gomoku.QuestAuth;
import fm.wars.gomoku.SessionManager;
import fm.wars.gomoku.StudyMenuActivity;
import fm.wars.gomoku.SurveyActivity;

/**
 * The home screen: one button for each screen that no other screen starts. It also holds the
 * static helpers for the screen size and the saved login.
 */
public class MainActivity extends Activity {

    /**
     * SCREENS and LABELS are parallel arrays. Entry i of one must match entry i of the other, and
     * LABELS must be at least as long as SCREENS, or onCreate fails on LABELS[i].
     */
    private static final Class<?>[] SCREENS = {
            TimeSelectActivity.class, GamesListActivity.class, KakoiListActivity.class,
            SearchActivity.class, TotalRankingActivity.class, SetupActivity.class,
            StudyMenuActivity.class, MiscGamesActivity.class, ForumActivity.class,
            SurveyActivity.class, QuestAuth.class};
    private static final int[] LABELS = {
            R.string.main_play, R.string.main_games, R.string.main_openings,
            R.string.main_search, R.string.main_total_ranking, R.string.main_setup,
            R.string.main_study, R.string.main_misc_games, R.string.main_forum,
            R.string.main_survey, R.string.main_quest};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < SCREENS.length; i++) {
            // Each pass makes its own final intent, so every click listener captures the intent of
            // its own screen.
            final Intent intent = new Intent(this, SCREENS[i]);
            if (SCREENS[i] == KakoiListActivity.class) {
                // The openings list is the only screen given an extra, category set to opening.
                intent.putExtra("category", "opening");
            }
            Button button = new Button(this);
            button.setText(LABELS[i]);
            button.setOnClickListener(v -> startActivity(intent));
            buttons.addView(button);
        }
        // The ScrollView keeps all eleven buttons reachable on short screens.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(buttons);
        setContentView(scroll);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The openings and the player's records are read at once by the screens that show them.
        OpeningManager.getInstance().request();
        fm.wars.gomoku.RankingManager.getInstance().request();
    }

    /** The screen's density in dots per inch, such as 480. */
    public static float getDensity(Context context) {
        // Returns the dpi bucket, not the scale factor that getScreenWidthDp divides by.
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidthDp(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Pixels are divided by the scale factor and the result is truncated, so 1080 px at
        // density 3.0 gives 360 dp.
        return (int) (metrics.widthPixels / metrics.density);
    }

    /** Saves the login and hands it to every screen's session holder. */
    public static void saveCredentials(Context context, String userId, String userName, String token) {
        // commit writes synchronously, so the loadCredentials call right after it reads the new
        // values.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("userId", userId).putString("userName", userName)
                .putString("token", token).commit();
        loadCredentials(context);
    }

    /** Reads the saved login back into the session holders. */
    public static void loadCredentials(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Missing keys give null, so on a first run every holder gets a null login and
        // AppState.isLoggedIn returns false.
        String userId = prefs.getString("userId", null);
        String userName = prefs.getString("userName", null);
        String token = prefs.getString("token", null);
        AccountManager account = AccountManager.getInstance();
        account.userId = userId;
        account.userName = userName;
        account.token = token;
        // Display settings that were never saved default to board style 0 with both hide options
        // off.
        account.boardStyle = prefs.getInt("boardStyle", 0);
        account.hideOpponentStats = prefs.getBoolean("hideOpponentStats", false);
        account.hideWatchers = prefs.getBoolean("hideWatchers", false);
        account.share();
        // AppState receives only the id and the token here; its display fields are not set in this
        // method.
        AppState.userId = userId;
        AppState.token = token;
        // Four holders get the same login, so a change made through this method keeps them in
        // step.
        ServerSession.getInstance().loginName = userName;
        SessionManager session = SessionManager.getInstance();
        session.userId = userId;
        session.userName = userName;
        session.token = token;
    }
}
