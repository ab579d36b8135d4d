/*
 * Stand-in game server (see GameServer): timed solving. Problems are end-game positions that the
 * side to move wins, made with the app's engine; users and problems carry Elo-style ratings.
 *   /solving/problem token gtype -> State (live): a problem near the user's rating.
 *   /solving/sync    token id    -> State: the attempt as the server holds it.
 *   /solving/finish  token id result (solved|dead|timeup|resign) -> State with the new ratings.
 *   /solving/leave   token gtype -> State of the attempt left unfinished, which counts as resigned.
 *   /solving/game    id          -> State of a stored attempt.
 *   /solving/history id gtype    -> {games: [HistoryGame]}, newest first.
 *   /solving/record  id gtype    -> {rating, high, hiddenR, win, loss}.
 */
package server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import fm.wars.gomoku.GameState;

class StudyRoutes {
    /** A user's solving standing in one game type. */
    static class Record {
        float rating = 1500, high = 1500, hiddenR;
        int win, loss;
    }

    static class Problem {
        String pdata;
        int empties, pwin, ploss;
        float rating;
    }

    static class Attempt {
        String id, user, gtype, result;
        Problem problem;
        int isotope, pwin, ploss, newUWin;
        float oldUR, newUR, newPR;
        long start;
    }

    /** What the app's SolverState and HistoryGame read. */
    static class State {
        boolean live;
        String _id, pdata;
        int isotope, limit, pwin, ploss, newUWin, result;
        float newPR, oldUR, newUR;
        long ago;
    }

    static void register(GameServer s) {
        Map<String, Record> records = new HashMap<>();
        List<Problem> problems = new ArrayList<>();
        List<Attempt> attempts = new ArrayList<>();
        Random random = new Random();

        s.route("/solving/problem", p -> {
            GameServer.Account a = s.user(p);
            Record r = records.computeIfAbsent(a.id + "/" + p.get("gtype"), k -> new Record());
            int empties = Math.max(2, Math.min(10, 2 + (int) (r.rating - 1200) / 100));
            Problem problem = null;
            for (Problem q : problems) {
                if (q.empties == empties && attempts.stream().noneMatch(t -> t.problem == q && t.user.equals(a.id))) {
                    problem = q;
                }
            }
            if (problem == null) {
                problem = make(empties, random);
                problems.add(problem);
            }
            Attempt t = new Attempt();
            t.id = "s" + (attempts.size() + 1);
            t.user = a.id;
            t.gtype = p.get("gtype");
            t.problem = problem;
            t.isotope = random.nextInt(8);
            t.oldUR = t.newUR = r.rating;
            t.newUWin = r.win;
            t.start = System.currentTimeMillis();
            attempts.add(t);
            return state(t);
        });
        s.route("/solving/sync", p -> state(attempt(s, attempts, p)));
        s.route("/solving/finish", p -> {
            Attempt t = attempt(s, attempts, p);
            if (t.result == null) finish(t, p.get("result"), records.get(t.user + "/" + t.gtype));
            return state(t);
        });
        s.route("/solving/leave", p -> {
            GameServer.Account a = s.user(p);
            for (Attempt t : attempts) {
                if (t.user.equals(a.id) && t.gtype.equals(p.get("gtype")) && t.result == null) {
                    finish(t, "resign", records.get(t.user + "/" + t.gtype));
                    return state(t);
                }
            }
            return new State();
        });
        s.route("/solving/game", p -> {
            for (Attempt t : attempts) {
                if (t.id.equals(p.get("id"))) return state(t);
            }
            throw new GameServer.Failure("no such game");
        });
        s.route("/solving/history", p -> {
            List<State> games = new ArrayList<>();
            for (Attempt t : attempts) {
                if (t.user.equals(p.get("id")) && t.gtype.equals(p.get("gtype")) && t.result != null) {
                    games.add(0, state(t));
                }
            }
            return Map.of("games", games);
        });
        s.route("/solving/record", p -> records.getOrDefault(p.get("id") + "/" + p.get("gtype"), new Record()));
    }

    private static Attempt attempt(GameServer s, List<Attempt> attempts, Map<String, String> p) {
        GameServer.Account a = s.user(p);
        for (Attempt t : attempts) {
            if (t.id.equals(p.get("id")) && t.user.equals(a.id)) return t;
        }
        throw new GameServer.Failure("no such game");
    }

    /**
     * Elo with K = 32 between the user and the problem. A solve shows at most 16 points at once:
     * the rest is a hidden gain, released 8 points a solve.
     */
    private static void finish(Attempt t, String result, Record r) {
        Problem q = t.problem;
        t.result = result;
        if ("solved".equals(result)) {
            float d = GameServer.elo(r.rating, q.rating, 1), shown = Math.min(d, 16), released = Math.min(r.hiddenR, 8);
            r.hiddenR += d - shown - released;
            r.rating += shown + released;
            q.rating -= d;
            r.win++;
            q.pwin++;
        } else {
            float d = -GameServer.elo(r.rating, q.rating, 0);
            r.rating -= d;
            q.rating += d;
            r.loss++;
            q.ploss++;
        }
        r.high = Math.max(r.high, r.rating);
        t.newUR = r.rating;
        t.newPR = q.rating;
        t.newUWin = r.win;
        t.pwin = q.pwin;
        t.ploss = q.ploss;
    }

    private static State state(Attempt t) {
        State st = new State();
        st.live = t.result == null;
        st._id = t.id;
        st.pdata = t.problem.pdata;
        st.isotope = t.isotope;
        st.limit = 10 + 5 * t.problem.empties;
        st.newPR = st.live ? t.problem.rating : t.newPR;
        st.pwin = st.live ? t.problem.pwin : t.pwin;
        st.ploss = st.live ? t.problem.ploss : t.ploss;
        st.oldUR = t.oldUR;
        st.newUR = t.newUR;
        st.newUWin = t.newUWin;
        st.result = "solved".equals(t.result) ? 1 : 0;
        st.ago = (System.currentTimeMillis() - t.start) / 1000;
        return st;
    }

    /**
     * A random game played down to the given empties, kept when the side to move has both a
     * winning and a losing move (each judged by playing it out with best replies).
     */
    static Problem make(int empties, Random random) {
        while (true) {
            GameState g = new GameState();
            while (64 - g.blackCount - g.whiteCount > empties && g.passState(g.currentPlayer()) != 0) {
                List<Integer> moves = new ArrayList<>();
                for (int i = 0; i < 64; i++) {
                    if (g.canPlace(g.currentPlayer(), i & 7, i >> 3)) moves.add(i);
                }
                if (moves.isEmpty()) {
                    g.pass();
                    continue;
                }
                int m = moves.get(random.nextInt(moves.size()));
                g.play(m & 7, m >> 3);
            }
            int side = g.currentPlayer(), win = 0, loss = 0;
            if (64 - g.blackCount - g.whiteCount != empties) continue;
            for (int i = 0; i < 64; i++) {
                if (!g.canPlace(side, i & 7, i >> 3)) continue;
                GameState h = new GameState();
                h.setBoard(g);
                h.play(i & 7, i >> 3);
                while (h.passState(h.currentPlayer()) != 0) {
                    int m = h.findBestMove();
                    if (m < 0) h.pass();
                    else h.play(m & 7, m >> 3);
                }
                if (h.getResult(side) > 0) win++;
                else loss++;
            }
            if (win == 0 || loss == 0) continue;
            StringBuilder pdata = new StringBuilder();
            for (int i = 0; i < 64; i++) pdata.append("-XO".charAt(g.cells[i >> 3][i & 7]));
            Problem q = new Problem();
            q.pdata = pdata.append(side == 0 ? 'X' : 'O').toString();
            q.empties = empties;
            q.rating = 1100 + 100 * empties;
            return q;
        }
    }
}
