/*
 * Lets the user pick the sounder's source: either a library item, whose name labels one radio
 * button, or a preset, each with a radio button and a preview button. Preview buttons pause music,
 * stop the sounder and start a non-looping playback through mService. A second press on the same
 * button while it plays only stops it. The radio listeners uncheck each other by hand so at most
 * one stays checked. The library name is picked in SelectLibraryActivity and shown on return, and
 * back press turns the checked button into the result, saving a library name in shared
 * preferences.
 */
package com.dradania.gmixapp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import java.io.File;
import java.util.HashMap;

public class SelectSoundSourceActivity extends GMixActivity
{   
    /**
     * Label used when no library name has been saved; onBackPressed treats it as no choice and
     * skips the file check.
     */
    private static final String EMPTY_LIBNAME = "----";
    /**
     * Preset display name to preset source id, filled by presetInitialize in onCreate;
     * onBackPressed looks up the checked preset's label here.
     */
    private HashMap<String, Integer> mSoundID = new HashMap<String, Integer>();
    /**
     * Title to an inner map holding the item's URI and file path; onCreate replaces it with the
     * intent extra, so the caller must supply that extra or size() at the end of onCreate throws.
     */
    private HashMap<String, HashMap<String, String>> mExtraFileUri = new HashMap<String, HashMap<String, String>>();
    private String mLibDirPath;
    /**
     * The preview button that last started playback, compared against the pressed button to make a
     * second press a stop.
     */
    private ImageButton mStartView;

    @Override
    protected void onSoundPlayComplete(int aErr) {
        // Only the player-creation error gets a toast; other codes are ignored.
        switch(aErr) {
            case SounderUtil.ERR_MEDIAPLAYER_NO_CREATE:
                Toast.makeText(SelectSoundSourceActivity.this, R.string.music_player_fail_to_play_music, Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_sound_source);
        
        // Stretch the window to full width and fit its height to the content.
        getWindow().setLayout(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
        
        presetInitialize();
        
        Intent get_intent = getIntent();
        mLibDirPath = get_intent.getStringExtra(SounderUtil.KEY_SOUNDER_SELECT_SOURCE_LIBDIR_PATH);
        mExtraFileUri = (HashMap<String, HashMap<String, String>>) get_intent.getSerializableExtra(SounderUtil.KEY_SOUNDER_SELECT_SOURCE_LIBRARY_ID);
        ImageButton btn_sounder_play_lib = (ImageButton)findViewById(R.id.btn_sounder_select_source_play_lib);


        ImageButton btn_sounder_select_lib = (ImageButton)findViewById(R.id.btn_sounder_select_source_fileselect_lib);
        
        //set button OnClickListener function
        btn_sounder_play_lib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                boolean isPlaying = false;
                RadioButton radiobtn_lib = (RadioButton)findViewById(R.id.radiobtn_sounder_select_source_select_lib);
                String title = radiobtn_lib.getText().toString();

                // The library item is previewed only when its file exists on disk; the radio label
                // is the key into mExtraFileUri.
                if (isExistingMediaFile(title) == false) {
                    Toast.makeText(SelectSoundSourceActivity.this, R.string.music_player_fail_to_play_music, Toast.LENGTH_SHORT).show();
                } else {
                    // Each service call has its own catch, so a failed pause still lets the stop
                    // and play steps run.
                    try
                    {
                        boolean isPlayer_playing = mService.isPlayingMusic();
                        if(isPlayer_playing) {
                            mService.pauseMusic();
                        }
                    }
                    catch (RemoteException e)
                    {
                        e.printStackTrace();
                    }
                    try
                    {
                        // The playing state is read before stopping, since it decides below
                        // whether this press restarts playback or only stops it.
                        isPlaying = mService.isPlayingSounder();
                        mService.stopSounder();
                    }
                    catch (RemoteException e)
                    {
                        e.printStackTrace();
                    }
                    // Start playback when nothing was started yet, a different button was pressed,
                    // or the sound had ended; for example, two quick taps on one button play then
                    // stop, and a third tap plays again.
                    if (mStartView == null || aView.hashCode() != mStartView.hashCode() || isPlaying == false) {
                        try
                        {
                            mService.setSounderLoop(false);
                            // The URI comes from the inner map under KEY_URI, while the existence
                            // check above used KEY_PATH.
                            mService.playSoundByUri(Uri.parse(
                                    mExtraFileUri.get(radiobtn_lib.getText().toString()).get(SounderUtil.KEY_URI)));
                        }
                        catch (RemoteException e)
                        {
                            e.printStackTrace();
                        }
                        mStartView = (ImageButton) aView;
                    }
                }
            }
        });
        
        btn_sounder_select_lib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                try
                {
                    // Stop any preview before opening the library picker, which gets the library
                    // folder and the caller's original map.
                    mService.stopSounder();
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
                Intent put_intent = new Intent();
                put_intent.setClass(SelectSoundSourceActivity.this, SelectLibraryActivity.class);
                put_intent.putExtra(SounderUtil.KEY_SOUNDER_SELECT_SOURCE_LIBDIR_PATH, mLibDirPath);
                put_intent.putExtra(SounderUtil.KEY_SOUNDER_SELECT_SOURCE_LIBRARY_ID , getIntent().getSerializableExtra(SounderUtil.KEY_SOUNDER_SELECT_SOURCE_LIBRARY_ID));
                startActivityForResult(put_intent, SounderUtil.ID_SOUNDER_SELECT_LIBRARY_DIALOG);
            }
        });
        
        // Each preset's preview button uses the same toggle logic as the library one; index is
        // copied to a final for the listener, and the button and source id arrays are read at that
        // index.
        for(int i=0; i < SounderUtil.PRESET_SOUND_PLAY_BUTTON.length;i++) {
            final int index = i;
            ImageButton btn_sounder_pre = (ImageButton)findViewById(SounderUtil.PRESET_SOUND_PLAY_BUTTON[i]);
            btn_sounder_pre.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View aView) {
                    boolean isPlaying = false;
                    try
                    {
                        boolean isPlayer_playing = mService.isPlayingMusic();
                        if(isPlayer_playing) {
                            mService.pauseMusic();
                        }
                    }
                    catch (RemoteException e)
                    {
                        e.printStackTrace();
                    }
                    
                    try
                    {
                        isPlaying = mService.isPlayingSounder();
                        mService.stopSounder();
                    }
                    catch (RemoteException e)
                    {
                        e.printStackTrace();
                    }
                    if (mStartView == null || aView.hashCode() != mStartView.hashCode() || isPlaying  == false) {

                        String fileName = getResources().getResourceEntryName(SounderUtil.PRESET_SOURCES_ID[index]);
                        String uriString = "android.resource://" + getPackageName() + "/raw/" + fileName;
                        try
                        {
                            mService.setSounderLoop(false);
                            mService.playSoundByUri(Uri.parse(uriString));
                        }
                        catch (RemoteException e)
                        {
                            e.printStackTrace();
                        }
                        
                        mStartView = (ImageButton) aView;
                    }
                }
            });
        }
        
        // Without the extra the screen assumes a library source.
        int sourceID = get_intent.getIntExtra(SounderUtil.KEY_SOUNDER_SELECT_SOURCE_ID, SounderUtil.VALUE_SOUNDER_SOURCE_FROM_LIBRARY);
        
        RadioButton radiobtn_lib = (RadioButton)findViewById(R.id.radiobtn_sounder_select_source_select_lib);
        // The label starts as the saved name or the placeholder, and is replaced by the intent's
        // name when the source is the library.
        String last_select_lib = getSharedPreferences(SounderUtil.SETTING_SOUNDER_SETTING_FILE, MODE_PRIVATE).getString(SounderUtil.KEY_SOUNDER_SELECT_SOURCE_LASTSELECT_LIBNAME, EMPTY_LIBNAME);
        radiobtn_lib.setText(last_select_lib);
        if(sourceID == SounderUtil.VALUE_SOUNDER_SOURCE_FROM_LIBRARY) {
            radiobtn_lib.setChecked(true);
            radiobtn_lib.setText(get_intent.getStringExtra(SounderUtil.KEY_SOUNDER_SELECT_SOURCE_NAME));
        }
        
        // Checking the library button unchecks every preset; the preset listeners below do the
        // reverse, so at most one radio button stays checked.
        radiobtn_lib.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if(isChecked) {
                    for(int j=0; j<SounderUtil.PRESET_SOUND_SELECT_BUTTON.length; j++){
                        RadioButton radiobtn = (RadioButton)findViewById(SounderUtil.PRESET_SOUND_SELECT_BUTTON[j]);
                        radiobtn.setChecked(false);
                    }
                }
            }
        });
        
        // Loops over the play-button count but indexes the select-button and source-id arrays, so
        // all three must be at least that long; the initial check happens before this button's
        // listener is attached, so it unchecks nothing.
        for (int i = 0; i < SounderUtil.PRESET_SOUND_PLAY_BUTTON.length; i++)
        {
            RadioButton radiobtn_select_pre = (RadioButton)findViewById(SounderUtil.PRESET_SOUND_SELECT_BUTTON[i]);
            if(sourceID == SounderUtil.PRESET_SOURCES_ID[i]) {
                radiobtn_select_pre.setChecked(true);
            }
            
            radiobtn_select_pre.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    if(isChecked) {
                        RadioButton radiobtn_lib = (RadioButton)findViewById(R.id.radiobtn_sounder_select_source_select_lib);
                        radiobtn_lib.setChecked(false);
                        for(int j=0; j<SounderUtil.PRESET_SOUND_SELECT_BUTTON.length; j++){
                            RadioButton radiobtn = (RadioButton)findViewById(SounderUtil.PRESET_SOUND_SELECT_BUTTON[j]);
                            // Skip the button that was just checked; unchecking the others calls
                            // their listeners with false, which do nothing.
                            if(buttonView == radiobtn) {
                                continue;
                            } else {
                                radiobtn.setChecked(false);
                                }
                            
                        }
                    }
                }
            });
        }
        
        LinearLayout container = (LinearLayout)findViewById(R.id.container_sounder_select_lib);
        // Hide the library row when the caller passed no library items.
        if (mExtraFileUri.size() < 1) {
            container.setVisibility(View.GONE);
        } else {
            container.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Stop any preview still playing when the screen goes away, skipped when mService is null.
        if (mService != null){
            try
            {
                mService.stopSounder();
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
        super.onActivityResult(aRequestCode, aResultCode, aData);
        // Only the library picker's result is handled; its cancel path sets no data, so aData is
        // null then and the label is kept.
        if (aRequestCode == SounderUtil.ID_SOUNDER_SELECT_LIBRARY_DIALOG && aData != null) {
            RadioButton radiobtn_lib = (RadioButton)findViewById(R.id.radiobtn_sounder_select_source_select_lib);
            radiobtn_lib.setText(aData.getStringExtra(SounderUtil.KEY_SOUNDER_SELECT_SOURCE_NAME));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listeners are attached on every resume; disableUi clears both.
        Button view_back = (Button)findViewById(R.id.img_sounder_back);
        view_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                onBackPressed();
            }
        });
        
        Button text_cancel = (Button)findViewById(R.id.txt_sounder_cancel);
        text_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                // Cancel returns no data and stops the preview; finish only schedules closing, so
                // the calls after it still run.
                setResult(Activity.RESULT_CANCELED);
                finish();
                try
                {
                    mService.stopSounder();
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }

                //run transition
                overridePendingTransition(R.anim.stay, R.anim.slide_out_l_to_r);
            }
        });
    }

    @Override
    protected void disableUi() {
        Button view_back = (Button)findViewById(R.id.img_sounder_back);
        view_back.setOnClickListener(null);
        
        Button text_cancel = (Button)findViewById(R.id.txt_sounder_cancel);
        text_cancel.setOnClickListener(null);
    }

    @Override
    public void onBackPressed() {
        // -2 marks that no preset button is checked.
        int selected_sourceID = -2;
        
        Intent result_intent = new Intent();
        RadioButton radiobtn_select_lib = (RadioButton)findViewById(R.id.radiobtn_sounder_select_source_select_lib);
        // Library branch: if the file is missing, a toast is shown and the screen stays open. The
        // placeholder name has no file and cancels.
        if(radiobtn_select_lib.isChecked()) {
            SharedPreferences sp = getSharedPreferences(SounderUtil.SETTING_SOUNDER_SETTING_FILE, MODE_PRIVATE);
            String sourceName = radiobtn_select_lib.getText().toString();
            if (!EMPTY_LIBNAME.equals(sourceName) && isExistingMediaFile(sourceName) == false) {
                Toast.makeText(SelectSoundSourceActivity.this, R.string.music_player_fail_to_play_music, Toast.LENGTH_SHORT).show();
            } else {
                // A real name is saved as the next default label and returned with the library
                // source id; this branch leaves stopping the preview to onDestroy.
                if (sourceName != null && !sourceName.equals(EMPTY_LIBNAME)) {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString(SounderUtil.KEY_SOUNDER_SELECT_SOURCE_LASTSELECT_LIBNAME, radiobtn_select_lib.getText().toString())
                            .commit();
                    result_intent.putExtra(SounderUtil.KEY_SOUNDER_SELECT_SOURCE_NAME, radiobtn_select_lib.getText());
                    result_intent.putExtra(SounderUtil.KEY_SOUNDER_SELECT_SOURCE_ID, SounderUtil.VALUE_SOUNDER_SOURCE_FROM_LIBRARY);
                    
                    setResult(Activity.RESULT_OK, result_intent);
                } else {
                    setResult(Activity.RESULT_CANCELED);
                }

                //run transition
                overridePendingTransition(R.anim.stay, R.anim.slide_out_l_to_r);
                super.onBackPressed();
            }
        } else {
            RadioButton radiobtn_select_pre = null;
            // The first checked preset wins; its id only serves as a flag, since the returned id
            // is looked up in mSoundID by the button's label, which must match a preset name
            // string.
            for (int i = 0; i < SounderUtil.PRESET_SOUND_SELECT_BUTTON.length; i++)
            {
                radiobtn_select_pre = (RadioButton)findViewById(SounderUtil.PRESET_SOUND_SELECT_BUTTON[i]);
                if (radiobtn_select_pre.isChecked())
                {
                    selected_sourceID = SounderUtil.PRESET_SOURCES_ID[i];
                    break;
                }
            }
            if(selected_sourceID != -2) {
                result_intent.putExtra(SounderUtil.KEY_SOUNDER_SELECT_SOURCE_NAME, radiobtn_select_pre.getText().toString());
                result_intent.putExtra(SounderUtil.KEY_SOUNDER_SELECT_SOURCE_ID, mSoundID.get(radiobtn_select_pre.getText()));
                setResult(Activity.RESULT_OK, result_intent);
            } else {
                // No selection at all returns RESULT_FIRST_USER, which the caller can tell apart
                // from a cancel.
                setResult(Activity.RESULT_FIRST_USER);
            }
            try
            {
                mService.stopSounder();
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
            //run transition
            overridePendingTransition(R.anim.stay, R.anim.slide_out_l_to_r);
            super.onBackPressed();
        }
    }

    /**
     * Pairs each preset's name string with its id at the same index of the two arrays.
     */
    private void presetInitialize() {
        for(int i = 0 ; i<SounderUtil.PRESET_SOURCES_ID.length; i++ ) {
            mSoundID.put(getString(SounderUtil.PRESET_SOURCES_NAME[i]), SounderUtil.PRESET_SOURCES_ID[i]);
        }
    }

    /**
     * True only when the title has an entry with a path and that file exists; unknown titles, such
     * as the placeholder, give false.
     */
    private boolean isExistingMediaFile(String aTitle) {
        boolean result = false;
        HashMap<String, String> map = mExtraFileUri.get(aTitle);
        if (map != null) {
            String path = map.get(SounderUtil.KEY_PATH);
            if (path != null) {
                File file = new File(path);
                result = file.exists();
            }
        }
        return result;
    }
}
