/*
 * Started service that creates the player receiver and keeps it registered for the player actions
 * for its whole lifetime, so commands only work while the service runs. onDestroy unregisters
 * first so no command reaches a released player, then releases it.
 */
package ml.yike.yueyin.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import ml.yike.yueyin.receiver.PlayerManagerReceiver;
import ml.yike.yueyin.util.MyMusicUtil;

/**
 * Keeps the player alive and hands it the play bar's and the notification's commands.
 */
public class MusicPlayerService extends Service {
    private PlayerManagerReceiver playerManagerReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        playerManagerReceiver = new PlayerManagerReceiver(this);
        IntentFilter filter = new IntentFilter(MyMusicUtil.PLAYER_ACTION);
        filter.addAction("com.example.vinyl.start_mediaplayer");
        // The notification's PendingIntents are sent as this app, so a non-exported receiver
        // still gets them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The flag form exists from API 33; older versions register without it.
            registerReceiver(playerManagerReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(playerManagerReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(playerManagerReceiver);
        playerManagerReceiver.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service is only started.
        return null;
    }
}
