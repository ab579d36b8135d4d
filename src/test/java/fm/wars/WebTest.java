/*
 * Checks the WebView screens: the forum URL built from the stored login and its image chooser, the
 * survey page and how its answer reaches the server, and the solving-ranking page opening a user
 * screen. Each test builds an activity with Robolectric and reads the last URL loaded into its
 * webview through the shadow. It plays the page's side by calling the webViewBridge object through
 * reflection, or through the shadow's WebViewClient and WebChromeClient. Work that the app hands
 * to the main thread or the server is awaited with a looper run or TestServer.waitFor.
 */
package fm.wars;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import fm.wars.gomoku.ForumActivity;
import fm.wars.gomoku.MyApplication;
import fm.wars.gomoku.SessionManager;
import fm.wars.gomoku.SolvingRankingActivity;
import fm.wars.gomoku.SurveyActivity;
import fm.wars.reversi.MainActivity;
import fm.wars.reversi.R;
import fm.wars.reversi.UserActivity;
import server.GameServer;

/** The web screens of issue 9: loaded URL, bridge calls and chooser results. */
@RunWith(RobolectricTestRunner.class)
public class WebTest {
    @Rule
    public final TestServer stand = new TestServer();

    /** Calls the page bridge's method as page script would, then runs the main looper. */
    static void bridge(WebView web, String method, String arg) throws Exception {
        // The bridge is looked up by the name it was added under. The method is found by name with
        // a single String parameter, as page script passes strings. setAccessible lets a public
        // method on a non-public class be invoked.
        Object bridge = shadowOf(web).getJavascriptInterface("webViewBridge");
        Method m = bridge.getClass().getMethod(method, String.class);
        m.setAccessible(true);
        m.invoke(bridge, arg);
        // Drains the main looper so that work the bridge method posted has run before the caller
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static WebView web(Activity a) {
        return a.findViewById(R.id.webview);
    }

    String forumUrl(Intent intent) {
        // Builds and sets up a fresh ForumActivity on each call and returns the URL its webview
        // loaded during setup.
        return shadowOf(web(Robolectric.buildActivity(ForumActivity.class, intent).setup().get())).getLastLoadedUrl();
    }

    @Test
    public void forumCarriesTheLoginAndReturnsTheChosenImage() throws Exception {
        String tail = "&locale=" + MyApplication.getInstance().getString(R.string.locale) + "&os=android";
        String base = "https://community.example/#/forums/reversi/threads?";
        // With no stored login, both fields are empty. The test extra changes where the login
        // comes from: 2 gives a fixed pair, and 1 gives empty fields even after credentials are
        // stored.
        assertEquals(base + "userId=&token=" + tail, forumUrl(new Intent()));
        assertEquals(base + "userId=520&token=TEST_TOKEN_PLACEHOLDER" + tail, forumUrl(new Intent().putExtra("test", 2)));
        MainActivity.saveCredentials(MyApplication.getInstance(), "5", "ann", "tok5");
        assertEquals(base + "userId=&token=" + tail, forumUrl(new Intent().putExtra("test", 1)));

        ForumActivity f = Robolectric.buildActivity(ForumActivity.class).setup().get();
        WebView web = web(f);
        // Without the test extra, the stored credentials are sent.
        assertEquals(base + "userId=5&token=tok5" + tail, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getDomStorageEnabled() && web.getSettings().getJavaScriptEnabled());
        assertTrue(f.findViewById(R.id.adView).getLayoutParams().height > 0);

        List<Uri[]> results = new ArrayList<>();
        ValueCallback<Uri[]> page = results::add;
        // Two chooser rounds. An OK result hands the returned data Uri to the page callback, and a
        // cancel hands it null, so results ends with that Uri and then null.
        for (int result : new int[] {Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, page, null));
            ShadowActivity.IntentForResult chooser = shadowOf(f).getNextStartedActivityForResult();
            assertEquals(1, chooser.requestCode);
            assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
            // The result goes back through the chooser's own intent, so it reaches the request
            // that started it.
            shadowOf(f).receiveResult(chooser.intent, result, new Intent().setData(Uri.parse("content://images/1")));
        }
        assertArrayEquals(new Uri[] {Uri.parse("content://images/1")}, results.get(0));
        assertNull(results.get(1));
    }

    @Test
    public void surveyStoresTheAnswerOnTheServer() throws Exception {
        GameServer.Account a = TestServer.stored("7", "sam", "tok7", true);
        // boardStyle 1 is set on the server and theme 0 locally, so the wait below shows the local
        // theme being loaded from the server.
        a.boardStyle = 1;
        SessionManager.getInstance().theme = 0;

        SurveyActivity s = Robolectric.buildActivity(SurveyActivity.class).setup().get();
        WebView web = web(s);
        assertEquals("https://survey.example/#/survey?userId=7&token=tok7&gtype=reversi", shadowOf(web).getLastLoadedUrl());
        TestServer.waitFor(() -> SessionManager.getInstance().theme == 1);

        // URLs on the survey host stay in the webview; any other host is handed off as a VIEW
        // intent.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://survey.example/#/next"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://other.example/x"));
        Intent view = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://other.example/x", view.getDataString());

        // The page sends val as a string in JSON; the server account must end up with the number
        // 3.
        bridge(web, "callbackHandler", "{\"val\":\"3\"}");
        TestServer.waitFor(() -> a.survey == 3);
        // Clearing the local value before the refresh shows that 3 comes back from the server, not
        // from local state.
        SessionManager.getInstance().surveyValue = 0;
        SessionManager.getInstance().refreshUser();
        TestServer.waitFor(() -> SessionManager.getInstance().surveyValue == 3);
    }

    @Test
    public void solvingRankingOpensTheClickedUser() throws Exception {
        SolvingRankingActivity r = Robolectric.buildActivity(SolvingRankingActivity.class).setup().get();
        // The URL carries only the game type and the locale; no login is sent.
        assertEquals("https://ranking.example/#/solving_rating_ranking?gtype=reversi&locale="
                + r.getString(R.string.locale), shadowOf(web(r)).getLastLoadedUrl());
        // A clicked user id from the page opens UserActivity for reversi with that id as a string.
        bridge(web(r), "userClicked", "42");
        Intent user = shadowOf(r).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), user.getComponent().getClassName());
        assertEquals("reversi", user.getStringExtra("gtype"));
        assertEquals("42", user.getStringExtra("id"));
    }
}
