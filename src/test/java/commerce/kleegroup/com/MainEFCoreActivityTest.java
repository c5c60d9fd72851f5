/*
 * Robolectric tests of the activity that hosts the WebView: its launch, the chrome client's file
 * chooser and camera permission, the download listener, the back key and the network callback.
 * Each test plays the system's side by hand. It grants permissions, answers started activities
 * with receiveResult and calls the listeners the activity registered. Where the activity's work
 * runs on the main looper, the test idles that looper before checking.
 */
package commerce.kleegroup.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import commerce.kleegroup.com.kleecommerceefcore.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainEFCoreActivityTest {
    private MainEFCoreActivity activity;
    private WebView view;
    /**
     * Intent of the activity that the last choose() started, kept so the tests can check which
     * action the chooser picked.
     */
    private Intent started;

    @Before
    public void start() throws Exception {
        activity = StartApp.launch();
        view = StartApp.webView(activity);
    }

    @Test
    public void launcherStartsMainActivityOnTheEntryPoint() {
        assertTrue(activity instanceof MainActivity);
        assertTrue(view.isShown());
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(view).getWebViewClient() instanceof KleeWbvwClient);
        assertEquals("http://127.0.0.2/index.html", shadowOf(view).getLastLoadedUrl());
    }

    /**
     * File-chooser parameters as the WebView would pass them; only capture and the accept types
     * vary, and createIntent gives a plain GET_CONTENT intent.
     */
    private static class Chooser extends WebChromeClient.FileChooserParams {
        private final boolean capture;
        private final String[] types;

        Chooser(boolean capture, String... types) {
            this.capture = capture;
            this.types = types;
        }

        public int getMode() { return MODE_OPEN; }
        public String[] getAcceptTypes() { return types; }
        public boolean isCaptureEnabled() { return capture; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
    }

    // Opens the chooser and answers the activity that it started; gives what the page's callback got.
    private Uri[] choose(Chooser params, int resultCode, Intent result) {
        List<Uri[]> received = new ArrayList<>();
        ValueCallback<Uri[]> callback = received::add;
        // true tells the WebView that the app took the request and will call the callback later.
        assertTrue(shadowOf(view).getWebChromeClient().onShowFileChooser(view, callback, params));
        started = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(started, resultCode, result);
        // Throws if the result never reached the page's callback; only one value is expected.
        return received.get(0);
    }

    @Test
    public void fileChooserOpensCameraPickerOrChooser() {
        // With the camera permission granted, an image request with capture goes straight to the
        // camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Uri photo = KleeWbchrmClient.getTmpPhotoFilepath(activity);
        assertTrue(photo.toString().startsWith("content://commerce.kleegroup.com.kleecommerceefcore.fileprovider/"));
        // The result intent is null because the camera writes to the EXTRA_OUTPUT URI, and that
        // URI is what the page gets back.
        assertArrayEquals(new Uri[] {photo}, choose(new Chooser(true, "image/*"), Activity.RESULT_OK, null));
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.getAction());
        assertEquals(photo, started.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class));

        Uri picked = Uri.parse("content://media/external/images/media/3");
        // Without capture, image and video types open the picker, and the picked URI is passed on.
        assertArrayEquals(new Uri[] {picked}, choose(new Chooser(false, "image/*", "video/*"), Activity.RESULT_OK, new Intent().setData(picked)));
        assertEquals(Intent.ACTION_PICK, started.getAction());
        // A cancelled choice still calls back, with an empty array; for a PDF the params' own
        // GET_CONTENT intent is used.
        assertEquals(0, choose(new Chooser(false, "application/pdf"), Activity.RESULT_CANCELED, null).length);
        assertEquals(Intent.ACTION_GET_CONTENT, started.getAction());
    }

    @Test(timeout = 60000)
    public void pageCameraIsGrantedOnceCameraPermissionIs() {
        List<String[]> granted = new ArrayList<>();
        PermissionRequest request = new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("http://127.0.0.2/"); }
            public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { granted.add(resources); }
            public void deny() { granted.add(new String[0]); }
        };
        // Refused for good: the system shows no dialog and no rationale.
        shadowOf(view).getWebChromeClient().onPermissionRequest(request);
        // The refusal still reaches the page through deny(), recorded here as an empty array.
        assertEquals(0, granted.get(0).length);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(view).getWebChromeClient().onPermissionRequest(request);
        // Once the permission is granted, the page gets exactly the resource it asked for.
        assertArrayEquals(new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE}, granted.get(1));
    }

    @Test
    public void downloadsGoToThePageOrDownloadManager() {
        // A blob URL exists only inside the page, so the activity asks the page to save it, taking
        // the file name from the Content-Disposition argument.
        shadowOf(view).getDownloadListener().onDownloadStart("blob:http://127.0.0.2/4f2a", "", "attachment; filename=\"report.pdf\"", "application/pdf", 10);
        // The script reaches the WebView through the main looper, which is idled before checking.
        shadowOf(Looper.getMainLooper()).idle();
        // The URL and the MIME type come JSON-escaped, with slashes written as \/.
        assertEquals("javascript: window.SaveBlobToFile(\"blob:http:\\/\\/127.0.0.2\\/4f2a\", \"report.pdf\", \"application\\/pdf\");",
                shadowOf(view).getLastEvaluatedJavascript());

        // An ordinary http URL goes to the DownloadManager instead, as a single request.
        shadowOf(view).getDownloadListener().onDownloadStart("http://127.0.0.2/files/list.csv", "", "", "text/csv", 10);
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
    }

    @Test
    public void backKeyGoesBackInThePage() {
        // true means the activity consumed the key; the step back is left to the page's own
        // history.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("history.back(-1);", shadowOf(view).getLastEvaluatedJavascript());
    }

    @Implements(WebView.class)
    public static class ShadowNetworkWebView extends ShadowWebView {
        /**
         * Every value passed to setNetworkAvailable, in call order.
         */
        private final List<Boolean> networkAvailable = new ArrayList<>();

        @Implementation
        protected void setNetworkAvailable(boolean available) {
            networkAvailable.add(available);
        }
    }

    @Test
    @Config(shadows = ShadowNetworkWebView.class)
    public void webViewIsToldOfTheNetwork() {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The callback the activity registered with the system; the test calls it as the system
        // would on a network change.
        ConnectivityManager.NetworkCallback callback = shadowOf(connectivity).getNetworkCallbacks().iterator().next();
        callback.onLost(ShadowNetwork.newInstance(1));
        callback.onAvailable(ShadowNetwork.newInstance(2));
        shadowOf(Looper.getMainLooper()).idle();
        // A lost network sets the WebView offline and a new one sets it back online, in that
        // order.
        assertEquals(List.of(false, true), ((ShadowNetworkWebView) Shadow.extract(view)).networkAvailable);
    }
}
