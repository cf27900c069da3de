/*
 * Builds the home screen. Both tab fragments are added to one container a single time, with the
 * download tab hidden, and a tab click only swaps which one is visible, so each keeps its state
 * across switches. The play bar fragment sits in its own container. Creating the screen also
 * starts MusicPlayerService, whose receiver carries out the bar's commands, and calls TdTz's
 * startTz.
 */
package ml.yike.yueyin.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ml.yike.yueyin.R;
import ml.yike.yueyin.fragment.PlayBarFragment;
import ml.yike.yueyin.mp3.ui.ManagementFragment;
import ml.yike.yueyin.mp3.ui.WebFragment;
import ml.yike.yueyin.service.MusicPlayerService;
import ml.yike.yueyin.yz.TdTz;

/**
 * The launcher screen: the 在线音乐 and 下载管理 tabs over the play bar.
 */
public class MainActivity extends FragmentActivity {
    /**
     * Created with the activity and reused by every tab switch, because showTab only shows and
     * hides these two instances and never creates new ones.
     */
    private final Fragment webFragment = WebFragment.newInstance();
    private final Fragment managementFragment = ManagementFragment.newInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.main_content, webFragment)
                .add(R.id.main_content, managementFragment)
                .hide(managementFragment)
                .add(R.id.play_bar_container, PlayBarFragment.newInstance())
                .commit();
        findViewById(R.id.tab_web).setOnClickListener(v -> showTab(webFragment, managementFragment));
        findViewById(R.id.tab_download).setOnClickListener(v -> showTab(managementFragment, webFragment));

        startService(new Intent(this, MusicPlayerService.class));
        TdTz.getInstance().startTz();
    }

    private void showTab(Fragment shown, Fragment hidden) {
        getSupportFragmentManager().beginTransaction().show(shown).hide(hidden).commit();
    }
}
