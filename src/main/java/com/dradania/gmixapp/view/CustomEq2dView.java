/*
 * Equalizer graph: adds the EQ axis labels and eight genre presets and shows the stored custom
 * equalizer point. While dragging it sends the point to the bound service, then saves it to
 * Settings as the custom equalizer once the drag ends.
 */
package com.dradania.gmixapp.view;

import android.content.Context;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.dradania.gmixapp.IGMixService;
import com.dradania.gmixapp.R;
import com.dradania.gmixapp.music.GMixMusicPlayer;

public class CustomEq2dView extends Custom2dView {
	
    public CustomEq2dView(Context context) {
        super(context);
    }

    public CustomEq2dView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEq2dView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected int getIconResourceId() { return R.drawable.eq_2d_eq_icon; }
    protected int getColorResourceId() { return R.color.eqsf_custom_eq; }

    @Override
    protected void init(Context context) {
        super.init(context);

        addAxisLabels("Loudness","Vocal Reduce","Flat","Vocal Boost");
        
        // These are parallel arrays, so index i gives a preset's name and position, e.g. Rock at
        // (-0.76, 0.34). The loop is bounded by PRESET_NAMES only, so all three must stay the same
        // length.
        String[] PRESET_NAMES = {
            "Pop","Rock","Country","R&B","Hip Hop","Dance","Classic","Jazz"
        };
        float[] PRESET_LX = {
             0.86f,-0.76f, 0.05f,-0.51f, 0.08f, 0.80f,-0.39f, 0.45f
        };
        float[] PRESET_LY = {
             0.24f, 0.34f, 0.28f, 0.84f, 0.70f, 0.77f, 0.51f, 0.52f
        };
        for (int i=0; i<PRESET_NAMES.length; i++) {
            addPreset(PRESET_LX[i], PRESET_LY[i], PRESET_NAMES[i]);
        }
    }

    public void updateView() {
        float lx = 0.0f;
        float ly = 0.0f;
        // Outside custom mode the icon rests at the origin, the flat point.
        if (mSettings.getEqualizerType() == GMixMusicPlayer.EQUALIZER_TYPE_CUSTOM) {
            lx = mSettings.getEqualizerCustomX(0);
            ly = mSettings.getEqualizerCustomY(0);
        }
        setIconLocation(lx,ly);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Runs after the base onLayout has parked the icon at the origin, and moves it to the
        // stored point on every layout pass.
        updateView();
    }

    @Override
    protected void setPoint(float lx, float ly, int motion) {
        // DOWN and MOVE only reach the service; this is skipped when the service is unbound, and
        // remote failures are ignored. Any other action, including the UP sent on leaving the
        // graph, writes point 0 and selects the custom equalizer.
        if (motion==MotionEvent.ACTION_DOWN || motion==MotionEvent.ACTION_MOVE ) {
            // Fast update only
            IGMixService gmixService = mContext.getGMixService();
            if (gmixService != null) {
                try {
                    gmixService.setEqualizerCustom(lx,ly);
                } catch (RemoteException ignored) {
                }
            }
        } else {
            mSettings.setEqualizerCustom(0,lx,ly);
            mSettings.setEqualizerType(GMixMusicPlayer.EQUALIZER_TYPE_CUSTOM);
            if (mSettings.getReverbType() == GMixMusicPlayer.REVERB_TYPE_OFF) {
                mSettings.setReverbType(GMixMusicPlayer.REVERB_TYPE_OFF);
                mSettings.setReverbCustom(0,0.0f,0.0f);
            }
        }
    }
}
