package com.ixdanix.wrapper;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * Keeps the page above the soft keyboard. A full-screen activity is not resized when the keyboard
 * opens (Android issue 5497), so after every layout the height of the activity's view is set to
 * where the window's visible part ends: shorter while the keyboard is open, full again once it closes.
 */
public class AndroidBug5497Workaround {

    /**
     * Call after setContentView.
     */
    public static void assistActivity(Activity activity) {
        // The content frame's first child is the view set by setContentView; before that call it
        // is null.
        final View page = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        final Rect visible = new Rect();
        page.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // visible.bottom is in window pixels: a 1080-pixel window with a 400-pixel
                // keyboard gives 680.
                page.getWindowVisibleDisplayFrame(visible);
                // Only a changed height requests layout; otherwise every layout would set off
                // another.
                if (page.getLayoutParams().height != visible.bottom) {
                    page.getLayoutParams().height = visible.bottom;
                    page.requestLayout();
                }
            }
        });
    }
}
