/*
 * Bridges the web page's file inputs and camera permission prompts to native Android screens on
 * behalf of MainEFCoreActivity. A file chooser becomes a camera capture intent, a gallery pick or
 * the WebView's own chooser intent. Each is launched through the activity with a request code from
 * SetFilepathCallback, so that onActivityResult can route the chosen Uris back to the page. Camera
 * access, both for capture intents and for video capture requests from the page, goes through a
 * blocking permission wait that uses the activity object as its monitor.
 */
package commerce.kleegroup.com;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.io.File;

public class KleeWbchrmClient extends WebChromeClient {
    private final MainEFCoreActivity currentActivity;

    public KleeWbchrmClient (final MainEFCoreActivity _act)
    {
        currentActivity = _act;
    }

    // Requests the permission and polls until the user has answered, for at most ten seconds
    private boolean waitingForPermission (String _p)
    {
        if (currentActivity.checkCallingOrSelfPermission(_p) != PackageManager.PERMISSION_GRANTED)
        {
            try
            {
                currentActivity.requestPermissions(new String[] {_p}, 2);

                // wait() may only be called while holding the activity's monitor; a notify on the
                // activity ends the current one-second round early.
                synchronized(currentActivity)
                {
                    int rounds = 0;
                    do
                    {
                        currentActivity.wait(1000);
                    }
                    while (currentActivity.checkCallingOrSelfPermission(_p) != PackageManager.PERMISSION_GRANTED && !currentActivity.shouldShowRequestPermissionRationale(_p) && ++rounds < 10);
                }
            }
            catch (Exception ignored) {}
        }

        return currentActivity.checkCallingOrSelfPermission(_p) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The name is fixed, so each capture overwrites the last one. The authority must match a
     * FileProvider declared as the package name plus ".fileprovider".
     */
    public static Uri getTmpPhotoFilepath (Activity activity)
    {
        File photoFile = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "KLEELastPhoto.jpg");
        return FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", photoFile);
    }

    public boolean onShowFileChooser(WebView wbv, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        boolean camera = fileChooserParams.isCaptureEnabled();

        Intent intent;
        if (camera) {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            try {
                // Without the permission the capture intent starts with no EXTRA_OUTPUT, and
                // onActivityResult still falls back to this same temp path when the result carries
                // no data Uri.
                if (waitingForPermission(Manifest.permission.CAMERA))
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, KleeWbchrmClient.getTmpPhotoFilepath(currentActivity));
            }
            catch (Exception ignored) {}

        } else {
            String[] acceptTypes = fileChooserParams.getAcceptTypes();
            boolean onlyImages = true;
            for (String acceptType : acceptTypes) {
                onlyImages = onlyImages && (acceptType.startsWith("image/") || acceptType.startsWith("video/"));
            }

            if (acceptTypes.length != 0 && onlyImages) {
                intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            } else {
                intent = fileChooserParams.createIntent();
            }

            intent.putExtra(Intent.EXTRA_MIME_TYPES, fileChooserParams.getAcceptTypes());
        }

        try {
            // The request code ties this callback to the later onActivityResult call. Returning
            // true tells the WebView the callback will be answered; false is returned if the
            // launch throws.
            currentActivity.startActivityForResult(intent, currentActivity.SetFilepathCallback(filePathCallback));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void onPermissionRequest(PermissionRequest request)
    {
        // Only a request for exactly the single video capture resource can be granted; audio or
        // combined requests are always denied.
        if (request.getResources().length == 1 && request.getResources()[0].equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        {
            if (waitingForPermission(Manifest.permission.CAMERA))
            {
                request.grant(new String[] { PermissionRequest.RESOURCE_VIDEO_CAPTURE });
                return;
            }
        }
        request.deny();
    }
}
