package fm.wars;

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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import fm.wars.gomoku.MyApplication;
import fm.wars.reversi.MainActivity;
import fm.wars.reversi.R;
import fm.wars.reversi.ServerSession;
import server.GameServer;

/** Tournaments through the screens of both folders against the stand-in (issue 5). */
@RunWith(RobolectricTestRunner.class)
public class TournTest {
    private GameServer server;
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    @After
    public void tearDown() {
        closeAll();
        server.stop();
    }

    @Test
    public void creationChecksShowEachMessageInCodeOrder() throws Exception {
        for (Class<? extends Activity> type : List.of(fm.wars.reversi.TournCreateActivity.class,
                fm.wars.gomoku.TournCreateActivity.class)) {
            MainActivity.saveCredentials(MyApplication.getInstance(), null, null, null);
            Activity a = open(type, new Intent());
            assertEquals(text(R.string.fill_required_fields), submit(a, "Spring", "", "24"));
            assertEquals(text(R.string.need_to_login), submit(a, "Spring", "10", "24"));
            login(type.getName());
            assertEquals(text(R.string.tournament_name_length_condition), submit(a, "ab", "10", "24"));
            assertEquals(text(R.string.tournament_name_length_condition), submit(a, "abcdefghijklmnop", "10", "24"));
            assertEquals(text(R.string.tournament_startsIn_condition), submit(a, "Spring", "121", "24"));
            assertEquals(text(R.string.tournament_duration_condition), submit(a, "Spring", "10", "169"));
            assertEquals(text(R.string.tournament_duration_condition), submit(a, "Spring", "10", "1"));
            assertEquals(text(R.string.fill_required_fields), submit(a, "Spring", "10", "x"));
        }
    }

    @Test
    public void createsTournamentsWithDurationInMinutes() throws Exception {
        login("Alice");
        Activity r = open(fm.wars.reversi.TournCreateActivity.class, new Intent());
        submit(r, "Spring", "10", "3");
        TestServer.waitFor(() -> text(R.string.tournament_created_message).equals(message()));
        r.findViewById(R.id.show_tourn_button).performClick();
        assertEquals("1", shadowOf(r).getNextStartedActivity().getStringExtra("id"));

        Activity g = open(fm.wars.gomoku.TournCreateActivity.class, new Intent().putExtra("gtype", "reversi1"));
        RadioGroup group = g.findViewById(R.id.segmented_gtype);
        assertEquals(2, group.getChildCount());
        assertTrue(((RadioButton) group.getChildAt(1)).isChecked());
        submit(g, "Autumn", "0", "168");
        TestServer.waitFor(() -> text(R.string.tournament_created_message).equals(message()));

        Map<?, ?> spring = tourns("reversi").get(0), autumn = tourns("reversi1").get(0);
        assertEquals("Alice", spring.get("owner"));
        assertEquals(3 * 3600, (Double) spring.get("end") - (Double) spring.get("start"), 1);
        assertEquals("Autumn", autumn.get("name"));
        assertEquals(168 * 3600, (Double) autumn.get("end") - (Double) autumn.get("start"), 1);

        MainActivity.saveCredentials(MyApplication.getInstance(), "99", "Ghost", "none");
        submit(g, "Ghost cup", "10", "3");
        TestServer.waitFor(() -> text(R.string.tournament_create_failed).equals(message()));
    }

    @Test
    public void listsTournamentsOfTheGameType() throws Exception {
        login("Alice");
        create("Soon", "10", "120", "0");
        create("Now", "0", "120", "0");
        create("Over", "-300", "120", "1");
        post("/tourn/create", "owner", "Alice", "gtype", "reversi1", "name", "Blitz", "startsIn", "0", "duration", "60");
        Activity a = open(fm.wars.gomoku.TournsListActivity.class, new Intent().putExtra("gtype", "reversi"));
        TextView count = a.findViewById(R.id.num_tourns);
        TestServer.waitFor(() -> "3 tournaments".equals(count.getText().toString()));
        ListView list = ((fm.wars.gomoku.TournsListActivity) a).getListView();
        View over = row(list, 0), soon = row(list, 2);
        assertEquals("Over", textOf(over, R.id.name));
        assertEquals(text(R.string.tournament_owner_is_format, "Alice"), textOf(over, R.id.owner));
        assertEquals(View.VISIBLE, over.findViewById(R.id.style).getVisibility());
        assertEquals(text(R.string.tournament_has_ended), textOf(over, R.id.schedule));
        assertTrue(textOf(row(list, 1), R.id.schedule).startsWith("Ends in"));
        assertTrue(textOf(soon, R.id.schedule).startsWith("Starts in"));
        assertEquals(View.INVISIBLE, soon.findViewById(R.id.style).getVisibility());
        list.performItemClick(soon, 2, 0);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(fm.wars.gomoku.TournActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("id"));
    }

    @Test
    public void pageShowsWindowsOfTenAndEntersBothFolders() throws Exception {
        login("Alice");
        String id = create("Spring", "0", "120", "1");
        for (int i = 0; i < 12; i++) {
            login("P" + i);
            server.find("P" + i).score("reversi").rating = 1500 + i;
            post("/tourn/enter", "id", id, "userName", "P" + i);
        }
        login("Newbie");
        Activity a = open(fm.wars.reversi.TournActivity.class, new Intent().putExtra("id", id));
        TextView info = a.findViewById(R.id.rank_info);
        TestServer.waitFor(() -> text(R.string.ranking_among_format, 12, 1, 10).equals(info.getText().toString()));
        ListView list = ((fm.wars.reversi.TournActivity) a).getListView();
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("P11", textOf(row(list, 0), R.id.name));
        assertEquals("1511", textOf(row(list, 0), R.id.rating));
        assertFalse(a.findViewById(R.id.prev_button).isEnabled());
        a.findViewById(R.id.next_button).performClick();
        TestServer.waitFor(() -> text(R.string.ranking_among_format, 12, 11, 12).equals(info.getText().toString()));
        assertEquals("12.", textOf(row(list, 1), R.id.rank));
        assertFalse(a.findViewById(R.id.next_button).isEnabled());
        a.findViewById(R.id.prev_button).performClick();
        TestServer.waitFor(() -> text(R.string.ranking_among_format, 12, 1, 10).equals(info.getText().toString()));
        list.performItemClick(row(list, 0), 0, 0);
        assertEquals("p11", shadowOf(a).getNextStartedActivity().getStringExtra("id"));

        enter(a, R.string.ranking_among_format, 13);
        closeAll();
        login("Late");
        Activity g = open(fm.wars.gomoku.TournActivity.class, new Intent().putExtra("id", id));
        TextView gInfo = g.findViewById(R.id.rank_info);
        TestServer.waitFor(() -> text(R.string.ranking_among_format, 13, 1, 10).equals(gInfo.getText().toString()));
        assertEquals(View.VISIBLE, g.findViewById(R.id.style).getVisibility());
        enter(g, R.string.ranking_among_format, 14);
    }

    @Test
    public void enterShowsOnlyForLoggedInUsersNotInAnOpenTournament() throws Exception {
        login("Alice");
        String open = create("Spring", "0", "120", "0"), ended = create("Over", "-300", "120", "0");
        post("/tourn/enter", "id", open, "userName", "Alice");
        assertEquals("already entered", post("/tourn/enter", "id", open, "userName", "Alice").get("error"));
        assertEquals("tournament has ended", post("/tourn/enter", "id", ended, "userName", "Alice").get("error"));
        assertEquals(View.INVISIBLE, enterVisibility(open));
        assertEquals(View.INVISIBLE, enterVisibility(ended));
        login("Bob");
        assertEquals(View.VISIBLE, enterVisibility(open));
        MainActivity.saveCredentials(MyApplication.getInstance(), null, null, null);
        assertEquals(View.INVISIBLE, enterVisibility(open));
    }

    @Test
    public void createdTournamentIsListedOpenedEnteredAndCurrent() throws Exception {
        login("Alice");
        Activity c = open(fm.wars.reversi.TournCreateActivity.class, new Intent());
        submit(c, "Spring", "0", "24");
        TestServer.waitFor(() -> text(R.string.tournament_created_message).equals(message()));
        closeAll();
        login("Carol");
        server.find("Carol").score("reversi").rating = 1700;
        login("Bob");
        server.find("Bob").score("reversi").win = 3;
        Activity list = open(fm.wars.gomoku.TournsListActivity.class, new Intent().putExtra("gtype", "reversi"));
        ListView rows = ((fm.wars.gomoku.TournsListActivity) list).getListView();
        TestServer.waitFor(() -> rows.getAdapter().getCount() == 1);
        rows.performItemClick(row(rows, 0), 0, 0);
        Intent page = shadowOf(list).getNextStartedActivity();
        closeAll();
        post("/tourn/enter", "id", page.getStringExtra("id"), "userName", "Carol");
        Activity t = open(fm.wars.gomoku.TournActivity.class, page);
        TestServer.waitFor(() -> t.findViewById(R.id.enter).getVisibility() == View.VISIBLE);
        enter(t, R.string.ranking_among_format, 2);
        closeAll();

        Intent current = new Intent().putExtra("userName", "Bob").putExtra("gtype", "reversi");
        Activity r = open(fm.wars.reversi.CurrentTournActivity.class, current);
        TextView position = r.findViewById(R.id.position);
        TestServer.waitFor(() -> text(R.string.position_among_format, 2, 2).equals(position.getText().toString()));
        assertEquals("Spring", textOf(r.getWindow().getDecorView(), R.id.name));
        assertEquals("1500", textOf(r.getWindow().getDecorView(), R.id.rating));
        assertTrue(textOf(r.getWindow().getDecorView(), R.id.win_loss).startsWith("3 W 0 L 0 D"));
        assertTrue(textOf(r.getWindow().getDecorView(), R.id.schedule).startsWith("Ends in"));
        assertFalse(r.findViewById(R.id.create_button).isEnabled());
        r.findViewById(R.id.forward_button).performClick();
        assertEquals(page.getStringExtra("id"), shadowOf(r).getNextStartedActivity().getStringExtra("id"));
        r.findViewById(R.id.ongoing_button).performClick();
        assertEquals(fm.wars.gomoku.TournsListActivity.class.getName(),
                shadowOf(r).getNextStartedActivity().getComponent().getClassName());
        r.findViewById(R.id.create_button).performClick();
        assertEquals("reversi", shadowOf(r).getNextStartedActivity().getStringExtra("gtype"));
        closeAll();

        login("Dave");
        Activity g = open(fm.wars.gomoku.CurrentTournActivity.class, current.putExtra("userName", "Dave"));
        TextView name = g.findViewById(R.id.name);
        TestServer.waitFor(() -> text(R.string.not_in_tournament).equals(name.getText().toString()));
        assertFalse(g.findViewById(R.id.view_button).isEnabled());
        assertTrue(g.findViewById(R.id.create_button).isEnabled());
    }

    // --- helpers ---

    private Activity open(Class<? extends Activity> type, Intent intent) {
        ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent).setup();
        screens.add(c);
        return c.get();
    }

    private void closeAll() {
        for (ActivityController<? extends Activity> c : screens) c.pause().stop().destroy();
        screens.clear();
    }

    /** Clicks enter, checks the success message, presses OK and waits for the reloaded count. */
    private void enter(Activity a, int format, int count) throws Exception {
        assertEquals(View.VISIBLE, a.findViewById(R.id.enter).getVisibility());
        a.findViewById(R.id.enter).performClick();
        TestServer.waitFor(() -> message() != null && message().startsWith("You entered Spring"));
        Dialog d = ShadowDialog.getLatestDialog();
        (d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((androidx.appcompat.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
        TextView info = a.findViewById(R.id.rank_info);
        TestServer.waitFor(() -> info.getText().toString().startsWith(count + " players"));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.enter).getVisibility());
    }

    private int enterVisibility(String id) throws Exception {
        Activity a = open(fm.wars.reversi.TournActivity.class, new Intent().putExtra("id", id));
        TestServer.waitFor(() -> ((TextView) a.findViewById(R.id.name)).length() > 0);
        closeAll();
        return a.findViewById(R.id.enter).getVisibility();
    }

    private static String submit(Activity a, String name, String startsIn, String hours) {
        ((EditText) a.findViewById(R.id.name)).setText(name);
        ((EditText) a.findViewById(R.id.starts_in)).setText(startsIn);
        ((EditText) a.findViewById(R.id.duration)).setText(hours);
        a.findViewById(R.id.create_button).performClick();
        return message();
    }

    /** The message of the dialog shown last. */
    private static String message() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView t = d == null ? null : d.findViewById(android.R.id.message);
        return t == null ? null : t.getText().toString();
    }

    private static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    private static String textOf(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(int id, Object... args) {
        return MyApplication.getInstance().getString(id, args);
    }

    /** Posts through the app's request helper and waits for the answer. */
    private static Map<?, ?> post(String path, String... keyValues) throws Exception {
        Object[] answer = new Object[1];
        ServerSession.request(path, Map.class, (result, error) -> answer[0] = result, keyValues);
        TestServer.waitFor(() -> answer[0] != null);
        return (Map<?, ?>) answer[0];
    }

    /** Makes an account on the stand-in and logs in as it. */
    private static Map<?, ?> login(String name) throws Exception {
        Map<?, ?> account = post("/account/create", "name", name);
        MainActivity.saveCredentials(MyApplication.getInstance(), (String) account.get("id"), name,
                (String) account.get("token"));
        return account;
    }

    private static String create(String name, String startsIn, String minutes, String style) throws Exception {
        return (String) post("/tourn/create", "owner", "Alice", "gtype", "reversi", "name", name,
                "startsIn", startsIn, "duration", minutes, "style", style).get("id");
    }

    private static List<Map<?, ?>> tourns(String gtype) throws Exception {
        return (List<Map<?, ?>>) post("/tourn/list", "gtype", gtype).get("tourns");
    }
}
