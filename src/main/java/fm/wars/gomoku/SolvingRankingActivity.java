/*
 * Shows the solving rating ranking as a web page, with the game type and locale in the URL's
 * fragment query. The page's JavaScript can call the webViewBridge object, and a user click there
 * opens UserActivity for that user. The ranking listener is registered between start and stop, but
 * its callback does nothing.
 */
package fm.wars.gomoku;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import fm.wars.reversi.R;
import fm.wars.reversi.UserActivity;

public class SolvingRankingActivity extends AppCompatActivity implements RankingManager.RankingListener {
  WebView webView;
  final Context context = this;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_mailbox);
    String url = String.format("%s/#/solving_rating_ranking?gtype=%s&locale=%s",
        "https://ranking.example", "reversi", getString(R.string.locale));
    webView = (WebView)findViewById(R.id.webview);
    webView.setWebViewClient(new WebViewClient());
    webView.getSettings().setJavaScriptEnabled(true);
    // Exposes the WebBridge object to page scripts under the name webViewBridge.
    webView.addJavascriptInterface(new WebBridge(), "webViewBridge");
    webView.loadUrl(url);
  }

  @Override
  protected void onStart() {
    super.onStart();
    RankingManager.getInstance().addListener(this);
  }

  @Override
  protected void onStop() {
    RankingManager.getInstance().removeListener(this);
    super.onStop();
  }

  @Override
  public void onRankingChanged(RankingManager rm) {
  }

  class WebBridge {
    @JavascriptInterface
    public void userClicked(final String id) {
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        public void run() {
          Intent intent = new Intent(context, UserActivity.class);
          intent.putExtra("gtype", "reversi");
          intent.putExtra("id", id);
          startActivity(intent);
        }
      });
    }
  }

}
