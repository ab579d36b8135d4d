/*
 * Shows the friend-match phrase passed in, reads the minutes and increment fields, and launches
 * GameActivity with them as customTcb and customTci, always as a "reversi" game and with the same
 * phrase.
 */
package fm.wars.gomoku;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import fm.wars.reversi.R;

/**
 * Sets the time of a game with the phrase (extra "phrase"), minutes per player and seconds added
 * per move, and starts it.
 */
public class FriendMatchSetting extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_match);
		((TextView) findViewById(R.id.phrase_label)).setText(
				GameUtil.phraseLabel(this, getIntent().getStringExtra("phrase")));
	}

	public void onClickStart(View button) {
		Intent i = new Intent(this, GameActivity.class);
		i.putExtra("gtype", "reversi");
		i.putExtra("phrase", getIntent().getStringExtra("phrase"));
		i.putExtra("customTcb", number(R.id.friend_match_minutes));
		i.putExtra("customTci", number(R.id.friend_match_increment));
		startActivity(i);
	}

	private int number(int id) {
		String text = ((EditText) findViewById(id)).getText().toString();
		// An empty field gives 0, which createGame treats as the server default; text that is not
		// a whole number makes parseInt throw.
		return text.isEmpty() ? 0 : Integer.parseInt(text);
	}
}
