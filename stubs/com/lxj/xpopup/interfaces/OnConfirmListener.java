/*
 * Stand-in for XPopup's OnConfirmListener (not served here).
 */
package com.lxj.xpopup.interfaces;

public interface OnConfirmListener {
    void onConfirm();
}
