/*
 * Hosts the single WebView: it attaches KleeWbvwClient and KleeWbchrmClient, enables JavaScript
 * and DOM storage, turns off caching and passes network availability changes to the WebView. It
 * also keeps a registry of pending activity results, where SetFilepathCallback hands out request
 * codes and onActivityResult delivers each result and removes its entry. Downloads of blob URLs
 * are handed back to the page's SaveBlobToFile script; other downloads go to DownloadManager.
 */
package commerce.kleegroup.com;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;

import commerce.kleegroup.com.iklib.systemInteraction;
import commerce.kleegroup.com.kleecommerceefcore.R;

import java.util.HashMap;

import kotlin.random.Random;

import org.json.JSONObject;

public class MainEFCoreActivity extends Activity implements DownloadListener {
    /**
     * Prefixing the local host makes the page go through KleeWbvwClient.shouldInterceptRequest.
     */
    protected void LoadEntryPoint(String _url)
    {
        ((WebView)findViewById(R.id.webViewG)).loadUrl("http://127.0.0.2/" + _url);
    }

    /**
     * Maps request codes to callbacks that are still waiting; an entry is removed once its result
     * is delivered.
     */
    private final HashMap<Integer, ValueCallback<Uri[]>> pFilePathCallback = new HashMap<>();
    private ConnectivityManager.NetworkCallback networkCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        // Sets the static context for systemInteraction before any page can reach native code.
        systemInteraction.appContext = getApplicationContext();

        WebView webView = findViewById(R.id.webViewG);
        webView.setWebViewClient(new KleeWbvwClient());
        webView.setWebChromeClient(new KleeWbchrmClient(this));

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);

        // The cache is cleared on every creation and LOAD_NO_CACHE is set, so every load goes
        // through the interceptor or the network again.
        webView.clearCache(true);
        webView.destroyDrawingCache();
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.setDownloadListener(this);

        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The callback is kept in a field so onDestroy can unregister the same instance; updates
        // are posted to the WebView's thread.
        cm.registerDefaultNetworkCallback(networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                webView.post(() -> webView.setNetworkAvailable(true));
            }

            @Override
            public void onLost(Network network) {
                webView.post(() -> webView.setNetworkAvailable(false));
            }
        });
    }

    @Override
    protected void onDestroy() {
        ((ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event)
    {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                WebView webView = findViewById(R.id.webViewG);
                // The back key is always consumed and handed to the page's history, so it never
                // reaches the default Activity handling.
                webView.post(() -> webView.evaluateJavascript("history.back(-1);", null));
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    public int SetFilepathCallback(ValueCallback<Uri[]> _callback)
    {
        // Masking the sign bit keeps the code non-negative: -5 & Integer.MAX_VALUE gives
        // 2147483643. The loop draws again while the code is already taken.
        int requestCode = Random.Default.nextInt() & Integer.MAX_VALUE;
        while (pFilePathCallback.containsKey(requestCode))
            requestCode = Random.Default.nextInt() & Integer.MAX_VALUE;

        pFilePathCallback.put(requestCode, _callback);

        return requestCode;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // A cancelled or failed result still delivers an empty array, so the waiting callback
            // is always answered.
            Uri[] results = new Uri[]{};

            if (resultCode == RESULT_OK)
            {
                Uri dataUri = data != null ? data.getData() : null;

                // With no data Uri the result falls back to the temp photo path. That case covers
                // camera captures written to EXTRA_OUTPUT, and any other OK result without data.
                if (dataUri == null) {
                    dataUri = KleeWbchrmClient.getTmpPhotoFilepath(this);
                }

                if (null != dataUri) {
                    results = new Uri[] { dataUri };
                }
            }

            // Results for unknown request codes are ignored.
            if (pFilePathCallback.containsKey(requestCode))
            {
                pFilePathCallback.get(requestCode).onReceiveValue(results);
                pFilePathCallback.remove(requestCode);
            }
        }
        catch (Exception ignored){}
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // The permission request is not awaited; the download continues either way.
        if (checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);

        String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);

        if (url.startsWith("blob:"))
        {
            WebView webView = findViewById(R.id.webViewG);
            webView.post(() -> {
                // JSONObject.quote turns each value into a JavaScript string literal; a null
                // mimetype becomes the string "null".
                String cmd = "javascript: window.SaveBlobToFile(" + JSONObject.quote(url) + ", " + JSONObject.quote(filename) + ", " + JSONObject.quote(String.valueOf(mimetype)) + ");";
                webView.evaluateJavascript(cmd, null);
            });
        }
        else
        {
            // Non-blob URLs are queued with DownloadManager into the public Downloads folder under
            // the guessed file name.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

            request.setTitle(filename);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);

            DownloadManager dm = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
            dm.enqueue(request);
        }
    }
}
