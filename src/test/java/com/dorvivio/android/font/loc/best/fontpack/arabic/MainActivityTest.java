/*
 * Robolectric tests that start MainActivity against a seeded system fonts folder, tap list rows by
 * name, and check the toast text and the file bytes. The bytes are checked in the system folder,
 * the app's files folder and the backup folder on external storage. Before each test, start()
 * resets the system folder to the stock copies. This matters because the tests share that folder,
 * and every install overwrites it.
 */
package com.dorvivio.android.font.loc.best.fontpack.arabic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.ArrayAdapter;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * This is RootHelper's own DESTINATION, so the tests read exactly where installFont writes.
     */
    private static final File SYSTEM_FONTS = new File(RootHelper.DESTINATION);
    private static final File ORIGINAL = new File("src/main/assets/original");
    private static final File PACK = new File("src/main/assets/fonts");
    /**
     * These are the two system names that every install overwrites, always compared against the
     * copies in ORIGINAL.
     */
    private static final String[] STOCK = {"DroidSans.ttf", "Roboto-Regular.ttf"};

    private MainActivity activity;

    /** The machine's /system/fonts stands in for the phone's: it starts with the stock fonts. */
    @Before
    public void start() throws IOException {
        for (String name : STOCK) {
            FileUtils.copyFile(new File(ORIGINAL, name), new File(SYSTEM_FONTS, name));
        }
        // The copy must come before the activity is built, because onCreate runs backup and the
        // backup tests expect it to capture the stock bytes.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @SuppressWarnings("unchecked")
    private ArrayAdapter<String> adapter() {
        return (ArrayAdapter<String>) activity.getListAdapter();
    }

    private void tap(String name) {
        // The row is found by name, so the tests don't depend on list order; the position doubles
        // as the id.
        int position = adapter().getPosition(name);
        activity.getListView().performItemClick(null, position, position);
    }

    private static void assertSameBytes(File expected, File actual) throws IOException {
        // The message is the checked path, so a failure names the file that differs.
        assertArrayEquals(actual.toString(), FileUtils.readFileToByteArray(expected), FileUtils.readFileToByteArray(actual));
    }

    private static void assertSystemFonts(File droidSans, File roboto) throws IOException {
        assertSameBytes(droidSans, new File(SYSTEM_FONTS, "DroidSans.ttf"));
        assertSameBytes(roboto, new File(SYSTEM_FONTS, "Roboto-Regular.ttf"));
    }

    private static void assertStockSystemFonts() throws IOException {
        assertSystemFonts(new File(ORIGINAL, "DroidSans.ttf"), new File(ORIGINAL, "Roboto-Regular.ttf"));
    }

    private File backupFolder() {
        return new File(Environment.getExternalStorageDirectory(), activity.getPackageName());
    }

    @Test
    public void startListsFontsExtractsAssetsAndBacksUpSystemFonts() throws IOException {
        ArrayAdapter<String> adapter = adapter();
        // With two pack fonts, the count is 2 + DroidSans.ttf = 3, and DroidSans.ttf sits last at
        // index 2.
        assertEquals(3, adapter.getCount());
        assertEquals("DroidSans.ttf", adapter.getItem(2));
        for (String font : PACK.list()) {
            assertTrue(adapter.getPosition(font) >= 0);
            // Each pack font must be extracted unchanged into tmp/ under the files folder.
            assertSameBytes(new File(PACK, font), new File(activity.getFilesDir(), "tmp/" + font));
        }
        for (String name : STOCK) {
            // Each stock font must be copied both to originaltmp/ and to the backup folder named
            // after the package.
            assertSameBytes(new File(ORIGINAL, name), new File(activity.getFilesDir(), "originaltmp/" + name));
            assertSameBytes(new File(ORIGINAL, name), new File(backupFolder(), name));
        }
    }

    @Test
    public void backupKeepsExistingCopies() throws IOException {
        File extracted = new File(activity.getFilesDir(), "tmp/" + PACK.list()[0]);
        File backedUp = new File(backupFolder(), "DroidSans.ttf");
        // The markers are written after onCreate's backup, so a second backup that copied again
        // would replace "kept".
        FileUtils.writeStringToFile(extracted, "kept", "UTF-8");
        FileUtils.writeStringToFile(backedUp, "kept", "UTF-8");

        assertTrue(activity.rootHelper.backup());
        assertEquals("kept", FileUtils.readFileToString(extracted, "UTF-8"));
        assertEquals("kept", FileUtils.readFileToString(backedUp, "UTF-8"));
    }

    @Test
    public void tappingPackFontsInstallsEachOverBothSystemFonts() throws IOException {
        String[] fonts = PACK.list();
        // At least two fonts are needed so that the later install is seen replacing the earlier
        // one.
        assertTrue(Arrays.toString(fonts), fonts.length >= 2);
        for (String font : fonts) {
            tap(font);
            assertEquals("Font installed", ShadowToast.getTextOfLatestToast());
            // One pack font lands under both system names, DroidSans.ttf and Roboto-Regular.ttf.
            assertSystemFonts(new File(PACK, font), new File(PACK, font));
        }
    }

    @Test
    public void tappingDroidSansRestoresStockFonts() throws IOException {
        // A pack font goes in first, so restoring DroidSans.ttf has something to undo.
        tap(PACK.list()[0]);
        tap("DroidSans.ttf");
        assertEquals("Font installed", ShadowToast.getTextOfLatestToast());
        assertStockSystemFonts();
    }

    @Test
    public void withoutRootTapChangesNothingAndCanSUCachesUntilForced() throws IOException {
        RootHelper helper = activity.rootHelper;
        assertTrue(helper.canSU());
        // The su path is pointed at a missing program; canSU() still answers true from its cache
        // until canSU(true) checks again.
        helper.su = helper.new SH("/nonexistent/su");
        assertTrue(helper.canSU());
        assertFalse(helper.canSU(true));

        // After the forced check fails, a tap gives the root message and leaves the stock fonts in
        // place.
        tap(PACK.list()[0]);
        assertEquals("Root access is needed", ShadowToast.getTextOfLatestToast());
        assertStockSystemFonts();
    }

    @Test
    public void installFontRefusesFolderPartsAndDotDot() throws IOException {
        // Names with a folder part, or "..", are refused before any copy, so nothing reaches the
        // system folder.
        assertFalse(activity.rootHelper.installFont("../tmp/" + PACK.list()[0]));
        assertFalse(activity.rootHelper.installFont(".."));
        assertStockSystemFonts();
    }

    @Test
    public void shellCommandGivesExitValueAndOutput() {
        // The command exits 3 and writes one line to each stream; the output is expected with no
        // trailing newline.
        RootHelper.CommandResult r = activity.rootHelper.suOrSH().runWaitFor("sh -c 'echo out; echo err >&2; exit 3'");
        assertEquals(Integer.valueOf(3), r.exit_value);
        assertEquals("out", r.stdout);
        assertEquals("err", r.stderr);
        assertFalse(r.success());
        // A zero exit counts as success, unlike the exit value 3 above.
        assertTrue(activity.rootHelper.sh.runWaitFor("true").success());
    }
}
