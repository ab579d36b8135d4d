/*
 * Runs a GameServer on a port the system picks, once per test, through JUnit's ExternalResource
 * hooks. It writes the server's address into the app's default shared preferences under
 * server_url, so the app under test sends its requests there. The static server field is the
 * shared state: start sets it, after stops it, and every helper that posts or stores accounts
 * reads it, so the helpers only work between before and after. The HTTP helpers act as a second
 * client that builds accounts, games and moves directly. The looper and dialog helpers drive
 * Robolectric's main thread and read what the app shows.
 */
package fm.wars;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import fm.wars.gomoku.Board;
import fm.wars.gomoku.MyApplication;
import fm.wars.reversi.MainActivity;
import server.GameServer;

/**
 * Starts the game-server stand-in on a free port and points the app at it; as a test rule, for
 * each test and stopped after it. Also the client helpers the tests share.
 */
public final class TestServer extends ExternalResource {
    /**
     * Static so the static helpers can reach it; each start call replaces it, and it is null until
     * the first call.
     */
    public static GameServer server;

    public static GameServer start() throws Exception {
        // Port 0 asks the system for any free port, which port() then reports.
        server = GameServer.start(0);
        // commit rather than apply, so the URL is stored before start returns and before any
        // screen opened afterwards reads it.
        PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance()).edit()
                .putString("server_url", "http://localhost:" + server.port()).commit();
        return server;
    }

    @Override
    protected void before() throws Exception {
        start();
    }

    @Override
    protected void after() {
        // Stops only the server; the server_url preference keeps pointing at the closed port until
        // the next start overwrites it.
        server.stop();
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time, not looper time. Each pass runs only the tasks already
        // due on the main looper, without moving its clock, then sleeps so the server's threads
        // can answer. Delayed tasks therefore never fire here; idle is for those.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Runs the main looper with its clock moving until the condition holds (20 s max). */
    public static void idle(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Each pass moves the looper clock forward by 50 ms, so delayed tasks and timers in
            // the app fire. With the 5 ms sleep, 20 s of wall time allows at most about 4000
            // passes, so the looper clock can run far ahead of real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    /** POSTs to the stand-in as a second client would and returns its answer. */
    public static JsonObject post(String path, String... kv) throws Exception {
        StringBuilder body = new StringBuilder();
        // kv holds keys and values in turn. Keys are written raw and only values are URL-encoded;
        // an odd count makes kv[i + 1] throw. For example, post(p, "name", "a b") sends name=a+b.
        for (int i = 0; i < kv.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + server.port() + path).openConnection();
        // setDoOutput makes the request a POST that carries the form body.
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        // Reading the input stream sends the request. A non-2xx reply makes getInputStream throw,
        // so such errors surface as exceptions. A reply that is not a JSON object fails in
        // getAsJsonObject.
        return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                .getAsJsonObject();
    }

    /** A new account with bots off; the app logs in as it when app is set. Returns its token. */
    public static String account(String name, boolean app) throws Exception {
        JsonObject a = post("/account/create", "name", name);
        String token = a.get("token").getAsString();
        // The settings are saved for the reversi game type with the token that the create call
        // returned; the bot value is passed through unchanged.
        post("/account/settings/save", "token", token, "gtype", "reversi", "bot", "-2");
        // Without app, the account exists only on the server and is driven through post; the app's
        // stored login is left as it was.
        if (app) MainActivity.saveCredentials(MyApplication.getInstance(), a.get("id").getAsString(), name, token);
        return token;
    }

    private static JsonObject state(String id, String token) throws Exception {
        return post("/game/state", "id", id, "token", token);
    }

    /** The first legal move of the side to move in the game, in notation. */
    public static String legal(JsonObject state) {
        Board b = new Board();
        for (JsonElement m : state.getAsJsonArray("moves")) b.play(m.getAsString());
        // Replays the move list on a fresh Board. The low bit of turn picks the side to move, so
        // turn 5 gives side 1.
        int side = b.turn & 1;
        // Squares are scanned row by row, so i = 10 is column 2, row 1. A pass is returned only
        // when no square is legal.
        for (int i = 0; i < 64; i++) {
            if (b.canPlace(side, i % 8, i / 8)) return Board.moveText(side, i % 8, i / 8);
        }
        return Board.passText(side);
    }

    /** The client whose turn it is plays its first legal move. */
    public static void move(String id, String token) throws Exception {
        // The state is fetched with the same token just before the move, so the move is worked out
        // from the server's own move list, not a local copy.
        post("/game/move", "id", id, "token", token, "move", legal(state(id, token)), "elapsed", "300");
    }

    /**
     * A reversi game between two test clients, bob and cid, with moves played, then the side to move
     * resigns if resign is set. Returns its id.
     */
    public static String clientGame(int moves, boolean resign) throws Exception {
        // Neither account is saved into the app, so the app's own login is untouched.
        String b = account("bob", false), c = account("cid", false);
        post("/game/queue", "token", b, "gtype", "reversi");
        // Only the second queue reply is read for the game id.
        String id = post("/game/queue", "token", c, "gtype", "reversi").get("id").getAsString();
        // The first account's myColor decides turns: move i is made by it when the parity of i
        // equals bColor. With bColor 1, the other account plays moves 0, 2, 4 and the first
        // account plays 1 and 3.
        int bColor = state(id, b).get("myColor").getAsInt();
        for (int i = 0; i < moves; i++) move(id, (i & 1) == bColor ? b : c);
        // After a given number of moves, the parity of that count is the side to move, so that
        // player resigns. With 3 moves and bColor 1, the first account resigns.
        if (resign) post("/game/resign", "id", id, "token", (moves & 1) == bColor ? b : c, "elapsed", "100");
        return id;
    }

    /** An account put straight into the stand-in's state; the app logs in as it when app is set. */
    public static GameServer.Account stored(String id, String name, String token, boolean app) {
        // Written straight into server.accounts under the id, skipping the create route, so only
        // the four fields set here are filled.
        GameServer.Account a = new GameServer.Account();
        a.id = id;
        a.name = name;
        a.token = token;
        server.accounts.put(id, a);
        if (app) MainActivity.saveCredentials(MyApplication.getInstance(), id, name, token);
        return a;
    }

    /** The message of the dialog shown last, "" when none is showing. */
    public static String message() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dialog that was shown and then dismissed still counts as the latest, hence the
        // isShowing check. A dialog without an android.R.id.message view also gives "".
        TextView m = d == null || !d.isShowing() ? null : d.findViewById(android.R.id.message);
        return m == null ? "" : m.getText().toString();
    }

    /** True while a progress dialog of activity a is showing. */
    public static boolean spinning(Activity a) {
        // The dialog's context is unwrapped one level before it is compared with a, because a
        // Dialog wraps its context in a ContextThemeWrapper. Dismissed dialogs stay in the shown
        // list, hence the isShowing check.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof android.app.ProgressDialog
                && ((android.content.ContextWrapper) d.getContext()).getBaseContext() == a && d.isShowing());
    }

    /** The message of the AlertDialog shown last. */
    public static String alertMessage() {
        // Unlike message, this does not check whether the dialog is still showing.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The text of the activity's TextView id, "" when it has none. */
    public static String text(Activity a, int id) {
        // Searches from the decor view, so views anywhere in the window are found.
        return text(a.getWindow().getDecorView(), id);
    }

    /** The text of the TextView id in v, "" when it has none. */
    public static String text(View v, int id) {
        TextView t = v.findViewById(id);
        return t == null ? "" : t.getText().toString();
    }

    /** Row i of the list, as its adapter makes it. */
    public static View row(ListView list, int i) {
        // Passing null as convertView makes the adapter build a fresh row instead of reusing one,
        // so two calls for the same i give separate views.
        return list.getAdapter().getView(i, null, list);
    }

    /**
     * Formats through the application's resources, so the text matches what the screens show under
     * the same configuration.
     */
    public static String string(int id, Object... args) {
        return MyApplication.getInstance().getString(id, args);
    }

    /** Points the app at a port where no server answers. */
    public static void offline() {
        // Overwrites the URL that start wrote; the next start writes a working URL again.
        android.preference.PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance()).edit()
                .putString("server_url", "http://localhost:1").commit();
    }

    /** Installs a mail app, so that the app's mail Intents have a target. */
    public static void mailApp(Activity a) throws Exception {
        ComponentName mail = new ComponentName("mail.app", "mail.app.Send");
        // The activity has to be registered before a filter can be attached to it.
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        // The default category is needed because implicit intents passed to startActivity only
        // match filters that declare it.
        filter.addDataType("message/rfc822");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(mail, filter);
    }
}
