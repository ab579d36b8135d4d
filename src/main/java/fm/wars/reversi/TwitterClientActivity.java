/*
 * Builds a one-screen layout in code that shows the text passed in the "tweet" extra. On a button
 * press it hands that same text to a system share chooser as a plain-text send.
 */
package fm.wars.reversi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Shows the text of the "tweet" extra and sends it on to an app of the user's choice. */
public class TwitterClientActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String tweet = getIntent().getStringExtra("tweet");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(this);
        text.setText(tweet);
        layout.addView(text);
        Button send = new Button(this);
        send.setText(R.string.action_tweet);
        // The listener captures tweet as read at creation, so the shared text is exactly the
        // displayed one; the chooser lets the user pick any app that accepts plain text.
        send.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, tweet);
            startActivity(Intent.createChooser(intent, getString(R.string.action_tweet)));
        });
        layout.addView(send);
        setContentView(layout);
    }
}
