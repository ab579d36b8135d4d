/*
 * Sends every form-encoded POST the app makes to the game server and brings the parsed JSON back
 * to the main thread; it also tracks the per-game-type player counts from the status call. request
 * builds the body and runs the HTTP exchange on a pooled worker thread. It then posts the result
 * and an error string to the main looper. Adding a listener starts a status request whose answer
 * reaches all current listeners.
 */
package fm.wars.reversi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import fm.wars.gomoku.MyApplication;

/**
 * The connection to the game server: its address, the one request helper that every manager uses,
 * and the server status.
 */
public class ServerSession {

    /** Receives a request's answer on the main thread; error is null on success. */
    public interface Reply<T> {
        void onReply(T result, String error);
    }

    /** Server status callbacks. */
    public interface SessionListener {
        void onSessionConnected(ServerSession session);
        void onSessionError(ServerSession session, String error);
        void onSessionMessage(ServerSession session, String message);
        void onSessionClosed(ServerSession session);
        void onSessionNotice(ServerSession session, String notice);
        void onSessionStateChanged(ServerSession session);
        /** gtypeCounts changed. */
        void onSessionUpdate(ServerSession session);
    }

    /** The server's status answer: players waiting or playing, by gtype. */
    public static class Status {
        public Map<String, Integer> gtypeCounts;
    }

    private static final ServerSession instance = new ServerSession();
    private final Set<SessionListener> listeners = new LinkedHashSet<>();

    /** The logged-in user's name (MainActivity.loadCredentials). */
    public String loginName;
    /** Null until the first status answer. */
    public Map<String, Integer> gtypeCounts;

    public static ServerSession getInstance() {
        return instance;
    }

    public boolean isLoggedIn() {
        return loginName != null && !loginName.isEmpty();
    }

    /** Adds the listener and asks the server for its status, reported by onSessionUpdate. */
    public void addListener(SessionListener listener) {
        listeners.add(listener);
        // Every add starts a new status request, and its answer goes to all listeners, not only
        // the new one; on error gtypeCounts keeps its previous value.
        request("/status", Status.class, (r, error) -> {
            if (error == null) gtypeCounts = r.gtypeCounts;
            // Looping over a copy of the set lets a listener unregister inside its callback.
            for (SessionListener l : new ArrayList<>(listeners)) {
                if (error != null) l.onSessionError(this, error);
                else l.onSessionUpdate(this);
            }
        });
    }

    public void removeListener(SessionListener listener) {
        listeners.remove(listener);
    }

    /**
     * A cached pool starts threads as needed, so requests run in parallel and replies may come
     * back in a different order than they were sent.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final Gson gson = new Gson();

    /** The server's address: the "server_url" preference, or the string resource. */
    public static String serverUrl(Context context) {
        // The preference wins whenever it is set; the string resource is only the default.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("server_url", context.getString(R.string.server_url));
    }

    /**
     * POSTs the key/value pairs to path off the main thread and hands the JSON answer, parsed into
     * type, to reply on the main thread. Null values are left out.
     */
    public static <T> void request(String path, Class<T> type, Reply<T> reply, String... keyValues) {
        // The URL and the main-thread handler are fixed on the caller's thread before the work is
        // queued.
        final String url = serverUrl(MyApplication.getInstance()) + path;
        final Handler main = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            T result = null;
            String error;
            try {
                StringBuilder body = new StringBuilder();
                // Pairs are read two at a time and an unpaired trailing key is ignored; e.g.
                // ("gtype","reversi","name",null,"page","0") gives gtype=reversi&page=0.
                for (int i = 0; i + 1 < keyValues.length; i += 2) {
                    if (keyValues[i + 1] == null) continue;
                    if (body.length() > 0) body.append('&');
                    body.append(URLEncoder.encode(keyValues[i], "UTF-8")).append('=')
                            .append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
                }
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                // Connecting waits up to 5 s and each read up to 20 s; a timeout throws and is
                // reported as the "network" error.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(20000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                // HttpURLConnection throws here for HTTP error statuses, which also ends in the
                // "network" error.
                try (InputStream in = conn.getInputStream()) {
                    byte[] buf = new byte[8192];
                    // read returns -1 at the end of the stream, which stops the loop.
                    for (int n; (n = in.read(buf)) > 0; ) text.write(buf, 0, n);
                }
                // Bytes are decoded only after the whole body is read, so a multi-byte UTF-8
                // character split across two buffers still decodes whole; a body that is not a
                // JSON object throws.
                JsonObject json = JsonParser.parseString(text.toString("UTF-8")).getAsJsonObject();
                result = gson.fromJson(json, type);
                // An "error" field does not stop parsing, so the reply gets both the parsed object
                // and the error text.
                JsonElement e = json.get("error");
                error = e == null || e.isJsonNull() ? null : e.getAsString();
            } catch (Exception e) {
                // Any failure, a JSON parse error included, is reported as "network" with a null
                // result.
                error = "network";
            }
            // The values are copied into final locals because the posted lambda can capture only
            // effectively final variables.
            final T r = result;
            final String err = error;
            main.post(() -> reply.onReply(r, err));
        });
    }
}
