/* Stand-in game server (see GameServer): the list requests. */
package server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import server.GameServer.Account;
import server.GameServer.Game;
import server.GameServer.Score;

class ListRoutes {
    static final int RANKING_PAGE = 20, GAMES_PAGE = 25, RECENT = 50;

    static void register(GameServer s) {
        // A page of the ranking of gtype ("total": see value), or of those who played the opening
        // named "name" when category is "opening".
        s.route("/ranking", p -> {
            String gtype = p.get("gtype");
            String opening = "opening".equals(p.get("category")) ? p.get("name") : null;
            List<Account> ranked = ranked(s, gtype, opening);
            int page = Integer.parseInt(p.get("page")), start = page * RANKING_PAGE;
            List<Map<String, Object>> users = new ArrayList<>();
            for (Account a : GameServer.page(ranked, start, RANKING_PAGE)) users.add(row(a, gtype));
            return Map.of("gtype", gtype, "page", page, "start", start, "total", ranked.size(),
                    "users", users);
        });
        // Players whose name holds "name", ignoring case.
        s.route("/search", p -> {
            List<Map<String, Object>> users = new ArrayList<>();
            for (Account a : s.accounts.values()) {
                if (a.name.toLowerCase().contains(p.get("name").toLowerCase())) {
                    users.add(row(a, "reversi"));
                }
            }
            return Map.of("users", users);
        });
        // A player's standing in gtype, with records by category from the finished games.
        s.route("/user", p -> {
            Account a = s.account(p.get("id"));
            String gtype = p.get("gtype");
            Score sc = a.scores.getOrDefault(gtype, new Score());
            Map<String, int[]> records = new LinkedHashMap<>();
            for (Game g : s.games) {
                int side = g.side(a.id);
                if (!g.finished || !g.gtype.equals(gtype) || side < 0) continue;
                String opp = g.ids[1 - side];
                float mine = g.ratings[side], theirs = g.ratings[1 - side];
                record(records, side == 0 ? "teban/sente" : "teban/gote", g, side);
                // The stand-in's bot has the id "#bot" (GameRoutes).
                record(records, opp.startsWith("#") ? "opp/cpu" : "opp/human", g, side);
                if (theirs != mine) record(records, theirs > mine ? "opp/strong" : "opp/weak", g, side);
            }
            List<String> srecords = new ArrayList<>();
            records.forEach((k, r) -> srecords.add(k + "/" + summary(r)));
            return Map.of("gtype", gtype, "id", a.id, "name", a.name, "rating", sc.rating, "dan", sc.dan,
                    "win", sc.win, "loss", sc.loss, "draw", sc.draw,
                    "rank", ranked(s, gtype, null).indexOf(a) + 1, "srecords", srecords);
        });
        // The latest finished games of the user "id" in gtype, or with the attribute "attr"
        // ("opening:name", among the reversi games, as /openings counts them), newest first.
        s.route("/games/recent", p -> {
            String attr = p.get("attr");
            Account a = attr == null ? s.account(p.get("id")) : null;
            List<Map<String, Object>> games = new ArrayList<>();
            for (int i = s.games.size() - 1; i >= 0 && games.size() < RECENT; i--) {
                Game g = s.games.get(i);
                if (!g.finished) continue;
                if (a != null ? g.gtype.equals(p.get("gtype")) && g.side(a.id) >= 0
                        : g.gtype.equals("reversi") && attr.equals("opening:" + opening(g))) {
                    Map<String, Object> e = entry(g);
                    e.put("finalStatus", finalStatus(g));
                    e.put("ago", (int) ((System.currentTimeMillis() - g.endTime) / 1000));
                    e.put("phrase", g.phrase);
                    games.add(e);
                }
            }
            Map<String, Object> answer = new HashMap<>();
            answer.put("userId", a == null ? null : a.id);
            answer.put("games", games);
            return answer;
        });
        // A page of the games being played in gtype; "length" is their number. Needs a login.
        s.route("/games/live", p -> {
            s.user(p);
            String gtype = p.get("gtype");
            if (s.maintenance.contains(gtype)) throw new GameServer.Failure("maintenance");
            List<Map<String, Object>> playing = new ArrayList<>();
            for (Game g : s.games) {
                if (!g.finished && g.gtype.equals(gtype)) playing.add(entry(g));
            }
            int page = Integer.parseInt(p.get("page")), start = page * GAMES_PAGE;
            return Map.of("gtype", gtype, "page", page, "length", playing.size(), "games",
                    GameServer.page(playing, start, GAMES_PAGE));
        });
        // The openings of the finished reversi games, best rated first. An entry is
        // "opening/name/rating/win/loss/draw/kif": the players' average rating, black's record,
        // and the latest game's id.
        s.route("/openings", p -> {
            Map<String, int[]> records = new LinkedHashMap<>();
            Map<String, String> latest = new HashMap<>();
            for (Game g : s.games) {
                String name = opening(g);
                if (!g.finished || !g.gtype.equals("reversi") || name == null) continue;
                record(records, name, g, 0);
                records.get(name)[0] += (int) g.ratings[1];
                records.get(name)[1]++;
                latest.put(name, g.id);
            }
            List<String> entries = new ArrayList<>();
            records.forEach((k, r) -> entries.add("opening/" + k + "/" + summary(r) + "/" + latest.get(k)));
            entries.sort(Comparator.comparingInt(e -> -Integer.parseInt(e.split("/")[2])));
            return Map.of("name", "reversi", "gtype", "reversi", "entries", Map.of("opening", entries));
        });
        // The logged-in player's total score and position, and the rank in each game type
        // ("gtype:rank,gtype:rank").
        s.route("/records", p -> {
            Account a = s.user(p);
            List<Account> total = ranked(s, "total", null);
            List<String> records = new ArrayList<>();
            for (String gtype : new java.util.TreeSet<>(a.scores.keySet())) {
                int rank = ranked(s, gtype, null).indexOf(a) + 1;
                if (rank > 0) records.add(gtype + ":" + rank);
            }
            return Map.of("name", a.name, "totalScore", (int) value(a, "total"),
                    "totalRank", total.indexOf(a) + 1, "totalNum", total.size(),
                    "records", String.join(",", records));
        });
    }

    /**
     * The players of gtype who have finished a game there (and played the opening, if one is
     * given), best first.
     */
    static List<Account> ranked(GameServer s, String gtype, String opening) {
        List<Account> list = new ArrayList<>();
        for (Account a : s.accounts.values()) {
            if (value(a, gtype) > 0 && (opening == null || played(s, a, gtype, opening))) list.add(a);
        }
        list.sort(Comparator.comparingDouble(a -> -value(a, gtype)));
        return list;
    }

    /**
     * The rating in gtype, or for "total" the sum of the ratings in every game type played;
     * 0 if none was played.
     */
    static float value(Account a, String gtype) {
        float sum = 0;
        for (Map.Entry<String, Score> e : a.scores.entrySet()) {
            Score sc = e.getValue();
            if (sc.win + sc.loss + sc.draw == 0) continue;
            if (e.getKey().equals(gtype)) return sc.rating;
            sum += (int) sc.rating;
        }
        return gtype.equals("total") ? sum : 0;
    }

    static Map<String, Object> row(Account a, String gtype) {
        Map<String, Object> row = new HashMap<>();
        row.put("name", a.name);
        row.put(gtype.equals("total") ? "score" : "rating", gtype.equals("total") ? (int) value(a, gtype)
                : a.scores.getOrDefault(gtype, new Score()).rating);
        return row;
    }

    static boolean played(GameServer s, Account a, String gtype, String opening) {
        for (Game g : s.games) {
            if (g.finished && g.gtype.equals(gtype) && g.side(a.id) >= 0 && opening.equals(opening(g))) {
                return true;
            }
        }
        return false;
    }

    /** Adds a finished game to the record {rating sum, games, win, loss, draw} of side. */
    static void record(Map<String, int[]> records, String key, Game g, int side) {
        int[] r = records.computeIfAbsent(key, k -> new int[5]);
        int winner = g.result / 10000 - 1;
        r[0] += (int) g.ratings[side];
        r[1]++;
        r[winner < 0 ? 4 : winner == side ? 2 : 3]++;
    }

    /** A record as "rating/win/loss/draw", the rating the average. */
    static String summary(int[] r) {
        return r[0] / r[1] + "/" + r[2] + "/" + r[3] + "/" + r[4];
    }

    /**
     * The opening by the first two moves, seen after the board symmetry that takes the first move
     * to f5: white's reply d6 is "perpendicular", f6 "diagonal", f4 "parallel".
     */
    static String opening(Game g) {
        if (g.moves.size() < 2) return null;
        String m0 = g.moves.get(0), m1 = g.moves.get(1);
        int x0 = m0.charAt(1) - 'a', x = m1.charAt(1) - 'a', y = m1.charAt(2) - '1';
        int[] reply = x0 == 4 ? new int[] {y, x} : x0 == 3 ? new int[] {7 - y, 7 - x}
                : x0 == 2 ? new int[] {7 - x, 7 - y} : new int[] {x, y};
        return reply[0] == 3 ? "perpendicular" : reply[1] == 5 ? "diagonal" : "parallel";
    }

    /** The fields that a listed game shows; length is the number of moves. */
    static Map<String, Object> entry(Game g) {
        Map<String, Object> e = new HashMap<>();
        e.put("id", g.id);
        e.put("gtype", g.gtype);
        e.put("length", g.moves.size());
        for (int i = 0; i < 2; i++) {
            e.put("id" + i, g.ids[i]);
            e.put("name" + i, g.names[i]);
            e.put("rating" + i, g.ratings[i]);
            e.put("dan" + i, g.dans[i]);
        }
        return e;
    }

    static final String[] REASONS = {"", "RESIGN", "TIMEUP", "DISCONNECT"};

    /**
     * "SCORE:n" for a count (n > 0 black won by n, < 0 white, 0 draw); otherwise "WIN:reason" when
     * the last mover won, "LOSE:reason" when the side to move won.
     */
    static String finalStatus(Game g) {
        int winner = g.result / 10000 - 1, reason = g.result % 10000 / 1000, margin = g.result % 1000 / 2;
        if (winner < 0) return "SCORE:0";
        if (margin > 0) return "SCORE:" + (winner == 0 ? margin : -margin);
        return (winner == (g.moves.size() & 1 ^ 1) ? "WIN:" : "LOSE:") + REASONS[reason];
    }
}
