/*
 * Robolectric checks of the player path. Songs are added through TestSupport, the saved id is set
 * in preferences, and MainActivity is launched so clicks on the play bar, notification and menu
 * travel as broadcasts to PlayerManagerReceiver. idle delivers pending broadcasts, and
 * ShadowLooper.idleMainLooper advances the clock to fire the once-a-second progress updates.
 * Assertions read the static status, the saved id, the views and the seek bar values.
 */
package ml.yike.yueyin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ml.yike.yueyin.TestSupport.addSong;
import static ml.yike.yueyin.TestSupport.idle;
import static ml.yike.yueyin.TestSupport.startApp;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import ml.yike.yueyin.activity.MainActivity;
import ml.yike.yueyin.activity.PlayActivity;
import ml.yike.yueyin.entity.MusicInfo;
import ml.yike.yueyin.receiver.PlayerManagerReceiver;
import ml.yike.yueyin.util.MyMusicUtil;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The posted notification with id 1, or null once it is cancelled.
     */
    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    /**
     * Inflates the notification's RemoteViews into real views so their click intents can be fired.
     * Each call reflects the latest notification.
     */
    private View notificationView() {
        return notification().contentView.apply(app, new FrameLayout(app));
    }

    @Test
    public void playBarShowsSavedTrackAlbumAndThemeColour() throws Exception {
        MusicInfo song = addSong("晴天", "周杰伦", 5000);
        MyMusicUtil.setIntSharedPreference("id", song.getId());
        MainActivity activity = startApp();

        assertEquals("晴天", text(activity.getWindow().getDecorView(), R.id.home_music_name_tv));
        assertEquals("周杰伦", text(activity.getWindow().getDecorView(), R.id.home_singer_name_tv));
        ImageView album = activity.findViewById(R.id.album_picture_iv);
        assertEquals(R.mipmap.ic_launcher, shadowOf(album.getDrawable()).getCreatedFromResId());
        assertEquals(app.getColor(R.color.playBarColor),
                ((ColorDrawable) activity.findViewById(R.id.home_activity_playbar_ll).getBackground()).getColor());
    }

    @Test
    public void playPausesAndResumesTheSavedTrack() throws Exception {
        MusicInfo song = addSong("晴天", "周杰伦", 5000);
        MyMusicUtil.setIntSharedPreference("id", song.getId());
        MainActivity activity = startApp();
        View play = activity.findViewById(R.id.play_iv);
        SeekBar seekBar = activity.findViewById(R.id.home_seekbar);

        // The first click with status 0 loads the saved song, giving status 1 and a selected
        // button.
        play.performClick();
        idle();
        assertEquals(1, PlayerManagerReceiver.status);
        assertTrue(play.isSelected());

        // After two seconds the progress loop has sent status 3 with position 2000 of 5000, which
        // the bar uses as progress and max.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals(3, PlayerManagerReceiver.status);
        assertEquals(5000, seekBar.getMax());
        assertEquals(2000, seekBar.getProgress());

        // The second click pauses. The third resumes from the pause without reloading, and the
        // fourth pauses again.
        play.performClick();
        idle();
        assertEquals(2, PlayerManagerReceiver.status);
        assertFalse(play.isSelected());

        play.performClick();
        idle();
        assertEquals(1, PlayerManagerReceiver.status);
        play.performClick();
        idle();
        assertEquals(2, PlayerManagerReceiver.status);
    }

    /**
     * Saved id 0 matches no row, yet the play ends with the first song saved, playing and shown.
     */
    @Test
    public void playWithTrackIdZeroStartsTheLibrarysFirstSong() throws Exception {
        MusicInfo first = addSong("晴天", "周杰伦", 5000);
        addSong("稻香", "周杰伦", 5000);
        MyMusicUtil.setIntSharedPreference("id", 0);
        MainActivity activity = startApp();

        activity.findViewById(R.id.play_iv).performClick();
        idle();

        assertEquals(first.getId(), MyMusicUtil.getIntSharedPreference("id"));
        assertEquals(1, PlayerManagerReceiver.status);
        assertEquals("晴天", text(activity.getWindow().getDecorView(), R.id.home_music_name_tv));
    }

    /**
     * With nothing saved and no songs, the status stays 0 and the saved id stays -1.
     */
    @Test
    public void playWithNoSavedTrackAndAnEmptyLibraryPlaysNothing() {
        MainActivity activity = startApp();

        activity.findViewById(R.id.play_iv).performClick();
        idle();

        assertEquals(0, PlayerManagerReceiver.status);
        assertEquals(-1, MyMusicUtil.getIntSharedPreference("id"));
    }

    /**
     * Next from the first song goes to the second, and next from the last wraps to the first.
     */
    @Test
    public void nextPlaysTheFollowingSongAndWrapsToTheFirst() throws Exception {
        MusicInfo first = addSong("晴天", "周杰伦", 5000);
        MusicInfo second = addSong("稻香", "周杰伦", 5000);
        MyMusicUtil.setIntSharedPreference("id", first.getId());
        MainActivity activity = startApp();

        activity.findViewById(R.id.next_iv).performClick();
        idle();
        assertEquals(second.getId(), MyMusicUtil.getIntSharedPreference("id"));
        assertEquals("稻香", text(activity.getWindow().getDecorView(), R.id.home_music_name_tv));
        assertEquals(1, PlayerManagerReceiver.status);

        activity.findViewById(R.id.next_iv).performClick();
        idle();
        assertEquals(first.getId(), MyMusicUtil.getIntSharedPreference("id"));
    }

    /**
     * The notification's play button starts the saved song and shows its name with a pause icon.
     * Pausing switches to the play icon and keeps the name, next moves to the second song, and
     * cancel removes the notification.
     */
    @Test
    public void notificationKeepsTheSongAndItsButtonsWork() throws Exception {
        MusicInfo first = addSong("晴天", "周杰伦", 5000);
        MusicInfo second = addSong("稻香", "周杰伦", 5000);
        MyMusicUtil.setIntSharedPreference("id", first.getId());
        startApp();
        notificationView().findViewById(R.id.remote_play_iv).performClick();
        idle();
        assertEquals(1, PlayerManagerReceiver.status);

        View remote = notificationView();
        assertEquals("晴天", text(remote, R.id.remote_music_name_tv));
        assertEquals("周杰伦", text(remote, R.id.remote_singer_name_tv));
        ImageView playIcon = remote.findViewById(R.id.remote_play_iv);
        assertEquals(R.drawable.pause, shadowOf(playIcon.getDrawable()).getCreatedFromResId());

        playIcon.performClick();
        idle();
        assertEquals(2, PlayerManagerReceiver.status);
        remote = notificationView();
        assertEquals("晴天", text(remote, R.id.remote_music_name_tv));
        assertEquals(R.drawable.play,
                shadowOf(((ImageView) remote.findViewById(R.id.remote_play_iv)).getDrawable()).getCreatedFromResId());

        remote.findViewById(R.id.remote_next_iv).performClick();
        idle();
        assertEquals(second.getId(), MyMusicUtil.getIntSharedPreference("id"));
        assertEquals("稻香", text(notificationView(), R.id.remote_music_name_tv));

        notificationView().findViewById(R.id.remote_cancel).performClick();
        idle();
        assertNull(notification());
        // Two seconds of progress ticks after cancelling must not bring the notification back.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals(3, PlayerManagerReceiver.status);
        assertNull(notification());
    }

    /**
     * Destroying MainActivity takes away the notification that starting it posted.
     */
    @Test
    public void closingTheScreenTakesItsNotificationAway() {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        assertNotNull(notification());
        screen.destroy();
        assertNull(notification());
    }

    /**
     * The menu shows the library in id order and dims the window to 0.7. Tapping row 1 plays the
     * second song, closes the pop-up and restores alpha 1.
     */
    @Test
    public void menuListsTheLibraryDimsAndPlaysTheTappedSong() throws Exception {
        addSong("晴天", "周杰伦", 5000);
        MusicInfo second = addSong("稻香", "周杰伦", 5000);
        MainActivity activity = startApp();

        activity.findViewById(R.id.play_menu_iv).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals(0.7f, activity.getWindow().getAttributes().alpha, 0.001);
        ListView list = (ListView) popup.getContentView();
        assertEquals("稻香 - 周杰伦", list.getAdapter().getItem(1));

        // Position 1 and id 1. The view can be null because the listener only uses the position.
        list.performItemClick(null, 1, 1);
        idle();
        assertEquals(second.getId(), MyMusicUtil.getIntSharedPreference("id"));
        assertEquals(1, PlayerManagerReceiver.status);
        assertFalse(popup.isShowing());
        assertEquals(1f, activity.getWindow().getAttributes().alpha, 0.001);
    }

    /**
     * After one second of playing, tapping the bar starts PlayActivity with current 1000 and
     * duration 5000, which its seek bar shows next to the song's name and singer.
     */
    @Test
    public void tappingTheBarOpensPlayActivityAtTheBarsProgress() throws Exception {
        MusicInfo song = addSong("晴天", "周杰伦", 5000);
        MyMusicUtil.setIntSharedPreference("id", song.getId());
        MainActivity activity = startApp();
        activity.findViewById(R.id.play_iv).performClick();
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);

        activity.findViewById(R.id.home_activity_playbar_ll).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), intent.getComponent().getClassName());
        PlayActivity play = Robolectric.buildActivity(PlayActivity.class, intent).setup().get();

        assertEquals("晴天", text(play.getWindow().getDecorView(), R.id.play_music_name_tv));
        assertEquals("周杰伦", text(play.getWindow().getDecorView(), R.id.play_singer_name_tv));
        SeekBar seekBar = play.findViewById(R.id.play_seekbar);
        assertEquals(5000, seekBar.getMax());
        assertEquals(1000, seekBar.getProgress());
    }
}
