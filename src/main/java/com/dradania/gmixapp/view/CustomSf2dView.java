/*
 * Sound-field graph: adds level labels with OPEN AIR on the left and INDOOR on the right, places
 * six presets and shows the stored custom reverb point. It sends drag positions to the bound
 * service, then saves the point to Settings as the custom reverb when the drag ends.
 */
package com.dradania.gmixapp.view;

import android.content.Context;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.dradania.gmixapp.IGMixService;
import com.dradania.gmixapp.R;
import com.dradania.gmixapp.music.GMixMusicPlayer;

public class CustomSf2dView extends Custom2dView {

    public CustomSf2dView(Context context) {
        super(context);
    }

    public CustomSf2dView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSf2dView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected int getIconResourceId() { return R.drawable.eq_2d_sf_icon; }
    protected int getColorResourceId() { return R.color.eqsf_custom_sf; }

    @Override
    protected void init(Context context) {
        super.init(context);

        addAxisLabels("Level","OPEN AIR","OFF","INDOOR");

        String[] PRESET_NAMES = {
            "INDOOR","INDOOR+","INDOOR++","OPEN AIR","OPEN AIR+","OPEN AIR++"
        };
        // The presets form mirrored pairs: each INDOOR preset at +lx has an OPEN AIR twin at -lx.
        // Each added + steps 0.25 outward and 0.15 down, e.g. INDOOR+ at (0.5, 0.7).
        float[] PRESET_LX = {
             0.25f, 0.5f, 0.75f,-0.25f,-0.5f,-0.75f
        };
        float[] PRESET_LY = {
             0.85f, 0.7f, 0.55f, 0.85f, 0.7f, 0.55f
        };
        for (int i=0; i<PRESET_NAMES.length; i++) {
            addPreset(PRESET_LX[i], PRESET_LY[i], PRESET_NAMES[i]);
        }
    }
	
    public void updateView() {
        float lx = 0.0f;
        float ly = 0.0f;
        // Only a custom reverb type shows its stored point; otherwise the icon sits at the origin,
        // under OFF.
        if ( mSettings.getReverbType() == GMixMusicPlayer.REVERB_TYPE_CUSTOM) {
            lx = mSettings.getReverbCustomX(0);
            ly = mSettings.getReverbCustomY(0);
        }
        setIconLocation(lx,ly);
    }

    @Override
    protected void onLayout(boolean changed,int l, int t, int r, int b) {
        super.onLayout(changed,l,t,r,b);
        // Replaces the origin position set by the base onLayout on every layout pass.
        updateView();
    }

    @Override
    protected void setPoint(float lx, float ly, int motion) {
        // DOWN sends the full custom reverb point, while MOVE makes a separate level call with the
        // same coordinates. Both skip an unbound service and ignore remote failures.
        if (motion==MotionEvent.ACTION_DOWN ) {
            // Fast update only
            IGMixService gmixService = mContext.getGMixService();
            if (gmixService != null) {
                try {
                    gmixService.setReverbCustom(lx,ly);
                } catch (RemoteException ignored) {
                }
            }
        } else if (motion==MotionEvent.ACTION_MOVE)  {
            // Fast update only
            IGMixService gmixService = mContext.getGMixService();
            if (gmixService != null) {
                try {
                    gmixService.setReverbLevelCustom(lx,ly);
                } catch (RemoteException ignored) {
                }
            }
        } else {
            // Every other action, including the UP sent on leaving the graph, saves point 0 and
            // selects the custom reverb type.
            mSettings.setReverbCustom(0,lx,ly);
            mSettings.setReverbType(GMixMusicPlayer.REVERB_TYPE_CUSTOM);
            if (mSettings.getEqualizerType() == GMixMusicPlayer.EQUALIZER_TYPE_OFF) {
                mSettings.setEqualizerType(GMixMusicPlayer.EQUALIZER_TYPE_OFF);
                mSettings.setEqualizerCustom(0,0.0f,0.0f);
            }
        }
    }
}
