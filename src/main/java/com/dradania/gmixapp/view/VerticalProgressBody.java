/*
 * ImageView that draws only the part of its image below a cut line, so the progress value hides a
 * matching share of the image from the top down.
 */
package com.dradania.gmixapp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ２段型のプログレスバー的な割合表演用に内側の部分を表示することに特化したImageViewです。
 * 
 */
public class VerticalProgressBody extends ImageView {
    //進捗を0.0f～1.0fで保持する。
    private float mProgress;
    
    public VerticalProgressBody(Context context) {
        super(context);
    }
    
    public VerticalProgressBody(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public VerticalProgressBody(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // For height 200 and progress 0.25, the top 50 pixels are clipped away and 150 are drawn;
        // progress 0 shows the whole image and 1 shows none of it.
        float topOffset = getHeight() * mProgress;
        
        //領域を絞ってから描画処理を呼び出す→領域外（上側）は描画されない
        canvas.save();
        canvas.clipRect(0, topOffset, canvas.getWidth(), canvas.getHeight());
        super.onDraw(canvas);
        canvas.restore();
    }
    
    public void setProgress(float aProgress) {
        // The value is stored as given, without clamping, and invalidate makes onDraw apply the
        // new clip.
        mProgress = aProgress;
        invalidate();
    }
}
