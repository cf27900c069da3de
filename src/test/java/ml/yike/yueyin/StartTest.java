/*
 * Checks the first screen after MainActivity is set up and its posted work is drained. The WebView
 * added as the refresh layout's first child has loaded the site's home page, the play bar's song
 * name shows its default text, and the one service requested is MusicPlayerService.
 */
package ml.yike.yueyin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ml.yike.yueyin.activity.MainActivity;
import ml.yike.yueyin.service.MusicPlayerService;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        // Drops the static singletons that earlier tests left behind.
        TestSupport.reset();
    }

    @Test
    public void mainActivityShowsWebScreenAndPlayBarAndAsksForThePlayer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        WebView webView = (WebView) ((ViewGroup) activity.findViewById(R.id.refreshLayout)).getChildAt(0);
        assertEquals("https://www.yinyueku.cn/", shadowOf(webView).getLastLoadedUrl());
        assertEquals("yueMusic", ((TextView) activity.findViewById(R.id.home_music_name_tv)).getText().toString());
        assertEquals(MusicPlayerService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }
}
