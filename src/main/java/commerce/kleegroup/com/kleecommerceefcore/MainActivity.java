/*
 * Activity that runs MainEFCoreActivity's own onCreate first, then hands entryPointFilename,
 * "index.html" unless reassigned beforehand, to the inherited LoadEntryPoint.
 */
package commerce.kleegroup.com.kleecommerceefcore;

import android.os.Bundle;

import commerce.kleegroup.com.MainEFCoreActivity;

public class MainActivity extends MainEFCoreActivity {
    public static String entryPointFilename = "index.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LoadEntryPoint(entryPointFilename);
    }
}
