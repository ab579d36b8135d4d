/* Stand-in game server (see GameServer): the tourn requests. */
package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class TournRoutes {
    /** A tournament. Times are ms since the epoch; entrants' scores are kept by account name. */
    static class Tourn {
        String id, owner, gtype, name;
        int style, minR, maxR;
        long startTime, endTime;
        final Map<String, GameServer.Score> entrants = new LinkedHashMap<>();
    }

    static void register(GameServer s) {
        // create: owner (id or name), gtype, name, style, minR, maxR, startsIn and duration in minutes
        s.route("/tourn/create", p -> {
            Tourn t = new Tourn();
            t.owner = s.account(p.get("owner")).name;
            t.id = String.valueOf(s.tourns.size() + 1);
            t.gtype = p.get("gtype");
            t.name = p.get("name");
            t.style = Integer.parseInt(p.getOrDefault("style", "0"));
            t.minR = Integer.parseInt(p.getOrDefault("minR", "0"));
            t.maxR = Integer.parseInt(p.getOrDefault("maxR", "0"));
            t.startTime = System.currentTimeMillis() + Long.parseLong(p.get("startsIn")) * 60000;
            t.endTime = t.startTime + Long.parseLong(p.get("duration")) * 60000;
            s.tourns.add(t);
            return info(t);
        });
        // list: the tournaments of a gtype, newest first
        s.route("/tourn/list", p -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Tourn t : s.tourns) {
                if (t.gtype.equals(p.get("gtype"))) list.add(0, info(t));
            }
            return Map.of("tourns", list);
        });
        // page: the ranked entrants from the offset "from", 10 at a time; userName is set when the
        // asking user has entered
        s.route("/tourn/page", p -> {
            Tourn t = tourn(s, p.get("id"));
            List<Map.Entry<String, GameServer.Score>> ranked = ranked(t);
            int from = Integer.parseInt(p.get("from")), to = Math.min(from + 10, ranked.size());
            List<String> users = new ArrayList<>();
            for (Map.Entry<String, GameServer.Score> e : GameServer.page(ranked, from, 10)) {
                users.add(e.getKey() + "/" + e.getValue().record() + "/" + t.gtype);
            }
            Map<String, Object> a = info(t);
            a.put("from", from);
            a.put("to", to);
            a.put("users", users);
            GameServer.Account user = s.find(p.get("userName"));
            if (user != null && t.entrants.containsKey(user.name)) a.put("userName", user.name);
            return a;
        });
        // enter: the user joins with their account score for the gtype
        s.route("/tourn/enter", p -> {
            Tourn t = tourn(s, p.get("id"));
            GameServer.Account user = s.account(p.get("userName"));
            if (t.entrants.containsKey(user.name)) throw new GameServer.Failure("already entered");
            if (t.endTime < System.currentTimeMillis()) throw new GameServer.Failure("tournament has ended");
            GameServer.Score from = user.score(t.gtype), c = new GameServer.Score();
            c.rating = from.rating;
            c.win = from.win;
            c.loss = from.loss;
            c.draw = from.draw;
            t.entrants.put(user.name, c);
            return info(t);
        });
        // latest: the last tournament of the gtype that the user entered, with score and rank
        s.route("/tourn/latest", p -> {
            GameServer.Account user = s.account(p.get("userName"));
            for (int i = s.tourns.size() - 1; i >= 0; i--) {
                Tourn t = s.tourns.get(i);
                GameServer.Score c = t.entrants.get(user.name);
                if (c == null || !t.gtype.equals(p.get("gtype"))) continue;
                Map<String, Object> a = info(t);
                a.put("userName", user.name);
                a.put("score", c.record());
                a.put("rank", ranked(t).indexOf(Map.entry(user.name, c)));
                return a;
            }
            throw new GameServer.Failure("not in tournament");
        });
    }

    private static Tourn tourn(GameServer s, String id) {
        for (Tourn t : s.tourns) {
            if (t.id.equals(id)) return t;
        }
        throw new GameServer.Failure("no such tournament");
    }

    /** Entrants by rating, best first. */
    static List<Map.Entry<String, GameServer.Score>> ranked(Tourn t) {
        List<Map.Entry<String, GameServer.Score>> list = new ArrayList<>(t.entrants.entrySet());
        list.sort((a, b) -> Float.compare(b.getValue().rating, a.getValue().rating));
        return list;
    }

    /** What every answer tells of a tournament; start and end are seconds left (end < 0: ended). */
    private static Map<String, Object> info(Tourn t) {
        long now = System.currentTimeMillis();
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("id", t.id);
        a.put("owner", t.owner);
        a.put("gtype", t.gtype);
        a.put("name", t.name);
        a.put("style", t.style);
        a.put("minR", t.minR);
        a.put("maxR", t.maxR);
        a.put("start", Math.floorDiv(t.startTime - now, 1000));
        a.put("end", Math.floorDiv(t.endTime - now, 1000));
        a.put("n", t.entrants.size());
        return a;
    }
}
