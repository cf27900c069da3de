/*
 * Owns the one MediaPlayer and turns command broadcasts into playback, publishing the state in the
 * static status field. Every change goes through updateUI, which broadcasts the status to the play
 * bar inside this package. While playing, the progress runnable repeats each second on the main
 * looper with status 3 and the position. play, resume and pause keep at most one progress loop by
 * removing the runnable before reposting it. release must come last, because the player cannot be
 * used after it.
 */
package ml.yike.yueyin.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import ml.yike.yueyin.database.DBManager;
import ml.yike.yueyin.fragment.PlayBarFragment;
import ml.yike.yueyin.util.MyMusicUtil;

/**
 * The player. cmd 2 with a path plays that file, cmd 2 alone resumes (or plays the saved track
 * when nothing is paused), cmd 3 pauses and cmd 4 starts the library. After each change, and each
 * second while playing, the play bar is told the status.
 */
public class PlayerManagerReceiver extends BroadcastReceiver {
    private static final String TAG = "PlayerManagerReceiver";

    /**
     * 0 stopped, 1 playing, 2 paused, 3 playing (sent each second with current and duration).
     */
    public static int status = 0;

    private final Context context;
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Stops itself as soon as the player is not playing, so completion also ends the loop without
     * a removeCallbacks.
     */
    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer.isPlaying()) {
                status = 3;
                updateUI();
                handler.postDelayed(this, 1000);
            }
        }
    };

    public PlayerManagerReceiver(Context context) {
        this.context = context;
        // On completion the status goes back to 0 and the bar is told. No next song is started
        // here.
        mediaPlayer.setOnCompletionListener(mp -> {
            status = 0;
            updateUI();
        });
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int cmd = intent.getIntExtra("cmd", -1);
        // playNextMusic sends a cmd 2 broadcast carrying a path, so the actual play happens in a
        // later onReceive.
        if (cmd == 4) {
            MyMusicUtil.playNextMusic(context);
        } else if (cmd == 2) {
            String path = intent.getStringExtra("path");
            // Example: saved id 5 with status 0 loads row 5's path and starts fresh. When paused
            // (status 2) the lookup is skipped so the branch below resumes instead of restarting.
            // An id with no row gives null, and then nothing happens unless paused.
            if (path == null && status != 2) {
                path = DBManager.getInstance(context).getMusicPath(MyMusicUtil.getIntSharedPreference("id"));
            }
            if (path != null) {
                play(path);
            } else if (status == 2) {
                mediaPlayer.start();
                playing();
            }
        } else if (cmd == 3 && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            handler.removeCallbacks(progress);
            status = 2;
            updateUI();
        }
    }

    private void play(String path) {
        try {
            // reset first so setDataSource is allowed whatever state the previous track left.
            // prepare is synchronous and blocks the calling thread until the file is ready.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
            mediaPlayer.start();
            playing();
        } catch (Exception e) {
            Log.e(TAG, "cannot play " + path + ": " + e);
            status = 0;
            updateUI();
        }
    }

    private void playing() {
        status = 1;
        updateUI();
        // Removing before posting keeps a resume from leaving two loops running.
        handler.removeCallbacks(progress);
        handler.postDelayed(progress, 1000);
    }

    private void updateUI() {
        Intent intent = new Intent(PlayBarFragment.ACTION_UPDATE_UI_PlAYBAR);
        intent.putExtra("status", status);
        // Position and duration go only with status 3, both in milliseconds as MediaPlayer reports
        // them.
        if (status == 3) {
            intent.putExtra("current", mediaPlayer.getCurrentPosition());
            intent.putExtra("duration", mediaPlayer.getDuration());
        }
        // setPackage keeps the status broadcast inside this app.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Stops the player for good; the service calls it when it ends.
     */
    public void release() {
        handler.removeCallbacks(progress);
        mediaPlayer.release();
        status = 0;
    }
}
