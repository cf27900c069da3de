/*
 * Shows a centred XPopup dialog with a title, content shown in a WebView, a text field and two
 * buttons. The confirm button checks the typed text against kls; on a match it shows a toast,
 * stores "ok" under the title key through TdTool.setValue and dismisses, otherwise it only shows a
 * toast and stays open. The long constructor must be used, because onCreate reads every field.
 */
package ml.yike.yueyin.yz;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.lxj.xpopup.animator.PopupAnimator;
import com.lxj.xpopup.core.CenterPopupView;

import ml.yike.yueyin.R;

public class KouLingCustomPopup extends CenterPopupView {
    private String title, nr, closeBtnText, xzBtnText, kls;
    /**
     * Gives the dialog its toasts and SharedPreferences storage; because the key is the title,
     * getValue(title) returns "ok" after a successful check.
     */
    private TdTool tdTool;

    public KouLingCustomPopup(Context context, TdTool tdTool, String title, String nr, String closeBtnText, String xzBtnText, String kouLings) {
        super(context);
        this.tdTool = tdTool;
        this.title = title;
        this.nr = nr;
        this.closeBtnText = closeBtnText;
        this.xzBtnText = xzBtnText;
        this.kls = kouLings;
    }

    /**
     * Leaves every field null, so a dialog built this way has no texts and no TdTool.
     */
    public KouLingCustomPopup(Context context) {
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
        ((TextView) findViewById(R.id.btn_qr)).setText(xzBtnText);
        ((TextView) findViewById(R.id.tv_title)).setText(title);
        EditText et_kl = findViewById(R.id.et_kl);
        WebView webView = findViewById(R.id.web_xx);
        // nr is loaded as page content in the WebView, not set as plain text.
        webView.loadData(nr, "", "");


        //设置关闭
        findViewById(R.id.tv_close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.btn_qr).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // contains is a substring test, so any part of kls passes: with kls "abc,def",
                // typing "def" or just "c," is accepted, and so is an empty field.
                if (kls.contains(et_kl.getText().toString())) {
                    tdTool.toast("验证通过");
                    tdTool.setValue(title, "ok");
                    dismiss();
                } else {
                    tdTool.toast("验证失败");
                }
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
        // This layout must hold tv_close, btn_qr, tv_title, et_kl and web_xx, since onCreate casts
        // and uses each one without a null check.
        return R.layout.dialog_ts_kouling;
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
