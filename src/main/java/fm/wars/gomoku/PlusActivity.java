/*
 * Shows one padded text view explaining Plus under the Plus title, built in code with no layout
 * file.
 */
package fm.wars.gomoku;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import fm.wars.reversi.R;

/**
 * Says what Plus is and that this account does not have it; nothing is sold here.
 */
public class PlusActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_activity_plus);
		TextView text = new TextView(this);
		// Padding is in pixels, 32 on each side.
		text.setPadding(32, 32, 32, 32);
		text.setText(R.string.plus_text);
		setContentView(text);
	}
}
