/*
 * Shows a community forum web page in a WebView with a banner ad, and lets the page pick an image
 * from the device. onCreate chooses the credentials, builds the forum URL from them, the locale
 * string and a fixed game type, and loads it with JavaScript and DOM storage enabled. When the
 * page asks for a file, the WebChromeClient keeps the page's callback and opens a system chooser,
 * and onActivityResult hands the chosen URI back through that callback. URIs listed in the MyINI
 * preferences are loaded at creation and deleted through the ContentResolver in onDestroy.
 */
package fm.wars.gomoku;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.ads.AdView;

import fm.wars.reversi.R;

import java.util.ArrayList;

public class ForumActivity extends androidx.appcompat.app.AppCompatActivity {
    WebView webView;
    AdView adView;

    /**
     * Callback for the page's current file request; it is answered once and then cleared.
     */
    private ValueCallback<Uri[]> fileCallback;

    /**
     * Fallback URI string used when the chooser returns no data string; reset to null on each new
     * file request.
     */
    private String pendingImagePath;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum);

        Intent intent = getIntent();

        String userId;
        String token;
        // The test extra picks the credentials: 2 uses a fixed user id and token, and 1 uses empty
        // ones. Any other value uses the session's id and token when logged in, and empty ones
        // otherwise.
        int test = intent.getIntExtra("test", 0);
        if(test == 2){
            userId = "520";
            token = "TEST_TOKEN_PLACEHOLDER";
        }else if(test == 1){
            userId = "";
            token = "";
        }else{
            if(SessionManager.getInstance().isLoggedIn()){
                userId = SessionManager.getInstance().userId;
                token = SessionManager.getInstance().token;
            }else{
                userId = "";
                token = "";
            }
        }

        // アクセスするURLをつくる
        String gtype = "reversi";
        // Credentials, locale and the fixed game type go after the '#' route as query parameters,
        // and os is always android.
        String url = String.format("%s/#/forums/%s/threads?userId=%s&token=%s&locale=%s&os=%s",
                                    "https://community.example", gtype, userId, token, getString(R.string.locale), "android");

        // Resource IDからViewを取得
        webView = (WebView)findViewById(R.id.webview);
        // DOMストレージに対し、アクセスを可能にする(<div>要素などの中身にDOMストレージできるように)
        webView.getSettings().setDomStorageEnabled(true);
        // JavaScriptを許可する。言わずもがな。
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebChromeClient(new WebChromeClient()
        {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             android.webkit.WebChromeClient.FileChooserParams fileChooserParams)
            {

                // permissionを確認
                ensurePermission(ForumActivity.this,
                        android.Manifest.permission.READ_EXTERNAL_STORAGE,
                        1000);

                // Only one chooser request is pending at a time, so an earlier unanswered callback
                // receives null and that request ends with no file. The permission request above
                // does not wait for the user, so the chooser opens either way.
                if (fileCallback != null) {
                    fileCallback.onReceiveValue(null);
                }
                fileCallback = filePathCallback;

                pendingImagePath = null;

                Intent intentGallery = new Intent(Intent.ACTION_GET_CONTENT);
                intentGallery.addCategory(Intent.CATEGORY_OPENABLE);

                intentGallery.setType("image/*");

                Intent intentChooser = new Intent(Intent.ACTION_CHOOSER);

                intentChooser.putExtra(Intent.EXTRA_INTENT, intentGallery);
                intentChooser.putExtra(Intent.EXTRA_TITLE, "選択");

                // onActivityResult matches request code 1 to route the result back to
                // fileCallback.
                startActivityForResult(intentChooser, 1);

                // Returning true tells the WebView that this activity will answer
                // filePathCallback.
                return true;
            }
        });


        // ロードするurlを指定
        webView.setWebViewClient(new WebViewClient()
                                 {
                                     // Links followed inside the page load in this same WebView.
                                     @Override
                                     public boolean shouldOverrideUrlLoading(WebView view, String url)
                                     {
                                         view.loadUrl(url);
                                         return false;
                                     }
                                 }
        );
        // webViewにURLを入力、DL。
        webView.loadUrl(url);

        setUpAds();

        // 保存済みのURI一覧を読み込む
        SharedPreferences prefs = getSharedPreferences("MyINI", MODE_PRIVATE);
        // Reads count entries stored as uri0, uri1 and so on; an entry that fails to parse is
        // logged and skipped. uriList is already initialized here, because field initializers run
        // at construction, before onCreate.
        int count = prefs.getInt("count", 0);
        for (int i = 0; i < count; i++) {
            try {
                String uriString = prefs.getString("uri" + i, "");
                uriList.add(Uri.parse(uriString));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean ensurePermission(Activity activity, String strPermission, int reqCode) {
        // Returns true only when the permission is already granted; otherwise it asks and returns
        // false.
        if (androidx.core.content.ContextCompat.checkSelfPermission(activity, strPermission)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            androidx.core.app.ActivityCompat.requestPermissions(activity, new String[]{ strPermission }, reqCode);
            return false;
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, or results that arrive when no page request is waiting,
        // go to the default handling.
        if (requestCode != 1 || fileCallback == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        // A cancelled pick leaves result null, which the page receives as no file. On success the
        // data string is preferred, with pendingImagePath as the fallback when there is no data or
        // no data string.
        Uri[] result = null;
        if (resultCode == RESULT_OK) {
            if (data == null) {
                if (pendingImagePath != null) {
                    result = new Uri[] { Uri.parse(pendingImagePath) };
                }
            } else {
                // ギャラリーから画像を選択
                String strDataPath = data.getDataString();
                if (strDataPath != null) {
                    result = new Uri[] { Uri.parse(strDataPath) };
                } else if (pendingImagePath != null) {
                    result = new Uri[] { Uri.parse(pendingImagePath) };
                }
            }
        }

        // Clearing after answering stops a later result from reusing the callback.
        fileCallback.onReceiveValue(result);
        fileCallback = null;
    }


    /**
     * URIs read from MyINI in onCreate; each one is deleted in onDestroy.
     */
    private ArrayList<Uri> uriList = new ArrayList<Uri>();
    @Override
    protected void onDestroy()
    {
        // Deletion failures are ignored, so one failing URI does not stop the remaining deletions
        // or the superclass teardown.
        for (Uri uri: uriList)
        {
            try
            {
                getContentResolver().delete(uri, null, null);
            }
            catch (Exception e)
            {
            }
        }

        super.onDestroy();
    }

    /**
     * Resizes the layout's ad view to the smart banner height and requests an ad only when
     * AdRequestBuilder allows it.
     */
    private void setUpAds()
    {
        adView = (AdView)this.findViewById(R.id.adView);
        ViewGroup.LayoutParams adParams = adView.getLayoutParams();
        com.google.android.gms.ads.AdSize bannerSize = com.google.android.gms.ads.AdSize.SMART_BANNER;

        adParams.height = bannerSize.getHeightInPixels(this);
        adView.setLayoutParams(adParams);
        AdRequestBuilder adRequestBuilder = new AdRequestBuilder(this);
        if(adRequestBuilder.shouldLoad()) {
            // req to LOAD ad
            adView.loadAd(adRequestBuilder.build());
        }
    }
}
