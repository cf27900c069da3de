/*
 * Hosts a web page in an AgentWeb WebView and turns the music and lyric links on it into system
 * downloads. Three paths lead to downloadToSystemFolder: the WebView download listener, URL
 * interception in the custom WebViewClient, and a JavaScript bridge that an injected script calls
 * with a direct link and a file name. A broadcast receiver, registered from onResume to onPause,
 * reports finished downloads. Each successful .mp3 is parsed into a MusicInfo and inserted into
 * the database. A row of line labels switches the shared MyApplication.web_url and reloads the
 * page.
 */
package ml.yike.yueyin.mp3.ui;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.just.agentweb.WebViewClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ml.yike.yueyin.R;
import ml.yike.yueyin.database.DBManager;
import ml.yike.yueyin.entity.MusicInfo;
import ml.yike.yueyin.mp3.base.BaseAgentWebFragment;
import ml.yike.yueyin.util.ChineseToEnglish;
import ml.yike.yueyin.util.MyApplication;

public class WebFragment extends BaseAgentWebFragment {

    private static final String TAG = "WebFragment";

    /**
     * Root view inflated in onCreateView; initLine and getAgentWebParent look up children in it,
     * so both rely on onCreateView having run first.
     */
    private ViewGroup mViewGroup;
    /**
     * Id returned by the most recent DownloadManager.enqueue; each new download overwrites it.
     */
    private long mDownloadId;

    public static WebFragment newInstance() {
        return new WebFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mViewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_web, container, false);
        return mViewGroup;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 获取当前 Activity 的调度器
        final OnBackPressedDispatcher dispatcher = requireActivity().getOnBackPressedDispatcher();
        // 回调绑定到视图生命周期，视图销毁时自动移除
        dispatcher.addCallback(
                getViewLifecycleOwner(),
                new OnBackPressedCallback(true) {
                    // Back presses go to the web history first. When there is none left, the
                    // callback disables itself, so the re-dispatched onBackPressed reaches the
                    // Activity instead of looping back into this callback.
                    @Override
                    public void handleOnBackPressed() {
                        // 网页可回退时先回退网页
                        if (mAgentWeb != null && mAgentWeb.getWebCreator().getWebView().canGoBack()) {
                            mAgentWeb.getWebCreator().getWebView().goBack();
                        } else {
                            // 网页回退完了，则关闭回调，并交由 Activity 处理
                            setEnabled(false);
                            requireActivity().onBackPressed();
                        }
                    }
                });

        // initLine builds the line labels from MyApplication.web_urls; it runs even when mAgentWeb
        // is null, but a click reloads the page only when mAgentWeb exists.
        initLine();

        // When mAgentWeb is null, only the back callback and the line labels are set up; no
        // WebView settings or download hooks are installed.
        if (mAgentWeb != null) {
            WebView webView = mAgentWeb.getWebCreator().getWebView();
            WebSettings settings = webView.getSettings();

            // 允许加载混合内容
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            settings.setBlockNetworkImage(false);
            // JavaScript must be on for the injected download script and the AndroidNative bridge
            // to run.
            settings.setJavaScriptEnabled(true);

            // Exposes WebAppInterface to page scripts as window.AndroidNative; the injected script
            // checks for exactly this name and otherwise falls back to the page's own download
            // dialog.
            webView.addJavascriptInterface(new WebAppInterface(getContext()), "AndroidNative");
            // 设置下载监听器拦截音乐请求
            webView.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                    Log.e(TAG, "检测到下载请求: " + url);

                    // 1. 如果是 blob: 协议，不能交给 DownloadManager，直接返回
                    if (url != null && url.startsWith("blob:")) {
                        // A blob: URL refers to data held inside the page, which DownloadManager
                        // cannot fetch, so the request is dropped.
                        Log.e(TAG, "拦截失败：DownloadManager 不支持 blob 协议");
                        return;
                    }

                    // 2. 只处理 mp3、歌词文件或音频/文本 mimeType
                    if (isMusicResource(url, mimeType)) {
                        // contentDisposition is passed on so that URLUtil.guessFileName can use
                        // the server's suggested name when the page title gives none.
                        handleDownload(url, contentDisposition, mimeType);
                    } else {
                        // 其他文件不处理
                        Log.d(TAG, "非音乐资源，跳过拦截");
                    }
                }
            });
        }
    }

    /**
     * 处理返回键
     *
     * @return true for handle by software, false for handled by main activity.
     */
    public boolean onBackPressed() {
        // Applies the same history rule as the dispatcher callback, for callers that route back
        // presses by hand; true means the WebView consumed the press.
        if (mAgentWeb != null && mAgentWeb.getWebCreator().getWebView().canGoBack()) {
            mAgentWeb.getWebCreator().getWebView().goBack();
            return true;
        }
        return false;
    }

    // --- 核心逻辑方法 ---

    private WebViewClient mWebViewClient = new WebViewClient() {

        // Runs after every page load. On pages whose URL contains the matched site string, it
        // replaces window.download so the page's download buttons hand music.url and a name built
        // as 'name - artist.mp3' to the native bridge.
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // 在 yinyueku.cn 页面上注入下载劫持脚本
            if (url != null && url.contains("yinyueku.cn")) {
                Log.d(TAG, "检测到 yinyueku.cn，开始注入下载 Hook...");
                // The script rejects the URLs 'err', empty and null before calling native code,
                // which mirrors the checks in downloadMusicFromJS.
                String js = "javascript:(function() {" +
                        "   window.download = function(music) {" +
                        "       if (music.url == 'err' || music.url == '' || music.url == null) {" +
                        "           if (typeof layer !== 'undefined') layer.msg('这首歌不支持下载');" +
                        "           return;" +
                        "       }" +
                        "       var saveName = music.name + ' - ' + music.artist + '.mp3';" +
                        // 检查 AndroidNative 是否存在，存在则调用 Native 下载
                        "       if (window.AndroidNative && typeof window.AndroidNative.downloadMusicFromJS === 'function') {" +
                        "           window.AndroidNative.downloadMusicFromJS(music.url, saveName);" +
                        "           if (typeof layer !== 'undefined') layer.msg('已提交至原生下载');" +
                        "       } else {" +
                        // 如果 Native 接口不存在，执行原网页逻辑作为备份
                        "           if (typeof openDownloadDialog === 'function') openDownloadDialog(music.url, saveName);" +
                        "       }" +
                        "   };" +
                        "   console.log('Android下载劫持脚本已成功注入!');" +
                        "})();";
                // The null callback discards the script's result; injecting again on each finished
                // load restores the override after every navigation.
                view.evaluateJavascript(js, null);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(TAG, "URL 尝试跳转: " + url);

            // 1. 过滤掉 blob 协议
            if (url != null && url.startsWith("blob:")) {
                // Returning true tells the WebView the URL is handled, so a blob: navigation is
                // silently dropped.
                return true;
            }

            // 2. 链接里包含 .mp3 或 lrc 时直接下载
            if (url.toLowerCase().contains(".mp3") || url.toLowerCase().contains("lrc")) {
                // The MIME type comes from the URL: a URL containing 'lrc' is sent as text/plain
                // and any other as audio/mpeg, e.g. '.../song.mp3' gives audio/mpeg and
                // '.../a.lrc' gives text/plain.
                handleDownload(url, null, url.toLowerCase().contains("lrc") ? "text/plain" : "audio/mpeg");
                return true; // 拦截跳转
            }

            // 其他跳转交给默认处理
            return super.shouldOverrideUrlLoading(view, url);
        }
    };

    /**
     * 识别音乐资源
     */
    private boolean isMusicResource(String url, String mimeType) {
        // Matching is by substring, so 'lrc' anywhere in the URL counts, and any audio type or
        // text/plain MIME type qualifies even without a matching extension.
        String lowerUrl = url.toLowerCase();
        // 匹配 .mp3 后缀、lrc，或音频/文本类 MIME 类型
        return lowerUrl.contains(".mp3") || lowerUrl.contains("lrc") ||
                (mimeType != null && (mimeType.contains("audio") || mimeType.contains("text/plain")));
    }

    /**
     * 下载处理
     */
    private void handleDownload(String url, String contentDisposition, String mimeType) {
        Log.d(TAG, "开始准备下载过程...");

        // 1. 获取歌名
        String pageTitle = mAgentWeb.getWebCreator().getWebView().getTitle();
        String guessName = URLUtil.guessFileName(url, contentDisposition, mimeType);
        String ext = url.toLowerCase().contains("lrc") ? ".lrc" : ".mp3";

        String cleanName;
        // A title containing '-' is taken as a song page, keeping the text before the first '_'
        // and then before the first em dash; e.g. 'Song—Artist_Site-Name' becomes 'Song' plus the
        // extension, giving 'Song.mp3'.
        if (!TextUtils.isEmpty(pageTitle) && pageTitle.contains("-")) {
            String[] parts = pageTitle.split("_");
            String mainTitle = parts[0].split("—")[0].trim();
            cleanName = mainTitle + ext;
        } else {
            // Otherwise it uses the name guessed from the URL, Content-Disposition and MIME type,
            // with whatever extension URLUtil chose.
            cleanName = guessName;
        }

        // 2. 过滤非法字符
        cleanName = cleanName.replaceAll("[\\\\/:*?\"<>|]", "_");

        // 3. 普通下载
        downloadToSystemFolder(url, cleanName, mimeType);
    }

    /**
     * 核心下载方法
     */
    private void downloadToSystemFolder(String url, String fileName, String mimeType) {
        try {
            // Any failure while building or enqueuing the request, such as an unsupported URI, is
            // caught and shown as a 'download failed' toast.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setMimeType(mimeType);
            request.setTitle("悦音下载: " + fileName);

            // Files go to the public Downloads folder under fileName; the completion receiver
            // later reads their local URI back from DownloadManager.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            // Media scanning lets the file appear in the system media library once the download
            // completes.
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm != null) {
                // enqueue only schedules the transfer; completion is reported later,
                // asynchronously, to mDownloadReceiver.
                mDownloadId = dm.enqueue(request);
                Toast.makeText(getContext(), "开始下载", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.e(TAG, "DownloadManager 报错: " + e.getMessage());
            Toast.makeText(getContext(), "下载失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 下载完成后将歌曲插入数据库
     */
    private void insertDownloadedMusicToDB(String filePath) {
        // Called by the completion receiver with the path from DownloadManager's local URI; a file
        // that no longer exists is ignored.
        File file = new File(filePath);
        if (!file.exists()) return;

        MusicInfo music = new MusicInfo();
        String fileName = file.getName().replace(".mp3", "");

        // 尝试从文件名解析 "歌名 - 歌手"
        if (fileName.contains("-")) {
            String[] parts = fileName.split("-");
            music.setName(parts[0].trim());
            music.setSinger(parts[1].trim());
        } else {
            music.setSinger("未知歌手");
            music.setName(fileName);
        }

        music.setPath(filePath);
        music.setParentPath(file.getParent());

        // 设置索引首字母
        String pinyin = ChineseToEnglish.StringToPinyinSpecial(music.getName());
        // The index letter is the first character of the pinyin form, upper-cased; an empty result
        // falls back to '#'.
        music.setFirstLetter(pinyin.isEmpty() ? "#" : String.valueOf(pinyin.toUpperCase().charAt(0)));

        // 插入数据库
        try {
            // A database error is only logged, so a failed insert shows no toast.
            DBManager dm = DBManager.getInstance(getContext());
            dm.insertMusicInfoToMusicTable(music);
            Toast.makeText(getContext(), "下载完成", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e(TAG, "数据库写入失败: " + e.getMessage());
        }
    }

    // --- 广播监听下载完成 ---

    private BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every completion broadcast is examined, not only the one for mDownloadId; the extra
            // selects the matching row and defaults to -1 when absent.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(id);
            Cursor cursor = dm.query(query);

            // Only a successful download with a local URI whose path ends in '.mp3' is added to
            // the library, so lyric files and failed downloads are skipped.
            if (cursor.moveToFirst()) {
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                String uriString = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

                if (status == DownloadManager.STATUS_SUCCESSFUL && uriString != null) {
                    String filePath = Uri.parse(uriString).getPath();
                    if (filePath != null && filePath.endsWith(".mp3")) {
                        insertDownloadedMusicToDB(filePath);
                    }
                }
            }
            // The cursor is closed whether or not a row was found.
            cursor.close();
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // 注册广播接收器
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Android 13 and later require an explicit export flag when a receiver is registered at
        // runtime; older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(mDownloadReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            getContext().registerReceiver(mDownloadReceiver, filter);
        }
    }

    @Override
    public void onPause() {
        // Registration is paired with onResume, so a download that completes while the fragment is
        // paused is not added to the database.
        super.onPause();

        // 解注册广播接收器
        getContext().unregisterReceiver(mDownloadReceiver);
    }

    @Override
    protected ViewGroup getAgentWebParent() {
        // AgentWeb is placed inside the refreshLayout child of the inflated root.
        return mViewGroup.findViewById(R.id.refreshLayout);
    }

    @Override
    protected WebViewClient getWebViewClient() {
        return mWebViewClient;
    }

    @Override
    protected String getUrl() {
        Log.e("天道", "网站:" + MyApplication.web_url);
        // The first page loaded is the shared MyApplication.web_url, which the line labels in
        // initLine overwrite.
        return MyApplication.web_url;
    }

    /**
     * Bridge object exposed to page JavaScript; WebView calls its annotated method on a background
     * thread, not on the UI thread.
     */
    public class WebAppInterface {
        private Context mContext;

        public WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        // 网页 JS 通过这个方法把真实的下载直链传递给系统
        public void downloadMusicFromJS(String realUrl, String fileName) {
            Log.d(TAG, "收到JS传递的下载直链: " + realUrl + " , 文件名: " + fileName);

            // Rejects the same 'err', empty and null URLs the injected script filters, in case the
            // page calls the bridge directly.
            if (realUrl == null || realUrl.isEmpty() || "err".equals(realUrl)) {
                Toast.makeText(mContext, "这首歌不支持下载", Toast.LENGTH_SHORT).show();
                return;
            }
            // Applies the same file name filter as handleDownload to the name the script built.
            String finalFileName = fileName.replaceAll("[\\\\/:*?\"<>|]", "_");
            // 调用自定义的 downloadToSystemFolder
            if (getActivity() != null) {
                // The download is posted to the UI thread because the bridge runs on a background
                // thread; if the fragment has no Activity, the request is dropped.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        downloadToSystemFolder(realUrl, finalFileName, "audio/mpeg");
                    }
                });
            }
        }
    }

    private void initLine() {
        // Adds one clickable label per entry of MyApplication.web_urls into ll_xianlu; the label
        // matching the current web_url is red and the rest are blue.
        LinearLayout ll_xianlu = mViewGroup.findViewById(R.id.ll_xianlu);
        List<TextView> tv_list = new ArrayList<>();
        if (MyApplication.web_urls != null) {
            for (int i = 0; i < MyApplication.web_urls.length; i++) {
                final String url = MyApplication.web_urls[i];
                TextView textView = new TextView(getContext());
                textView.setText("线路" + (i + 1));
                textView.setPadding(20, 0, 20, 0);
                if (url.equals(MyApplication.web_url)) {
                    textView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorRed));
                } else {
                    textView.setTextColor(ContextCompat.getColor(getContext(), R.color.zhihuBlue));
                }
                tv_list.add(textView);
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A click stores the chosen URL globally, reloads the page with it and
                        // recolors the labels so only the clicked one is red; e.g. with three
                        // URLs, tapping 线路2 turns it red and 线路1 and 线路3 blue.
                        MyApplication.web_url = url;
                        if (mAgentWeb != null) {
                            mAgentWeb.getUrlLoader().loadUrl(url);
                        }
                        for (TextView tv : tv_list) {
                            if (tv == textView) {
                                tv.setTextColor(ContextCompat.getColor(getContext(), R.color.colorRed));
                            } else {
                                tv.setTextColor(ContextCompat.getColor(getContext(), R.color.zhihuBlue));
                            }
                        }
                    }
                });
                ll_xianlu.addView(textView);
            }
        }
    }
}
