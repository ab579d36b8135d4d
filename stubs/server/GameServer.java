/*
 * Stand-in for the game server, which this project does not have. Plain Java on the JDK's HTTP
 * server, all state in memory: it answers the app's requests from the accounts, games and
 * tournaments that clients made. Start it with `java ... server.GameServer <port>`.
 */
package server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class GameServer {

    /** Answers a request with {"error": message}. */
    public static class Failure extends RuntimeException {
        public Failure(String message) {
            super(message);
        }
    }

    public interface Route {
        Object answer(Map<String, String> params) throws Exception;
    }

    /** A player's standing in one game type. */
    public static class Score {
        public float rating = 1500;
        public int dan;
        public int win, loss, draw;

        /** Adds a result: the rating change, and a win, loss or draw (winner -1) for side c. */
        void count(float change, int winner, int c) {
            rating += change;
            if (winner < 0) ++draw;
            else if (winner == c) ++win;
            else ++loss;
        }

        /** "rating/win/loss/draw", the rating rounded. */
        String record() {
            return Math.round(rating) + "/" + win + "/" + loss + "/" + draw;
        }
    }

    public static class Account {
        public String id, name, token, code, password, profile = "";
        public int boardStyle, survey;
        public boolean hideOpponentStats, hideWatchers, blindMode;
        /** Bot preference by gtype: 1 like, 0 default, -2 no. */
        public final Map<String, Integer> bots = new HashMap<>();
        public final Map<String, Score> scores = new HashMap<>();

        public Score score(String gtype) {
            return scores.computeIfAbsent(gtype, g -> new Score());
        }
    }

    /** A game, running or finished. Moves use the app's notation ("Bf5", "Wpass"). */
    public static class Game {
        public String id, gtype, phrase;
        public final String[] ids = new String[2], names = new String[2];
        public final float[] ratings = new float[2];
        public final int[] dans = new int[2];
        public final List<String> moves = new ArrayList<>();
        public boolean finished;
        /** (winner+1)*10000 + reason*1000 + margin*2; 0 draw. */
        public int result;
        public long endTime;

        /** 0 if the player holds black, 1 white, -1 neither. */
        int side(String id) {
            return id.equals(ids[0]) ? 0 : id.equals(ids[1]) ? 1 : -1;
        }
    }

    public final Map<String, Account> accounts = new LinkedHashMap<>();
    public final List<Game> games = new ArrayList<>();
    /** Game types under maintenance (the live-games list answers "maintenance"). */
    public final java.util.Set<String> maintenance = new java.util.HashSet<>();
    public final List<Map<String, String>> reports = new ArrayList<>();
    final List<TournRoutes.Tourn> tourns = new ArrayList<>();
    private final Map<String, Route> routes = new HashMap<>();
    private final Gson gson = new Gson();
    private final HttpServer http;

    public GameServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newFixedThreadPool(4));
        AccountRoutes.register(this);
        ListRoutes.register(this);
        TournRoutes.register(this);
        GameRoutes.register(this);
        StudyRoutes.register(this);
        ReportRoutes.register(this);
    }

    public static GameServer start(int port) throws IOException {
        GameServer server = new GameServer(port);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        GameServer server = start(Integer.parseInt(args[0]));
        System.out.println("game server stand-in on port " + server.port());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public void route(String path, Route route) {
        routes.put(path, route);
    }

    /** The account that the params' token belongs to. */
    public Account user(Map<String, String> params) {
        String token = params.get("token");
        for (Account a : accounts.values()) {
            if (a.token.equals(token)) return a;
        }
        throw new Failure("invalid token");
    }

    /** The account with this id or (case-insensitive) name, or null. */
    public Account find(String idOrName) {
        for (Account a : accounts.values()) {
            if (a.id.equals(idOrName) || a.name.equalsIgnoreCase(idOrName)) return a;
        }
        return null;
    }

    /** Like find, but fails with "no such user". */
    Account account(String idOrName) {
        Account a = find(idOrName);
        if (a == null) throw new Failure("no such user");
        return a;
    }

    /** The Elo change (K = 32) of a player rated mine against theirs, for score 1 win, 0.5 draw, 0 loss. */
    static float elo(float mine, float theirs, float score) {
        return (float) (32 * (score - 1 / (1 + Math.pow(10, (theirs - mine) / 400))));
    }

    /** The items of list from start, at most size of them. */
    static <T> List<T> page(List<T> list, int start, int size) {
        return list.subList(Math.min(start, list.size()), Math.min(start + size, list.size()));
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        Route route = routes.get(exchange.getRequestURI().getPath());
        Object answer;
        int status = 200;
        try {
            if (route == null) {
                status = 404;
                throw new Failure("not found");
            }
            synchronized (this) {
                answer = route.answer(params);
            }
        } catch (Failure e) {
            answer = Map.of("error", e.getMessage());
        } catch (Exception e) {
            status = 500;
            answer = Map.of("error", String.valueOf(e));
        }
        byte[] body = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void parse(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }
}
