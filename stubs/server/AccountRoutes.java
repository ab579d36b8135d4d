/*
 * Stand-in game server (see GameServer): the account requests. POST, form params, JSON answers.
 *   /account/create name -> {id, name, token}; "ALREADY USED" when the name is taken. The account
 *                   gets a transfer code, which is also its password.
 *   /account/login  code -> {id, name, token}; "invalid transfer code".
 *   /account/settings token -> Settings; /account/settings/save token [gtype bot] [boardStyle]
 *                   [hideOpponentStats] [hideWatchers] -> Settings; /account/profile token profile -> Settings.
 *   /account/user   token -> User; /account/survey token val -> User.
 *   /status         -> {gtypeCounts}: by gtype, 0 while it is under maintenance, else 1.
 */
package server;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

class AccountRoutes {
    static class Login {
        String id, name, token;
    }

    static class Settings {
        Map<String, Integer> bots;
        int boardStyle;
        boolean hideOpponentStats, hideWatchers;
        String password, profile;
    }

    static class User {
        String id, name;
        int boardStyle, survey;
        boolean hideOpponentStats, hideWatchers, blindMode;
    }

    static void register(GameServer s) {
        s.route("/account/create", p -> {
            String name = p.get("name");
            if (s.find(name) != null) throw new GameServer.Failure("ALREADY USED");
            GameServer.Account a = new GameServer.Account();
            int n = s.accounts.size() + 1;
            while (s.accounts.containsKey("" + n)) n++;
            a.id = "" + n;
            a.name = name;
            a.token = UUID.randomUUID().toString();
            a.code = a.password = UUID.randomUUID().toString().substring(0, 8).toUpperCase();
            s.accounts.put(a.id, a);
            return login(a);
        });
        s.route("/account/login", p -> {
            for (GameServer.Account a : s.accounts.values()) {
                if (a.code != null && a.code.equals(p.get("code"))) return login(a);
            }
            throw new GameServer.Failure("invalid transfer code");
        });
        s.route("/account/settings", p -> settings(s.user(p)));
        s.route("/account/settings/save", p -> {
            GameServer.Account a = s.user(p);
            if (p.containsKey("gtype")) a.bots.put(p.get("gtype"), Integer.parseInt(p.get("bot")));
            if (p.containsKey("boardStyle")) a.boardStyle = Integer.parseInt(p.get("boardStyle"));
            if (p.containsKey("hideOpponentStats")) {
                a.hideOpponentStats = Boolean.parseBoolean(p.get("hideOpponentStats"));
            }
            if (p.containsKey("hideWatchers")) a.hideWatchers = Boolean.parseBoolean(p.get("hideWatchers"));
            return settings(a);
        });
        s.route("/account/profile", p -> {
            GameServer.Account a = s.user(p);
            a.profile = p.get("profile");
            return settings(a);
        });
        s.route("/account/user", p -> user(s.user(p)));
        s.route("/account/survey", p -> {
            GameServer.Account a = s.user(p);
            a.survey = Integer.parseInt(p.get("val"));
            return user(a);
        });
        s.route("/status", p -> {
            // A positive count makes the game type available on the time-select screens.
            Map<String, Integer> counts = new HashMap<>();
            for (String gtype : new String[] {"reversi", "reversi1"}) {
                counts.put(gtype, s.maintenance.contains(gtype) ? 0 : 1);
            }
            return Map.of("gtypeCounts", counts);
        });
    }

    static Login login(GameServer.Account a) {
        Login l = new Login();
        l.id = a.id;
        l.name = a.name;
        l.token = a.token;
        return l;
    }

    static Settings settings(GameServer.Account a) {
        Settings r = new Settings();
        r.bots = a.bots;
        r.boardStyle = a.boardStyle;
        r.hideOpponentStats = a.hideOpponentStats;
        r.hideWatchers = a.hideWatchers;
        r.password = a.password;
        r.profile = a.profile;
        return r;
    }

    static User user(GameServer.Account a) {
        User u = new User();
        u.id = a.id;
        u.name = a.name;
        u.boardStyle = a.boardStyle;
        u.survey = a.survey;
        u.hideOpponentStats = a.hideOpponentStats;
        u.hideWatchers = a.hideWatchers;
        u.blindMode = a.blindMode;
        return u;
    }
}
