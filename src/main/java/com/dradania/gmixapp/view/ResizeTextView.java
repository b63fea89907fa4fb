/*
 * Fits the text to the view's height: starting from the largest size set, it steps the size down
 * one pixel at a time until a line's spacing fits inside the vertical padding. Each setTextSize
 * call and each change of height runs the fit again.
 */
package com.dradania.gmixapp.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text until a line fits its height. The size set with setTextSize
 * is the largest it uses.
 */
public class ResizeTextView extends TextView {
    private static final float MIN_TEXT_SIZE = 1f;

    private float mMaxTextSize;

    public ResizeTextView(Context context) {
        this(context, null);
    }

    public ResizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public ResizeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mMaxTextSize = getTextSize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        mMaxTextSize = getTextSize();
        // Before layout the height is zero, so the fit returns at once and onSizeChanged fits the
        // text later.
        fitText(getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (h != oldh) {
            fitText(h);
        }
    }

    private void fitText(int viewHeight) {
        int height = viewHeight - getPaddingTop() - getPaddingBottom();
        if (height <= 0) {
            return;
        }
        Paint paint = new Paint(getPaint());
        float size = mMaxTextSize;
        paint.setTextSize(size);
        // Stops at one pixel even if a line is still taller than the space.
        while (size > MIN_TEXT_SIZE && paint.getFontMetrics(null) > height) {
            size -= 1f;
            paint.setTextSize(size);
        }
        if (size != getTextSize()) {
            // Goes to super so mMaxTextSize keeps the size the caller set and is not overwritten
            // with the shrunk one.
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
