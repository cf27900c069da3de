/*
 * Tests MainActivity's web screen: the line buttons, back handling, and the paths that turn page
 * links and page calls into DownloadManager requests and library rows. setUp resets statics,
 * starts the app with its service, and takes the WebView that sits as the refresh layout's first
 * child. Downloads are driven through the DownloadListener, WebViewClient and AndroidNative
 * JavaScript interface captured by the WebView shadow, and are read back from
 * ShadowDownloadManager by index. downloadFromPage also plays the system's part: it creates the
 * file and broadcasts completion, so the app's receiver adds the song.
 */
package ml.yike.yueyin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ml.yike.yueyin.TestSupport.idle;
import static ml.yike.yueyin.TestSupport.startApp;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

import ml.yike.yueyin.activity.MainActivity;
import ml.yike.yueyin.database.DBManager;
import ml.yike.yueyin.entity.MusicInfo;
import ml.yike.yueyin.util.MyApplication;

@RunWith(RobolectricTestRunner.class)
public class WebTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        activity = startApp();
        webView = (WebView) ((ViewGroup) activity.findViewById(R.id.refreshLayout)).getChildAt(0);
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private DownloadManager.Request lastRequest() {
        // Requests are kept in the order they were made, so the last index is the newest.
        return downloads().getRequest(downloads().getRequestCount() - 1);
    }

    private String lastFileName() {
        // Only the destination's file name is compared, so tests need not know the download
        // folder.
        return new File(shadowOf(lastRequest()).getDestination().getPath()).getName();
    }

    private void download(String url, String mimeType) {
        DownloadListener listener = shadowOf(webView).getDownloadListener();
        // Only the URL and MIME type vary; the user agent, the null content disposition and the
        // length of 1 stay fixed.
        listener.onDownloadStart(url, "agent", null, mimeType, 1);
    }

    /** The page hands a song to the app, DownloadManager finishes it and says so. */
    private void downloadFromPage(String url, String fileName) throws Exception {
        Object page = shadowOf(webView).getJavascriptInterface("AndroidNative");
        Method method = page.getClass().getMethod("downloadMusicFromJS", String.class, String.class);
        method.invoke(page, url, fileName);
        // The page call should have queued exactly one new request. Its destination file is
        // created so that the song exists on disk when the app handles completion.
        DownloadManager.Request request = lastRequest();
        File file = new File(shadowOf(request).getDestination().getPath());
        file.getParentFile().mkdirs();
        file.createNewFile();
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The id sent is count - 1, the same index that lastRequest reads; idle then lets the
        // completion receiver run.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, (long) downloads().getRequestCount() - 1));
        idle();
    }

    private MusicInfo lastSong() {
        List<MusicInfo> all = DBManager.getInstance(app).getAllMusicFromMusicTable();
        return all.get(all.size() - 1);
    }

    @Test
    public void linesShowTheCurrentInRedAndTappingOneLoadsIt() {
        ViewGroup lines = activity.findViewById(R.id.ll_xianlu);
        // There is one TextView per entry in web_urls. The current line is red and the rest are
        // blue, and a tap moves the red to the tapped line, loads its URL and stores it in
        // web_url.
        assertEquals(MyApplication.web_urls.length, lines.getChildCount());
        TextView first = (TextView) lines.getChildAt(0);
        TextView second = (TextView) lines.getChildAt(1);
        assertEquals("线路2", second.getText().toString());
        assertEquals(app.getColor(R.color.colorRed), first.getCurrentTextColor());
        assertEquals(app.getColor(R.color.zhihuBlue), second.getCurrentTextColor());

        second.performClick();

        assertEquals(MyApplication.web_urls[1], shadowOf(webView).getLastLoadedUrl());
        assertEquals(MyApplication.web_urls[1], MyApplication.web_url);
        assertEquals(app.getColor(R.color.zhihuBlue), first.getCurrentTextColor());
        assertEquals(app.getColor(R.color.colorRed), second.getCurrentTextColor());
    }

    @Test
    public void backGoesBackInThePageBeforeLeaving() {
        shadowOf(webView).setCanGoBack(true);
        // While the page can go back, back calls goBack and the activity stays. Once it cannot,
        // the activity finishes and the goBack count stays at 1.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView).setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadListenerSendsMusicToDownloadManager() {
        download("https://music.example/files/song.mp3", "audio/mpeg");

        DownloadManager.Request request = lastRequest();
        assertEquals("https://music.example/files/song.mp3", shadowOf(request).getUri().toString());
        assertEquals("song.mp3", lastFileName());
        assertTrue(shadowOf(request).getDestination().getPath().contains("/Download/"));
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, shadowOf(request).getNotificationVisibility());
        assertEquals("开始下载", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyMp3LrcAndAudioOrTextTypesAreTaken() {
        // A blob URL and a zip type are refused. A URL containing lrc passes even with no type,
        // and URLs without .mp3 pass with an audio or text type, which gives the three requests.
        download("blob:https://music.example/1", "audio/mpeg");
        download("https://music.example/app.zip", "application/zip");
        assertEquals(0, downloads().getRequestCount());

        download("https://music.example/lyric?type=lrc", null);
        download("https://music.example/get?id=1", "audio/mpeg");
        download("https://music.example/get?id=2", "text/plain");
        assertEquals(3, downloads().getRequestCount());
    }

    @Test
    public void linksToMp3AndLrcDownloadInsteadOfLoading() {
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // A blob link is swallowed with no download, and an ordinary page loads normally.
        assertTrue(client.shouldOverrideUrlLoading(webView, "blob:https://music.example/1"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://music.example/page.html"));
        assertEquals(0, downloads().getRequestCount());

        // An upper-case .MP3 still matches; .mp3 links are requested as audio/mpeg and .lrc links
        // as text/plain.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://music.example/a.MP3"));
        assertEquals("audio/mpeg", shadowOf(lastRequest()).getMimeType().toString());
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://music.example/a.lrc"));
        assertEquals("text/plain", shadowOf(lastRequest()).getMimeType().toString());
    }

    @Test
    public void namesComeFromAPageTitleWithADashElseFromTheUrlCleaned() {
        // The page title sets the name: the part before the underscore is kept when it contains "
        // - ", and the extension comes from the URL.
        shadowOf(webView).pushEntryToHistory("晴天 - 周杰伦_在线试听—悦音");
        download("https://music.example/files/x.mp3", "audio/mpeg");
        assertEquals("晴天 - 周杰伦.mp3", lastFileName());
        download("https://music.example/files/x.lrc", "text/plain");
        assertEquals("晴天 - 周杰伦.lrc", lastFileName());

        // ":", "*" and "?" each become "_", so "a:b*c - d?" is saved as "a_b_c - d_.mp3".
        shadowOf(webView).pushEntryToHistory("a:b*c - d?_x");
        download("https://music.example/files/x.mp3", "audio/mpeg");
        assertEquals("a_b_c - d_.mp3", lastFileName());
    }

    @Test
    public void pageHookIsInjectedOnlyOnTheMusicSite() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The hook is evaluated only on the site's own pages; another host evaluates nothing.
        client.onPageFinished(webView, "https://music.example/");
        assertEquals(null, shadowOf(webView).getLastEvaluatedJavascript());

        client.onPageFinished(webView, "https://www.yinyueku.cn/song/1");
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("AndroidNative.downloadMusicFromJS"));
    }

    @Test
    public void pageDownloadsGoToTheLibraryUnlessTheSiteHasNoUrl() throws Exception {
        Object page = shadowOf(webView).getJavascriptInterface("AndroidNative");
        Method method = page.getClass().getMethod("downloadMusicFromJS", String.class, String.class);
        // The URL "err" gives the toast that the song cannot be downloaded, and an empty URL makes
        // no request.
        method.invoke(page, "err", "晴天 - 周杰伦.mp3");
        assertEquals("这首歌不支持下载", ShadowToast.getTextOfLatestToast());
        method.invoke(page, "", "晴天 - 周杰伦.mp3");
        assertEquals(0, downloads().getRequestCount());

        // The slash in the name becomes an underscore. The row splits at " - " into name and
        // singer, takes Q as the index letter for this Chinese title, and records the file's
        // folder as its parent path.
        downloadFromPage("https://music.example/get?id=1", "晴天/Live - 周杰伦.mp3");

        assertEquals("晴天_Live - 周杰伦.mp3", lastFileName());
        MusicInfo song = lastSong();
        assertEquals("晴天_Live", song.getName());
        assertEquals("周杰伦", song.getSinger());
        assertEquals("Q", song.getFirstLetter());
        assertTrue(new File(song.getPath()).exists());
        assertEquals(new File(song.getPath()).getParent(), song.getParentPath());
    }

    @Test
    public void downloadedNamesWithoutASingerAndTheirIndexLetters() throws Exception {
        // With no " - " in the name, the whole base name is the song and the singer is the
        // unknown-singer text. A name that starts with no letter is indexed under #.
        downloadFromPage("https://music.example/1", "hello.mp3");
        assertEquals("hello", lastSong().getName());
        assertEquals("未知歌手", lastSong().getSinger());
        assertEquals("H", lastSong().getFirstLetter());

        downloadFromPage("https://music.example/2", "!!!.mp3");
        assertEquals("#", lastSong().getFirstLetter());
    }

    @Test
    public void downloadTabShowsManagement() {
        // The download tab shows its clear control and hides the web view.
        activity.findViewById(R.id.tab_download).performClick();
        idle();
        assertTrue(activity.findViewById(R.id.tv_clear).isShown());
        assertFalse(webView.isShown());
    }
}
