/*
 * Shows the current song in a bottom play bar and mirrors it into an ongoing notification with
 * play/pause, next and cancel buttons. Broadcast receivers are registered on the fragment's
 * context in onCreate and unregistered in onDestroy, so they outlive the views built in
 * onCreateView. Each ACTION_UPDATE_UI_PlAYBAR broadcast carries status, current and duration
 * extras, and HomeReceiver uses them to rebuild the notification views, write the song text and
 * play icon into both the bar and the notification, move the seek bar and repost notification id
 * 1. Play taps in the bar and in the notification send a player action broadcast whose cmd extra
 * is chosen from the shared PlayerManagerReceiver.status, while the song comes from the id in
 * shared preferences and the database.
 */
package ml.yike.yueyin.fragment;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;

import java.util.List;

import ml.yike.yueyin.R;
import ml.yike.yueyin.activity.PlayActivity;
import ml.yike.yueyin.database.DBManager;
import ml.yike.yueyin.receiver.PlayerManagerReceiver;
import ml.yike.yueyin.util.MyMusicUtil;
import ml.yike.yueyin.view.PlayingPopWindow;

public class PlayBarFragment extends Fragment {
    private SeekBar seekBar;
    private ImageView nextImage;
    private ImageView playImage;
    private ImageView menuImage;
    private TextView musicNameText;
    private TextView singerNameText;

    private LinearLayout playBarLayout;

    //用来显示专辑封面
    private ImageView mAlbum;

    /**
     * Created in register and left null if the context was null then, which is why unRegister
     * checks each one.
     */
    private HomeReceiver homeReceiver;

    private RemoteCancelReceiver remoteCancelReceiver;
    private RemoteNextReceiver remoteNextReceiver;

    private DBManager dbManager;
    //这个是用来跟新首页界面的
    public static final String ACTION_UPDATE_UI_PlAYBAR = "ml.yike.yueyin.fragment.PlayBarFragment:action_update_ui_broad_cast";

    // 通知频道ID
    private static final String CHANNEL_ID = "yueyin_channel_01";
    //remote view
    public static final String REMOTE_CANCEL_BROADCAST = "ml.yike.yueyin.remote_cancel";
    public static final String REMOTE_NEXT_BROADCAST = "ml.yike.yueyin.remote_next";

    /**
     * These three are replaced on every initRemoteView call and stay null if the context was
     * missing, so their uses are guarded by null checks.
     */
    private Notification notification;
    private RemoteViews remoteViews;
    private NotificationManager notificationManager;
    // Set by the notification's cancel button, so that player updates no longer repost it.
    private boolean notificationCancelled;

    public PlayBarFragment() {
    }

    public static synchronized PlayBarFragment newInstance() {
        return new PlayBarFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbManager = DBManager.getInstance(getActivity());
        //注册
        register();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_playbar, container, false);
        initView(v);
        initRemoteView();
        setMusicName();
        initPlayImage();
        // Posted once the song and icon are written. Id 1 is shared with the re-post in
        // HomeReceiver and the cancels in RemoteCancelReceiver and onDestroy, so all keep the same id.
        if (notificationManager != null)
            notificationManager.notify(1, notification);
        setFragmentBackground();
        initAlbumImage();
        return v;
    }

    private void initView(View v) {
        playBarLayout = v.findViewById(R.id.home_activity_playbar_ll);
        seekBar = v.findViewById(R.id.home_seekbar);
        playImage = v.findViewById(R.id.play_iv);
        menuImage = v.findViewById(R.id.play_menu_iv);
        nextImage = v.findViewById(R.id.next_iv);
        musicNameText = v.findViewById(R.id.home_music_name_tv);
        singerNameText = v.findViewById(R.id.home_singer_name_tv);
        mAlbum = v.findViewById(R.id.album_picture_iv);

        // Passes the seek bar's progress and max to PlayActivity as current and duration, so the
        // play screen opens at the position last reported through HomeReceiver.
        playBarLayout.setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(), PlayActivity.class);
            intent.putExtra("current", seekBar.getProgress());
            intent.putExtra("duration", seekBar.getMax());
            startActivity(intent);
        });

        playImage.setOnClickListener(view -> handlePlayClick());

        nextImage.setOnClickListener(view -> MyMusicUtil.playNextMusic(getActivity()));

        menuImage.setOnClickListener(view -> showPopFormBottom(v));
    }

    /**
     * Picks what to broadcast from the saved song id and the player status. Example: with id 5 and
     * status 0, the final branch looks up song 5's path and sends cmd 2 with it; with status 3
     * only cmd 3 is sent.
     */
    private void handlePlayClick() {
        int id = MyMusicUtil.getIntSharedPreference("id");
        // An id of -1 or 0 is treated as no saved song, so a separate start action with cmd 4 is
        // sent instead and the method returns.
        if (id == -1 || id == 0) {
            Intent intent = new Intent("com.example.vinyl.start_mediaplayer");
            intent.putExtra("cmd",4);
            intent.setPackage(getContext().getPackageName());
            if (getActivity() != null)
                getActivity().sendBroadcast(intent);
            return;
        }

        Intent intent = new Intent("ml.yike.yueyin.service.MusicPlayerService.player.action");

        // Statuses 1 and 3 count as playing elsewhere in this class (pause icon) and map to cmd 3;
        // status 2 sends cmd 2 alone, while any other status also sends cmd 2 but adds the
        // database path so the player has a file to load.
        if (PlayerManagerReceiver.status == 2) {
            intent.putExtra("cmd", 2);
        } else if (PlayerManagerReceiver.status == 1 || PlayerManagerReceiver.status == 3) {
            intent.putExtra("cmd", 3);
        } else {
            String path = dbManager.getMusicPath(id);
            intent.putExtra("cmd", 2);
            intent.putExtra("path", path);
        }

        // Setting the package limits delivery to this app's own receivers, which is what receivers
        // registered as not exported accept.
        if (getActivity() != null) {
            intent.setPackage(getActivity().getPackageName());
            getActivity().sendBroadcast(intent);
        }
    }

    /**
     * Builds a fresh RemoteViews on each call, dropping any text or icon set before, so callers
     * must write the song name and play icon after it and only then post the notification.
     */
    public void initRemoteView() {
        Context context = getContext();
        if (context == null)
            return;
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.remote_layout);
        //点击的事件处理
        //播放暂停的点击事件
        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag |= PendingIntent.FLAG_IMMUTABLE;
        }
        //根据状态设置不同的广播
        Intent intentAction = new Intent("ml.yike.yueyin.service.MusicPlayerService.player.action");
        // The cmd is fixed when the views are built, so the button only follows status changes
        // because HomeReceiver rebuilds them on every update.
        if (PlayerManagerReceiver.status == 1 || PlayerManagerReceiver.status == 3) {
            intentAction.putExtra("cmd", 3);
        } else {
            intentAction.putExtra("cmd", 2);
        }
        // Request codes 0, 1 and 2 keep the three PendingIntents apart.
        PendingIntent intentPlayPause = PendingIntent.getBroadcast(context, 0, intentAction, flag);
        //下一首的点击事件
        PendingIntent intentNext = PendingIntent.getBroadcast(context, 1, new Intent(REMOTE_NEXT_BROADCAST), flag);
        //取消通知的点击事件
        PendingIntent intentCancel = PendingIntent.getBroadcast(context, 2, new Intent(REMOTE_CANCEL_BROADCAST), flag);
        remoteViews.setOnClickPendingIntent(R.id.remote_play_iv, intentPlayPause);
        remoteViews.setOnClickPendingIntent(R.id.remote_next_iv, intentNext);
        remoteViews.setOnClickPendingIntent(R.id.remote_cancel, intentCancel);

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android 8; creating the same id again on later calls does not
        // add a second channel, and low importance with no sound keeps the frequent reposts
        // silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "播放控制",
                    NotificationManager.IMPORTANCE_LOW);
            //设置静音
            notificationChannel.setSound(null, null);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Ongoing, so the user cannot swipe it away; the custom view's cancel button removes it
        // through RemoteCancelReceiver.
        notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOngoing(true)
                .setCustomContentView(remoteViews)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .build();

    }

    /**
     * Dims the activity window to 70% opacity while the playing list popup is open and restores
     * full opacity on dismiss, checking the activity again because it may be gone by then.
     */
    public void showPopFormBottom(View v) {
        if (getActivity() == null) return;
        PlayingPopWindow playingPopWindow = new PlayingPopWindow(getActivity());
        playingPopWindow.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
        params.alpha = 0.7f;
        getActivity().getWindow().setAttributes(params);
        playingPopWindow.setOnDismissListener(() -> {
            if (getActivity() != null) {
                WindowManager.LayoutParams params1 = getActivity().getWindow().getAttributes();
                params1.alpha = 1f;
                getActivity().getWindow().setAttributes(params1);
            }
        });
    }

    /**
     * 设置界面背景色
     */
    public void setFragmentBackground() {
        if (getContext() == null) return;
        int[] attrs = new int[]{R.attr.play_bar_color};
        TypedArray ta = getContext().obtainStyledAttributes(attrs);
        // The fallback 0xffffff has a zero alpha byte, so a theme without play_bar_color gives a
        // fully transparent background.
        int color = ta.getColor(0, 0xffffff);
        ta.recycle();

        playBarLayout.setBackgroundColor(color);
    }

    /**
     * 播放控制条和通知更新显示的音乐名字
     */
    private void setMusicName() {
        // Index 1 of the database row is used as the song name and index 2 as the singer, so the
        // list needs at least three entries; a null or shorter list leaves both texts as they
        // were. Unlike handlePlayClick, id 0 is looked up here, and the notification text is only
        // written on this database path.
        int id = MyMusicUtil.getIntSharedPreference("id");
        if (id == -1) {
            musicNameText.setText("yueMusic");
            singerNameText.setText("好音乐，悦耳动听！");
        } else {
            List<String> musicInfo = dbManager.getMusicInfo(id);
            if (musicInfo != null && musicInfo.size() > 2) {
                musicNameText.setText(musicInfo.get(1));
                singerNameText.setText(musicInfo.get(2));
                if (remoteViews != null) {
                    remoteViews.setTextViewText(R.id.remote_music_name_tv, musicInfo.get(1));
                    remoteViews.setTextViewText(R.id.remote_singer_name_tv, musicInfo.get(2));
                }
            }
        }
    }

    private void initPlayImage() {
        // Reads the shared status once when the view is built; later changes arrive through
        // HomeReceiver, which applies the same rule to the broadcast's status.
        boolean isPlaying = (PlayerManagerReceiver.status == 1 || PlayerManagerReceiver.status == 3);
        playImage.setSelected(isPlaying);
        if (remoteViews != null)
            remoteViews.setImageViewResource(R.id.remote_play_iv, (isPlaying ? R.drawable.pause : R.drawable.play));
    }

    /**
     * 初始化专辑图片
     */
    private void initAlbumImage() {
        updateAlbum(null);
    }

    /**
     * A null bitmap falls back to the launcher icon, which is also the first image set through
     * initAlbumImage.
     */
    public void updateAlbum(Bitmap bitmap) {
        if (bitmap != null) {
            mAlbum.setImageBitmap(bitmap);
        } else {
            mAlbum.setImageResource(R.mipmap.ic_launcher);
        }
    }
    //注册广播(play)
    private void register() {
        // 初始化广播监听器
        Context context = getContext();
        // Without a context no receivers are created, and unRegister then skips the null ones.
        if (context == null) return;
        homeReceiver = new HomeReceiver();
        remoteCancelReceiver = new RemoteCancelReceiver();
        remoteNextReceiver = new RemoteNextReceiver();

        IntentFilter homeIntent = new IntentFilter(ACTION_UPDATE_UI_PlAYBAR);
        IntentFilter remoteCancelIntent = new IntentFilter(REMOTE_CANCEL_BROADCAST);
        IntentFilter remoteNextIntent = new IntentFilter(REMOTE_NEXT_BROADCAST);

        // From Android 13 a runtime receiver can be flagged not exported, so only broadcasts from
        // this app or the system reach these three.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(homeReceiver, homeIntent, Context.RECEIVER_NOT_EXPORTED);
            context.registerReceiver(remoteCancelReceiver, remoteCancelIntent, Context.RECEIVER_NOT_EXPORTED);
            context.registerReceiver(remoteNextReceiver, remoteNextIntent, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(homeReceiver, homeIntent);
            context.registerReceiver(remoteCancelReceiver, remoteCancelIntent);
            context.registerReceiver(remoteNextReceiver, remoteNextIntent);
        }
    }

    private void unRegister() {
        Context context = getContext();
        if (context != null) {
            // All three calls share one try, so if one throws, for example for a receiver that is
            // not registered, the later ones are skipped.
            try {
                if (homeReceiver != null) {
                    context.unregisterReceiver(homeReceiver);
                }
                if (remoteCancelReceiver != null) {
                    context.unregisterReceiver(remoteCancelReceiver);
                }
                if (remoteNextReceiver != null) {
                    context.unregisterReceiver(remoteNextReceiver);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Receivers live from onCreate to onDestroy, longer than the views that HomeReceiver
        // updates. The notification goes with them, as its next and cancel buttons need them.
        unRegister();
        if (notificationManager != null)
            notificationManager.cancel(1);
    }
    //几个广播接收器
    class HomeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            //更新系统通知栏: rebuilt first, so that the song and icon written below are posted
            initRemoteView();
            setMusicName();

            // Missing extras default to status 0, position 0 and duration 100. Status 0 resets the
            // seek bar, status 3 sets its max and progress (current 30 with duration 120 fills a
            // quarter of the bar), and statuses 1 and 2 leave it as it is.
            int status = intent.getIntExtra("status", 0);
            int current = intent.getIntExtra("current", 0);
            int duration = intent.getIntExtra("duration", 100);

            boolean isPlaying = (status == 1 || status == 3);

            playImage.setSelected(isPlaying);
            if (remoteViews != null)
                remoteViews.setImageViewResource(R.id.remote_play_iv, (isPlaying ? R.drawable.pause : R.drawable.play));
            if (status == 0) {
                seekBar.setProgress(0);
            } else if (status == 3) {
                seekBar.setMax(duration);
                seekBar.setProgress(current);
            }

            // After the user cancelled, updates still refresh the bar and the rebuilt views, but
            // the notification is not posted again.
            if (notificationManager != null && !notificationCancelled) {
                if (notification != null)
                    notificationManager.notify(1, notification);
            }
        }
    }
    class RemoteCancelReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing in this class clears the flag, so HomeReceiver stops reposting and the
            // notification stays gone until onCreateView posts it again.
            notificationCancelled = true;
            if (notificationManager != null) {
                notificationManager.cancel(1);
            }
        }
    }
    class RemoteNextReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Does what the bar's next button does, for taps on the notification's next button.
            MyMusicUtil.playNextMusic(getActivity());
        }
    }
}
