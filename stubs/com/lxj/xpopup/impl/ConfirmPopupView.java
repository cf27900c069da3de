/*
 * Stand-in for XPopup's ConfirmPopupView (not served here): title, text and the two buttons, built
 * in code.
 */
package com.lxj.xpopup.impl;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lxj.xpopup.core.CenterPopupView;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;

public class ConfirmPopupView extends CenterPopupView {
    private final CharSequence title, content, cancelBtnText, confirmBtnText;
    private final OnConfirmListener confirmListener;
    private final OnCancelListener cancelListener;
    private final boolean isHideCancel;

    public ConfirmPopupView(Context context, CharSequence title, CharSequence content, CharSequence cancelBtnText,
                            CharSequence confirmBtnText, OnConfirmListener confirmListener,
                            OnCancelListener cancelListener, boolean isHideCancel) {
        super(context);
        this.title = title;
        this.content = content;
        this.cancelBtnText = cancelBtnText;
        this.confirmBtnText = confirmBtnText;
        this.confirmListener = confirmListener;
        this.cancelListener = cancelListener;
        this.isHideCancel = isHideCancel;
    }

    @Override
    protected void onCreate() {
        LinearLayout box = new LinearLayout(getContext());
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(Color.WHITE);
        box.setPadding(40, 40, 40, 40);
        box.addView(text(title));
        box.addView(text(content));
        LinearLayout buttons = new LinearLayout(getContext());
        if (!isHideCancel) {
            buttons.addView(button(cancelBtnText, () -> {
                if (cancelListener != null) cancelListener.onCancel();
            }));
        }
        buttons.addView(button(confirmBtnText, () -> {
            if (confirmListener != null) confirmListener.onConfirm();
        }));
        box.addView(buttons);
        center(box);
    }

    private TextView text(CharSequence text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextColor(Color.DKGRAY);
        view.setPadding(20, 20, 20, 20);
        return view;
    }

    private TextView button(CharSequence text, Runnable action) {
        TextView view = text(text);
        view.setTextColor(Color.rgb(0x00, 0x84, 0xFF));
        view.setOnClickListener(v -> {
            action.run();
            // Here both buttons close only when autoDismiss is set. In XPopup the cancel button
            // always dismisses, and only the confirm button heeds autoDismiss.
            if (autoDismiss) dismiss();
        });
        return view;
    }
}
