/*
 * Shows the saved track's name and singer, looked up by the id preference, and a seek bar set once
 * from the launching intent's extras. Nothing here updates after creation.
 */
package ml.yike.yueyin.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

import ml.yike.yueyin.R;
import ml.yike.yueyin.database.DBManager;
import ml.yike.yueyin.util.MyMusicUtil;

/**
 * The playing song, opened from the play bar with its progress ("current") and max ("duration").
 */
public class PlayActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play);
        List<String> musicInfo = DBManager.getInstance(this).getMusicInfo(MyMusicUtil.getIntSharedPreference("id"));
        // getMusicInfo returns an empty list for an unknown id (for example -1 when none is
        // saved), so the texts stay as laid out unless name (index 1) and singer (index 2) exist.
        if (musicInfo.size() > 2) {
            ((TextView) findViewById(R.id.play_music_name_tv)).setText(musicInfo.get(1));
            ((TextView) findViewById(R.id.play_singer_name_tv)).setText(musicInfo.get(2));
        }
        SeekBar seekBar = findViewById(R.id.play_seekbar);
        // Max is set before progress because SeekBar clamps progress to max. With both extras
        // missing the bar shows 0 of 100.
        seekBar.setMax(getIntent().getIntExtra("duration", 100));
        seekBar.setProgress(getIntent().getIntExtra("current", 0));
    }
}
