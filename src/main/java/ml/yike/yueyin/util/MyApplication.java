/*
 * Runs before any screen. It stores itself as a static instance for code without a Context, reads
 * the config address and the list of web lines from resources, and initialises the shared image
 * loader. Its lifecycle callbacks track the resumed activity and tell TdTz on every resume and
 * pause whether the app is in the foreground. ConfigTest shows that prompts wait while the app is
 * in the background.
 */
package ml.yike.yueyin.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import ml.yike.yueyin.R;
import ml.yike.yueyin.yz.TdTz;
import okhttp3.OkHttpClient;

/**
 * The app's start: settings that the screens read, the shared HTTP client and image loader, and
 * the activity in the foreground.
 */
public class MyApplication extends Application {
    /**
     * Set in onCreate, so the static getters return null before it.
     */
    private static MyApplication instance;

    /** The remote config (apptg.php). */
    public static String AppUlr;
    /** The music site's lines, and the one the web screen shows. */
    public static String[] web_urls;
    /**
     * Starts as the first line, so an empty resource array would make onCreate throw.
     */
    public static String web_url;
    /** Seconds in the foreground after the config loads before the first prompt. */
    public static int startYzTime = 30;
    /**
     * One client shared by the whole app, so its connection pool and threads are reused.
     */
    public static OkHttpClient client = new OkHttpClient();

    private Activity currentActivity;

    public static MyApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppUlr = getString(R.string.app_url);
        web_urls = getResources().getStringArray(R.array.web_urls);
        web_url = web_urls[0];
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
                TdTz.getInstance().setForeground(true);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Switching between two activities pauses one before resuming the next, so the
                // flag briefly reads false in between.
                TdTz.getInstance().setForeground(false);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Cleared only if it is still the destroyed activity, so a newer resumed activity
                // is kept.
                if (currentActivity == activity) {
                    currentActivity = null;
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }
}
