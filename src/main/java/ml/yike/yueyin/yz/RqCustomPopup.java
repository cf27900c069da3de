/*
 * Shows a centred dialog with a prompt, an image loaded from imgUrl and a button that launches an
 * installed app by its display name. It shares the checkStartTime field of the given TdTz: showing
 * the dialog and tapping the image set it to 0, and the launch button sets it to the current time
 * in milliseconds. The long constructor is required, because onCreate uses tdTz, tdTool and every
 * text.
 */
package ml.yike.yueyin.yz;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lxj.xpopup.animator.PopupAnimator;
import com.lxj.xpopup.core.CenterPopupView;
import com.nostra13.universalimageloader.core.ImageLoader;

import ml.yike.yueyin.R;

public class RqCustomPopup extends CenterPopupView {

    /**
     * appName must equal an app's application label exactly, or the button closes the dialog
     * without launching anything.
     */
    private String appName, tsText, closeBtnText, xzBtnText, imgUrl;
    private TdTool tdTool;
    private TdTz tdTz;

    public RqCustomPopup(Context context, TdTz tdTz, TdTool tdTool, String appName, String tsText, String closeBtnText, String xzBtnText, String imgUrl) {
        super(context);
        this.tdTz = tdTz;
        this.tdTool = tdTool;
        this.appName = appName;
        this.tsText = tsText;
        this.closeBtnText = closeBtnText;
        this.xzBtnText = xzBtnText;
        this.imgUrl = imgUrl;
    }

    public RqCustomPopup(Context context) {
        super(context);
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        //设置关闭
        findViewById(R.id.tv_close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        ((TextView) findViewById(R.id.tv_close)).setText(closeBtnText);
        TextView xz_btn = findViewById(R.id.xz_btn);
        xz_btn.setText(xzBtnText);
        ((TextView) findViewById(R.id.tv_ts)).setText(tsText);
        ImageView img_code = findViewById(R.id.img_code);
        // Universal Image Loader loads the image asynchronously and must already be initialised
        // with a configuration.
        ImageLoader.getInstance().displayImage(imgUrl, img_code);
        img_code.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                tdTz.checkStartTime = 0;
            }
        });
        // Cleared each time the dialog is shown, so a timestamp from an earlier launch does not
        // carry into this showing.
        tdTz.checkStartTime = 0;
        xz_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                tdTool.openAppName(appName);
                dismiss();
                // Taken after the launch request and the dismiss, and set even when no app matched
                // appName.
                tdTz.checkStartTime = tdTool.getCurrentTime();
            }
        });
    }

    @Override
    protected int getMaxWidth() {
        return super.getMaxWidth();
    }

    @Override
    protected int getMaxHeight() {
        return super.getMaxHeight();
    }

    @Override
    protected PopupAnimator getPopupAnimator() {
        return super.getPopupAnimator();
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.dialog_ts_rq;
    }

    @Override
    protected int getPopupHeight() {
        return 0;
    }

    @Override
    protected int getPopupWidth() {
        return 0;
    }
}
