/*
 * Starts the app's single launcher activity, prints the text on its visible screen and collects
 * its buttons, then clicks each button and builds the activity that click starts. When no
 * server.url system property is set, the test starts a TestServer for itself and stops it at the
 * end. Otherwise it writes that URL under server_url in the default shared preferences before any
 * activity is built, so the screens it opens talk to that server.
 */
package fm.wars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Launches the manifest's launcher activity and prints what its screen shows (the README's start
 * command runs this with -Dserver.url=... against a running stand-in), then opens each screen it
 * links to.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherShowsItsButtonsAndEachOpensItsScreen() throws Exception {
        // server is non-null only when this test started the server itself, and that later decides
        // both whether the preference is written and whether stop is called.
        server.GameServer server = System.getProperty("server.url") == null ? TestServer.start() : null;
        if (server == null) {
            android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                    .edit().putString("server_url", System.getProperty("server.url")).commit();
        }
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("fm.wars.reversi");
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        // Exactly one launcher activity must be declared for package fm.wars.reversi. Its class
        // name is loaded reflectively, so the test never names the home activity directly.
        assertEquals(1, launchers.size());
        Class<? extends Activity> type = Class.forName(launchers.get(0).activityInfo.name)
                .asSubclass(Activity.class);
        Activity home = Robolectric.buildActivity(type).setup().get();
        List<Button> buttons = new ArrayList<>();
        print(home.getWindow().getDecorView(), buttons);
        // Only visible buttons are counted, because print skips hidden subtrees.
        assertEquals(11, buttons.size());
        for (Button button : buttons) {
            button.performClick();
            // getNextStartedActivity pops the intent, so each pass sees only what its own button
            // started. A button that starts nothing gives null and fails at getComponent.
            Intent next = shadowOf(home).getNextStartedActivity();
            Activity screen = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
            assertNotNull(screen.getWindow().getDecorView());
            System.out.println(button.getText() + " -> " + screen.getClass().getName());
        }
        // Only a server started here is stopped; a server named by server.url is left running.
        if (server != null) server.stop();
    }

    /**
     * Depth-first, parent-before-children walk. A view that is not VISIBLE cuts off its whole
     * subtree, so none of its text or buttons count. Buttons are printed in brackets, and a button
     * with empty text is still collected but not printed.
     */
    private static void print(View view, List<Button> buttons) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof Button) buttons.add((Button) view);
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println((view instanceof Button ? "[" : "") + ((TextView) view).getText()
                    + (view instanceof Button ? "]" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), buttons);
            }
        }
    }
}
