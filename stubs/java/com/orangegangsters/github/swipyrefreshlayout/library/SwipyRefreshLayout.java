// Stand-in for the SwipyRefreshLayout library (com.github.orangegangsters:swipy:1.2.3 is served,
// but it tells its listener only when its spinner's view animation ends, which the Robolectric
// host never reports): pull-to-refresh from the top and the bottom of its child. The support
// library's SwipeRefreshLayout does the top pull and the spinner; this class adds the pull up at
// the end of the list, the direction (attribute srl_direction: top, bottom or both) and the
// listener that is told which edge was pulled, as soon as the pull is let go.
package com.orangegangsters.github.swipyrefreshlayout.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SwipyRefreshLayout extends SwipeRefreshLayout {

    public interface OnRefreshListener {
        void onRefresh(SwipyRefreshLayoutDirection direction);
    }

    private SwipyRefreshLayoutDirection direction = SwipyRefreshLayoutDirection.TOP;
    private OnRefreshListener listener;
    private boolean pullEnabled = true;
    private final float triggerDistance;
    private float bottomStartY = -1;

    public SwipyRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipyRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        triggerDistance = 64 * context.getResources().getDisplayMetrics().density;
        int attr = context.getResources().getIdentifier("srl_direction", "attr", context.getPackageName());
        if (attrs != null && attr != 0) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[] { attr });
            direction = SwipyRefreshLayoutDirection.values()[a.getInt(0, 0)];
            a.recycle();
        }
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setDirection(SwipyRefreshLayoutDirection direction) {
        this.direction = direction;
    }

    /** A disabled layout takes no pulls but keeps showing its spinner while refreshing. */
    @Override
    public void setEnabled(boolean enabled) {
        pullEnabled = enabled;
    }

    @Override
    public boolean isEnabled() {
        return pullEnabled && super.isEnabled();
    }

    @Override
    public boolean canChildScrollUp() {
        return direction == SwipyRefreshLayoutDirection.BOTTOM || super.canChildScrollUp();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View target = getChildAt(getChildCount() - 1);
        boolean bottom = direction != SwipyRefreshLayoutDirection.TOP && isEnabled() && !isRefreshing()
                && target != null;
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_MOVE:
            // The pull is measured from where the child could no longer scroll down.
            if (!bottom || target.canScrollVertically(1) || bottomStartY < 0)
                bottomStartY = ev.getY();
            break;
        case MotionEvent.ACTION_UP:
            if (bottom && !target.canScrollVertically(1) && bottomStartY - ev.getY() > triggerDistance) {
                setRefreshing(true);
                if (listener != null)
                    listener.onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
            }
            bottomStartY = -1;
            break;
        case MotionEvent.ACTION_CANCEL:
            bottomStartY = -1;
            break;
        }
        boolean wasRefreshing = isRefreshing();
        boolean handled = super.dispatchTouchEvent(ev);
        // The support layout starts refreshing when a pull down is let go far enough.
        if (!wasRefreshing && isRefreshing() && listener != null)
            listener.onRefresh(SwipyRefreshLayoutDirection.TOP);
        return handled;
    }
}
