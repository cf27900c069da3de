/*
 * Exercises TdTool against Robolectric's application: shared preferences, the package manager's
 * installed and launcher apps, starting activities, opening URLs and reading and writing plain
 * text files. Apps are installed through TestSupport.installApp. Started activities and toasts are
 * read back from the shadows, and each getNextStartedActivity call takes one entry off the queue.
 */
package ml.yike.yueyin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ml.yike.yueyin.TestSupport.installApp;

import android.app.Application;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import ml.yike.yueyin.activity.MainActivity;
import ml.yike.yueyin.yz.TdTool;

@RunWith(RobolectricTestRunner.class)
public class TdToolTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final TdTool tdTool = new TdTool(app);

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void preferencesKeepValuesAndMissingOnesReadEmptyOrZero() {
        // Keys that were never set read as an empty string or zero, not null or an exception.
        assertEquals("", tdTool.getValue("k"));
        assertEquals(0, tdTool.getIntValue("n"));
        assertEquals(0, tdTool.getLongValue("t"));
        tdTool.setValue("k", "ok");
        tdTool.setIntValue("n", 7);
        // 1L << 40 is beyond int range, so this checks that long values are kept whole.
        tdTool.setLongValue("t", 1L << 40);
        // A fresh TdTool reads the value, so it went through storage and was not just held in this
        // object.
        assertEquals("ok", new TdTool(app).getValue("k"));
        assertEquals(7, tdTool.getIntValue("n"));
        assertEquals(1L << 40, tdTool.getLongValue("t"));
    }

    @Test
    public void installedAppsAreFoundByPackageAndByName() {
        // The label and the install time 12345 are what the name lookups and
        // getAppPackNameInstallTime return; a name that matches no app gives -1.
        installApp("示例", "com.example.demo", 12345);

        assertTrue(tdTool.isInstallApp("com.example.demo"));
        assertFalse(tdTool.isInstallApp("com.example.other"));
        assertTrue(tdTool.isInstallAppName(app, "示例"));
        assertFalse(tdTool.isInstallAppName(app, "别的"));
        assertTrue(tdTool.getAllLauncherIconPackages().contains("com.example.demo"));
        assertTrue(tdTool.getAllLauncherNames().contains("示例"));
        assertEquals(12345, tdTool.getAppPackNameInstallTime("示例"));
        assertEquals(-1, tdTool.getAppPackNameInstallTime("别的"));
    }

    @Test
    public void appsOpenByPackageOrByName() {
        installApp("示例", "com.example.demo", 0);

        tdTool.openAppPackName("com.example.demo");
        assertEquals("com.example.demo", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        tdTool.openAppName("示例");
        assertEquals("com.example.demo", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        tdTool.openAppName("别的");
        // An unknown name starts nothing, so the queue of started activities is empty.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void urlsOpenWithHttpsAddedOrToastWhenNothingCanOpenThem() {
        MainActivity activity = TestSupport.startApp();
        TestSupport.addBrowserFor("https://example.com/a");

        tdTool.openUrl("example.com/a");
        assertEquals(Uri.parse("https://example.com/a"), shadowOf(activity).getNextStartedActivity().getData());

        // No activity resolves this URI, so nothing starts and a toast is shown instead.
        tdTool.openUrl("http://nothing.example/");
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertEquals("没有找到可以打开此链接的应用", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void textFilesAreWrittenWholeAndReadLineByLine() throws Exception {
        File file = new File(app.getFilesDir(), "t.txt");
        // A file that does not exist reads as empty.
        assertEquals("", TdTool.readTxt(file.getPath()));
        TdTool.writeTxt(file.getPath(), "old text that is longer");
        // The longer first text leaves nothing behind, so writeTxt replaces the file. readTxt ends
        // every line with \n, so "a\r\nb" reads back as "a\nb\n".
        TdTool.writeTxt(file.getPath(), "a\r\nb");
        assertEquals("a\nb\n", TdTool.readTxt(file.getPath()));
    }
}
