/*
 * Shared setup for the Robolectric tests. It resets static state and fakes what the package
 * manager, the media player and a browser would hold, so that TdTool and the player code can find
 * them. reset is called from each @Before. startApp builds MainActivity and then
 * MusicPlayerService from the intent the activity sent, because Robolectric only records that
 * intent. addSong writes a temporary file, registers it with ShadowMediaPlayer and stores a row
 * through DBManager.
 */
package ml.yike.yueyin;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import ml.yike.yueyin.activity.MainActivity;
import ml.yike.yueyin.database.DBManager;
import ml.yike.yueyin.entity.MusicInfo;
import ml.yike.yueyin.receiver.PlayerManagerReceiver;
import ml.yike.yueyin.service.MusicPlayerService;
import ml.yike.yueyin.util.MyApplication;
import ml.yike.yueyin.yz.TdTz;

/**
 * Robolectric gives each test a new Application but keeps static fields: the singletons are
 * dropped so that each test starts as the app does.
 */
public class TestSupport {

    public static void reset() throws Exception {
        // getInstance runs before the field is cleared, so this stops the monitor of the instance
        // left from the last test, or of a new one if there is none, before it is dropped.
        TdTz.getInstance().stopMonitor();
        setStatic(TdTz.class, "instance", null);
        setStatic(DBManager.class, "instance", null);
        // These statics hold plain values, so they are set back to the values a fresh start
        // expects rather than nulled.
        PlayerManagerReceiver.status = 0;
        MyApplication.startYzTime = 30;
    }

    /**
     * An app with a launcher activity, labelled name, first installed at installTime.
     */
    public static void installApp(String name, String packageName, long installTime) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.firstInstallTime = installTime;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = name;
        // The package alone does not appear in launcher queries, so a Main activity with a
        // MAIN/LAUNCHER filter is also registered so that it resolves as a launcher app.
        shadowOf(pm).installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, filter);
    }

    /**
     * Launches MainActivity and creates the service that it asked for, as Android would.
     */
    public static MainActivity startApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent service = shadowOf(activity).getNextStartedService();
        // Only create is called here, with no start command, unlike StartExample.
        Robolectric.buildService(MusicPlayerService.class, service).create();
        // Drains what the activity and the service posted to the main looper before the test
        // inspects them.
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A song row in the library whose file the MediaPlayer shadow can play for the given time.
     */
    public static MusicInfo addSong(String name, String singer, int durationMs) throws Exception {
        File file = File.createTempFile("song", ".mp3", RuntimeEnvironment.getApplication().getFilesDir());
        // Registers the file's path with length durationMs and a preparation delay of 0, so the
        // shadow player can prepare this file and play it for that time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        MusicInfo music = new MusicInfo();
        music.setName(name);
        music.setSinger(singer);
        music.setPath(file.getPath());
        DBManager dbManager = DBManager.getInstance(RuntimeEnvironment.getApplication());
        dbManager.insertMusicInfoToMusicTable(music);
        List<MusicInfo> all = dbManager.getAllMusicFromMusicTable();
        // The last row is taken as the one just inserted, so the result carries what the database
        // filled in.
        return all.get(all.size() - 1);
    }

    /** Something that opens this URL, as a browser would. */
    public static void addBrowserFor(String url) {
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField sees only fields declared on type itself, not inherited ones, and the
        // null target in set means the field must be static.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
