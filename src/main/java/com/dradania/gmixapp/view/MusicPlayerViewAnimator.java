/*
 * Moves the music player's six panes, three slider-and-content pairs, and fades the fragment's
 * root view. It uses three ValueAnimators that share one duration: a horizontal offset, a vertical
 * offset, and a scale/alpha running from 1 to 0. prepare, run by the constructor, records each
 * view's starting position and derives the travel distances from the root view's size, so the
 * views must already be laid out. setPosition seeks all animators to one fraction during a gesture
 * and records where and when it was set. continueAnimation then plays forward or backward from
 * that point, and the end of each slide animator is reported through OnAnimCompleteListener.
 */
package com.dradania.gmixapp.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewConfiguration;

import com.dradania.gmixapp.MusicPlayerFragment;

/**
 * 音楽プレイヤーのアニメーションを行うクラス.
 */
public class MusicPlayerViewAnimator {

    /**
     * The fade range doubles as the completion value: 1.0 is reported after a forward run and 0.0
     * after a rewind.
     */
    private static final float MUSIC_PLAYER_SCALE_OUT_START = 1.0f;
    private static final float MUSIC_PLAYER_SCALE_OUT_END = 0.0f;

    /**
     * アニメーション終了時の通知先インターフェース.
     */
    public static interface OnAnimCompleteListener {
        /**
         * アニメーションが完了した時に呼び出される.
         * @param position アニメーションの終了時の位置(0.0が1つ前、1.0が次)
         */
        void onAnimComplete(float position);
    }

    /** アニメーションが継続されない時間閾値. */
    private static final int ANIM_CONTINUE_THRESH = 500;

    /**
     * mDurationが指定されていない場合のデフォルトの継続時間.
     */
    public static final long DEFAULT_DURATION = 500L;

    /**
     * 画面遷移の方向.
     */
    public enum Direction {
        /** 左右のフリックを行う. */
        TO_LEFT,
        /** 前後のフリックを行う. */
        TO_RIGHT,
        /** 上下のアニメーションを行う. */
        TO_UP,
    }

    /** Viewのセット. */
    private final View[] mViews = new View[6];
    /** MVCクラス. */
    private final MusicPlayerFragment mMusicPlayerFragment;
    /** Viewの初期位置. */
    private final PointF[] mViewPositions = new PointF[6];
    /** アニメーション方向. */
    private final Direction mDir;

    /** アニメーターを格納する配列.(left, y, scale) */
    private ValueAnimator[] mAnimators = new ValueAnimator[3];

    /** アニメーション終了時の通知先リスナー */
    private OnAnimCompleteListener mOnAnimCompleteListener;

    /** 現在の位置設定処理を行った時刻 */
    private long mLastPositionSetTime = 0;

    /** 前回の位置設定時の値 */
    private float mLastAnimPos = 0;

    /** 現在のアニメーションが前向きかどうかの状態 */
    private boolean mIsForwarding = true;

    /**
     * 前進するアニメーションに使用する時間(msec).
     */
    private final long mDuration;

    /** Viewセットのインデックス. */
    private static final int MENU_SLIDER = 0;
    /**
     * Indices into mViews; mViewPositions uses the same indices for each view's starting point.
     */
    private static final int EQ_SLIDER = 1;
    private static final int MUSIC_SLIDER = 2;
    private static final int MENU_VIEW = 3;
    private static final int EQ_VIEW = 4;
    private static final int MUSIC_VIEW = 5;

    /** アニメーター配列用インデックス. */
    private static final int H_SLIDE_ANIM = 0;
    /**
     * Indices into mAnimators; the two slide animators share mPosUpdateListener, which tells them
     * apart by identity.
     */
    private static final int V_SLIDE_ANIM = 1;
    private static final int FADE_ANIM = 2;

    /**
     * コンストラクタ.
     * @param musicPlayerFragment MVCクラス
     * @param menuSliderView メニューのスライダーのView
     * @param menuView メニューのView
     * @param equalizerSliderView イコライザーのスライダーのView
     * @param equalizerView イコライザーのView
     * @param musicSliderView 音楽コントロールのスライダーのView
     * @param musicView 音楽コントロールのView
     * @param dir アニメーションの方向. 物理的な方向ではありません.
     * @param duration アニメーションの時間.
     */
    public MusicPlayerViewAnimator(final MusicPlayerFragment musicPlayerFragment, final View menuSliderView, final View menuView,
            final View equalizerSliderView, final View equalizerView, final View musicSliderView, final View musicView,
            final Direction dir, final long duration) {

        // コピー
        this.mMusicPlayerFragment = musicPlayerFragment;
        // Parameters arrive per pane, but the array holds the three sliders first and the three
        // content views after them.
        this.mViews[MENU_SLIDER] = menuSliderView;
        this.mViews[EQ_SLIDER] = equalizerSliderView;
        this.mViews[MUSIC_SLIDER] = musicSliderView;
        this.mViews[MENU_VIEW] = menuView;
        this.mViews[EQ_VIEW] = equalizerView;
        this.mViews[MUSIC_VIEW] = musicView;
        this.mDir = dir;
        // prepare reads mDir and mDuration, so both must be assigned before it is called.
        this.mDuration = duration;

        // アニメーション準備
        this.prepare();
    }

    /**
     * アニメーション方向を取得.
     *
     * @return 方向
     */
    public Direction getDirection() {
        return this.mDir;
    }

    /**
     * アニメーション終了時の通知先を設定する.
     *
     * @param listener アニメーション終了時の通知先
     */
    public void setOnAnimCompleteListener(final OnAnimCompleteListener listener) {
        this.mOnAnimCompleteListener = listener;
    }

    /**
     * 前回の状態からアニメーションを継続する.
     *
     * @param forceForward
     *            前方にアニメーションするかどうか。 前方にアニメーションする条件は、<br>
     *            1. 前回の setPosition() での値が動かないと判断される精度内で採取し続けており、トータルの位置が閾値以上の時<br>
     *            2. forceForward で前方指定がされた時
     */
    public void continueAnimation(final boolean forceForward) {
        // アニメーションの方向を決定
        if (forceForward) {
            this.mIsForwarding = true;
        } else {
            final long now = System.currentTimeMillis();
            // When the last setPosition is older than the tap timeout, direction comes from the
            // halfway mark: 0.6 plays forward and 0.4 rewinds. Otherwise the direction of the most
            // recent drag movement is kept, so a drag from 0.30 to 0.35 just before release still
            // plays forward.
            if ((now - this.mLastPositionSetTime) > ViewConfiguration.getTapTimeout()) {
                // 最後のsetPosithon() からかなり経っている場合は、最後のアニメーション位置から方向を決定します
                this.mIsForwarding = (this.mLastAnimPos >= 0.5f) ? true : false;
            }
        }

        if (this.mIsForwarding) {
            this.forwardAnimation();
        } else {
            this.rewindAnimation();
        }
    }

    /**
     * アニメーションを反転.
     */
    public void reverse() {
        // Only animators that have not been started are reversed; running ones are left alone.
        for (final ValueAnimator anim : this.mAnimators) {
            if (!anim.isStarted()) {
                anim.reverse();
            }
        }
    }

    /**
     * アニメーション実行中かどうか調べる.
     * @return true:実行中、false:アニメーション終了
     */
    public boolean isRunning() {
        // Only the horizontal animator is queried; forwardAnimation and rewindAnimation start all
        // three in the same loop.
        return this.mAnimators[0].isRunning();
    }

    /**
     * アニメーションの位置を設定します。 setInterpolator() で指定されたアニメーションの影響は、setPosition()
     * では受けず、線形として有効な値 (0.0..1.0) をそのまま指定できます。
     *
     * @param currentPos 0.0..1.0の間で指定する。0.0f => 単に position0のViewを表示. 1.0f =>単にposition1のViewを表示.
     */
    public void setPosition(final float currentPos) {
        final long currentTime;
        float pos = currentPos;

        // Seeking is ignored while a run is active, and the stored time, position and direction
        // stay as they were.
        if (this.isRunning()) {
            // Viewアニメーション停止の扱いなのでなんもしない
            return;
        }

        if (pos < 0.0f) {
            pos = 0.0f;
        }
        if (pos > 1.0f) {
            pos = 1.0f;
        }
        // The clamped fraction becomes a play time: duration 500 ms and position 0.4 give 200 ms.
        // Seeking applies the animated value at once, so the update listeners move the views
        // immediately.
        currentTime = (long) (this.mDuration * pos);

        for (final ValueAnimator anim : this.mAnimators) {
            anim.setCurrentPlayTime(currentTime);
        }

        // 最後の位置設定した時刻と位置を保存
        this.mLastPositionSetTime = System.currentTimeMillis();

        // 位置設定の動きから、アニメーションの向きを記録
        this.mIsForwarding = (pos >= this.mLastAnimPos) ? true : false;
        // mIsForwarding was set just before by comparing against the previous position, with ties
        // counting as forward. Only now is the previous position replaced.
        this.mLastAnimPos = pos;
    }

    /**
     * Prepare members that are used in setPosition().
     */
    private void prepare() {
        int totalWidth = 0;
        int totalHeight = 0;

        // Distances come from the fragment root view's current size, so a view that is not yet
        // laid out gives zero travel.
        final View rootView = this.mMusicPlayerFragment.getView();

        // 左右アニメーションの際のViewの移動幅を決定
        switch (this.mDir) {
        // TO_LEFT moves the panes left by the root width and the music pane down by the root
        // height, and TO_RIGHT moves them right and down. TO_UP uses the negated root height on
        // both axes. For a 1080 x 1920 root, TO_LEFT animates from 0 to -1080 horizontally and
        // from 0 to 1920 vertically.
        case TO_LEFT:
            totalWidth = -rootView.getWidth();
            totalHeight = rootView.getHeight();
            break;
        case TO_RIGHT:
            totalWidth = rootView.getWidth();
            totalHeight = rootView.getHeight();
            break;
        case TO_UP:
            totalWidth = -this.mMusicPlayerFragment.getView().getHeight();
            totalHeight = -rootView.getHeight();
            break;
        default:
            break;
        }
        // 各Viewの初期位置を保存しておく
        for (int i = 0; i < this.mViews.length; ++i) {
            final View view = this.mViews[i];
            // Offsets are always added to these saved starting points, not to current positions,
            // so repeated seeks do not accumulate.
            this.mViewPositions[i] = new PointF(view.getX(), view.getY());
        }

        // 左右移動アニメーターを準備
        this.mAnimators[H_SLIDE_ANIM] = ValueAnimator.ofInt(0, totalWidth);
        // Both slide animators carry the end listener, so the completion callback can arrive once
        // for each of them; the fade animator has none.
        this.mAnimators[H_SLIDE_ANIM].addUpdateListener(this.mPosUpdateListener);
        this.mAnimators[H_SLIDE_ANIM].addListener(this.mAnimatorListener);
        this.mAnimators[H_SLIDE_ANIM].setDuration(this.mDuration);

        // 上下ドロワー移動アニメーターを準備
        this.mAnimators[V_SLIDE_ANIM] = ValueAnimator.ofInt(0, totalHeight);
        this.mAnimators[V_SLIDE_ANIM].addUpdateListener(this.mPosUpdateListener);
        this.mAnimators[V_SLIDE_ANIM].addListener(this.mAnimatorListener);
        this.mAnimators[V_SLIDE_ANIM].setDuration(this.mDuration);

        // フェード用アニメーター
        this.mAnimators[FADE_ANIM] = ValueAnimator.ofFloat(MUSIC_PLAYER_SCALE_OUT_START, MUSIC_PLAYER_SCALE_OUT_END);
        // Scaling and fading act on the fragment's whole root view, not on the six panes.
        this.mAnimators[FADE_ANIM].addUpdateListener(this.mScaleUpdateListener);
        this.mAnimators[FADE_ANIM].setDuration(this.mDuration);
        // アニメーション準備
        this.mMusicPlayerFragment.prepareBlur();
    }

    /**
     * パラメータの変更を通知するリスナ. View の位置を変更します。
     */
    private final ValueAnimator.AnimatorUpdateListener mPosUpdateListener = new ValueAnimator.AnimatorUpdateListener() {

        @Override
        public void onAnimationUpdate(final ValueAnimator animation) {
            // The slide animators are ofInt, so the animated value is a whole-pixel offset from
            // the starting position.
            final int div = (Integer) animation.getAnimatedValue();
            switch (MusicPlayerViewAnimator.this.mDir) {
            // Left and right: the menu and equalizer panes share the horizontal offset, and the
            // music pane takes the vertical one.
            case TO_LEFT:
            case TO_RIGHT:
                // 左右アニメーション
                // アニメーションしたViewによって処理を切り分ける
                if (animation == MusicPlayerViewAnimator.this.mAnimators[H_SLIDE_ANIM]) {
                    // 横軸移動アニメーション
                    MusicPlayerViewAnimator.this.mViews[MENU_SLIDER].setX(MusicPlayerViewAnimator.this.mViewPositions[MENU_SLIDER].x + div);
                    MusicPlayerViewAnimator.this.mViews[EQ_SLIDER].setX(MusicPlayerViewAnimator.this.mViewPositions[EQ_SLIDER].x + div);
                    MusicPlayerViewAnimator.this.mViews[MENU_VIEW].setX(MusicPlayerViewAnimator.this.mViewPositions[MENU_VIEW].x + div);
                    MusicPlayerViewAnimator.this.mViews[EQ_VIEW].setX(MusicPlayerViewAnimator.this.mViewPositions[EQ_VIEW].x + div);
                } else if (animation == MusicPlayerViewAnimator.this.mAnimators[V_SLIDE_ANIM]) {
                    // 音楽コントロールUIスクロールアニメーション
                    MusicPlayerViewAnimator.this.mViews[MUSIC_SLIDER].setY(MusicPlayerViewAnimator.this.mViewPositions[MUSIC_SLIDER].y + div);
                    MusicPlayerViewAnimator.this.mViews[MUSIC_VIEW].setY(MusicPlayerViewAnimator.this.mViewPositions[MUSIC_VIEW].y + div);
                }
                break;
            // Up: the menu and equalizer panes move in opposite horizontal directions. With an
            // offset of -500, the menu pane shifts 500 px left and the equalizer pane 500 px
            // right, while the music pane rises by the vertical offset.
            case TO_UP:
                // 上下アニメーション
                if (animation == MusicPlayerViewAnimator.this.mAnimators[H_SLIDE_ANIM]) {
                    // 横軸移動アニメーション
                    MusicPlayerViewAnimator.this.mViews[MENU_SLIDER].setX(MusicPlayerViewAnimator.this.mViewPositions[MENU_SLIDER].x + div);
                    MusicPlayerViewAnimator.this.mViews[EQ_SLIDER].setX(MusicPlayerViewAnimator.this.mViewPositions[EQ_SLIDER].x - div);
                    MusicPlayerViewAnimator.this.mViews[MENU_VIEW].setX(MusicPlayerViewAnimator.this.mViewPositions[MENU_VIEW].x + div);
                    MusicPlayerViewAnimator.this.mViews[EQ_VIEW].setX(MusicPlayerViewAnimator.this.mViewPositions[EQ_VIEW].x - div);
                } else if (animation == MusicPlayerViewAnimator.this.mAnimators[V_SLIDE_ANIM]) {
                    // 音楽コントロールUIスクロールアニメーション
                    MusicPlayerViewAnimator.this.mViews[MUSIC_SLIDER].setY(MusicPlayerViewAnimator.this.mViewPositions[MUSIC_SLIDER].y + div);
                    MusicPlayerViewAnimator.this.mViews[MUSIC_VIEW].setY(MusicPlayerViewAnimator.this.mViewPositions[MUSIC_VIEW].y + div);
                }
                break;
            default:
                break;
            }
        }
    };

    /**
     * パラメータの変更を通知するリスナ. View のスケールを変更します。
     */
    private final ValueAnimator.AnimatorUpdateListener mScaleUpdateListener = new ValueAnimator.AnimatorUpdateListener() {

        @Override
        public void onAnimationUpdate(final ValueAnimator animation) {
            // The same value sets both scales and alpha, so at 0.5 the root view is half size and
            // half transparent.
            final float s = (Float) animation.getAnimatedValue();
            final View view = MusicPlayerViewAnimator.this.mMusicPlayerFragment.getView();
            view.setScaleX(s);
            view.setScaleY(s);
            view.setAlpha(s);
        }
    };

    /** アニメーション終了のリスナー */
    private final Animator.AnimatorListener mAnimatorListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(final Animator animation) {
        }

        @Override
        public void onAnimationRepeat(final Animator animation) {
        }

        @Override
        public void onAnimationEnd(final Animator animation) {
            if (MusicPlayerViewAnimator.this.mOnAnimCompleteListener != null) {
                // The value reported depends on mIsForwarding when the run ends, not on where the
                // animator stopped.
                final float f = MusicPlayerViewAnimator.this.mIsForwarding ? MUSIC_PLAYER_SCALE_OUT_START : MUSIC_PLAYER_SCALE_OUT_END;
                MusicPlayerViewAnimator.this.mOnAnimCompleteListener.onAnimComplete(f);
            }
        }

        @Override
        public void onAnimationCancel(final Animator animation) {
        }
    };

    /**
     * 前方にアニメーション.
     */
    private void forwardAnimation() {
        // Seeking right after start makes the run resume from the last drag position: with
        // duration 500 ms and position 0.4 it jumps to 200 ms and plays the remaining 300 ms.
        final long currentTime = (long) (this.mDuration * this.mLastAnimPos);
        for (final ValueAnimator anim : this.mAnimators) {
            anim.start();
            anim.setCurrentPlayTime(currentTime);
        }
    }

    /**
     * 後ろにアニメーション.
     */
    private void rewindAnimation() {
        // Play time is counted here from the forward end. Position 0.4 with duration 500 ms gives
        // 500 - 200 = 300 ms into the reversed run, leaving 200 ms to go back to the start.
        final long currentTime = this.mDuration - (long) (this.mDuration * this.mLastAnimPos);
        for (final ValueAnimator anim : this.mAnimators) {
            anim.reverse();
            anim.setCurrentPlayTime(currentTime);
        }
    }

}
