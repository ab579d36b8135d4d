/*
 * Shows a web survey inside a WebView and feeds the player's answer back into the session.
 * onCreate builds the survey address from the session's user id and token. It keeps navigation on
 * the survey host inside the view and hands other addresses to external apps. It then exposes a
 * JavaScript bridge whose callback parses a JSON answer on the main thread and stores its "val" as
 * the session's survey value. After loading starts, it asks the session to refresh the user.
 */
package fm.wars.gomoku;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import fm.wars.reversi.R;

import java.util.HashMap;

public class SurveyActivity extends AppCompatActivity {
    private static final String SURVEY_BASE_URL = "https://survey.example";

    private Gson gson;

    WebView webView;

    @SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_survey);

        gson = new Gson();

        // The query takes userId and token from SessionManager and a fixed gtype of "reversi".
        // String.format inserts them exactly as they are.
        final String url = String.format("%s/#/survey?userId=%s&token=%s&gtype=%s", SURVEY_BASE_URL,
                SessionManager.getInstance().userId, SessionManager.getInstance().token, "reversi");

        webView = (WebView) findViewById(R.id.webview);
        // Clear Cache
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Accept any popup for new location.
        webView.getSettings().setSupportMultipleWindows(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @SuppressLint("")
            @Override
            public void onConsoleMessage(final String message, final int lineNumber,
                    final String sourceID) {
                final String m = "##### " + message + " -- From line " + lineNumber
                        + " of " + sourceID;
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                final Uri target = Uri.parse(url);
                final Uri base = Uri.parse(SURVEY_BASE_URL);
                // A link stays in this WebView only when its scheme and host (host compared
                // case-insensitively) match the survey base. String.valueOf turns a missing host
                // into "null" instead of throwing, so hostless links such as mailto: fall through
                // to an external app.
                if (base.getScheme().equals(target.getScheme())
                        && base.getHost().equalsIgnoreCase(String.valueOf(target.getHost()))) {
                    return false;
                }
                try {
                    // Returning true below tells the WebView not to load the address itself. This
                    // holds even when no app can open it and the exception is swallowed.
                    startActivity(new Intent(Intent.ACTION_VIEW, target));
                } catch (ActivityNotFoundException e) {
                    // No application can open this location.
                }
                return true;
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);

        // Page scripts reach callbackHandler under the name webViewBridge. The inner-class
        // instance is bound to this activity so it can use gson.
        webView.addJavascriptInterface(this.new JsBridge(),
                "webViewBridge");

        // loading the app
        webView.loadUrl(url);

        SessionManager.getInstance().refreshUser();
    }

    class JsBridge {
        @JavascriptInterface
        public void callbackHandler(final String json) {
            // Methods marked @JavascriptInterface are called on a WebView background thread, so
            // the work is posted to the main looper before it touches the session.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Expects JSON such as {"val":"3"}, which stores 3. The value must be a JSON
                    // string holding an integer, or parseInt (or the implicit String cast) throws.
                    HashMap<String, String> e = gson.fromJson(json, HashMap.class);
                    final int surveyValue = Integer.parseInt(e.get("val"));
                    SessionManager.getInstance().setSurveyValue(surveyValue);
                }
            });
        }
    }

}
