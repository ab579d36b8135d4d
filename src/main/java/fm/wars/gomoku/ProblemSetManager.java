/*
 * A process-wide singleton that reads problem sets from one raw resource, turns the chosen set
 * into Board objects and keeps a cursor over them. loadProblemSet must run before
 * getCurrentProblem, moveProblem, markSolved or isCurrentSolved, which all use the stored setId
 * and current index. Solved flags are keyed by set id and position, so markSolved writes the same
 * key that countSolved and isCurrentSolved read.
 */
package fm.wars.gomoku;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import fm.wars.reversi.R;

/**
 * The practice problem sets, read from res/raw/problems.txt (one "setId pdata" a line), and which
 * problems were solved, kept in the "problems" preferences as "setId/index".
 */
public class ProblemSetManager {
	private static final ProblemSetManager instance = new ProblemSetManager();
	private final List<Board> problems = new ArrayList<>();
	private String setId;
	private int current;

	public static ProblemSetManager getInstance() {
		return instance;
	}

	/**
	 * Rereads the whole resource on each call. It keeps the second space-separated field of every
	 * line whose first field equals setId, in file order, so list position is the problem index.
	 */
	private static List<String> read(Context context, String setId) {
		List<String> list = new ArrayList<>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(R.raw.problems)))) {
			for (String line; (line = in.readLine()) != null; ) {
				String[] f = line.split(" ");
				if (f[0].equals(setId)) list.add(f[1]);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return list;
	}

	private static SharedPreferences solved(Context context) {
		return context.getSharedPreferences("problems", Context.MODE_PRIVATE);
	}

	public int countProblems(Context context, String setId) {
		return read(context, setId).size();
	}

	/**
	 * Reads the resource once for the count, then checks the keys setId/0 up to setId/(n-1). E.g.
	 * a set "b2" of three problems with only "b2/1" stored counts 1.
	 */
	public int countSolved(Context context, String setId) {
		int n = 0;
		for (int i = countProblems(context, setId) - 1; i >= 0; i--) {
			if (solved(context).getBoolean(setId + "/" + i, false)) n++;
		}
		return n;
	}

	/** Makes the set current, starting at its first problem. */
	public void loadProblemSet(Context context, String setId) {
		this.setId = setId;
		current = 0;
		problems.clear();
		for (String pdata : read(context, setId)) {
			Board b = new Board();
			// The last argument is the problem's position in the set.
			b.load(pdata, 0, problems.size());
			problems.add(b);
		}
	}

	public int getProblemCount() {
		return problems.size();
	}

	public Board getCurrentProblem() {
		return problems.get(current);
	}

	/** Moves by delta, wrapping round the set, and returns the problem. */
	public Board moveProblem(int delta) {
		// Adding the size keeps a step back from the first problem non-negative: with 5 problems,
		// current 0 and delta -1 give (0 - 1 + 5) % 5 = 4. The set must not be empty, or the
		// modulo divides by zero.
		current = (current + delta + problems.size()) % problems.size();
		return getCurrentProblem();
	}

	public void markSolved() {
		// Uses the application context rather than an activity. apply() writes asynchronously, but
		// a read right after sees the new value.
		solved(MyApplication.getInstance()).edit().putBoolean(setId + "/" + current, true).apply();
	}

	public boolean isCurrentSolved() {
		return solved(MyApplication.getInstance()).getBoolean(setId + "/" + current, false);
	}
}
