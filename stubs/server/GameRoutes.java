/*
 * Stand-in game server (see GameServer): the live games, for both GameSessions. POST, form params,
 * JSON answers; moves in the app's notation ("Bf5", "Wpass"), times in ms, colour 0 black, 1 white.
 *   /game/queue  token gtype [phrase] [base inc]  -> {id, waiting}. Pairs two players waiting for the
 *                same gtype and phrase (poll again while id is null; waiting = players queued for the
 *                gtype). A player whose bot preference for the gtype (Account.bots) is not -2 (no) gets
 *                the stand-in bot after BOT_WAIT ms. base/inc: time per side and increment per move of
 *                the game this request starts (default 5 min, or 1 min for "...1" gtypes; no increment).
 *   /game/state  id [token] [cid]  -> State: the game, with remTime counted down to now, times[i] the
 *                mover's remaining time after move i, myColor -1 for a watcher. Polling keeps a player
 *                present (left 0 while seen in the last 10 s) and counts cid as a watcher for 10 s. The
 *                bot plays its turn here.
 *   /game/move   id token move elapsed -> State. elapsed is taken off the mover's time, then inc added.
 *   /game/resign id token elapsed; /game/timeup id token elapsed -> State.
 *   /game/leave  [id] [token] [cid] -> {}: leaves the queue, the game (left 1) or the watchers.
 * A game ends when neither side can move, on resign, on time-up, or when the side to move is 5 s past
 * its time (reason 3 if that player has left). result = (winner+1)*10000 + reason*1000 + margin*2,
 * 0 a draw; both Scores are updated (rating by Elo, dan from rating: 1500-1599 is 1, 1400-1499 is -1),
 * and so are the players' scores in running tournaments of the gtype (State.tourn: {id, name,
 * score "rating/win/loss/draw/change", rank "rank/total", rank 0 the best}).
 * Errors: "maintenance" (queueing for a gtype in GameServer.maintenance), "invalid token", "no such game", "not your turn", "illegal move", "finished".
 */
package server;

import fm.wars.gomoku.Board;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

class GameRoutes {
    static final long BOT_WAIT = 2000;

    static class Player {
        String id, name;
        float rating, oldR, newR;
        int dan, oldD, newD, oldW, left;
    }

    static class State {
        String id, gtype, phrase;
        boolean finished;
        int result, myColor = -1, watchers, base, inc;
        Player[] players;
        int[] remTime;
        List<String> moves;
        List<Integer> times;
        Map<String, String> tourn;
    }

    /** A queued player. */
    static class Wait {
        GameServer.Account user;
        String gtype, phrase, id;
        int base, inc;
        long since, seen;
    }

    /** A game's live part. */
    static class Live {
        GameServer.Game game;
        final Board board = new Board();
        final Player[] players = new Player[2];
        final int[] rem = new int[2];
        final long[] seen = new long[2];
        final List<Integer> times = new ArrayList<>();
        final Map<String, Long> watchers = new HashMap<>();
        /** By player id: the tournament score event of the result. */
        final Map<String, Map<String, String>> tourns = new HashMap<>();
        int base, inc;
        long turnStart;
    }

    static void register(GameServer s) {
        Map<String, Wait> queue = new HashMap<>();
        Map<String, Live> lives = new HashMap<>();

        s.route("/game/queue", p -> {
            GameServer.Account a = s.user(p);
            String gtype = p.get("gtype"), phrase = p.getOrDefault("phrase", "");
            if (s.maintenance.contains(gtype)) throw new GameServer.Failure("maintenance");
            long now = System.currentTimeMillis();
            Wait w = queue.get(a.id);
            if (w == null || !w.gtype.equals(gtype) || !w.phrase.equals(phrase)) {
                w = new Wait();
                w.user = a;
                w.gtype = gtype;
                w.phrase = phrase;
                w.since = now;
                int min = gtype.endsWith("1") ? 1 : 5;
                w.base = Integer.parseInt(p.getOrDefault("base", "" + min * 60000));
                w.inc = Integer.parseInt(p.getOrDefault("inc", "0"));
                queue.put(a.id, w);
            }
            w.seen = now;
            for (Wait o : queue.values()) {
                if (w.id != null) break;
                if (o != w && o.id == null && o.gtype.equals(gtype) && o.phrase.equals(phrase)
                        && now - o.seen < 10000) {
                    w.id = o.id = start(s, lives, w, o.user, a);
                }
            }
            if (w.id == null && a.bots.getOrDefault(gtype, 0) != -2 && now - w.since >= BOT_WAIT) {
                w.id = start(s, lives, w, a, bot(s));
            }
            Map<String, Object> answer = new HashMap<>();
            answer.put("id", w.id);
            if (w.id != null) queue.remove(a.id);
            answer.put("waiting", queue.values().stream()
                    .filter(o -> o.id == null && o.gtype.equals(gtype)).count());
            return answer;
        });
        s.route("/game/state", p -> state(s, live(lives, p), p));
        s.route("/game/move", p -> {
            Live l = live(lives, p);
            int color = mover(s, l, p);
            String move = p.get("move");
            int x = move.charAt(1) - 'a', y = move.charAt(2) - '1';
            if (!move.endsWith("pass") && !l.board.canPlace(color, x, y)) {
                throw new GameServer.Failure("illegal move");
            }
            play(s, l, move, Integer.parseInt(p.get("elapsed")));
            return state(s, l, p);
        });
        s.route("/game/resign", p -> lose(s, live(lives, p), p, 1));
        s.route("/game/timeup", p -> lose(s, live(lives, p), p, 2));
        s.route("/game/leave", p -> {
            GameServer.Account a = p.containsKey("token") ? s.user(p) : null;
            if (a != null) queue.remove(a.id);
            Live l = p.containsKey("id") ? lives.get(p.get("id")) : null;
            if (l != null) {
                l.watchers.remove(p.get("cid"));
                int c = a == null ? -1 : l.game.side(a.id);
                if (c >= 0) l.seen[c] = 0;
            }
            return new HashMap<>();
        });
    }

    private static Live live(Map<String, Live> lives, Map<String, String> p) {
        Live l = lives.get(p.get("id"));
        if (l == null) throw new GameServer.Failure("no such game");
        return l;
    }

    /** The stand-in bot's account, made on first use. */
    private static GameServer.Account bot(GameServer s) {
        GameServer.Account bot = s.accounts.get("#bot");
        if (bot == null) {
            bot = new GameServer.Account();
            bot.id = "#bot";
            bot.name = "Bot";
            bot.token = UUID.randomUUID().toString();
            s.accounts.put(bot.id, bot);
        }
        return bot;
    }

    /** Starts a game between a and b, colours drawn at random; returns its id. */
    private static String start(GameServer s, Map<String, Live> lives, Wait w,
                                GameServer.Account a, GameServer.Account b) {
        Live l = new Live();
        GameServer.Game g = l.game = new GameServer.Game();
        g.id = UUID.randomUUID().toString().substring(0, 8);
        g.gtype = w.gtype;
        g.phrase = w.phrase.isEmpty() ? null : w.phrase;
        l.turnStart = System.currentTimeMillis();
        boolean swap = Math.random() < 0.5;
        for (int c = 0; c < 2; ++c) {
            GameServer.Account acc = (c == 0) != swap ? a : b;
            GameServer.Score sc = acc.score(g.gtype);
            Player pl = l.players[c] = new Player();
            g.ids[c] = pl.id = acc.id;
            g.names[c] = pl.name = acc.name;
            g.ratings[c] = pl.rating = pl.oldR = pl.newR = sc.rating;
            g.dans[c] = pl.dan = pl.oldD = pl.newD = sc.dan;
            pl.oldW = sc.win;
            l.rem[c] = w.base;
            l.seen[c] = l.turnStart;
        }
        l.base = w.base;
        l.inc = w.inc;
        s.games.add(g);
        lives.put(g.id, l);
        return g.id;
    }

    /** The requesting player's colour, who must be the one to move in a running game. */
    private static int mover(GameServer s, Live l, Map<String, String> p) {
        GameServer.Account a = s.user(p);
        check(s, l);
        if (l.game.finished) throw new GameServer.Failure("finished");
        int turn = l.game.moves.size() & 1;
        if (!a.id.equals(l.game.ids[turn])) throw new GameServer.Failure("not your turn");
        l.seen[turn] = System.currentTimeMillis();
        return turn;
    }

    /** The requesting player, who must be the one to move, loses by reason (1 resign, 2 time-up). */
    private static State lose(GameServer s, Live l, Map<String, String> p, int reason) {
        int color = mover(s, l, p);
        l.rem[color] -= Integer.parseInt(p.get("elapsed"));
        finish(s, l, 1 - color, reason, 0);
        return state(s, l, p);
    }

    /** Plays the move of the side to move; ends the game on time-up or when neither can move. */
    private static void play(GameServer s, Live l, String move, int elapsed) {
        int color = l.game.moves.size() & 1;
        l.rem[color] -= elapsed;
        if (l.rem[color] <= 0) {
            finish(s, l, 1 - color, 2, 0);
            return;
        }
        l.rem[color] += l.inc;
        l.board.play(move);
        l.game.moves.add(move);
        l.times.add(l.rem[color]);
        l.turnStart = System.currentTimeMillis();
        if (l.board.passState(1 - color) == 0) {
            int diff = l.board.blackCount - l.board.whiteCount;
            finish(s, l, diff > 0 ? 0 : diff < 0 ? 1 : -1, 0, Math.abs(diff));
        }
    }

    /** Ends a game past its time; lets the bot play its turn after half a second. */
    private static void check(GameServer s, Live l) {
        if (l.game.finished) return;
        long now = System.currentTimeMillis();
        int turn = l.game.moves.size() & 1;
        if (l.rem[turn] - (now - l.turnStart) < -5000) {
            finish(s, l, 1 - turn, left(l, turn, now) ? 3 : 2, 0);
        } else if (l.game.ids[turn].equals("#bot") && now - l.turnStart >= 500) {
            String move = Board.passText(turn);
            List<String> legal = new ArrayList<>();
            for (int i = 0; i < 64; ++i) {
                if (l.board.canPlace(turn, i % 8, i / 8)) legal.add(Board.moveText(turn, i % 8, i / 8));
            }
            if (!legal.isEmpty()) move = legal.get((int) (Math.random() * legal.size()));
            play(s, l, move, (int) (now - l.turnStart));
        }
    }

    private static boolean left(Live l, int c, long now) {
        return !l.game.ids[c].equals("#bot") && now - l.seen[c] > 10000;
    }

    /** Sets the result and updates both players' scores. winner -1 is a draw. */
    private static void finish(GameServer s, Live l, int winner, int reason, int margin) {
        GameServer.Game g = l.game;
        g.finished = true;
        g.result = winner < 0 ? 0 : (winner + 1) * 10000 + reason * 1000 + margin * 2;
        g.endTime = System.currentTimeMillis();
        for (int c = 0; c < 2; ++c) {
            GameServer.Score sc = s.accounts.get(g.ids[c]).score(g.gtype);
            float score = winner < 0 ? 0.5f : winner == c ? 1 : 0;
            float change = GameServer.elo(g.ratings[c], g.ratings[1 - c], score);
            sc.count(change, winner, c);
            for (TournRoutes.Tourn t : s.tourns) {
                GameServer.Score e = t.entrants.get(g.names[c]);
                if (e == null || !t.gtype.equals(g.gtype) || t.startTime > g.endTime
                        || t.endTime < g.endTime) continue;
                e.count(change, winner, c);
                Map<String, String> event = new HashMap<>();
                event.put("id", t.id);
                event.put("name", t.name);
                event.put("score", e.record() + "/" + String.format(Locale.US, "%.1f", change));
                event.put("rank", TournRoutes.ranked(t).indexOf(Map.entry(g.names[c], e)) + "/"
                        + t.entrants.size());
                l.tourns.put(g.ids[c], event);
            }
            int d = (int) Math.floor((sc.rating - 1500) / 100);
            sc.dan = d >= 0 ? d + 1 : d;
            l.players[c].newR = sc.rating;
            l.players[c].newD = sc.dan;
        }
    }

    private static State state(GameServer s, Live l, Map<String, String> p) {
        long now = System.currentTimeMillis();
        GameServer.Account a = p.containsKey("token") ? s.user(p) : null;
        GameServer.Game g = l.game;
        State st = new State();
        if (a != null) st.myColor = g.side(a.id);
        if (st.myColor >= 0) l.seen[st.myColor] = now;
        else if (p.containsKey("cid")) l.watchers.put(p.get("cid"), now);
        check(s, l);
        l.watchers.values().removeIf(t -> now - t > 10000);
        st.id = g.id;
        st.gtype = g.gtype;
        st.phrase = g.phrase;
        st.finished = g.finished;
        st.result = g.result;
        st.watchers = l.watchers.size();
        st.base = l.base;
        st.inc = l.inc;
        st.players = l.players;
        for (int c = 0; c < 2; ++c) l.players[c].left = left(l, c, now) ? 1 : 0;
        st.remTime = l.rem.clone();
        if (!g.finished) st.remTime[g.moves.size() & 1] -= (int) (now - l.turnStart);
        if (st.myColor >= 0) st.tourn = l.tourns.get(g.ids[st.myColor]);
        st.moves = g.moves;
        st.times = l.times;
        return st;
    }
}
