/*
 * Stand-in for XPopup's PopupAnimator (not served here): popups show without animation.
 */
package com.lxj.xpopup.animator;

/**
 * XPopup's PopupAnimator declares the abstract initAnimator, animateShow and animateDismiss; this
 * stub declares none.
 */
public abstract class PopupAnimator {
}
