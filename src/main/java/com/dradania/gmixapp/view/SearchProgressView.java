/*
 * Draws a spinning search indicator made of three bitmaps, each rotated about the view centre by
 * its own looping animator. The animators are built once in init; onVisibilityChanged starts them
 * when the view becomes visible and cancels them otherwise, and onDetachedFromWindow cancels them
 * as well. onMeasure fixes the three target rectangles, onAttachedToWindow decodes the bitmaps and
 * onDetachedFromWindow recycles them, so drawing relies on the view being attached and measured.
 * Only the small circle's animator triggers redraws, and each redraw reads all three angles.
 */
package com.dradania.gmixapp.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.dradania.gmixapp.R;

public class SearchProgressView extends View {
    /**
     * Time for one full turn of each circle. At 1.5 s the small circle is at 180 degrees in its
     * second turn, the middle one at 180 and the large one at 90.
     */
    private static final long SMALL_CIRCLE_ANIM_DURATION = 1000L;
    private static final long MIDDLE_CIRCLE_ANIM_DURATION = 3000L;
    private static final long LARGE_CIRCLE_ANIM_DURATION = 6000L;

    /**
     * Decoded on attach, then recycled and set to null on detach.
     */
    private Bitmap mSmallCircle;
    private Bitmap mMiddleCircle;
    private Bitmap mLargeCircle;

    /**
     * Target rectangles in view coordinates, recomputed on every measure pass; each bitmap is
     * scaled to fit its rectangle.
     */
    private RectF mSmallCircleRect = new RectF();
    private RectF mMiddleCircleRect = new RectF();
    private RectF mLargeCircleRect = new RectF();

    private ValueAnimator mSmallCircleAnimator;
    private ValueAnimator mMiddleCircleAnimator;
    private ValueAnimator mLargeCircleAnimator;
    
    /**
     * Shared redraw trigger. It is registered only on the small circle's animator, so that
     * animator's frame updates redraw all three circles.
     */
    private final ValueAnimator.AnimatorUpdateListener mAnimListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            invalidate();
        }       
    };
    
    public SearchProgressView(Context context) {
        super(context);
        init();
    }

    public SearchProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SearchProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Each animator runs from 0 to 360 degrees linearly and repeats forever, which gives
        // constant speeds of 360, 120 and 60 degrees per second.
        mSmallCircleAnimator = ValueAnimator.ofFloat(0, 360);
        mSmallCircleAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mSmallCircleAnimator.setDuration(SMALL_CIRCLE_ANIM_DURATION);
        mSmallCircleAnimator.setInterpolator(new LinearInterpolator());
        mMiddleCircleAnimator = ValueAnimator.ofFloat(0, 360);
        mMiddleCircleAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mMiddleCircleAnimator.setDuration(MIDDLE_CIRCLE_ANIM_DURATION);
        mMiddleCircleAnimator.setInterpolator(new LinearInterpolator());
        mLargeCircleAnimator = ValueAnimator.ofFloat(0, 360);
        mLargeCircleAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mLargeCircleAnimator.setDuration(LARGE_CIRCLE_ANIM_DURATION);
        mLargeCircleAnimator.setInterpolator(new LinearInterpolator());
        
        // Only this animator gets the listener. The other two advance on their own clocks and are
        // sampled whenever the small one causes a redraw.
        mSmallCircleAnimator.addUpdateListener(mAnimListener);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        // The centre comes from the measured size, and each rectangle is centred on it using its
        // dimension resources. Only the small circle is shifted sideways by offsetX, so unless
        // offsetX is 0 it circles around the view centre as it rotates, instead of turning in
        // place.
        float centerX = (float) getMeasuredWidth() / 2.0f;
        float centerY = (float) getMeasuredHeight() / 2.0f;
        float width;
        float height;
        float offsetX;
        
        width = getResources().getDimension(R.dimen.search_progress_circle_small_width);
        height = getResources().getDimension(R.dimen.search_progress_circle_small_height);
        offsetX = getResources().getDimension(R.dimen.search_progress_circle_small_offset_width);
        mSmallCircleRect.set(centerX - width / 2.0f + offsetX,
                             centerY - height / 2.0f,
                             centerX + width / 2.0f + offsetX,
                             centerY + height / 2.0f);

        width = getResources().getDimension(R.dimen.search_progress_circle_middle_width);
        height = getResources().getDimension(R.dimen.search_progress_circle_middle_height);
        mMiddleCircleRect.set(centerX - width / 2.0f,
                              centerY - height / 2.0f,
                              centerX + width / 2.0f,
                              centerY + height / 2.0f);
        
        width = getResources().getDimension(R.dimen.search_progress_circle_large_width);
        height = getResources().getDimension(R.dimen.search_progress_circle_large_height);
        mLargeCircleRect.set(centerX - width / 2.0f,
                             centerY - height / 2.0f,
                             centerX + width / 2.0f,
                             centerY + height / 2.0f);
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Decoding here rather than in the constructor gives each attach after a detach fresh
        // bitmaps in place of the recycled ones.
        mSmallCircle = BitmapFactory.decodeResource(getResources(), R.drawable.search_frame_circle01);
        mMiddleCircle = BitmapFactory.decodeResource(getResources(), R.drawable.search_frame_circle02);
        mLargeCircle = BitmapFactory.decodeResource(getResources(), R.drawable.search_frame_circle03);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The animators stop with the window; attaching a visible view starts them again.
        mSmallCircleAnimator.cancel();
        mMiddleCircleAnimator.cancel();
        mLargeCircleAnimator.cancel();
        // The null checks cover a detach with no bitmap in place, and setting null after recycle
        // keeps recycle from running twice on the same bitmap.
        if (mSmallCircle != null) {
            mSmallCircle.recycle();
            mSmallCircle = null;
        }
        if (mMiddleCircle != null) {
            mMiddleCircle.recycle();
            mMiddleCircle = null;
        }
        if (mLargeCircle != null) {
            mLargeCircle.recycle();
            mLargeCircle = null;
        }
    }

    @Override
    protected synchronized void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // visibility belongs to changedView, which may be an ancestor. INVISIBLE and GONE both
        // stop all three animators.
        if (visibility == View.VISIBLE) {
            mSmallCircleAnimator.start();
            mMiddleCircleAnimator.start();
            mLargeCircleAnimator.start();
        } else {
            mSmallCircleAnimator.cancel();
            mMiddleCircleAnimator.cancel();
            mLargeCircleAnimator.cancel();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT);
        float centerX = (float) getWidth() / 2.0f;
        float centerY = (float) getHeight() / 2.0f;
        
        // Saving and restoring around each circle keeps one rotation from adding to the next; each
        // angle is absolute, taken straight from its animator.
        canvas.save();
        // The cast to Float holds because the animators were built with ofFloat.
        float rotation = (Float) mSmallCircleAnimator.getAnimatedValue();
        canvas.rotate(rotation, centerX, centerY);
        // drawBitmap needs the bitmaps decoded in onAttachedToWindow, so this works only between
        // attach and detach.
        canvas.drawBitmap(mSmallCircle, null, mSmallCircleRect, null);
        canvas.restore();
        
        canvas.save();
        rotation = (Float) mMiddleCircleAnimator.getAnimatedValue();
        canvas.rotate(rotation, centerX, centerY);
        canvas.drawBitmap(mMiddleCircle, null, mMiddleCircleRect, null);
        canvas.restore();

        canvas.save();
        rotation = (Float) mLargeCircleAnimator.getAnimatedValue();
        canvas.rotate(rotation, centerX, centerY);
        canvas.drawBitmap(mLargeCircle, null, mLargeCircleRect, null);
        canvas.restore();
    }
}
