/*
 * A ScrollView whose scrolling can be turned off at runtime through setScrollingEnabled, and
 * isActivated reports that same flag. While off, it neither intercepts its children's touches nor
 * accepts the down event of a new gesture.
 */
package com.pridatia.fpm.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class DeactivatableScrollView extends ScrollView {

    private boolean scrollingEnabled = true;

    public DeactivatableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isActivated() {
        return scrollingEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return scrollingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only the down event is gated. Later events of a gesture that started while scrolling was
        // enabled still reach ScrollView and still scroll.
        if (ev.getAction() != MotionEvent.ACTION_DOWN) {
            return super.onTouchEvent(ev);
        }
        return scrollingEnabled && super.onTouchEvent(ev);
    }

    public void setScrollingEnabled(boolean enabled) {
        scrollingEnabled = enabled;
    }
}
