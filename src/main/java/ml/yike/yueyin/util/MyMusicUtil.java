/*
 * Keeps the current track as the int id in the music preferences and sends player commands as
 * broadcasts on PLAYER_ACTION limited to this package. playMusic saves the id before broadcasting,
 * so by the time the player and play bar react, the saved track already names the new song.
 */
package ml.yike.yueyin.util;

import android.content.Context;
import android.content.Intent;

import java.util.List;

import ml.yike.yueyin.database.DBManager;
import ml.yike.yueyin.entity.MusicInfo;

/**
 * The saved track and the player commands that the play bar, its notification and the song list
 * send.
 */
public class MyMusicUtil {
    public static final String PLAYER_ACTION = "ml.yike.yueyin.service.MusicPlayerService.player.action";

    /**
     * -1 when the key was never set.
     */
    public static int getIntSharedPreference(String key) {
        // Goes through MyApplication's context, so it only works after MyApplication.onCreate.
        return MyApplication.getContext().getSharedPreferences("music", Context.MODE_PRIVATE).getInt(key, -1);
    }

    public static void setIntSharedPreference(String key, int value) {
        // apply updates the in-memory value at once and writes to disk in the background.
        MyApplication.getContext().getSharedPreferences("music", Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }

    /**
     * Plays the library's song after the saved one: the first after the last, or when none is
     * saved. An empty library plays nothing.
     */
    public static void playNextMusic(Context context) {
        List<MusicInfo> list = DBManager.getInstance(context).getAllMusicFromMusicTable();
        if (list.isEmpty()) return;
        int id = getIntSharedPreference("id");
        // Example with ids [3, 7, 9]: saved 7 gives index 2 (song 9), and saved 9 gives (2 + 1) %
        // 3 = 0 (song 3). A saved -1, or an id not in the list, leaves next at 0.
        int next = 0;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getId() == id) {
                next = (i + 1) % list.size();
                break;
            }
        }
        playMusic(context, list.get(next));
    }

    /**
     * Saves the song as the current track and asks the player to play its file.
     */
    public static void playMusic(Context context, MusicInfo music) {
        setIntSharedPreference("id", music.getId());
        Intent intent = new Intent(PLAYER_ACTION);
        intent.putExtra("cmd", 2);
        intent.putExtra("path", music.getPath());
        // Limits delivery to this app, where the service registered the receiver as not exported.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
