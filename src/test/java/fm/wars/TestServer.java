package fm.wars;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.function.BooleanSupplier;

import fm.wars.gomoku.MyApplication;
import server.GameServer;

/** Starts the game-server stand-in on a free port and points the app at it. */
public final class TestServer {
    public static GameServer start() throws Exception {
        GameServer server = GameServer.start(0);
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
}
