/*
 * Drives the tournament screens of both the reversi and gomoku packages with Robolectric against
 * the per-test GameServer: creating, listing, paging, entering and showing the current tournament.
 * Each test logs the app in through TestServer.account or saveCredentials and seeds tournaments or
 * players through direct posts and server fields. It then opens screens with open and polls with
 * TestServer.waitFor until a dialog, label or list shows the server's answer. Every opened screen
 * is kept in screens, so closeAll can pause, stop and destroy it, either mid-test before switching
 * the login and reopening, or after each test. The assertions expect tournament ids to start at 1
 * in each fresh server.
 */
package fm.wars;

import static fm.wars.TestServer.account;
import static fm.wars.TestServer.message;
import static fm.wars.TestServer.post;
import static fm.wars.TestServer.row;
import static fm.wars.TestServer.server;
import static fm.wars.TestServer.string;
import static fm.wars.TestServer.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import fm.wars.gomoku.MyApplication;
import fm.wars.reversi.MainActivity;
import fm.wars.reversi.R;

/** Tournaments through the screens of both folders against the stand-in (issue 5). */
@RunWith(RobolectricTestRunner.class)
public class TournTest {
    /**
     * A fresh server for each test, so accounts and tournament ids start over every time.
     */
    @Rule
    public final TestServer stand = new TestServer();
    /**
     * Controllers, not activities, are kept so that closeAll can take each one through the end of
     * its lifecycle.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @After
    public void tearDown() {
        // Ends every screen the test left open, including those after a failed assertion.
        closeAll();
    }

    @Test
    public void creationChecksShowEachMessageInCodeOrder() throws Exception {
        // The same checks run against both packages' create screens. The credentials are cleared
        // at the start of each pass so the login check is reached.
        for (Class<? extends Activity> type : List.of(fm.wars.reversi.TournCreateActivity.class,
                fm.wars.gomoku.TournCreateActivity.class)) {
            MainActivity.saveCredentials(MyApplication.getInstance(), null, null, null);
            Activity a = open(type, new Intent());
            // submit reads the message right after the click without running the looper, so these
            // failures come from checks made before any request. The order of the calls shows
            // which check wins: an empty start field is reported before the missing login.
            assertEquals(string(R.string.fill_required_fields), submit(a, "Spring", "", "24"));
            assertEquals(string(R.string.need_to_login), submit(a, "Spring", "10", "24"));
            // Logging in only now lets the remaining field checks be reached; each class name
            // gives a separate account per pass.
            account(type.getName(), true);
            // Names of 2 and 16 characters both fail, a start of 121 fails, and durations of 169
            // and 1 hours fail. The next test accepts 3 and 168 hours.
            assertEquals(string(R.string.tournament_name_length_condition), submit(a, "ab", "10", "24"));
            assertEquals(string(R.string.tournament_name_length_condition), submit(a, "abcdefghijklmnop", "10", "24"));
            assertEquals(string(R.string.tournament_startsIn_condition), submit(a, "Spring", "121", "24"));
            assertEquals(string(R.string.tournament_duration_condition), submit(a, "Spring", "10", "169"));
            assertEquals(string(R.string.tournament_duration_condition), submit(a, "Spring", "10", "1"));
            // A non-numeric duration is reported as a missing field, not as a range failure.
            assertEquals(string(R.string.fill_required_fields), submit(a, "Spring", "10", "x"));
        }
    }

    @Test
    public void createsTournamentsWithDurationInMinutes() throws Exception {
        account("Alice", true);
        Activity r = open(fm.wars.reversi.TournCreateActivity.class, new Intent());
        // The duration is typed in hours; the span the server stored is checked below as 3 * 3600
        // seconds.
        submit(r, "Spring", "10", "3");
        TestServer.waitFor(() -> string(R.string.tournament_created_message).equals(message()));
        r.findViewById(R.id.show_tourn_button).performClick();
        r.findViewById(R.id.show_tourn_button).performClick();
        // The started page must carry id 1, the first tournament of this fresh server.
        assertEquals("1", shadowOf(r).getNextStartedActivity().getStringExtra("id"));

        // Opened with gtype reversi1, the gomoku create screen preselects the second of its two
        // game-type buttons.
        Activity g = open(fm.wars.gomoku.TournCreateActivity.class, new Intent().putExtra("gtype", "reversi1"));
        RadioGroup group = g.findViewById(R.id.segmented_gtype);
        assertEquals(2, group.getChildCount());
        assertTrue(((RadioButton) group.getChildAt(1)).isChecked());
        submit(g, "Autumn", "0", "168");
        TestServer.waitFor(() -> string(R.string.tournament_created_message).equals(message()));

        JsonObject spring = tourn("reversi"), autumn = tourn("reversi1");
        assertEquals("Alice", spring.get("owner").getAsString());
        // end and start are compared as doubles with a tolerance of 1 second.
        assertEquals(3 * 3600, spring.get("end").getAsDouble() - spring.get("start").getAsDouble(), 1);
        assertEquals("Autumn", autumn.get("name").getAsString());
        assertEquals(168 * 3600, autumn.get("end").getAsDouble() - autumn.get("start").getAsDouble(), 1);

        // Credentials for an account the server never created pass the local checks, so the
        // failure message only appears after the server's answer, hence the waitFor.
        MainActivity.saveCredentials(MyApplication.getInstance(), "99", "Ghost", "none");
        submit(g, "Ghost cup", "10", "3");
        TestServer.waitFor(() -> string(R.string.tournament_create_failed).equals(message()));
    }

    @Test
    public void listsTournamentsOfTheGameType() throws Exception {
        account("Alice", true);
        // Three reversi tournaments with different starts, and one in gtype reversi1 that must not
        // be counted below.
        create("Soon", "10", "120", "0");
        create("Now", "0", "120", "0");
        // A negative start puts this one far enough in the past to have ended.
        create("Over", "-300", "120", "1");
        post("/tourn/create", "owner", "Alice", "gtype", "reversi1", "name", "Blitz", "startsIn", "0", "duration", "60");
        Activity a = open(fm.wars.gomoku.TournsListActivity.class, new Intent().putExtra("gtype", "reversi"));
        TextView count = a.findViewById(R.id.num_tourns);
        // Three, not four: only the requested reversi gtype is listed.
        TestServer.waitFor(() -> "3 tournaments".equals(count.getText().toString()));
        ListView list = ((fm.wars.gomoku.TournsListActivity) a).getListView();
        // The assertions fix the order: the ended one at 0, the running one at 1 and the upcoming
        // one at 2.
        View over = row(list, 0), soon = row(list, 2);
        assertEquals("Over", text(over, R.id.name));
        assertEquals(string(R.string.tournament_owner_is_format, "Alice"), text(over, R.id.owner));
        // The style marker is shown for style 1, and for style 0 it is INVISIBLE rather than GONE.
        assertEquals(View.VISIBLE, over.findViewById(R.id.style).getVisibility());
        assertEquals(string(R.string.tournament_has_ended), text(over, R.id.schedule));
        assertTrue(text(row(list, 1), R.id.schedule).startsWith("Ends in"));
        assertTrue(text(soon, R.id.schedule).startsWith("Starts in"));
        assertEquals(View.INVISIBLE, soon.findViewById(R.id.style).getVisibility());
        // Clicking the upcoming row opens the gomoku TournActivity with id 1, since that
        // tournament was created first.
        list.performItemClick(soon, 2, 0);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(fm.wars.gomoku.TournActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("id"));
    }

    @Test
    public void pageShowsWindowsOfTenAndEntersBothFolders() throws Exception {
        account("Alice", true);
        String id = create("Spring", "0", "120", "1");
        for (int i = 0; i < 12; i++) {
            account("P" + i, true);
            // Ratings from 1500 to 1511, set straight on the server accounts, make P11 the top
            // entrant and P0 the last.
            server.find("P" + i).score("reversi").rating = 1500 + i;
            post("/tourn/enter", "id", id, "userName", "P" + i);
        }
        account("Newbie", true);
        Activity a = open(fm.wars.reversi.TournActivity.class, new Intent().putExtra("id", id));
        TextView info = a.findViewById(R.id.rank_info);
        // The page shows ten entrants at a time. With 12 entrants, the first window covers 1 to 10
        // and the second covers 11 to 12; the second row of that window is rank 12.
        TestServer.waitFor(() -> string(R.string.ranking_among_format, 12, 1, 10).equals(info.getText().toString()));
        ListView list = ((fm.wars.reversi.TournActivity) a).getListView();
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("P11", text(row(list, 0), R.id.name));
        assertEquals("1511", text(row(list, 0), R.id.rating));
        assertFalse(a.findViewById(R.id.prev_button).isEnabled());
        a.findViewById(R.id.next_button).performClick();
        TestServer.waitFor(() -> string(R.string.ranking_among_format, 12, 11, 12).equals(info.getText().toString()));
        assertEquals("12.", text(row(list, 1), R.id.rank));
        assertFalse(a.findViewById(R.id.next_button).isEnabled());
        a.findViewById(R.id.prev_button).performClick();
        TestServer.waitFor(() -> string(R.string.ranking_among_format, 12, 1, 10).equals(info.getText().toString()));
        list.performItemClick(row(list, 0), 0, 0);
        // The row click passes the id the server holds for that entrant, which is not its shown
        // name.
        assertEquals("p11", shadowOf(a).getNextStartedActivity().getStringExtra("id"));

        // Entering from the reversi page raises the count to 13. A new login then checks that the
        // gomoku page shows the same tournament and can enter it as the 14th.
        enter(a, R.string.ranking_among_format, 13);
        closeAll();
        account("Late", true);
        Activity g = open(fm.wars.gomoku.TournActivity.class, new Intent().putExtra("id", id));
        TextView gInfo = g.findViewById(R.id.rank_info);
        TestServer.waitFor(() -> string(R.string.ranking_among_format, 13, 1, 10).equals(gInfo.getText().toString()));
        assertEquals(View.VISIBLE, g.findViewById(R.id.style).getVisibility());
        enter(g, R.string.ranking_among_format, 14);
    }

    @Test
    public void enterShowsOnlyForLoggedInUsersNotInAnOpenTournament() throws Exception {
        account("Alice", true);
        String open = create("Spring", "0", "120", "0"), ended = create("Over", "-300", "120", "0");
        // Server-side rules: a second entry, and any entry into an ended tournament, come back as
        // an error field in the reply rather than an HTTP failure.
        post("/tourn/enter", "id", open, "userName", "Alice");
        assertEquals("already entered", post("/tourn/enter", "id", open, "userName", "Alice").get("error").getAsString());
        assertEquals("tournament has ended",
                post("/tourn/enter", "id", ended, "userName", "Alice").get("error").getAsString());
        // The owner is already in the open tournament and nobody may join the ended one, so both
        // hide entry. A logged-in non-entrant sees it, and a logged-out app hides it again.
        assertEquals(View.INVISIBLE, enterVisibility(open));
        assertEquals(View.INVISIBLE, enterVisibility(ended));
        account("Bob", true);
        assertEquals(View.VISIBLE, enterVisibility(open));
        MainActivity.saveCredentials(MyApplication.getInstance(), null, null, null);
        assertEquals(View.INVISIBLE, enterVisibility(open));

        // before the page's answer
        CountDownLatch answer = new CountDownLatch(1);
        // The page route is replaced by a handler that blocks on the latch, so the screen is
        // checked while its request is still unanswered; entry must start hidden, not wait for an
        // answer.
        server.route("/tourn/page", p -> {
            answer.await();
            throw new server.GameServer.Failure("no such tournament");
        });
        account("Carl", true);
        Activity a = open(fm.wars.reversi.TournActivity.class, new Intent().putExtra("id", open));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.enter).getVisibility());
        // Releasing the latch lets the blocked server thread finish before the rule stops the
        // server.
        answer.countDown();
    }

    @Test
    public void createdTournamentIsListedOpenedEnteredAndCurrent() throws Exception {
        account("Alice", true);
        Activity c = open(fm.wars.reversi.TournCreateActivity.class, new Intent());
        submit(c, "Spring", "0", "24");
        TestServer.waitFor(() -> string(R.string.tournament_created_message).equals(message()));
        closeAll();
        account("Carol", true);
        // Only the rating of the first account and the win count of the second are set, so the
        // numbers on the current-tournament screen can be checked.
        server.find("Carol").score("reversi").rating = 1700;
        account("Bob", true);
        server.find("Bob").score("reversi").win = 3;
        Activity list = open(fm.wars.gomoku.TournsListActivity.class, new Intent().putExtra("gtype", "reversi"));
        ListView rows = ((fm.wars.gomoku.TournsListActivity) list).getListView();
        TestServer.waitFor(() -> rows.getAdapter().getCount() == 1);
        rows.performItemClick(row(rows, 0), 0, 0);
        // The Intent that the list started is reused to open the page, so the page gets exactly
        // the id the list passed.
        Intent page = shadowOf(list).getNextStartedActivity();
        closeAll();
        post("/tourn/enter", "id", page.getStringExtra("id"), "userName", "Carol");
        // Opened after the other account's entry, so the page starts at one player and entering
        // makes two.
        Activity t = open(fm.wars.gomoku.TournActivity.class, page);
        TestServer.waitFor(() -> t.findViewById(R.id.enter).getVisibility() == View.VISIBLE);
        enter(t, R.string.ranking_among_format, 2);
        closeAll();

        Intent current = new Intent().putExtra("userName", "Bob").putExtra("gtype", "reversi");
        // The current screen takes the user from the Intent and should show position 2 of 2, the
        // stored 3 wins and the default 1500 rating.
        Activity r = open(fm.wars.reversi.CurrentTournActivity.class, current);
        TextView position = r.findViewById(R.id.position);
        TestServer.waitFor(() -> string(R.string.position_among_format, 2, 2).equals(position.getText().toString()));
        assertEquals("Spring", text(r, R.id.name));
        assertEquals("1500", text(r, R.id.rating));
        assertTrue(text(r, R.id.win_loss).startsWith("3 W 0 L 0 D"));
        assertTrue(text(r, R.id.schedule).startsWith("Ends in"));
        // Create is disabled while the user is in a running tournament. performClick runs the
        // listener even on a disabled view, so the click below still starts its screen.
        assertFalse(r.findViewById(R.id.create_button).isEnabled());
        r.findViewById(R.id.forward_button).performClick();
        assertEquals(page.getStringExtra("id"), shadowOf(r).getNextStartedActivity().getStringExtra("id"));
        r.findViewById(R.id.ongoing_button).performClick();
        assertEquals(fm.wars.gomoku.TournsListActivity.class.getName(),
                shadowOf(r).getNextStartedActivity().getComponent().getClassName());
        r.findViewById(R.id.create_button).performClick();
        assertEquals("reversi", shadowOf(r).getNextStartedActivity().getStringExtra("gtype"));
        closeAll();

        account("Dave", true);
        // putExtra changes current in place, so userName now names a user who is in no tournament.
        Activity g = open(fm.wars.gomoku.CurrentTournActivity.class, current.putExtra("userName", "Dave"));
        TextView name = g.findViewById(R.id.name);
        TestServer.waitFor(() -> string(R.string.not_in_tournament).equals(name.getText().toString()));
        assertFalse(g.findViewById(R.id.view_button).isEnabled());
        assertTrue(g.findViewById(R.id.create_button).isEnabled());
        // a page answer while the current-tournament screen is still started
        Activity p = open(fm.wars.gomoku.TournActivity.class, page);
        TestServer.waitFor(() -> text(p, R.id.rank_info).startsWith("2 players"));
        assertEquals(string(R.string.not_in_tournament), name.getText().toString());
    }

    // --- helpers ---

    private Activity open(Class<? extends Activity> type, Intent intent) {
        // setup takes the screen through resume and makes it visible, so its first requests have
        // already been sent when open returns.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent).setup();
        screens.add(c);
        return c.get();
    }

    private void closeAll() {
        // Pause, stop and destroy run in that order, as when a real activity ends; clearing the
        // list keeps a second call from ending the same screens again.
        for (ActivityController<? extends Activity> c : screens) c.pause().stop().destroy();
        screens.clear();
    }

    /** Clicks enter, checks the success message, presses OK and waits for the reloaded count. */
    private void enter(Activity a, int format, int count) throws Exception {
        assertEquals(View.VISIBLE, a.findViewById(R.id.enter).getVisibility());
        a.findViewById(R.id.enter).performClick();
        // The success text is matched by prefix on the tournament name, so this helper only fits
        // tournaments named Spring.
        TestServer.waitFor(() -> message().startsWith("You entered Spring"));
        // Either kind of AlertDialog is accepted for the OK press; any other dialog fails the
        // cast.
        Dialog d = ShadowDialog.getLatestDialog();
        (d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((androidx.appcompat.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
        TextView info = a.findViewById(R.id.rank_info);
        // Waits for the count reloaded after OK; entry must then be hidden, since the user is now
        // in.
        TestServer.waitFor(() -> info.getText().toString().startsWith(count + " players"));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.enter).getVisibility());
    }

    private int enterVisibility(String id) throws Exception {
        Activity a = open(fm.wars.reversi.TournActivity.class, new Intent().putExtra("id", id));
        // A non-empty name shows that the page's answer has arrived. The screen is closed before
        // its visibility is read, and the value set by then stays readable.
        TestServer.waitFor(() -> ((TextView) a.findViewById(R.id.name)).length() > 0);
        closeAll();
        return a.findViewById(R.id.enter).getVisibility();
    }

    private static String submit(Activity a, String name, String startsIn, String hours) {
        ((EditText) a.findViewById(R.id.name)).setText(name);
        ((EditText) a.findViewById(R.id.starts_in)).setText(startsIn);
        ((EditText) a.findViewById(R.id.duration)).setText(hours);
        // message is read straight after the click without running the looper, so only checks made
        // inside the click show up; a server's answer needs waitFor.
        a.findViewById(R.id.create_button).performClick();
        return message();
    }

    private static String create(String name, String startsIn, String minutes, String style) throws Exception {
        // Owner and gtype are fixed; the new id is read from the reply as a string.
        return post("/tourn/create", "owner", "Alice", "gtype", "reversi", "name", name,
                "startsIn", startsIn, "duration", minutes, "style", style).get("id").getAsString();
    }

    /** The newest tournament of the gtype. */
    private static JsonObject tourn(String gtype) throws Exception {
        // get(0) throws when the gtype has no tournament.
        return post("/tourn/list", "gtype", gtype).getAsJsonArray("tourns").get(0).getAsJsonObject();
    }
}
