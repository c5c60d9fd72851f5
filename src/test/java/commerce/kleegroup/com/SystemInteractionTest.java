/*
 * After a normal launch, checks systemInteraction's static helpers: preferences, date parsing,
 * file paths and assets. They use systemInteraction.appContext, which the launch sets.
 */
package commerce.kleegroup.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import commerce.kleegroup.com.iklib.systemInteraction;

import java.io.File;
import java.text.SimpleDateFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The up-calls that the native library makes once the app has started.
@RunWith(RobolectricTestRunner.class)
public class SystemInteractionTest {

    @Before
    public void start() throws Exception {
        StartApp.launch();
    }

    @Test
    public void preferencesAreSetAndRead() {
        systemInteraction.setPreference("LastUser", "anna");
        assertEquals("anna", systemInteraction.getPreference("LastUser"));
        // A missing preference reads as an empty string, not null.
        assertEquals("", systemInteraction.getPreference("Missing"));
    }

    @Test
    public void datesParseToSecondsInEitherFormat() throws Exception {
        // Local midnight of that date in whole seconds since 1970, the unit that
        // parseDateWithSystemLocale returns.
        long seconds = new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-05").getTime() / 1000L;
        String localeDate = android.text.format.DateFormat.getDateFormat(systemInteraction.appContext).format(seconds * 1000L);
        assertEquals(seconds, systemInteraction.parseDateWithSystemLocale("2024-03-05"));
        assertEquals(seconds, systemInteraction.parseDateWithSystemLocale(localeDate));
        // Text that fits neither format gives 0.
        assertEquals(0L, systemInteraction.parseDateWithSystemLocale("soon"));
    }

    @Test
    public void filePathIsInTheExternalFilesFolder() {
        File folder = systemInteraction.appContext.getExternalFilesDir(null);
        assertEquals(new File(folder, "local.db").getAbsolutePath(), systemInteraction.getFilePathFromFileName("local.db"));
        assertTrue(new File(folder, "photos").mkdirs());
        // A name that is an existing folder comes back with a trailing slash.
        assertTrue(systemInteraction.getFilePathFromFileName("photos").endsWith("/photos/"));
    }

    @Test
    public void missingResourcesListNothingAndCantBeRead() {
        assertEquals(0, systemInteraction.getResourceList("img").length);
        // There are no img assets here: the list is empty, and reading one fails with a
        // RuntimeException.
        assertThrows(RuntimeException.class, () -> systemInteraction.getResourceData("img/logo.png"));
    }
}
