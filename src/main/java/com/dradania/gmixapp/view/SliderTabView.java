/*
 * ImageView used as a slide handle with cut-out regions. Touches that start outside those regions
 * go to a single stored touch listener, while touches that start inside them fall through to
 * ImageView's normal handling. The regions are two rectangles laid out in onLayout according to
 * the tab type, mirrored for EQ and MENU. onTouchEvent decides who owns a gesture on ACTION_DOWN
 * and keeps that decision in mIsTouched until ACTION_UP.
 */
package com.dradania.gmixapp.view;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * サイドメニューとEQ編集ウィンドウをスライド表示させる際に押しやすい「取っ手」を描画します。
 * 
 */
public class SliderTabView extends ImageView {
    public enum TabType {
        UNKNOWN,
        /** このタブがスライドしたらメニュー出す人です。 */
        MENU,
        /** このタブがスライドしたらEQ編集ウィンドウ引き出す人です。 */
        EQ,
    }

    /**
     * Two areas, each an empty rectangle until onLayout sets it. With type UNKNOWN they stay empty
     * and contain no point, so every touch goes to the listener.
     */
    private RectF[] mTranparentAreas = new RectF[2];
    private boolean mIsTouched;
    private TabType mType = TabType.UNKNOWN;
    /**
     * Held here instead of being registered with View, so View's own dispatch never calls it; only
     * onTouchEvent does.
     */
    private OnTouchListener mOnTouchListener;
    
    public SliderTabView(Context context) {
        super(context);

        init();
    }

    public SliderTabView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public SliderTabView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void init() {
        for (int i = 0; i < mTranparentAreas.length; i++) {
            mTranparentAreas[i] = new RectF();
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = false;

        int action = event.getAction();
        
        if (action == MotionEvent.ACTION_DOWN) {
            boolean transparentAreaTouched = false;
            float x = event.getX();
            float y = event.getY();
            
            // Stops at the first area that contains the point, so transparentAreaTouched ends true
            // if either area holds it.
            for (RectF area : mTranparentAreas) {
                transparentAreaTouched = area.contains(x, y);
                if (transparentAreaTouched) {
                    break;
                }
            }
            
            // 透明領域をタッチした場合のみイメージビューまで処理をまわす
            if (!transparentAreaTouched) {            
                if (mOnTouchListener != null) {
                    // The listener's result is ignored; the view claims the gesture by returning
                    // true, so the later events of that gesture come here.
                    mOnTouchListener.onTouch(this, event);
                }
                mIsTouched = true;
                return true;
            }
            else {
                ret = super.onTouchEvent(event);
            }
        }
        else if (action == MotionEvent.ACTION_UP) {
            // Events after the down follow the same owner: the listener if the down was claimed,
            // otherwise ImageView. In the claimed case ret stays false.
            if (mIsTouched) {
                if (mOnTouchListener != null) {
                    mOnTouchListener.onTouch(this, event);
                }
            }
            else {
                ret = super.onTouchEvent(event);
            }
            // Cleared on up so that the next down decides ownership afresh.
            mIsTouched = false;
        }
        else {
            if (mIsTouched) {
                if (mOnTouchListener != null) {
                    mOnTouchListener.onTouch(this, event);
                }
            }
            else {
                ret = super.onTouchEvent(event);
            }
        }

        return ret;
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        
        float width = right - left;
        float height = bottom - top;
        
        // 透明な領域を設定する（つまみ部分の見た目は特殊な形）
        switch (mType) {
            // Areas are set only here, so setType takes effect at the next layout. EQ and MENU
            // mirror each other. For height 100, the areas span 25 to 80 and 45 to 65.
            // They are in the view's own coordinates, as touch events are.
            case EQ:
                // For width 100, the EQ areas span x 0 to 50 and 0 to 80 from the left edge, while
                // the MENU areas span 50 to 100 and 20 to 100.
                mTranparentAreas[0].set(0, height / 4.0f, width / 2.0f, height / 5.0f * 4.0f);
                mTranparentAreas[1].set(0, height * 0.45f, 4.0f * width / 5.0f, height * 0.65f);
                break;
            case MENU:
                mTranparentAreas[0].set(width / 2.0f, height / 4.0f, width, height / 5.0f * 4.0f);
                mTranparentAreas[1].set(width / 5.0f, height * 0.45f, width, height * 0.65f);
                break;
        }
    }
    
    @Override
    public void setOnTouchListener(OnTouchListener l) {
        mOnTouchListener = l;
    }
    
    public void setType(TabType type) {
        mType = type;
    }
}
