/*
 * Shows a snapshot of the library taken when the window is built. Rows are read once and turned
 * into name - singer lines in id order, and positions map straight back to musicList, so a song
 * added while the window is open is not listed. Tapping plays through MyMusicUtil and then closes
 * the window.
 */
package ml.yike.yueyin.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

import ml.yike.yueyin.database.DBManager;
import ml.yike.yueyin.entity.MusicInfo;
import ml.yike.yueyin.util.MyMusicUtil;

/**
 * The library as a list over the bottom of the screen; tapping a song plays it.
 */
public class PlayingPopWindow extends PopupWindow {

    public PlayingPopWindow(Activity activity) {
        // focusable true lets the window take touches and the back press.
        super(new ListView(activity), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        List<MusicInfo> musicList = DBManager.getInstance(activity).getAllMusicFromMusicTable();
        List<String> lines = new ArrayList<>();
        for (MusicInfo music : musicList) {
            lines.add(music.getName() + " - " + music.getSinger());
        }
        ListView listView = (ListView) getContentView();
        listView.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, lines));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            MyMusicUtil.playMusic(activity, musicList.get(position));
            dismiss();
        });
        // A background drawable is set so that a touch outside closes the window.
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setOutsideTouchable(true);
    }
}
