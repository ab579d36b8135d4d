/*
 * Picks one of the fixed set ids at random and passes it, with its display name, to
 * ProblemActivity as intent extras.
 */
package fm.wars.gomoku;

import android.os.Bundle;

import java.util.Random;

/**
 * A run: a problem set picked at random, played as in practice.
 */
public class RunGameActivity extends ProblemActivity {
	private static final String[] SETS = {"b2", "b3", "b4a", "b4b", "b5a", "b5b", "b6a", "b6b", "b7", "b8"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		String setId = SETS[new Random().nextInt(SETS.length)];
		getIntent().putExtra("setId", setId);
		// The name is found by resource name: "b4a" uses the string ProblemSetName_b4a. A missing
		// string gives id 0, and getString then throws.
		getIntent().putExtra("setName", getString(getResources().getIdentifier("ProblemSetName_" + setId, "string", getPackageName())));
		super.onCreate(savedInstanceState);
	}
}
