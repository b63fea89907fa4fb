/*
 * Lays children out like a FrameLayout while letting an optional hook listener watch its touches.
 * Every event that reaches onInterceptTouchEvent is first shown to the hook and then handled by
 * the normal interception. Touches landing on the layout itself are caught by its own
 * OnTouchListener, which turns each down and up into a synthetic event at (0, 0) for the hook. A
 * separate layout listener is called after each layout pass.
 */
package com.dradania.gmixapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * FrameLayoutのOverride。
 */
public class GmixFrameLayout extends FrameLayout {

    /**
     * タッチイベントフック用リスナー.
     */
    private OnTouchListener mTouchHookListener;

    /**
     * レイアウト確定イベントのリスナー.
     */
    private OnLayoutListener mOnLayoutListener;

    /**
     * OnLayout確定時のリスナー.
     */
    public interface OnLayoutListener {
        /**
         * レイアウトが完了した。
         */
        void handleLayout();
    }

    /**
     * コンストラクタ.
     * @param context コンテキスト
     */
    public GmixFrameLayout(final Context context) {
        super(context);
        // Each constructor calls init, so the layout is always clickable and carries its own touch
        // listener.
        this.init();
    }

    /**
     * コンストラクタ.
     * @param context コンテキスト
     * @param attrs アトリビュート
     */
    public GmixFrameLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    /**
     * コンストラクタ.
     * @param context コンテキスト
     * @param attrs アトリビュート
     * @param defStyle スタイル定義
     */
    public GmixFrameLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        this.init();
    }

    /**
     * 初期化処理。
     * コンストラクタで呼び出される
     */
    public void init() {
        // タッチイベントを共有(子のタッチイベントも自己処理とする)
        super.setClickable(true);

        // タッチイベント実行時の処理
        super.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(final View v, final MotionEvent e) {
                // Down and up are reported as consumed; move and other actions return false and
                // fall through to the View's own touch handling.
                boolean result = true;

                switch (e.getAction()) {
                // The hook receives a fresh event at (0, 0) with the same action, not the original
                // event, so it gets no coordinates.
                case MotionEvent.ACTION_DOWN:
                    // 全ての子ビューを押下状態にする
                    GmixFrameLayout.this.performChildTouchEvent(MotionEvent.ACTION_DOWN);
                    break;
                case MotionEvent.ACTION_UP:
                    // 全ての子ビューを押下状態にしない
                    GmixFrameLayout.this.performChildTouchEvent(MotionEvent.ACTION_UP);
                    break;
                case MotionEvent.ACTION_MOVE:
                    result = false;
                    break;
                default:
                    result = false;
                    break;
                }
                return result;
            }
        });
    }

    /**
     * タッチイベントの前処理を設定する.
     * @param l リスナ
     */
    public void setTouchEventHookListener(final OnTouchListener l) {
        this.mTouchHookListener = l;
    }

    /**
     * OnLayoutのイベントリスナを設定する.
     * @param l リスナ
     */
    public void setOnLayoutListener(final OnLayoutListener l) {
        this.mOnLayoutListener = l;
    }

    // -------------------------------------------------------------------------
    // 以下Override
    // -------------------------------------------------------------------------
    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        super.onLayout(changed, l, t, r, b);
        // Runs after super has placed the children, on every pass whether or not anything changed.
        if (this.mOnLayoutListener != null) {
            this.mOnLayoutListener.handleLayout();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        boolean result = false;
        // A null event carries no touch: it only makes the hook receive a synthetic up, and
        // nothing is intercepted.
        if (ev == null) {
            this.performChildTouchEvent(MotionEvent.ACTION_UP);
        } else {
            // The hook's return value is ignored; it only observes the event before the default
            // interception decides.
            if (this.mTouchHookListener != null) {
                // 前処理を実行
                this.mTouchHookListener.onTouch(this, ev);
            }
            result = super.onInterceptTouchEvent(ev);
        }
        return result;
    }

    /**
     * 疑似的に子のViewのタッチイベントを実行する.
     * @param action アクションイベント
     */
    private void performChildTouchEvent(final int action) {
        if (this.mTouchHookListener != null) {
            // Nothing is sent when no hook is set. The synthetic event has both times equal to the
            // current wall-clock time and no meta state.
            final long downTime = System.currentTimeMillis();
            final MotionEvent ev = MotionEvent.obtain(downTime, downTime, action, 0, 0, 0);
            this.mTouchHookListener.onTouch(this, ev);
        }
    }

}
