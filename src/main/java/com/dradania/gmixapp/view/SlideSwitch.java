/*
 * Turns a SeekBar into a two-state switch: progress 0 means off, MAX means on, and a tap anywhere
 * on it flips the state with a short animation. The touch listener set in init consumes every
 * down, move and up, so the SeekBar's own dragging never runs and only the up toggles. setChecked
 * records the new state at once and animates the progress towards it. The checked-change listener
 * is told only when that animation ends, and only if notification was requested.
 */
package com.dradania.gmixapp.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

/**
 * スイッチ型バーを表示します。
 * 
 */
public class SlideSwitch extends SeekBar {
    /**
     * スイッチのオン・オフ変化を通知するインターフェースです。
     */
    public interface OnCheckedChangeListener {
        /**
         * スイッチのオン・オフが切り替わったとき（切り替えアニメーション終了時）に呼び出されます。
         * @param aSwitch 変化したスイッチオブジェクト（自分自身）
         * @param aChecked 切り替え後の状態
         */
        void onCheckedChange(SlideSwitch aSwitch, boolean aChecked);
    }
    
    /**
     * Progress range; 0 and 100 are the only resting positions.
     */
    private static final int MAX = 100;
    private static final long ANIM_DURATION = 200L;
    /**
     * Target state, set at once in setChecked while the bar may still be moving towards it.
     */
    private boolean mChecked;
    private ValueAnimator mAnimator;
    private OnCheckedChangeListener mOnCheckedChangeListener;
    
    private final ValueAnimator.AnimatorUpdateListener mAnimUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // Each animation frame moves the bar; going from 0 to 100 over 200 ms, the bar passes
            // about 50 at the halfway point.
            int progress = (Integer)animation.getAnimatedValue();
            setProgress(progress);            
        }
    };
    
    private final Animator.AnimatorListener mAnimListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {}
        
        @Override
        public void onAnimationRepeat(Animator animation) {}
        
        @Override
        public void onAnimationEnd(Animator animation) {
            // Reads mChecked at the moment the animation ends, not a value captured when the
            // animation started.
            if (mOnCheckedChangeListener != null) {
                mOnCheckedChangeListener.onCheckedChange(SlideSwitch.this, mChecked);
            }
        }
        
        @Override
        public void onAnimationCancel(Animator animation) {}
    };
    
    private final OnTouchListener mTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            boolean consumed = false;
            
            switch (event.getAction()) {
            // ユーザーがクリックしたのでオン・オフのトグル切り替え。
            case MotionEvent.ACTION_UP:
                // Returning true for down, move and up keeps these events from SeekBar's own touch
                // handling; only the up flips the state, with animation and notification.
                setChecked(!mChecked, true, true);
                consumed = true;
                break;
                
            // TODO Drag処理まだ実装してない、必要があれば。
            case MotionEvent.ACTION_DOWN:
                consumed = true;
                break;
            case MotionEvent.ACTION_MOVE:               
                consumed = true;
                break;
            }
            
            return consumed;
        }        
    };

    public SlideSwitch(Context context) {
        super(context);

        init();
    }

    public SlideSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public SlideSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void init() {
        setMax(MAX);
        setOnTouchListener(mTouchListener);
    }
    
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }
    
    public synchronized void setChecked(boolean checked, boolean animation, boolean notification) {
        // A running animation is cancelled before a new one starts, so a quick second tap animates
        // from the current progress rather than from 0 or MAX.
        if (mAnimator != null) {
            mAnimator.cancel();
        }

        int destProgress = (checked) ? MAX : 0;
        int progress = getProgress();
        // When the bar is already at the target, no animator is made, so no notification is sent:
        // setChecked(true, true, true) with the progress at 100 reports nothing.
        if (destProgress != progress) {
            mAnimator = ValueAnimator.ofInt(progress, destProgress);
            // Without animation the duration is 0, so the bar jumps to the target instead of
            // sliding.
            mAnimator.setDuration((animation) ? ANIM_DURATION : 0);
            mAnimator.addUpdateListener(mAnimUpdateListener);
            if (notification) {
                mAnimator.addListener(mAnimListener);
            }
            mAnimator.start();
        }
        if (mChecked != checked) {
            mChecked = checked;
        }
    }
    
    public boolean isChecked() {
        return mChecked;
    }
}
