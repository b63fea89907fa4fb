/*
 * A RelativeLayout that passes every intercepted touch to an optional hook before the default
 * interception. Its own listener acts only on a release on the layout itself. It routes that
 * release through onInterceptTouchEvent(null), which hands the hook a synthetic up at (0, 0).
 */
package com.dradania.gmixapp.view;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class GmixRelativeLayout extends RelativeLayout {
    private OnTouchListener mTouchHookListener;

    public GmixRelativeLayout (Context context) {
        super(context);
        init();
    }

    public GmixRelativeLayout (Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GmixRelativeLayout (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

	public void init(){
        //タッチイベントを共有(子のタッチイベントも自己処理とする)
        super.setClickable(true);

        super.setOnTouchListener(new OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent e) {
                boolean retval=true;
                switch(e.getAction()){
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_UP:
                    // Null is the signal for the synthetic release built in onInterceptTouchEvent;
                    // down returns true so this layout keeps the gesture.
                    onInterceptTouchEvent(null);
                    break;
                case MotionEvent.ACTION_MOVE:
                    retval=false;
                    break;
                default:
                    retval=false;
                    break;
                }
                return retval;
			}
        });
	}
	public void setTouchEventHookListener (OnTouchListener l){
	    mTouchHookListener=l;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e){
	    boolean retval=false;
	    if(e==null){
	        if(mTouchHookListener!=null){
                // The event is recycled as soon as the hook returns, so the hook must not keep a
                // reference to it.
                long downTime = SystemClock.uptimeMillis();
	            MotionEvent ev = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_UP, 0, 0, 0);
	            mTouchHookListener.onTouch(this, ev);
	            ev.recycle();
	        }
	    }else{
	        if(mTouchHookListener!=null){
	            mTouchHookListener.onTouch(this, e);
	        }
	        // Real events are shown to the hook first; its result is ignored.
	        retval=super.onInterceptTouchEvent(e);
	    }
	    return retval;
	}
}
