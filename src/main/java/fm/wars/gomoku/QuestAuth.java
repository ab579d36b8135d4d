/*
 * Shows the quest sign-in web page in a WebView and takes the signed-in account back from it.
 * onCreate builds the page URL and exposes AuthBridge to the page's JavaScript as webViewBridge;
 * when a session exists, the URL also carries the stored userId and token, URL-encoded. When the
 * page calls authenticated with a JSON object, the bridge moves to the main thread and checks that
 * the WebView is still on the quest host. It then stores userId, name and token in SessionManager
 * and in MainActivity's saved credentials, and opens MainActivity.
 */
package fm.wars.gomoku;

import android.content.Context;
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
import fm.wars.reversi.MainActivity;

import java.util.HashMap;
import java.util.Map;

public class QuestAuth extends AppCompatActivity {

    private static final String QUEST_URL = "https://quest.example";

    final Context context = this;
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quest_auth);

        // gson is created before the bridge is registered, so it is set before any page callback
        // can use it.
        gson = new Gson();

        String userId = SessionManager.getInstance().userId;
        String token = SessionManager.getInstance().token;

        String url;
        // locale comes from a localised string resource and is sent to the page along with fixed
        // game and OS values.
        String locale = getString(R.string.locale);
        if (SessionManager.getInstance().isLoggedIn()) {
            url = String.format("%s/#/quest_auth?userId=%s&token=%s&locale=%s&gtype=%s&os=%s",
                    QUEST_URL, Uri.encode(userId), Uri.encode(token), locale, "reversi", "android");
        } else {
            url = String.format("%s/#/quest_auth?locale=%s&gtype=%s&os=%s",
                    QUEST_URL, locale, "reversi", "android");
        }

        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                String logMessage = "\u0023\u0023\u0023\u0023\u0023 " + message
                        + " -- From line " + lineNumber + " of " + sourceID;
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            // Navigations stay inside this WebView instead of leaving for a browser.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false;
            }
        });
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // Page scripts reach AuthBridge as window.webViewBridge, which needs JavaScript enabled on
        // the line above.
        webView.addJavascriptInterface(new AuthBridge(), "webViewBridge");
        webView.loadUrl(url);
    }

    private Gson gson;

    /**
     * Accepts a page only when its scheme and host match QUEST_URL, ignoring case, and a null URL
     * is rejected. String.valueOf compares a missing scheme or host as text instead of throwing.
     */
    private static boolean isQuestPage(String pageUrl) {
        if (pageUrl == null) return false;
        Uri page = Uri.parse(pageUrl);
        Uri base = Uri.parse(QUEST_URL);
        return base.getScheme().equalsIgnoreCase(String.valueOf(page.getScheme()))
                && base.getHost().equalsIgnoreCase(String.valueOf(page.getHost()));
    }

    class AuthBridge {
        @JavascriptInterface
        public void authenticated(final String json) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (!isQuestPage(webView.getUrl())) return;
                    // The JSON is read into a map, and keys missing from it come back as null in
                    // the three values below.
                    Map<String, String> map = gson.fromJson(json, HashMap.class);

                    final Intent intent = new Intent(context, MainActivity.class);

                    String userId = map.get("userId");
                    String name =  map.get("name");
                    String token = map.get("token");
                    SessionManager.getInstance().setUser(userId, name, token, true);
                    // The live session and MainActivity's saved credentials get the same three
                    // values before MainActivity opens.
                    MainActivity.saveCredentials(context, userId, name, token);

                    startActivity(intent);
                }
            });
        }
    }
}
