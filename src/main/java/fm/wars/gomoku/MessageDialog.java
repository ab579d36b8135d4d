/*
 * Builds an alert dialog from the given texts. It has an OK button that closes it and, only when
 * tweet is non-empty, a Tweet button that opens TwitterClientActivity with the tweet as its
 * "tweet" extra.
 */
package fm.wars.gomoku;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import fm.wars.reversi.R;
import fm.wars.reversi.TwitterClientActivity;

/**
 * An achievement dialog: a title, a message, an optional name line, and a Tweet button when there
 * is tweet text.
 */
public class MessageDialog extends AlertDialog {
	MessageDialog(final Context context, String title, String message, String name, final String tweet) {
		super(context);
		setTitle(title);
		// name and tweet must be non-null; an empty name leaves the message as given.
		setMessage(name.isEmpty() ? message : message + "\n" + name);
		setButton(BUTTON_NEGATIVE, context.getString(R.string.ok), (d, which) -> dismiss());
		if (!tweet.isEmpty()) {
			setButton(BUTTON_POSITIVE, context.getString(R.string.action_tweet), (d, which) ->
					context.startActivity(new Intent(context, TwitterClientActivity.class).putExtra("tweet", tweet)));
		}
	}
}
