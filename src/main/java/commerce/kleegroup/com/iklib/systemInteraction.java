/*
 * Static helpers that reach Android services: external storage paths, locale date parsing, default
 * shared preferences and bundled assets under KCResources. Every method reads the static
 * appContext field, so it must be set before the first call, or the call fails with a
 * NullPointerException.
 */
package commerce.kleegroup.com.iklib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Environment;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class systemInteraction {

    /**
     * Not assigned anywhere in this class; it must be set from outside.
     */
    public static Context appContext;

    public static String getFilePathFromFileName(String filename)
    {
        // Picks the second external files directory when storage is mounted and more than one
        // exists, otherwise the first. A directory result gets a trailing slash, e.g. an existing
        // folder "logs" yields ".../logs/".
        File[] externalDirs = appContext.getExternalFilesDirs(null);
        File mainExDir = externalDirs[0];
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && externalDirs.length > 1) {
            mainExDir = externalDirs[1];
        }
        File writeTo = new File(mainExDir,  filename);
        return writeTo.getAbsolutePath() + (writeTo.isDirectory() ? "/" : "");
    }

    public static long parseDateWithSystemLocale(String szDate){
        // Returns seconds since the epoch, or 0 when both formats fail. It tries the locale's
        // short date format first, then yyyy-MM-dd. A date that parses to exactly the epoch also
        // reads as 0 and triggers the fallback.
        long seconds = 0L;
        DateFormat df = android.text.format.DateFormat.getDateFormat(appContext);
        try {
            Date date = df.parse(szDate);
            if (date != null){
                seconds = date.getTime() / 1000L;
            }
        } catch (Exception e) {
        }
        if (seconds == 0L) {
            df = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date date = df.parse(szDate);
                if (date != null)
                    seconds = date.getTime() / 1000L;
            } catch (Exception e) {
            }
        }
        return seconds;
    }

    public static String getPreference(String szKey){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        // A missing key reads as the empty string, so an unset key looks the same as one set to
        // "".
        return sharedPrefs.getString(szKey, "");
    }

    public static void setPreference(String key,String value){
        // apply() updates the in-memory values at once and writes to disk in the background.
        PreferenceManager.getDefaultSharedPreferences(appContext)
                .edit()
                .putString(key, value)
                .apply();
    }


    public static String[] getResourceList(String path)
    {
        AssetManager assets = appContext.getAssets();

        try {
            // Paths are relative to the KCResources asset folder; an IOException is rethrown
            // unchecked.
            return assets.list("KCResources/"+path);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static byte[] getResourceData(String path)
    {
        AssetManager assets = appContext.getAssets();

        try (InputStream stream = assets.open("KCResources/"+path))
        {
            // Reads the whole asset into memory; try-with-resources closes the stream on success
            // and on failure.
            return stream.readAllBytes();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

}
