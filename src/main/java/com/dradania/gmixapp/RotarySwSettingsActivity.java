/*
 * Shows one row per rotary-switch function, and each row's switch sets or clears that function's
 * bit in the rotary-switch mask held by Settings. Rows are filled by SettingListAdapter, and each
 * switch writes through a SwitchCheckedChangeListener bound to its function's bit. The row whose
 * name reads "VOL." also gets a button that opens a volume panel run by VolumeSettingController.
 * That panel slides up over the window by a distance taken from the decor view height, which
 * onResume records.
 */
package com.dradania.gmixapp;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradania.gmixapp.view.SlideSwitch;

import java.util.concurrent.atomic.AtomicBoolean;

public class RotarySwSettingsActivity extends GMixActivity {
    private static final String CATEGORY = "RotarySwSettingsActivity";
    
    /**
     * Read in onCreate and shared by the adapter, the switch listeners and the volume panel; the
     * panel's constructor checks it for null before reading it.
     */
    private Settings mSettings;
    private Button mBackButton;
    private ListView mList;
    private SettingListAdapter mAdapter;
    private VolumeSettingController mVolumeSettingController;
    private View mThisView;
    /**
     * Decor view height in pixels, updated on each global layout; it stays 0 until the first
     * layout pass, so the panel slides over no distance before then.
     */
    private int mHeight;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rotary_sw_settings);
        mSettings = getSettings();
        mBackButton = (Button)findViewById(R.id.button_rotary_sw_settings_back);
        mBackButton.setOnClickListener(mBackButtonListener);
        mList = (ListView)findViewById(R.id.list_rotary_sw_settings_list);
        mAdapter = new SettingListAdapter(getApplicationContext());
        mList.setAdapter(mAdapter);
        // Built last so its overlay views are added to the content after the layout set above and
        // stay hidden until show() runs.
        mVolumeSettingController = new VolumeSettingController(RotarySwSettingsActivity.this);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Restores the click listener, which disableUi clears to null.
        mBackButton.setOnClickListener(mBackButtonListener);
        mThisView = getWindow().getDecorView();
        // Each call to onResume registers a further layout listener, and all of them write the
        // same height.
        ViewTreeObserver vto = mThisView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mHeight = mThisView.getHeight();
            }
        });
    }
    
    @Override
    protected void disableUi() {
        mBackButton.setOnClickListener(null);
    }
    
    private final View.OnClickListener mBackButtonListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    private class SettingListAdapter extends BaseAdapter {
        
        private final Context mContext;
        
        public SettingListAdapter(Context context) {
            mContext = context;
        }
        
        @Override
        public int getCount() {
            // Row count and row order both come from WatchKeymap.ROTARY_SW_FUNCTIONS, so position
            // n shows the function at index n.
            return WatchKeymap.ROTARY_SW_FUNCTIONS.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.elem_rotary_sw_setting_list, null);
            }
            TextView nameView;
            TextView descView;
            SlideSwitch sw;
            nameView = (TextView)convertView.findViewById(R.id.text_button_settings_rotary_sw_list_name);
            int settingId = WatchKeymap.ROTARY_SW_FUNCTIONS[position];
            nameView.setText(WatchKeymap.ROTARY_SW_NAMES.get(settingId));
            descView = (TextView)convertView.findViewById(R.id.text_button_settings_rotary_sw_list_desc);
            descView.setText(WatchKeymap.ROTARY_SW_DESCS.get(settingId));
            
            ImageButton button = (ImageButton)convertView.findViewById(R.id.button_settings_volume_setting);
            // The volume button is chosen by comparing the displayed name text, not the function
            // id.
            if (nameView.getText().toString().equals("VOL.")) {
                // volム表示のボタンリスナの設定 (a recycled row may have hidden the button)
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mVolumeSettingController.show();
                    }
                });
            } else {
                // これ以外の項目はボタンなし
                button.setVisibility(View.GONE);
            }
            
            // The switch state is read from the current mask on every bind, so a recycled row
            // always shows the setting for its new position.
            final int rotarySwSettings = mSettings.getRotarySwSettings();
            final int function = WatchKeymap.ROTARY_SW_FUNCTIONS[position];
            final boolean enabled = (rotarySwSettings & function) != 0;
            sw = (SlideSwitch)convertView.findViewById(R.id.switch_button_settings_rotary_sw_enable);
            // The listener from this view's previous binding is removed first, so setting the
            // restored state cannot reach a listener bound to another function.
            sw.setOnCheckedChangeListener(null);
            sw.setChecked(enabled, false, false);
            sw.setOnCheckedChangeListener(new SwitchCheckedChangeListener(function));
            
            // A tap anywhere on the row flips its switch, passing true for both flags where the
            // bind above passes false; the new state then reaches the switch's listener.
            convertView.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    SlideSwitch tmp = (SlideSwitch) v.findViewById(R.id.switch_button_settings_rotary_sw_enable);
                    tmp.setChecked(!tmp.isChecked(), true, true);
                }
            });
            return convertView;
        }
    }
    
    /**
     * Writes one function's bit into the stored mask each time its switch changes.
     */
    private class SwitchCheckedChangeListener implements SlideSwitch.OnCheckedChangeListener {
        private final int mFunction;
        
        SwitchCheckedChangeListener(int function) {
            mFunction = function;
        }
        
        @Override
        public void onCheckedChange(SlideSwitch view, boolean isChecked) {
            // Worked example: a mask of 0b0101 with function 0b0010 checked becomes 0b0111;
            // unchecking function 0b0100 then gives 0b0111 & ~0b0100 = 0b0011.
            int settings = mSettings.getRotarySwSettings();
            if (isChecked) {
                settings += mFunction;
            } else {
                settings &= ~mFunction;
            }
            mSettings.setRotarySwSettings(settings);
        }
    }
    
    /**
     * Owns a black full-screen backdrop and a volume dialog, both added to the activity's content
     * and both hidden at first. One ValueAnimator from 0 to 1 runs forward to slide the dialog in,
     * and reverse to slide it out.
     */
    private class VolumeSettingController implements ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener {
        
        private final ImageView mBackView;
        private final View mView;
        private SlideSwitch mVolumeSettingSw;
        private final ValueAnimator mAnimator;
        /**
         * True while an animation runs. show and hide start one only when this is false, so taps
         * during a slide are ignored; onAnimationEnd clears it.
         */
        private AtomicBoolean mIsStarted = new AtomicBoolean();
        /**
         * Direction of the current run, read at its end to decide whether the views go back to
         * GONE.
         */
        private boolean mForward;
        
        public VolumeSettingController(Activity owner) {
            
            // Tapping the dimmed backdrop closes the panel, like the close button.
            mBackView = new ImageView(owner);
            mBackView.setBackgroundColor(Color.BLACK);
            mBackView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hide();
                }
            });
            RelativeLayout.LayoutParams lp =
                    new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);
            RotarySwSettingsActivity.this.addContentView(mBackView, lp);

            mView = LayoutInflater.from(owner).inflate(R.layout.fragment_volume_setting, null);
            
            mView.findViewById(R.id.layout_volume_setting_dialog).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // do nothing.
                    // prevent parent clicklistener from handling events on the child view.
                }
            });
            mView.findViewById(R.id.button_volume_setting_dialog_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hide();
                }
            });
            mVolumeSettingSw = (SlideSwitch)mView.findViewById(R.id.slide_volume_setting);
            if (mSettings != null) {
                mVolumeSettingSw.setChecked(mSettings.getUseAppVolume(), false, false);
            }
            mVolumeSettingSw.setOnCheckedChangeListener(mVolumeSettingSwListener);
            
            // 音量設定ダイアログの説明文にデバイスの音量の最大値を表示する
            TextView tv = (TextView)mView.findViewById(R.id.volume_setting_detail);
            AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
            // The dialog text shows the device's maximum volume for the music stream, filled into
            // the resource string's %d.
            int volumeMax = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            String base = getResources().getString(R.string.button_settings_rotary_volume_setting_detail);
            
            // %dの部分が音量最大値に置き換わる
            tv.setText(String.format(base, volumeMax));
            
            // The same MATCH_PARENT params are used for both the dialog and the backdrop.
            RotarySwSettingsActivity.this.addContentView(mView, lp);
            
            mBackView.setVisibility(View.GONE);
            mView.setVisibility(View.GONE);
            
            // Animated fraction: 0 means hidden below the window, and 1 means fully shown.
            mAnimator = ValueAnimator.ofFloat(0, 1.0f);
            mAnimator.addUpdateListener(this);
            mAnimator.addListener(this);
        }
        
        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Only a reverse run hides the views, so after show() they stay visible at the end
            // position.
            if (mForward == false) {
                mBackView.setVisibility(View.GONE);
                mView.setVisibility(View.GONE);
            }
            mIsStarted.set(false);
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            // nop
        }

        @Override
        public void onAnimationStart(Animator animation) {
            // Runs at the start of both show and hide. The backdrop is raised first and the dialog
            // second, so the dialog ends up above the backdrop and both are above the list.
            mBackView.bringToFront();
            mView.bringToFront();
            mBackView.setVisibility(View.VISIBLE);
            mView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float pos = (Float) animation.getAnimatedValue();
            // The backdrop dims to at most half opacity. The dialog's top moves from the window
            // height to 0. Example: at pos 0.5 with mHeight 1000, alpha is 0.25 and y is 500.
            float alpha = pos * 0.5f;
            float y = mHeight - mHeight * pos;
            mBackView.setAlpha(alpha);
            mView.setY(y);
            
            if (pos >= 1.0f) {
                LogUtil.d(CATEGORY, "height:" + mView.getHeight() + ", " + mHeight);
            }
            
        }
        
        public void show() {
            if (mIsStarted.compareAndSet(false, true)) {
                mForward = true;
                mAnimator.start();
            }
        }
        
        private void hide() {
            if (mIsStarted.compareAndSet(false, true)) {
                mForward = false;
                mAnimator.reverse();
            }
        }
        
        private final SlideSwitch.OnCheckedChangeListener mVolumeSettingSwListener = new SlideSwitch.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChange(SlideSwitch view, boolean isChecked) {
                // The choice is saved only while mService, from the base activity, is non-null;
                // otherwise the switch moves but nothing is stored.
                if (mService != null) {
                    mSettings.setUseAppVolume(isChecked);
                }
            }
        };
        
    }
    
}
