/*
 * Draws a colored indicator under the selected child tab and a full-width border rectangle along
 * the bottom edge. The owning layout passes scroll progress through setScrollPosition. Each setter
 * stores its value and calls invalidate, so onDraw repaints from the stored position, offset and
 * colorizer. While scrolling, the indicator's color and edges are blended toward the next tab by
 * the offset.
 */
package com.welletor.panoraman;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

/**
 * SlidingTabLayout의 탭들을 수평 레이아웃으로 담는 클래스입니다.
 * 선택된 탭 아래에 표시기를 그리고 맨 아래에 경계선을 그립니다.
 */
class SlidingTabStrip extends LinearLayout {

    private static final byte DEFAULT_BOTTOM_BORDER_COLOR_ALPHA = 0x26; // 38 / 255 = 15% alpha
    private static final int SELECTED_INDICATOR_THICKNESS_DIPS = 3;
    private static final int DEFAULT_SELECTED_INDICATOR_COLOR = 0xFF33b5e5;

    private final int bottomBorderThickness;
    private final Paint bottomBorderPaint;

    private final int selectedIndicatorThickness;
    private final Paint selectedIndicatorPaint;

    private final int borderColor;
    private final SimpleTabColorizer defaultColorizer;

    private int selectedPosition;
    private float positionOffset;

    private SlidingTabLayout.TabColorizer customTabColorizer;

    SlidingTabStrip(Context context) {
        this(context, null);
    }

    SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A LinearLayout skips onDraw unless this flag is cleared, so without it neither the
        // indicator nor the border would be drawn.
        setWillNotDraw(false);

        final float density = getResources().getDisplayMetrics().density;

        TypedValue outValue = new TypedValue();
        // With resolveRefs true, theme references are followed, so data holds the final foreground
        // color, whose RGB is reused with low alpha for the border.
        context.getTheme().resolveAttribute(android.R.attr.colorForeground,
                outValue, true);
        final int themeForegroundColor = outValue.data;
        borderColor = withAlpha(themeForegroundColor,
                DEFAULT_BOTTOM_BORDER_COLOR_ALPHA);

        defaultColorizer = new SimpleTabColorizer();
        defaultColorizer.setIndicatorColors(DEFAULT_SELECTED_INDICATOR_COLOR);

        // The border rectangle spans this many pixels up from the bottom edge, so at 0 it has zero
        // height.
        bottomBorderThickness = 0;
        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(borderColor);

        // Dips are scaled by screen density and truncated: at density 1.5, 3 × 1.5 = 4.5 becomes 4
        // px.
        selectedIndicatorThickness = (int) (SELECTED_INDICATOR_THICKNESS_DIPS * density);
        selectedIndicatorPaint = new Paint();
    }

    private static int withAlpha(int color, byte alpha) {
        return Color.argb(alpha, Color.red(color), Color.green(color),
                Color.blue(color));
    }

    /**
     * Weights color1 by ratio and color2 by the remainder, channel by channel, and returns an
     * opaque color. Example: reds 200 and 100 at ratio 0.25 give 50 + 75 = 125.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        return Color.rgb((int) r, (int) g, (int) b);
    }

    /**
     * 현재 선택된 탭의 위치를 나타내는 데 사용되는 색상을 설정
     */
    void setSelectedIndicatorColors(int... colors) {
        // 다른 colorizer가 설정될 때까지 이 색상을 사용하도록 colorizer를 재설정합니다.
    	customTabColorizer = null;
        defaultColorizer.setIndicatorColors(colors);
        invalidate();
    }

    /**
     * ViewPager 스크롤을 기반으로 탭 표시기를 업데이트하는 데 사용됩니다.
     */
    void setScrollPosition(int position, float positionOffset) {
        this.selectedPosition = position;
        // The offset is the fraction of the way toward tab position + 1 that onDraw uses to slide
        // and blend the indicator.
        this.positionOffset = positionOffset;
        invalidate();
    }

    void setCustomTabColorizer(SlidingTabLayout.TabColorizer customTabColorizer) {
        this.customTabColorizer = customTabColorizer;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();
        // A custom colorizer overrides the default one until setSelectedIndicatorColors clears it.
        final SlidingTabLayout.TabColorizer tabColorizer = customTabColorizer != null ? customTabColorizer : defaultColorizer;

        //탭이 없으면 표시기를 그리지 않음
        if (childCount > 0) {
            View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = tabColorizer.getIndicatorColor(selectedPosition);

            // Blending needs a positive offset and a following tab, so on the last tab the
            // indicator stays under that tab.
            if (positionOffset > 0f && selectedPosition < (getChildCount() - 1)) 
            {
                int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
                if (color != nextColor) {
                    // nextColor takes the ratio weight, so offset 0.25 yields 25% of the next
                    // color and 75% of the current one.
                    color = blendColors(nextColor, color, positionOffset);
                }

                //양쪽 가장자리를 다음 탭 쪽으로 보간합니다.
                View nextTitle = getChildAt(selectedPosition + 1);
                // Linear interpolation: with the current tab at 0–100, the next at 100–220 and
                // offset 0.5, left becomes 50 and right becomes 160.
                left = (int) (positionOffset * nextTitle.getLeft() +
                        (1.0f - positionOffset) * left);
                right = (int) (positionOffset * nextTitle.getRight() +
                        (1.0f - positionOffset) * right);
            }

            selectedIndicatorPaint.setColor(color);

            canvas.drawRect(left, height - selectedIndicatorThickness,
                    right, height, selectedIndicatorPaint);
        }

        // 아래쪽 경계선
        canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height, bottomBorderPaint);
    }

    /**
     * 인 메모리 지정된 정수 배열을 사용하는 간단한 TabColorizer
     */
    private static class SimpleTabColorizer implements SlidingTabLayout.TabColorizer {
        private int[] colors;

        @Override
        public final int getIndicatorColor(int position) {
            // Colors repeat cyclically: with two colors, position 3 gets 3 % 2 = 1, the second
            // color, and an empty array makes the modulo throw ArithmeticException.
            return colors[position % colors.length];
        }

        void setIndicatorColors(int... colors) {
            this.colors = colors;
        }
    }
}
