package com.rennora.rennora.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Tells an activity when the soft keyboard opens or closes. The window's visible frame shrinks
 * while the keyboard is up, so a layout listener on the content view compares it with the full
 * height.
 */
public class KeyBoardDetector {

    public interface KeyboardEvent {
        void onKeyboardShown();

        void onKeyboardHidden();
    }

    /**
     * A shrink of more than this share of the content height counts as a keyboard; smaller ones
     * are status or navigation bars.
     */
    private static final float KEYBOARD_MIN_SHARE = 0.15f;

    private final View mContentView;
    private final KeyboardEvent mEvent;
    private final Rect mVisibleFrame = new Rect();
    private Boolean mKeyboardShown;

    private KeyBoardDetector(View contentView, KeyboardEvent event) {
        mContentView = contentView;
        mEvent = event;
    }

    public static void assistActivity(Activity activity, KeyboardEvent event) {
        View contentView = activity.findViewById(android.R.id.content);
        if (contentView == null || event == null) {
            return;
        }

        final KeyBoardDetector detector = new KeyBoardDetector(contentView, event);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                detector.check();
            }
        });
    }

    private void check() {
        View root = mContentView.getRootView();
        int fullHeight = root.getHeight();
        if (fullHeight == 0) {
            return;
        }

        mContentView.getWindowVisibleDisplayFrame(mVisibleFrame);
        int hidden = fullHeight - mVisibleFrame.height();
        boolean shown = mVisibleFrame.height() > 0 && hidden > fullHeight * KEYBOARD_MIN_SHARE;

        // Only changes are reported; layout passes happen far more often than the keyboard moves.
        if (mKeyboardShown == null || mKeyboardShown != shown) {
            mKeyboardShown = shown;
            if (shown) {
                mEvent.onKeyboardShown();
            } else {
                mEvent.onKeyboardHidden();
            }
        }
    }
}
