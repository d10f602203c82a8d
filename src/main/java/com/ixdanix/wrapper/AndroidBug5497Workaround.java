package com.ixdanix.wrapper;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * Works around Android issue 5497: in a full-screen activity adjustResize has no effect, so the
 * content is not resized when the soft keyboard opens. This watches the content view's visible
 * area on every layout and sets the content's height to the area left above the keyboard.
 */
public class AndroidBug5497Workaround {

    private final View childOfContent;
    private int usableHeightPrevious;
    private final ViewGroup.LayoutParams contentLayoutParams;

    /**
     * Attaches the workaround to the activity's content view; call after setContentView.
     */
    public static void assistActivity(Activity activity) {
        new AndroidBug5497Workaround(activity);
    }

    private AndroidBug5497Workaround(Activity activity) {
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        childOfContent = content.getChildAt(0);
        contentLayoutParams = childOfContent.getLayoutParams();
        childOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                resizeChildOfContent();
            }
        });
    }

    private void resizeChildOfContent() {
        int usableHeightNow = computeUsableHeight();
        if (usableHeightNow != usableHeightPrevious) {
            int fullHeight = childOfContent.getRootView().getHeight();
            int hiddenHeight = fullHeight - usableHeightNow;
            if (hiddenHeight > fullHeight / 4) {
                // the keyboard most likely covers the hidden part
                contentLayoutParams.height = usableHeightNow;
            } else {
                // keyboard closed: use the whole height again
                contentLayoutParams.height = fullHeight;
            }
            childOfContent.requestLayout();
            usableHeightPrevious = usableHeightNow;
        }
    }

    /**
     * The height of the content's visible area, measured from the top of the window, so a status
     * bar above the content still counts.
     */
    private int computeUsableHeight() {
        Rect r = new Rect();
        childOfContent.getWindowVisibleDisplayFrame(r);
        return r.bottom;
    }
}
