/*
 * Draws a button whose touch area is one 120-degree slice of a ring, anchored at the top centre,
 * bottom right or bottom left of the view depending on the menu type. Each onMeasure calls
 * updateButtonRegion, which picks the ring centre, start angle, label and label position for the
 * current type and builds mRegion as a pie slice minus the inner disk. onTouchEvent uses mRegion
 * to reject or cancel touches outside the slice, drawableStateChanged recolours the label for the
 * current state, and onDraw paints the label. setMenuType only stores the type, so it must be
 * called before measurement, or be followed by a new layout, for the region to change.
 */
package com.dradania.gmixapp.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import com.dradania.gmixapp.R;

/**
 * 円形ボタンのViewクラス.
 */
public class GMenuButtonView extends Button {

    /**
     * メニューの種別.
     */
    public enum GmenuType {
        /**
         * With UNDEFINED no path or label is set, so the hit region is empty and every touch-down
         * is rejected.
         */
        UNDEFINED, // 未定義
        PLAYER, // プレイヤー(円形の中心を上側)
        PLAY, // 再生(円形の中心を右下)
        SEARCH // 検索(円形の中心を左下)
    }

    /** このViewが持つ円弧の角度. */
    private static final float BUTTON_ANGLE = 120f;

    /** 音楽プレイヤーボタンの開始位置. */
    private static final float PLAYER_BUTTON_START_ANGLE = 30.0f + 180.0f;

    /** サウンダーボタンの開始位置. */
    private static final float PLAY_BUTTON_START_ANGLE = 0.0f + 90.0f;

    /** アーティストブラウザボタンの開始位置. */
    private static final float SEARCH_BUTTON_START_ANGLE = -60.0f + 30.0f;

    /** 当たり判定の領域. */
    private Region mRegion;

    /** メニューの種別. */
    private GmenuType mMenuType = GmenuType.UNDEFINED;

    /** ボタンとして表示する円弧の内半径. */
    private float mInnerR;

    /** ボタンとして表示する円弧の外半径. */
    private float mOuterR;

    /** このViewの中心座標. */
    private PointF mCenter = new PointF();

    /** ボタンテキストの描画用. */
    private Paint mTextPaint = new Paint();

    /** ボタンテキスト. */
    private String mText = "";

    /** ボタンのテキストの描画位置. */
    private PointF mTextPoint = new PointF();

    /**
     * コンストラクタ.
     * @param context コンテキスト
     */
    public GMenuButtonView(final Context context) {
        super(context);
    }

    /**
     * コンストラクタ.
     * @param context コンテキスト
     * @param attrs アトリビュート
     */
    public GMenuButtonView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * コンストラクタ.
     * @param context コンテキスト
     * @param attrs アトリビュート
     * @param defStyle defStyle
     */
    public GMenuButtonView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * タッチイベント処理.
     * @param event タッチ情報
     * @return イベント処理実行の有無
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        boolean result = false;

        final int x = (int) event.getX();
        final int y = (int) event.getY();

        // getAction is not masked, so secondary-pointer actions and ACTION_CANCEL fall into the
        // default branch and go straight to super.
        switch (event.getAction()) {
        // Returning false for a touch-down outside the slice means this view does not take the
        // gesture, so it receives none of that gesture's later events.
        case MotionEvent.ACTION_DOWN:
            // ボタン範囲外ならイベント処理中止
            if (!this.mRegion.contains(x, y)) { return result; }
            break;
        case MotionEvent.ACTION_MOVE:
            // ボタン範囲外ならDown状態を解除
            if (!this.mRegion.contains(x, y)) {
                // A finger sliding off the slice drops the pressed highlight, and the move is not
                // passed to super.
                if (this.isPressed()) {
                    this.setPressed(false);
                }
                return result;
            }
            break;
        // Release is always forwarded whatever its position, so Button decides on the click from
        // whether it is still pressed.
        case MotionEvent.ACTION_UP:
        default:
            break;
        }

        // イベントを実行
        result = super.onTouchEvent(event);

        return result;
    }

    /**
     * ボタンの種別を設定する.
     * @param type ボタン種別
     */
    public void setMenuType(final GmenuType type) {
        this.mMenuType = type;
    }

    // -------------------------------------------------------------------------
    // 以下Override
    // -------------------------------------------------------------------------
    @ Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Uses the spec sizes as they are, whatever the spec mode, replacing the size super
        // measured; the region is rebuilt on every pass from those sizes.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        // ボタンの領域や中心点を設定
        this.updateButtonRegion(width, height);

        this.setMeasuredDimension(width, height);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // 色ステートの状態変更
        final ColorStateList stateList = getResources().getColorStateList(R.color.menu_gmenu_text);
        // The colour is chosen for the current drawable state, such as pressed or focused, falling
        // back to the list's default colour when no state entry matches.
        final int newColor = stateList.getColorForState(getDrawableState(), stateList.getDefaultColor());
        this.mTextPaint.setColor(newColor);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // Draws mText, not the Button's own text; the y coordinate is the text baseline.
        canvas.drawText(this.mText, this.mTextPoint.x, this.mTextPoint.y, this.mTextPaint);
    }

    /**
     * updataButtonRegion 現在のメニュータイプに応じてボタンの表示領域を更新する.
     *
     * @param w 描画領域の幅
     * @param h 描画領域の高さ
     */
    private void updateButtonRegion(final int w, final int h) {
        float startAngle;
        float textCenterLeft = 0.0f;
        final float innerR, outerR;

        // 内/外半径を取得
        innerR = this.mInnerR = this.getResources().getDimension(R.dimen.menu_button_inner_width);
        outerR = this.mOuterR = this.getResources().getDimension(R.dimen.menu_button_outer_width);

        // テキストの描画設定
        this.mTextPaint.setTextSize(this.getResources().getDimension(R.dimen.menu_button_text_height));
        this.mTextPaint.setAntiAlias(true);

        final RectF circle = new RectF();
        final Path path = new Path();

        // メニュータイプに応じて初期化
        switch (this.mMenuType) {
        // PLAYER: the centre is horizontally centred and one outer radius below the top, so the
        // outer circle touches the top edge. The arc runs from 210 to 330 degrees, measured
        // clockwise from 3 o'clock, so the wedge rises from the centre toward the top.
        case PLAYER: // 音楽プレイヤー
            this.mCenter.x = w / 2f;
            this.mCenter.y = outerR;
            startAngle = PLAYER_BUTTON_START_ANGLE;
            // テキスト位置を決定
            this.mText = this.getResources().getString(R.string.menu_gmenu_player);
            textCenterLeft = this.mCenter.x; // 中央
            this.mTextPoint.y = this.getResources().getDimension(R.dimen.menu_player_button_text_top);
            // 描画パスを追加
            circle.set(this.mCenter.x - outerR, this.mCenter.y - outerR, this.mCenter.x + outerR, this.mCenter.y + outerR);
            // arcTo adds a straight line from the centre to the arc's start, so the path becomes a
            // pie slice once setPath fills it closed back to the centre.
            path.moveTo(this.mCenter.x, this.mCenter.y);
            path.arcTo(circle, startAngle, BUTTON_ANGLE);
            break;
        // PLAY: the centre sits on the right edge, one outer radius above the bottom. The arc
        // sweeps 90 to 210 degrees, from straight down round through left.
        case PLAY: // サウンダー
            this.mCenter.x = w;
            this.mCenter.y = h - outerR;
            startAngle = PLAY_BUTTON_START_ANGLE;
            // テキスト位置を決定
            this.mText = this.getResources().getString(R.string.menu_gmenu_sounder);
            textCenterLeft = this.getResources().getDimension(R.dimen.menu_sounder_button_text_center_left); // 左端
            this.mTextPoint.y = this.getResources().getDimension(R.dimen.menu_sounder_button_text_center_top);
            // 描画パスを追加
            circle.set(this.mCenter.x - outerR, this.mCenter.y - outerR, this.mCenter.x + outerR, this.mCenter.y + outerR);
            path.moveTo(this.mCenter.x, this.mCenter.y);
            path.arcTo(circle, startAngle, BUTTON_ANGLE);
            break;
        // SEARCH: the centre sits on the left edge, one outer radius above the bottom. The arc
        // sweeps -30 to 90 degrees, from just above right round to straight down.
        case SEARCH: // 検索
            this.mCenter.x = 0.0f;
            this.mCenter.y = h - outerR;
            startAngle = SEARCH_BUTTON_START_ANGLE;
            // テキスト位置を決定
            this.mText = this.getResources().getString(R.string.menu_gmenu_search);
            textCenterLeft = this.getResources().getDimension(R.dimen.menu_search_button_text_center_left); // 左端
            this.mTextPoint.y = this.getResources().getDimension(R.dimen.menu_search_button_text_center_top);
            // 描画パスを追加
            circle.set(this.mCenter.x - outerR, this.mCenter.y - outerR, this.mCenter.x + outerR, this.mCenter.y + outerR);
            path.moveTo(this.mCenter.x, this.mCenter.y);
            path.arcTo(circle, startAngle, BUTTON_ANGLE);
            break;
        case UNDEFINED:
        default:
            break;
        }

        // テキストの描画位置を決定
        final float textWidth = this.mTextPaint.measureText(this.mText);
        // Centres the label on textCenterLeft: a label 80 px wide with textCenterLeft 200 starts
        // drawing at x = 160.
        this.mTextPoint.x = textCenterLeft - (textWidth / 2);

        // 内外半径を考慮した領域にパスを変換(外側)
        this.mRegion = new Region();
        // The path is filled only inside the bounding square of the outer circle, with coordinates
        // truncated to int. For UNDEFINED that square is empty, so the region stays empty.
        this.mRegion.setPath(path, new Region((int) circle.left, (int) circle.top, (int) circle.right, (int) circle.bottom));
        path.reset();
        // 内径で指定
        path.addCircle(this.mCenter.x, this.mCenter.y, innerR, Path.Direction.CCW);
        // 内径も考慮した領域に変換
        final Region regionTmp = new Region();
        regionTmp.setPath(path, new Region((int) circle.left, (int) circle.top, (int) circle.right, (int) circle.bottom));
        // Removing the inner disk leaves a ring slice. With inner radius 40 and outer radius 100,
        // a touch 30 px from the centre is rejected, and one 70 px away inside the wedge is
        // accepted.
        this.mRegion.op(regionTmp, Region.Op.DIFFERENCE);
    }
}
