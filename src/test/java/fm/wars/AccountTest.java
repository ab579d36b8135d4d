/*
 * Drives the login, transfer-code, web-login and settings screens under Robolectric against a
 * local test game server. It then checks both what the server stored and what the app's several
 * login holders contain. Tests seed accounts through account and use TestServer.waitFor for
 * asynchronous answers, usually by polling the last shown message. Several holders are checked
 * because AccountManager, SessionManager, AppState and ServerSession each keep their own copy of
 * the login or counts, and these must agree.
 */
package fm.wars;

import static fm.wars.TestServer.message;
import static fm.wars.TestServer.server;
import static fm.wars.TestServer.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import fm.wars.gomoku.MyApplication;
import fm.wars.gomoku.QuestAuth;
import fm.wars.gomoku.SessionManager;
import fm.wars.reversi.AccountManager;
import fm.wars.reversi.AppState;
import fm.wars.reversi.LoginActivity;
import fm.wars.reversi.MainActivity;
import fm.wars.reversi.R;
import fm.wars.reversi.ServerSession;
import fm.wars.reversi.SetupActivity;
import server.GameServer;

/** The account jobs of issue 3, through their screens against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The rule sets up the server that the tests reach through the static server field and edit
     * directly.
     */
    @Rule
    public final TestServer stand = new TestServer();

    /** An account stored on the stand-in, logged in on the app when login is set. */
    GameServer.Account account(String name, boolean login) {
        // E.g. "bob" gives id "bob-id", token "bob-token", and transfer code and password
        // "BOB-CODE".
        GameServer.Account a = TestServer.stored(name + "-id", name, name + "-token", login);
        a.code = a.password = name.toUpperCase() + "-CODE";
        return a;
    }

    @Test
    public void createAccountLogsInEverywhere() throws Exception {
        Activity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        a.findViewById(R.id.button_create_account).performClick();
        // This assertion runs at once with no wait, so the blank-name message is expected before
        // any server answer.
        assertEquals(string(R.string.blank), message());
        ((EditText) a.findViewById(R.id.login_name)).setText("alice");
        a.findViewById(R.id.button_create_account).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.waitFor(() -> message().equals(string(R.string.login_success)));
        GameServer.Account stored = server.find("alice");
        // The token saved in preferences must be the one the server issued.
        assertEquals(stored.token, PreferenceManager.getDefaultSharedPreferences(a).getString("token", null));
        a.findViewById(R.id.button_create_account).performClick();
        assertEquals(string(R.string.already_loggedin), message());

        // A restart reads the login back into every holder.
        AccountManager.getInstance().token = SessionManager.getInstance().token = AppState.token = null;
        ServerSession.getInstance().loginName = null;
        MyApplication.getInstance().onCreate();
        assertTrue(AccountManager.getInstance().isLoggedIn() && SessionManager.getInstance().isLoggedIn());
        assertEquals(stored.id, AppState.userId);
        assertEquals("alice", ServerSession.getInstance().loginName);

        // The taken name is refused.
        MainActivity.saveCredentials(a, null, null, null);
        ((EditText) a.findViewById(R.id.login_name)).setText("Alice");
        // Saving null credentials logs out first; "Alice" differs from the stored "alice" only in
        // case, and the server is expected to refuse it as already used.
        a.findViewById(R.id.button_create_account).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.waitFor(() -> message().equals(string(R.string.error_already_used)));
        assertFalse(AppState.isLoggedIn());
    }

    @Test
    public void transferCodeLogsIn() throws Exception {
        GameServer.Account bob = account("bob", false);
        Activity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // This button switches to transfer-code login, where an empty code gets the blank message
        // at once.
        a.findViewById(R.id.already_button).performClick();
        a.findViewById(R.id.login_button).performClick();
        assertEquals(string(R.string.blank), message());
        ((EditText) a.findViewById(R.id.transfer_code)).setText("WRONG");
        a.findViewById(R.id.login_button).performClick();
        // The server's error text is shown as it arrives, not mapped to a resource.
        TestServer.waitFor(() -> message().equals("invalid transfer code"));
        ((EditText) a.findViewById(R.id.transfer_code)).setText(bob.code);
        // The right code, "BOB-CODE", logs bob in and puts the server's token into AppState.
        a.findViewById(R.id.login_button).performClick();
        TestServer.waitFor(() -> message().equals(string(R.string.login_success)));
        assertEquals("bob", SessionManager.getInstance().userName);
        assertEquals(bob.token, AppState.token);
    }

    @Test
    public void webLoginStoresTheUserOnlyOnTheQuestHost() throws Exception {
        QuestAuth q = Robolectric.buildActivity(QuestAuth.class).setup().get();
        WebView web = q.findViewById(R.id.webview);
        assertEquals("https://quest.example/#/quest_auth?locale=" + string(R.string.locale)
                + "&gtype=reversi&os=android", shadowOf(web).getLastLoadedUrl());
        // A bridge call while the page is on another host must change nothing: no login and no
        // activity started.
        web.loadUrl("https://other.example/");
        WebTest.bridge(web, "authenticated", "{\"userId\":\"9\",\"name\":\"eve\",\"token\":\"t9\"}");
        assertFalse(SessionManager.getInstance().isLoggedIn());
        assertNull(shadowOf(q).getNextStartedActivity());

        // The same call, once the page is back on the expected host, stores the name and token and
        // opens MainActivity.
        web.loadUrl("https://quest.example/#/done");
        WebTest.bridge(web, "authenticated", "{\"userId\":\"9\",\"name\":\"eve\",\"token\":\"t9\"}");
        assertEquals("eve", AccountManager.getInstance().userName);
        assertEquals("t9", PreferenceManager.getDefaultSharedPreferences(q).getString("token", null));
        assertEquals(MainActivity.class.getName(), shadowOf(q).getNextStartedActivity().getComponent().getClassName());

        QuestAuth again = Robolectric.buildActivity(QuestAuth.class).setup().get();
        // A new login page carries the stored user id and token in its query.
        assertTrue(shadowOf((WebView) again.findViewById(R.id.webview)).getLastLoadedUrl()
                .contains("?userId=9&token=t9&"));
    }

    @Test
    public void settingsAreLoadedSavedAndReadBack() throws Exception {
        GameServer.Account erin = account("erin", true);
        // The stored bot value -2 for reversi1 must show as the no-bot choice on the screen.
        erin.bots.put("reversi1", -2);
        erin.profile = "hello";
        org.robolectric.android.controller.ActivityController<SetupActivity> setup = Robolectric.buildActivity(SetupActivity.class).setup();
        Activity a = setup.get();
        // The transfer code appearing in the pass field shows that the settings answer has
        // arrived.
        TestServer.waitFor(() -> erin.code.equals(((TextView) a.findViewById(R.id.pass)).getText().toString()));
        assertEquals(R.id.radiobutton_bot_no_reversi1, ((RadioGroup) a.findViewById(R.id.bot_pref_select_reversi1)).getCheckedRadioButtonId());
        assertEquals("hello", ((EditText) a.findViewById(R.id.profileEditText)).getText().toString());

        a.findViewById(R.id.radiobutton_bot_like).performClick();
        a.findViewById(R.id.radiobutton_board_book).performClick();
        a.findViewById(R.id.hide_opponent_stats_checkbox).performClick();
        a.findViewById(R.id.hide_watching_checkbox).performClick();
        // Each click is sent to the server; the wait ends once all four settings are stored there,
        // with the bot liking for reversi stored as 1.
        TestServer.waitFor(() -> erin.hideWatchers && erin.hideOpponentStats && erin.boardStyle == 1
                && Integer.valueOf(1).equals(erin.bots.get("reversi")));
        // AppState mirrors the same choices, and hideRating follows the hide-opponent-stats box.
        assertTrue(AppState.hideRating && AppState.hideWatchers && AppState.stoneStyle == 1);

        // back from another app: the screen still hears the profile answer
        setup.pause().stop().restart().start().resume();
        ((EditText) a.findViewById(R.id.profileEditText)).setText("x".repeat(201));
        // A 201-character profile is submitted first; the wait below passes only when the later
        // short profile is stored and confirmed.
        a.findViewById(R.id.update_profile_button).performClick();
        ((EditText) a.findViewById(R.id.profileEditText)).setText("new profile");
        a.findViewById(R.id.update_profile_button).performClick();
        TestServer.waitFor(() -> message().equals(string(R.string.profile_updated)));
        assertEquals("new profile", erin.profile);

        a.findViewById(R.id.send_password_button).performClick();
        // The transfer code is handed to another app as the plain-text extra.
        assertEquals(erin.code, shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        AccountManager restarted = AccountManager.getInstance();
        // Resetting these fields shows that the second screen does not take its board and hide
        // choices from them; the bot choice is awaited because it arrives asynchronously.
        restarted.boardStyle = 0;
        restarted.hideOpponentStats = restarted.hideWatchers = false;
        Activity b = Robolectric.buildActivity(SetupActivity.class).setup().get();
        assertEquals(R.id.radiobutton_board_book, ((RadioGroup) b.findViewById(R.id.board_stones_pref)).getCheckedRadioButtonId());
        assertTrue(((CheckBox) b.findViewById(R.id.hide_opponent_stats_checkbox)).isChecked()
                && ((CheckBox) b.findViewById(R.id.hide_watching_checkbox)).isChecked());
        TestServer.waitFor(() -> ((RadioGroup) b.findViewById(R.id.bot_pref_select)).getCheckedRadioButtonId() == R.id.radiobutton_bot_like);

        // With the server unreachable, the screen must show the request helper's "network" error
        // and stop its progress indicator.
        TestServer.offline();
        Activity offline = Robolectric.buildActivity(SetupActivity.class).setup().get();
        TestServer.waitFor(() -> message().equals(string(R.string.error_format, "network")));
        assertFalse(TestServer.spinning(offline));
    }

    @Test
    public void bothTimeSelectScreensReadTheStatusCounts() throws Exception {
        server.maintenance.add("reversi");
        // Both count maps are cleared so that the wait below ends only on new status answers.
        ServerSession.getInstance().gtypeCounts = null;
        SessionManager.getInstance().gtypeCounts = null;
        Activity r = Robolectric.buildActivity(fm.wars.reversi.TimeSelectActivity.class).setup().get();
        Activity m = Robolectric.buildActivity(fm.wars.gomoku.TimeSelectActivity.class).setup().get();
        TestServer.waitFor(() -> ServerSession.getInstance().gtypeCounts != null
                && SessionManager.getInstance().gtypeCounts != null);
        // A game type in maintenance is expected to report zero players.
        assertEquals(0, (int) SessionManager.getInstance().gtypeCounts.get("reversi"));
        for (Activity a : new Activity[] {r, m}) {
            // "reversi" is the 5-minute game, so on both screens only the 5-minute button is
            // disabled and only its maintenance label is shown.
            assertFalse(a.findViewById(R.id.button_5min).isEnabled());
            assertTrue(a.findViewById(R.id.button_1min).isEnabled());
            assertEquals(View.VISIBLE, a.findViewById(R.id.maintenance_5m).getVisibility());
            assertEquals(View.INVISIBLE, a.findViewById(R.id.maintenance_1m).getVisibility());
        }
    }
}
