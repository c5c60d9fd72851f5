/*
 * Stand-in for the device's launcher and the WebView engine, run by the README's start command
 * (mvn test -Dtest=StartApp): starts the launcher activity through Robolectric as a launcher
 * would, then asks the activity's own WebViewClient for the URL that its WebView was told to load
 * and prints what it answered. The tests start the app and make requests the same way.
 */
package commerce.kleegroup.com;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import commerce.kleegroup.com.kleecommerceefcore.R;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static MainEFCoreActivity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return (MainEFCoreActivity) Robolectric.buildActivity(activity, intent).setup().get();
    }

    public static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webViewG);
    }

    public static WebResourceRequest request(String url, String method, Map<String, String> headers) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            // Every request built here claims to be a main-frame request with no redirect and no
            // gesture, whatever its URL; a real WebView sets these per request, for instance not
            // main-frame for a script it loads.
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    // What the WebView engine asks its client for a GET of the URL.
    public static WebResourceResponse fetch(WebView view, String url) {
        return shadowOf(view).getWebViewClient().shouldInterceptRequest(view, request(url, "GET", Map.of()));
    }

    @Test
    public void start() throws Exception {
        WebView view = webView(launch());
        String url = shadowOf(view).getLastLoadedUrl();
        WebResourceResponse response = fetch(view, url);
        System.out.println(url + "\n" + response.getStatusCode() + " " + response.getMimeType() + "\n"
                + (response.getData() == null ? "" : new String(response.getData().readAllBytes())));
    }
}
