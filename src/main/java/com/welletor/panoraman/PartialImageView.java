/*
 * Draws its bitmap scaled to 1.2 times the view height and shifted so that only part of it shows,
 * panning by the static offsetX and offsetY, which every instance shares and outside code may set.
 * Each partial draw clamps the offsets, builds a scale and translation into the matrix, draws, and
 * calls invalidate so the next frame picks up new offsets. With partial mode off it falls back to
 * ImageView's own drawing.
 */
package com.welletor.panoraman;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PartialImageView extends ImageView {

    private Matrix matrix;
    private Paint paint;
    private float translateX = 0;
    private float translateY = 0;
    private boolean enablePartial = true;

    /**
     * Set at construction and cleared on the first partial draw, which zeroes offsetX so the image
     * starts centred horizontally.
     */
    private boolean needsReset;

    /**
     * Static, so one value pans every instance at once; the range -1 to 1 is enforced only at draw
     * time.
     */
    public static float offsetX = 0;
    public static float offsetY = 0;

    public PartialImageView(final Context context) {
        super(context);
        initialize();
    }

    public PartialImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public PartialImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    @TargetApi(21)
    public PartialImageView(final Context context, final AttributeSet attrs, final int defStyleAttr,
                            final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }

    private void initialize() {
        this.paint = new Paint();
        this.matrix = new Matrix();
        this.needsReset = true;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        if (enablePartial) {
            final BitmapDrawable drawable = (BitmapDrawable) getDrawable();
            if (drawable == null || canvas == null || this.matrix == null) {
                return;
            }
            final Bitmap bitmap = drawable.getBitmap();
            if (bitmap != null) {
                final float screenWidth = getWidth();
                final float screenHeight = getHeight();
                final float bw = bitmap.getWidth();
                final float bh = bitmap.getHeight();
                final float s = (screenHeight / bh) * 1.2f;
                // Half the scaled overflow on each axis: a 1000x500 bitmap (width x height) in a
                // 1080x1000 view gives s = 2.4, a scaled width of 2400 and extraX = 660.
                final float extraX = ((s * bw) - screenWidth) / 2;
                final float extraY = ((s * bh) - screenHeight) / 2;

                if (needsReset) {
                    this.needsReset = false;
                    offsetX = 0;
                }

                offsetX = Math.max(Math.min(offsetX, 1), -1);
                offsetY = Math.max(Math.min(offsetY, 1), -1);
                // An offset of -1 gives translate 0 (left or top edge), 0 centres the image and 1
                // gives twice the extra (far edge); offsetX 0.5 with extraX 660 gives 990. On
                // tablets the axes swap, with offsetY negated driving X.
                translateX = extraX + ((AppConstants.isTablet ? -offsetY : offsetX) * extraX);
                translateY = extraY + ((AppConstants.isTablet ? offsetX : offsetY) * extraY);

                this.matrix.setScale(s, s);
                this.matrix.postTranslate(-translateX, -translateY);
            }
            canvas.drawBitmap(bitmap, matrix, paint);
            invalidate();
        } else {
            super.onDraw(canvas);
        }
    }

    public void setEnablePartial(final boolean enablePartial) {
        this.enablePartial = enablePartial;

        invalidate();
    }

}
