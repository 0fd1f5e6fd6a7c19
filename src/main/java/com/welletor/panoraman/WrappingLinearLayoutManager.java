/*
 * Sizes a RecyclerView to fit its items instead of filling the space it is offered. With
 * auto-measure disabled, onMeasure measures every item through measureChild, adds their sizes
 * along the scroll axis and takes the first item's size across it. A dimension whose spec is
 * EXACTLY uses the given size; the other modes keep the measured total.
 */
package com.welletor.panoraman;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class WrappingLinearLayoutManager extends android.support.v7.widget.LinearLayoutManager {

    public WrappingLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        // Returning false makes RecyclerView call this class's onMeasure instead of its own
        // automatic measuring.
        return false;
    }


    /**
     * Scratch array reused across measureChild calls: index 0 holds width and 1 height,
     * overwritten for each item.
     */
    private int[] childSize = new int[2];
    /**
     * Measures the item at the given position including its decorations and margins.
     */
    private void measureChild(RecyclerView.Recycler recycler, int position, int widthSpec,
            int heightSpec, int[] childSize) {
        // The view comes from the recycler and is handed back with recycleView after measuring, so
        // the recycler can reuse it.
        View child = recycler.getViewForPosition(position);

        if (child.getVisibility() == View.GONE) {
            childSize[0] = 0;
            childSize[1] = 0;
            return;
        }

        // The second measure pass below replaces this one, using the parent spec minus padding and
        // item decorations.
        super.measureChildWithMargins(child, 0, 0);
        int         hPadding, vPadding;
        hPadding = getPaddingLeft() + getPaddingRight() + getLeftDecorationWidth(child) + getRightDecorationWidth(child);
        vPadding = getPaddingTop() + getPaddingBottom() + getTopDecorationHeight(child) + getBottomDecorationHeight(child);
        RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) child.getLayoutParams();
        int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec, hPadding , p.width);
        int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec, vPadding , p.height);
        child.measure(childWidthSpec, childHeightSpec);

        // Stored sizes include decorations plus margins, so the totals in onMeasure cover the full
        // space each item takes.
        childSize[0] = getDecoratedMeasuredWidth(child) + p.leftMargin + p.rightMargin;
        childSize[1] = getDecoratedMeasuredHeight(child) + p.bottomMargin + p.topMargin;
        recycler.recycleView(child);
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        int widthMode = View.MeasureSpec.getMode(widthSpec);
        int heightMode = View.MeasureSpec.getMode(heightSpec);
        int widthSize = View.MeasureSpec.getSize(widthSpec);
        int heightSize = View.MeasureSpec.getSize(heightSpec);
        int width = 0;
        int height = 0;

        int itemsCount = getItemCount();
        int orientation = getOrientation();

        for (int i = 0; i < itemsCount; i++) {
            if (orientation == LinearLayoutManager.VERTICAL) {
                // Items are measured UNSPECIFIED along the scroll axis so each takes its natural
                // length; for example vertical items 40, 60 and 50 pixels tall give a height of
                // 150, with the width taken from the first item.
                measureChild(recycler, i, widthSpec, View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED), childSize);
                height += childSize[1];
                if (i == 0) {
                    width = childSize[0];
                }
            } else {
                measureChild(recycler, i, View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED), heightSpec, childSize);
                width += childSize[0];
                if (i == 0) {
                    height = childSize[1];
                }
            }
        }

        switch (widthMode) {
            case View.MeasureSpec.EXACTLY:
                width = widthSize;
            case View.MeasureSpec.AT_MOST:
            case View.MeasureSpec.UNSPECIFIED:

        }

        switch (heightMode) {
            case View.MeasureSpec.EXACTLY:
                height = heightSize;
            case View.MeasureSpec.AT_MOST:
            case View.MeasureSpec.UNSPECIFIED:
        }

        setMeasuredDimension(width, height);
    }

}
