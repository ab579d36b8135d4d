package fm.wars;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import fm.wars.gomoku.MyApplication;
import fm.wars.reversi.MainActivity;
import server.GameServer;

/** Starts the game-server stand-in on a free port and points the app at it. */
public final class TestServer {
    private static GameServer server;

    public static GameServer start() throws Exception {
        server = GameServer.start(0);
        PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance()).edit()
                .putString("server_url", "http://localhost:" + server.port()).commit();
        return server;
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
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
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    /** POSTs to the stand-in as a second client would and returns its answer. */
    public static JsonObject post(String path, String... kv) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + server.port() + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                .getAsJsonObject();
    }

    /** A new account with bots off; the app logs in as it when app is set. Returns its token. */
    public static String account(String name, boolean app) throws Exception {
        JsonObject a = post("/account/create", "name", name);
        String token = a.get("token").getAsString();
        post("/account/settings/save", "token", token, "gtype", "reversi", "bot", "-2");
        if (app) MainActivity.saveCredentials(MyApplication.getInstance(), a.get("id").getAsString(), name, token);
        return token;
    }
}
