package ml.yike.yueyin.mp3.base;

import android.view.KeyEvent;

/**
 * Activity、Fragment也可以实现OnKeyDown事件
 */
public interface FragmentKeyDown {
    /**
     * 处理Fragment的按键事件
     */
    boolean onFragmentKeyDown(int keyCode, KeyEvent event);
}
