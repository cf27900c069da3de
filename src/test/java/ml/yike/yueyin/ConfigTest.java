/*
 * Robolectric checks of the config-driven prompts. Each case writes a JSON array of entries to a
 * temp file, serves it with ConfigServer, points MyApplication.AppUlr at it and launches the app.
 * startYzTime is 1, so prompts may appear after a second in the foreground. waitFor polls the main
 * looper and the view tree because the monitor runs on its own timer. Assertions look at shown
 * texts, toasts, the clipboard, started packages and TdTool values, and read use counts back from
 * the server.
 */
package ml.yike.yueyin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ml.yike.yueyin.TestSupport.idle;
import static ml.yike.yueyin.TestSupport.installApp;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.ImageLoader;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.Supplier;

import configserver.ConfigServer;
import ml.yike.yueyin.activity.MainActivity;
import ml.yike.yueyin.util.MyApplication;
import ml.yike.yueyin.yz.TdTool;
import ml.yike.yueyin.yz.TdTz;
import okhttp3.Request;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    /**
     * Milliseconds in an hour, used to back-date install times.
     */
    private static final long HOUR = 3600_000;
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reads and writes the stored values the app keeps, so cases can preset completed entries and
     * check results.
     */
    private final TdTool tdTool = new TdTool(app);
    private ConfigServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // Must be set before any case starts the app, so the one-second delay applies.
        MyApplication.startYzTime = 1;
    }

    @After
    public void tearDown() throws InterruptedException {
        // The monitor and server are stopped after each case so the next case's config is not
        // mixed with this one.
        TdTz.getInstance().stopMonitor();
        if (server != null) server.stop();
        // The monitor ends after its current one-second tick, before the next test starts.
        Thread.sleep(1100);
    }

    /**
     * Builds one open entry for appName that requires the app to be installed. Each code gets a
     * max count of 1, and a trailing ! marks it as already used once, so it is full. Example:
     * codes FULL! and CODE1 give zlCodes [FULL, CODE1] and zlUseCount [1, 0].
     */
    private static JsonObject entry(String appName, String zlName, String... codes) {
        JsonObject entry = new JsonObject();
        entry.addProperty("isOpen", true);
        entry.addProperty("zlTitle", "请安装" + appName);
        entry.addProperty("zlName", zlName);
        entry.addProperty("appName", appName);
        entry.addProperty("appUrl", "https://example.com/app.apk");
        entry.addProperty("isAppInstall", true);
        entry.addProperty("isAppInstall2", false);
        entry.addProperty("zlTime", "1");
        entry.addProperty("zlEndTime", "");
        entry.addProperty("isRandomCode", false);
        entry.addProperty("btnText", "去助力");
        JsonArray codeArray = new JsonArray(), maxCount = new JsonArray(), useCount = new JsonArray();
        for (String code : codes) {
            codeArray.add(code.replace("!", ""));
            maxCount.add(1);
            useCount.add(code.endsWith("!") ? 1 : 0);
        }
        entry.add("zlCodes", codeArray);
        entry.add("zlMaxCount", maxCount);
        entry.add("zlUseCount", useCount);
        return entry;
    }

    /**
     * Port 0 lets ConfigServer pick a free port. The URL is set before startApp so the app fetches
     * this file.
     */
    private void start(JsonObject... entries) throws Exception {
        JsonArray array = new JsonArray();
        Arrays.stream(entries).forEach(array::add);
        File file = folder.newFile();
        Files.write(file.toPath(), array.toString().getBytes(StandardCharsets.UTF_8));
        server = new ConfigServer(file, 0);
        MyApplication.AppUlr = server.getAppUrl();
        activity = TestSupport.startApp();
    }

    /**
     * Polls every 100 ms up to seconds * 10 times, running the main looper each round. A null or
     * false result keeps waiting and any other value is returned. Example: 10 gives 100 tries,
     * about 10 seconds, and then null.
     */
    private static <T> T waitFor(Supplier<T> found, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10; i++) {
            idle();
            T value = found.get();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            Thread.sleep(100);
        }
        return null;
    }

    /** A shown view whose text is exactly this, anywhere on the activity's screen. */
    private View shown(String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    /**
     * Depth-first search that skips views not shown, so hidden dialogs or tabs never match.
     */
    private static View find(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The response nests data.config as a JSON string whose zl field is itself a JSON string
     * holding the entries array, so parsing happens three times before the count is read.
     */
    private int useCount(int entry, int code) throws Exception {
        String body = MyApplication.client.newCall(new Request.Builder().url(server.getAppUrl()).build())
                .execute().body().string();
        String config = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("data").get("config").getAsString();
        JsonArray zl = JsonParser.parseString(JsonParser.parseString(config).getAsJsonObject().get("zl").getAsString())
                .getAsJsonArray();
        return zl.get(entry).getAsJsonObject().getAsJsonArray("zlUseCount").get(code).getAsInt();
    }

    /**
     * Each call consumes one started activity and returns its package, or null if none was
     * started.
     */
    private String startedPackage() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getPackageName();
    }

    /**
     * A wrong passphrase shows the failure toast and keeps the prompt. The configured data value
     * passes, stores ok under the title and makes the prompt go within 3 seconds.
     */
    @Test
    public void passphraseEntryPromptsUntilTheRightPassphrase() throws Exception {
        JsonObject passphrase = entry("验证口令", "<p>关注后回复获取口令</p>");
        passphrase.addProperty("zlTitle", "输入口令");
        passphrase.addProperty("data", "abc123");
        start(passphrase);

        assertNotNull(waitFor(() -> shown("输入口令"), 10));
        EditText input = activity.findViewById(R.id.et_kl);
        input.setText("wrong");
        activity.findViewById(R.id.btn_qr).performClick();
        assertEquals("验证失败", ShadowToast.getTextOfLatestToast());
        assertNotNull(shown("输入口令"));

        input.setText("abc123");
        activity.findViewById(R.id.btn_qr).performClick();
        assertEquals("验证通过", ShadowToast.getTextOfLatestToast());
        assertEquals("ok", tdTool.getValue("输入口令"));
        assertNull(waitFor(() -> shown("输入口令"), 3));
    }

    /**
     * FULL is used up, so CODE1 at index 1 is chosen. It is copied, the app is opened, the
     * server's count for code 1 becomes 1, and later zl_示例_0 reads ok.
     */
    @Test
    public void textCodeIsReportedCopiedAndOpensTheAppWhichUnlocksAfterZlTime() throws Exception {
        installApp("示例", "com.example.demo", System.currentTimeMillis());
        start(entry("示例", "复制口令去示例助力", "FULL!", "CODE1", "CODE2"));

        View confirm = waitFor(() -> shown("去助力"), 10);
        assertNotNull(shown("复制口令去示例助力"));
        confirm.performClick();

        assertEquals("CODE1", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("com.example.demo", startedPackage());
        assertNotNull(waitFor(() -> {
            try {
                return useCount(0, 1) == 1;
            } catch (Exception e) {
                return null;
            }
        }, 5));
        assertNotNull(waitFor(() -> "ok".equals(tdTool.getValue("zl_示例_0")), 10));
    }

    /**
     * Codes 0 and 2 are full, so the first two codes not full are 1 and 3, and with randomCount 2
     * the image URI must start with one of them followed by _. The button opens the app, records
     * checkStartTime and hides the prompt.
     */
    @Test
    public void httpCodeShowsItsImageRandomlyAmongTheFirstNotFullAndItsButtonOpensTheApp() throws Exception {
        installApp("示例", "com.example.demo", 0);
        String image = "http://127.0.0.1:9/qr";
        JsonObject entry = entry("示例", "扫码助力", image + "0!", image + "1", image + "2!", image + "3", image + "4");
        entry.addProperty("isRandomCode", true);
        entry.addProperty("randomCount", 2);
        start(entry);

        assertNotNull(waitFor(() -> shown("扫码助力"), 10));
        String uri = ImageLoader.getInstance().getLoadingUriForView((ImageView) activity.findViewById(R.id.img_code));
        assertTrue(uri, uri.startsWith(image + "1_") || uri.startsWith(image + "3_"));

        activity.findViewById(R.id.xz_btn).performClick();
        assertEquals("com.example.demo", startedPackage());
        assertTrue(TdTz.getInstance().checkStartTime > 0);
        assertNull(shown("扫码助力"));
    }

    /**
     * Without the app installed the prompt offers a download button. addBrowserFor lets the view
     * intent for appUrl resolve, so its data can be checked.
     */
    @Test
    public void appNotInstalledIsOfferedForDownload() throws Exception {
        start(entry("示例", "去示例助力", "CODE1"));
        TestSupport.addBrowserFor("https://example.com/app.apk");

        View download = waitFor(() -> shown("下载示例"), 10);
        assertNotNull(shown("请安装示例"));
        download.performClick();

        assertEquals(Uri.parse("https://example.com/app.apk"), shadowOf(activity).getNextStartedActivity().getData());
    }

    /**
     * 甲 was installed two hours ago and zl_乙_1 is already ok, so the first prompt shown is 丙's.
     */
    @Test
    public void entriesInstalledOverAnHourAgoOrCompletedAreSkipped() throws Exception {
        installApp("甲", "com.example.a", System.currentTimeMillis() - 2 * HOUR);
        installApp("乙", "com.example.b", System.currentTimeMillis());
        installApp("丙", "com.example.c", System.currentTimeMillis());
        tdTool.setValue("zl_乙_1", "ok");
        start(entry("甲", "去甲助力", "A"), entry("乙", "去乙助力", "B"), entry("丙", "去丙助力", "C"));

        assertNotNull(waitFor(() -> shown("去丙助力"), 10));
    }

    /**
     * A closed entry, and an isAppInstall2 entry whose app is missing, give no prompt at all; the
     * 取消 text stands for any prompt.
     */
    @Test
    public void noPromptForClosedEntriesOrHiddenMissingApps() throws Exception {
        JsonObject closed = entry("示例", "关闭的", "A");
        closed.addProperty("isOpen", false);
        JsonObject hidden = entry("未安装", "隐藏的", "B");
        hidden.addProperty("isAppInstall2", true);
        start(closed, hidden);

        assertNull(waitFor(() -> shown("取消"), 4));
    }

    /**
     * While the activity is paused no prompt appears within 3 seconds. After resume one appears.
     */
    @Test
    public void promptsWaitWhileTheAppIsInTheBackground() throws Exception {
        start(entry("示例", "去示例助力", "CODE1"));
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        assertNull(waitFor(() -> shown("取消"), 3));

        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        assertNotNull(waitFor(() -> shown("取消"), 10));
    }

    /**
     * An empty array shows nothing.
     */
    @Test
    public void noPromptWhenTheConfigHasNoEntries() throws Exception {
        start();
        assertNull(waitFor(() -> shown("取消"), 4));
    }
}
