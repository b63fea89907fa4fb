/*
 * Base for a touch graph with a draggable icon, in normalized coordinates where lx runs from -1
 * (left) to 1 (right) and ly from 0 (bottom axis) to 1 (top). init derives the pixel mapping from
 * screen density and adds the icon; subclasses supply the icon, the label colour and setPoint, and
 * add labels and presets through addAxisLabels and addPreset. onTouchEvent converts each touch,
 * clamps it, snaps it, moves the icon and hands the point and action to setPoint, with lastLx,
 * lastLy and lastMoving carrying state between events.
 */
package com.dradania.gmixapp.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradania.gmixapp.GMixActivity;
import com.dradania.gmixapp.LogUtil;
import com.dradania.gmixapp.R;
import com.dradania.gmixapp.Settings;

public abstract class Custom2dView extends FrameLayout {

	protected GMixActivity mContext;
	protected Settings mSettings;
	
    protected float dp2pix;
    protected int orgpx,orgpy;
    protected float imgx2px,imgy2py;
    protected float lw2pw,lh2ph;
    
    protected float lastLx,lastLy;
    protected boolean lastMoving;
    
    protected ImageView icon;

    protected abstract int getIconResourceId();
    protected abstract int getColorResourceId();
    protected abstract void setPoint(float lx,float ly,int motion);

    public Custom2dView(Context context) {
        super(context);
        init(context);
    }

    public Custom2dView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public Custom2dView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    protected void init(Context context) {
    	// The context must be a GMixActivity; any other context fails this cast.
    	mContext = (GMixActivity)context;
        mSettings = mContext.getSettings();
        
        // Dp to Pixel conversion
        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        // Pixels per dp are densityDpi over 160, so 240 dpi gives 1.5.
        dp2pix = (((float)(dm.densityDpi))/DisplayMetrics.DENSITY_DEFAULT);
        
        // Convert exist graph parameters from dp to pixels
        orgpx = (int)(340.0f*dp2pix/2.0f);
        orgpy = (int)(200.0f*dp2pix*411.0f/454.0f);
        // Image units map to pixels (686 across, 454 down), and one normalized unit spans 299
        // units across and 367 up. At 1.5, lx=1 lands 299*510/686 = 222 px right of the origin,
        // and ly=1 lands 367*300/454 = 242 px above it.
        imgx2px = 340.0f*dp2pix/686.0f;
        lw2pw = 299.0f;
        imgy2py = 200.0f*dp2pix/454.0f;
        lh2ph = 367.0f;

        lastLx = 0.0f;
        lastLy = 0.0f;
        lastMoving = false;
        
        // Create on screen icon
        icon = new ImageView(context);
        icon.setImageResource(getIconResourceId());
        this.addView(icon,new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ));
    }

    @Override
    protected void onLayout(boolean changed,int l, int t, int r, int b) {
        super.onLayout(changed,l,t,r,b);
        // Runs after FrameLayout has placed the children, so the icon ends up at the origin
        // instead of the frame's top-left corner.
        setIconLocation(0.0f,0.0f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Convert to normalized coordinates
        int px = (int)event.getX();
        int py = (int)event.getY();
        float lx = px2lx(px);
        float ly = py2ly(py);
        
        LogUtil.d("2D","lx="+lx+" ly="+ly);
        
        // Fix rounding errors
        if(lx<-1.0f && lx>=-1.1f) lx = -1.0f;
        if(lx> 1.0f && lx<= 1.1f) lx =  1.0f;
        if(ly< 0.0f && ly>=-0.1f) ly =  0.0f;
        if(ly> 1.0f && ly<= 1.1f) ly =  1.0f;
        
        // Avoid dragging cursor off graph
        if (lx<-1.0f || lx>1.0f || ly<0.0f || ly>1.0f) {
            // Leaving the graph ends an open drag with one ACTION_UP at the last icon position.
            // With lastMoving cleared, later off-graph events send nothing until an in-graph event
            // arrives.
            if (lastMoving) {
                setPoint(lastLx,lastLy,MotionEvent.ACTION_UP);
                // Block further moves
                lastMoving = false;
            }
        } else {

            // Snap to central flat point
            if (lx*lx+ly*ly < 0.01) {
                lx=0.0f; 
                ly=0.0f;
                // Move hot to this point
                px = lx2px(lx); 
                py = ly2py(ly);
            }
    
            setIconLocation(lx,ly);
    
            // This is true for DOWN and MOVE and false after UP, so only a drag still in progress
            // gets the closing UP above.
            lastMoving = (event.getAction()!=MotionEvent.ACTION_UP);
            setPoint(lx,ly,event.getAction());
        }
        // Consuming every event, including the first DOWN, keeps the rest of the gesture coming to
        // this view.
        return true;
    }

    @Override
    protected void onMeasure(int wms, int hms) {
        super.onMeasure(wms,hms);
    }

    /**
     * This is the inverse of px2lx apart from int truncation; at 1.5, lx=-1 gives 255-222 = 32 px.
     */
    protected int lx2px(float lx) {
        int px = (int)(orgpx+lw2pw*imgx2px*lx);
        return px;
    }

    protected int ly2py(float ly) {
        int py = (int)(orgpy-lh2ph*imgy2py*ly);
        return py;
    }

    protected float px2lx(int px) {
        float lx = (px-orgpx)/(lw2pw*imgx2px);
        return lx;
    }

    protected float py2ly(int py) {
        float ly = (orgpy-py)/(lh2ph*imgy2py);
        return ly;
    }
    
    /**
     * Puts the y-axis caption above the top of the centre line, and the min, centre and max
     * captions along the bottom at lx -1, 0 and 1.
     */
    protected void addAxisLabels(String yaxis, String min, String center, String max) {
        addAxisLabel( 0.0f, 1.0f, Gravity.CENTER, true,  yaxis);
        addAxisLabel(-1.0f, 0.0f, Gravity.LEFT,   false, min);
        addAxisLabel( 0.0f, 0.0f, Gravity.CENTER, false, center);
        addAxisLabel( 1.0f, 0.0f, Gravity.RIGHT,  false, max);
    }
    
    private void addAxisLabel(float lx, float ly, int justify, boolean above, String caption) {
        TextView tv = new TextView(mContext);
        tv.setText(caption);
        // The text size is 19 image units, so it scales with density: about 12.6 px at 1.5.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,19.0f*imgy2py);
        tv.setTextColor(mContext.getResources().getColorStateList(getColorResourceId()));
        tv.setGravity(justify);
        // The box is a fixed 200 by 40 px and margins place its top-left corner. CENTER shifts it
        // left by half its width, RIGHT shifts it by its whole width so the text ends at the
        // point, and above lifts it by its height.
        LayoutParams layoutParams = new LayoutParams(200,40);
        // Convert to pixels
        int px = lx2px(lx);
        int py = ly2py(ly);
        // Centre text
        if (justify == Gravity.CENTER) {
            px -= 100;
        } else if (justify == Gravity.RIGHT) {
            px -= 200;
        }
        // Place above?
        if (above) {
            py -= 40;
        }
        layoutParams.setMargins(px,py,0,0);
        this.addView(tv,layoutParams);
    }

    protected void addPreset(float lx, float ly, String caption) {
        TextView tv = new TextView(mContext);
        tv.setText(caption);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,27.0f*imgy2py);
        tv.setTextColor(mContext.getResources().getColorStateList(R.color.eqsf_custom_graph_preset));
        tv.setGravity(Gravity.CENTER);

        LayoutParams layoutParams = new LayoutParams(300,50);
        // Convert to pixels
        int px = lx2px(lx);
        int py = ly2py(ly);
        // Centre text on point
        px -= 150;
        py -=  25;
        layoutParams.setMargins(px,py,0,0);
        this.addView(tv,layoutParams);
    }

    protected void setIconLocation(float lx, float ly) {
        lastLx = lx;
        lastLy = ly;
        int px = lx2px(lx);
        int py = ly2py(ly);
        // Centres the icon on the point using its current size, which super.onLayout sets before
        // onLayout calls this.
        icon.layout(
            (px-(icon.getWidth()/2)),
            (py-(icon.getHeight()/2)),
            (px+(icon.getWidth()/2)),
            (py+(icon.getHeight()/2))
        );
    }

}
