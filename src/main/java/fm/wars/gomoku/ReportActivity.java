/*
 * Shows the report form for the opponent named in the intent. onClickSend posts the typed reason,
 * the login token and the game's extras to /game/report, then shows the outcome in the status
 * view.
 */
package fm.wars.gomoku;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Map;

import fm.wars.reversi.R;
import fm.wars.reversi.ServerSession;

/**
 * Reports the opponent of a game (extras opponentId, opponentName, gtype, gameId) to the server
 * with the reason typed in, and says when it was sent.
 */
public class ReportActivity extends Activity {
	private EditText reasonInput;
	private TextView statusView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report);
		reasonInput = (EditText) findViewById(R.id.report_reason);
		statusView = (TextView) findViewById(R.id.report_status);
		((TextView) findViewById(R.id.report_title)).setText(getString(R.string.report_title_format,
				getIntent().getStringExtra("opponentName")));
	}

	public void onClickSend(final View button) {
		Intent intent = getIntent();
		// Disabled while the request is pending, so the same report is not sent twice.
		button.setEnabled(false);
		ServerSession.request("/game/report", Map.class, (result, error) -> {
			// On failure the server's error text itself is shown.
			statusView.setText(error == null ? getString(R.string.report_sent) : error);
			// Re-enabled only after an error, to allow a retry; a sent report leaves the button
			// disabled.
			button.setEnabled(error != null);
		}, "token", SessionManager.getInstance().token, "gtype", intent.getStringExtra("gtype"),
				"gameId", intent.getStringExtra("gameId"), "opponentId", intent.getStringExtra("opponentId"),
				"reason", reasonInput.getText().toString().trim());
	}
}
