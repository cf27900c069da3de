/*
 * Runs the app under Robolectric for a set number of seconds and prints a text outline of the
 * visible screen whenever it changes. A ConfigServer is built from a JSON file, and its app URL is
 * put into MyApplication before MainActivity is built. The service that the activity asked for is
 * then created and started by hand, and the main looper is drained once a second while describe
 * walks the view tree.
 */
package ml.yike.yueyin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import configserver.ConfigServer;
import ml.yike.yueyin.activity.MainActivity;
import ml.yike.yueyin.util.MyApplication;

/**
 * The README's start, not part of the test run: Robolectric hosts the app as Android would, with
 * the config stand-in on this machine, and this prints what the screen shows while the app stays
 * in the foreground.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        ConfigServer config = new ConfigServer(new File("stubs/configserver/sample.json"), 0);
        // Set before buildActivity so that anything the activity reads during setup already sees
        // this URL.
        MyApplication.AppUlr = config.getAppUrl();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric only records startService, so the requested service is built from that
        // intent by its class name and given one start command.
        Intent service = shadowOf(activity).getNextStartedService();
        Robolectric.buildService((Class<? extends Service>) Class.forName(service.getComponent().getClassName()),
                service).create().startCommand(0, 1);
        String shown = "";
        // Runs seconds + 1 passes, 41 by default, and -Dseconds=N changes the count; an outline
        // prints only when it differs from the last one, so a screen that never changes prints
        // once.
        for (int second = 0; second <= Integer.getInteger("seconds", 40); second++) {
            shadowOf(Looper.getMainLooper()).idle();
            StringBuilder screen = new StringBuilder();
            describe(activity.getWindow().getDecorView(), screen);
            if (!screen.toString().equals(shown)) {
                shown = screen.toString();
                System.out.println("== the screen after " + second + " s\n" + shown);
            }
            Thread.sleep(1000);
        }
        // The config server is only stopped if the loop ends normally; an exception above leaves
        // it running.
        config.stop();
    }

    /**
     * Walks the tree depth first over shown views only. A WebView adds its last loaded URL and a
     * non-empty TextView adds its text. Any other ViewGroup is recursed into, so a WebView's own
     * children are never visited and empty TextViews add nothing.
     */
    private static void describe(View view, StringBuilder screen) {
        if (!view.isShown()) return;
        if (view instanceof WebView) {
            screen.append("web page: ").append(shadowOf((WebView) view).getLastLoadedUrl()).append('\n');
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            screen.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), screen);
            }
        }
    }
}
