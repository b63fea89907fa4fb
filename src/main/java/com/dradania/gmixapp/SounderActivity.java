/*
 * Shows a grid of sound pads that play preset or library sounds through the service held by the
 * base class, and lets the user switch between play, sound-source editing and drag-to-swap layout
 * editing. Each pad's source ID, name, URI, view hash and loop flag are stored in one preference
 * file under keys built from the pad's grid index, such as "sb_0_soundURI". Entering either edit
 * mode first copies every pad into mRepairSetting; cancelling writes that copy back to the pads
 * and the preferences, while edits made in the meantime are saved as they happen. At creation the
 * music library folder is scanned recursively and each recognised audio file is entered into
 * mExtraFileUri by title, which library pads and the source picker depend on. A seek bar maps
 * 0..100 onto the music stream's volume index.
 */
package com.dradania.gmixapp;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.DragShadowBuilder;
import android.view.View.OnClickListener;
import android.view.View.OnDragListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Toast;

import com.dradania.gmixapp.view.EqualGridLayout;
import com.dradania.gmixapp.view.PlaySoundButton;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * サウンダー画面
 */
public class SounderActivity extends GMixActivity {

    /* 内部クラス */
    private class SounderSetting {
        /**
         * One pad's values as captured by preserveSoundSetting; entries sit in mRepairSetting in
         * grid order, so restore code reads them back by child index.
         */
        private int sourceId;
        private String sourceName;
        private String sourceUri;
        /**
         * Holds the button's hashCode at capture time; restoreViewLocation compares it with the
         * current child at the same index to detect pads that were dragged elsewhere.
         */
        private int viewId;
        public int getSourceId() {
            return sourceId;
        }
        public void setSourceId( int aSourceId ) {
            sourceId = aSourceId;
        }
        public String getSourceName() {
            return sourceName;
        }
        public void setSourceName( String aSourceName ) {
            sourceName = aSourceName;
        }
        public String getSourceUri() {
            return sourceUri;
        }
        public void setSourceUri( String aSourceUri ) {
            sourceUri = aSourceUri;
        }
        public int getViewId() {
            return viewId;
        }
        public void setViewId( int aViewId ) {
            viewId = aViewId;
        }
        public boolean isLoop() {
            return isLoop;
        }
        public void setLoop( boolean isLoop ) {
            this.isLoop = isLoop;
        }
        /**
         * Loop flag of the pad, written back to the button and to the "_loop" preference on
         * restore.
         */
        private boolean isLoop;

    }

    /**
     * 編集モード
     */
    public enum EditMode {
        /**
         * mCurrentMode takes one of these values; it picks which listeners onGMixServiceConnected
         * installs and how the cancel button undoes changes.
         */
        Play, // 再生モード
        Location, // 配置編集モード
        SoundSource // 音源編集モード
    }

    /* メンバー変数 */
    private final int SOUNDER_ANIMATION_DURATION_SWAP = 100;
    /**
     * Both durations are milliseconds for TranslateAnimation: the swap value while a dragged pad
     * hovers over another, the recovery value when cancel slides pads back.
     */
    private final int SOUNDER_ANIMATION_DURATION_RECOVERY = 300;
    /**
     * The seek bar range is 0..100. refreshVolume and onProgressChanged both scale by it.
     */
    private final int SOUNDER_MAX_PROGRESS_COUNT = 100;

    /**
     * Starts in Play and is set by the mode buttons only after the matching change*Mode call has
     * run.
     */
    private EditMode mCurrentMode = EditMode.Play;

    /**
     * Every child is cast to PlaySoundButton, and a child's position is the pad index used in
     * preference keys and in the stored sounder pad index.
     */
    private EqualGridLayout mContainerSoundButton;

    /**
     * Supplies and stores the index of the pad whose sound was last started, so the playing
     * indicator can be put back after reconnecting or on play start.
     */
    private Settings mSettings;
    /**
     * Maps a media title to a map with KEY_PATH and KEY_URI; filled by scan callbacks, so it can
     * be partial early on, and a later file with the same title replaces the earlier entry.
     */
    private HashMap<String, HashMap<String, String>> mExtraFileUri = new HashMap<String, HashMap<String, String>>();

    /**
     * The pad last touched: the playing pad in play mode, the pad awaiting a picker result in
     * source edit mode, the dragged pad in location mode; every change*Mode call clears it.
     */
    private PlaySoundButton mStartView;

    /**
     * Created on the UI thread in onCreate, so runnables posted to it run on the main looper.
     */
    private Handler mHandler;

    /**
     * Absolute path of the library folder under the public music directory; used for scanning,
     * existence checks and passed to the picker.
     */
    private String mLibraryFolder;

    private AudioManager mAm;

    /**
     * Snapshot taken when an edit mode is entered; stays null until then, and the restore methods
     * index into it per child, so it must hold at least as many entries as the grid has children.
     */
    private ArrayList<SounderSetting> mRepairSetting;

    /**
     * Set by onBackPressed so onPause can tell a finishing screen from one merely going to the
     * background.
     */
    private boolean mActivityFinish = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The library scan is started here, before any listener is wired, so scan results can
        // accumulate while the screen is in use.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sounder);

        // Used both to read the music stream volume for the seek bar and to set it when the bar
        // moves.
        mAm = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        
        mHandler = new Handler();

        mSettings = getSettings();

        // 音量キーでメディア音量を調整する
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // ライブラリーフォルダのパスを設定
        mLibraryFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath() + "/" + SounderUtil.NAME_SOUNDER_LIBRARY_DIR;
        // ライブラリーフォルダのスキャン
        scanLibraryFolder();

        // Back and watch listeners are also set again in onResume, because disableUi clears them.
        Button imgBack = (Button) findViewById(R.id.img_sounder_back);
        imgBack.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View aView) {
                // 戻るボタンの処理起動
                onBackPressed();
            }
        });

        ImageView imgWatch = (ImageView) findViewById(R.id.img_sounder_watch);
        imgWatch.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // ロータリースイッチ設定画面を表示
                showRotarySwSettingsActivity();
            }
        });

        // The sounder and edit containers are toggled as a pair: one visible, the other invisible.
        mContainerSoundButton = (EqualGridLayout) findViewById(R.id.container_sounder_soundplaybutton);
        final LinearLayout soundercontainer = (LinearLayout)findViewById(R.id.container_sounder_sounder);
        final LinearLayout editcontainer = (LinearLayout)findViewById(R.id.container_sounder_edit);
        // 編集領域を非表示に設定
        editcontainer.setVisibility(View.INVISIBLE);
        
        ImageButton btnSound = (ImageButton)findViewById(R.id.btn_sounder_sound);
        ImageButton btnLocation = (ImageButton)findViewById(R.id.btn_sounder_location);
        // Entering source edit mode stops any sound, then snapshots the pads before their
        // listeners are replaced, so cancel has the values as they were before editing.
        btnSound.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // サウンダーを停止
                try {
                    mService.stopSounder();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                
                editcontainer.setVisibility(View.VISIBLE);
                soundercontainer.setVisibility(View.INVISIBLE);
                
                // 音源選択ボタンの設定を保持
                preserveSoundSetting();

                // 音源編集モードに変更
                changeSoundEditMode();
                
                mCurrentMode = EditMode.SoundSource;
            }
        });
        
        // Same sequence as the sound button, but switches pads into drag-to-swap mode.
        btnLocation.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // サウンダーを停止
                try {
                    mService.stopSounder();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                
                editcontainer.setVisibility(View.VISIBLE);
                soundercontainer.setVisibility(View.INVISIBLE);
                
                // 音源選択ボタンの設定を保持
                preserveSoundSetting();

                // 配置編集モードに変更
                changeLocationEditMode();
                
                mCurrentMode = EditMode.Location;
            }
        });

        Button btnPositive = (Button) findViewById(R.id.btn_sounder_positive);
        Button btnNegative = (Button) findViewById(R.id.btn_sounder_negative);

        // Confirm only returns to play mode: picker results and swaps were already persisted by
        // saveSoundSetting when they happened.
        btnPositive.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick( View aView ) {
                soundercontainer.setVisibility(View.VISIBLE);
                editcontainer.setVisibility(View.INVISIBLE);
                
                // 再生モードに変更
                changeSoundPlayMode();
                
                mCurrentMode = EditMode.Play;
            }
        });

        // Cancel undoes edits from the snapshot; in source mode it restores at once, otherwise it
        // first animates moved pads back and restores when that animation ends.
        btnNegative.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick( View aView ) {
                switch ( mCurrentMode ) {
                case SoundSource:
                    soundercontainer.setVisibility(View.VISIBLE);
                    editcontainer.setVisibility(View.INVISIBLE);
                    
                    // ボタンの設定を復元
                    restoreSoundSetting(true);
          
                    // 再生モードに変更
                    changeSoundPlayMode();
                    
                    mCurrentMode = EditMode.Play;
          
                    break;
                // Location mode lands here; the button objects keep their swapped order, and
                // restoreSoundSetting then writes the snapshot into each grid position, so every
                // position gets its original sound back.
                default:
                    soundercontainer.setVisibility(View.VISIBLE);
                    editcontainer.setVisibility(View.INVISIBLE);
                    
                    // ビューの位置を元に戻し、後処理でボタン設定を復元
                    restoreViewLocation( new Runnable() {

                        @Override
                        public void run() {
                            // ボタンの設定を復元
                            restoreSoundSetting(true);
                  
                            // 再生モードに変更
                            changeSoundPlayMode();
                            
                            mCurrentMode = EditMode.Play;
                        }
                    });
                    break;
                }
            }
        });

        // 音量調節バーのリスナーを設定
        SeekBar seekbar = (SeekBar) findViewById(R.id.seekbar_sounder_volume);
        // The same listener instance is detached and reattached by refreshVolume.
        seekbar.setOnSeekBarChangeListener(mVolumeSeekBarChangeListener);
    }

    /**
     * サービスの接続完了通知を受信
     */
    @Override
    protected void onGMixServiceConnected() {
        // Listeners are reapplied for the current mode once the service is available, because the
        // touch handlers call into it.
        super.onGMixServiceConnected();

        // 編集モードの変更
        switch ( mCurrentMode ) {
        case SoundSource:
            changeSoundEditMode();
            break;
        case Play:
            changeSoundPlayMode();
            break;
        case Location:
            changeLocationEditMode();
            break;
        default:
            break;
        }

        // 再生状態の設定
        try {
            // When the sounder is playing, the pad at the stored index is marked playing and
            // becomes mStartView, which makes a second tap on it act as stop; otherwise every pad
            // is cleared.
            if ( mService != null ) {
                if ( mService.isPlayingSounder() ) {
                    int padIndex = mSettings.getSounderPadIndex();
                    mStartView = (PlaySoundButton) mContainerSoundButton.getChildAt( padIndex );
                    mStartView.setPlaying( true );
                } else {
                    int childCount = mContainerSoundButton.getChildCount();
                    for ( int i = 0; i < childCount; i++ ) {
                        ( ( PlaySoundButton ) mContainerSoundButton.getChildAt( i ) ).setPlaying( false );
                    }
                }
            }
        } catch ( RemoteException e ) {
            e.printStackTrace();
        } 
    }

    /**
     * Runs after onBackPressed has set mActivityFinish; leaving from an edit mode writes the
     * snapshot to preferences only, without redrawing pads that are going away, so unconfirmed
     * edits are discarded.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if ( mActivityFinish && mCurrentMode != EditMode.Play ) {
            // ボタンの設定を復元
            restoreSoundSetting(false);
        }
    }

    @Override
    protected void onResume() {
        // onActivityResult runs before onResume, so a source chosen in the picker is already saved
        // when loadSoundSetting reads the preferences here.
        super.onResume();

        // 音量調節バーの設定値を更新
        refreshVolume();
        
        loadSoundSetting();

        // Restores the listeners that disableUi removed.
        Button imgBack = (Button) findViewById(R.id.img_sounder_back);
        imgBack.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View aView) {
                // 戻るボタンの処理起動
                onBackPressed();
            }
        });

        ImageView imgWatch = (ImageView) findViewById(R.id.img_sounder_watch);
        imgWatch.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // ロータリースイッチ設定画面を表示
                showRotarySwSettingsActivity();
            }
        });
    }

    @Override
    protected void disableUi() {
        // Clears the back and watch listeners so those controls ignore taps until onResume sets
        // them again.
        Button imgBack = (Button) findViewById(R.id.img_sounder_back);
        imgBack.setOnClickListener(null);

        ImageView imgWatch = (ImageView) findViewById(R.id.img_sounder_watch);
        imgWatch.setOnClickListener(null);
    }

    @Override
    protected void onActivityResult( int aRequestCode, int aResultCode, Intent aData ) {
        super.onActivityResult( aRequestCode, aResultCode, aData );

        // Only a successful result of the source picker is handled; mStartView is the pad touched
        // in source edit mode that launched it.
        if ( aRequestCode == SounderUtil.ID_SOUNDER_SELECT_SOURCE_DIALOG && aResultCode == RESULT_OK ) {
            if(aData != null){
                String name = aData.getStringExtra(SounderUtil.KEY_SOUNDER_SELECT_SOURCE_NAME);
                // A missing ID extra is treated as a library source, which then requires the name
                // to be a title present in mExtraFileUri.
                int id = aData.getIntExtra(SounderUtil.KEY_SOUNDER_SELECT_SOURCE_ID, SounderUtil.VALUE_SOUNDER_SOURCE_FROM_LIBRARY);
                mStartView.setSoundSourceId(id);
                mStartView.setSoundSourceName(name);
                
                // ボタンに音源のURIを設定
                Uri uri;
                if(id == SounderUtil.VALUE_SOUNDER_SOURCE_FROM_LIBRARY) {
                    uri = Uri.parse(mExtraFileUri.get(name).get(SounderUtil.KEY_URI));
                }
                else
                {
                    String fileName = getResources().getResourceEntryName(id);
                    String uriString = ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                            + getPackageName() + "/" + "raw" + "/" + fileName;
                    uri = Uri.parse(uriString);
                }
                
                // The new URI is written to the pad before saving, so the preferences and the pad
                // agree when onResume reloads them.
                mStartView.setSoundSourceUri( uri );
                
                // 音源選択ボタンの設定を保存する。
                saveSoundSetting();
            }
        }
    }

    /**
     * Clears every pad's playing flag, then marks the pad at the stored index, the one recorded
     * when its sound was started from a touch.
     */
    @Override
    protected void onSoundPlayStart() {
        int childCount = mContainerSoundButton.getChildCount();
        for ( int i = 0; i < childCount; i++ ) {
            ( ( PlaySoundButton ) mContainerSoundButton.getChildAt( i ) ).setPlaying( false );
        }
        int padIndex = mSettings.getSounderPadIndex();
        mStartView = (PlaySoundButton) mContainerSoundButton.getChildAt( padIndex );
        mStartView.setPlaying( true );
    }

    /**
     * All pads are cleared on completion; only ERR_MEDIAPLAYER_NO_CREATE produces a message, other
     * codes end silently.
     */
    @Override
    protected void onSoundPlayComplete( int aErr ) {
        int childCount = mContainerSoundButton.getChildCount();
        for ( int i = 0; i < childCount; i++ ) {
            ( ( PlaySoundButton ) mContainerSoundButton.getChildAt( i ) ).setPlaying( false );
        }

        switch ( aErr ) {
        case SounderUtil.ERR_MEDIAPLAYER_NO_CREATE:
            Toast.makeText( this, R.string.music_player_fail_to_play_music, Toast.LENGTH_LONG ).show();
            break;
        default:
            break;
        }
    }
    
    /**
     * Converts the stream's volume index into seek bar progress: volume 7 with maximum 15 gives
     * 7/15 ≈ 0.467, so progress 46.
     */
    private void refreshVolume() {
        SeekBar seekbar = (SeekBar) findViewById(R.id.seekbar_sounder_volume);
        // 音量調節バーの最大値を設定
        seekbar.setMax(SOUNDER_MAX_PROGRESS_COUNT);
        
        int volume = mAm.getStreamVolume(AudioManager.STREAM_MUSIC);
        int max = mAm.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float pos = volume * 1.0f / max;

        // Without detaching, setProgress would call onProgressChanged and write the value back:
        // 46/100×15 = 6.9, truncated to 6, lowering the volume by one step on every refresh.
        seekbar.setOnSeekBarChangeListener(null);
        seekbar.setProgress( (int)(pos * SOUNDER_MAX_PROGRESS_COUNT) );

        seekbar.setOnSeekBarChangeListener(mVolumeSeekBarChangeListener);
    }
    
    /**
     * 音源各ボタンの設定を保存する。
     */
    private void saveSoundSetting() {
        // Writes every pad's current values under its child index, so after a swap each preference
        // slot follows the button now at that position.
        SharedPreferences prefs = getSharedPreferences();
        Editor editor = prefs.edit();
        
        // Lazy lookup so the method also works if called before onCreate assigned the grid.
        if ( mContainerSoundButton == null ) {
            mContainerSoundButton = (EqualGridLayout) findViewById(R.id.container_sounder_soundplaybutton);
        }
        
        int childCount = mContainerSoundButton.getChildCount();
        for (int i=0; i<childCount; i++) {
            PlaySoundButton view = (PlaySoundButton)mContainerSoundButton.getChildAt(i);
            editor.putInt( "sb_" + i + "_soundID", view.getSoundSourceId() );
            editor.putString( "sb_" + i + "_name", view.getSoundSourceName().toString() );
            editor.putString( "sb_" + i + "_soundURI", view.getSoundSourceUri().toString() );
            // Stores the view's hashCode, the same identity preserveSoundSetting records, under
            // the "_id" key.
            editor.putInt( "sb_" + i + "_id", view.hashCode() );
            editor.putBoolean( "sb_" + i + "_loop", view.isLoop() );
            editor.commit();
        }
    }
    
    /**
     * 音源各ボタンの設定を退避する。
     */
    private void preserveSoundSetting() {
        // Reads from the views rather than from preferences, so the snapshot reflects exactly what
        // the pads showed before editing began.
        if ( mContainerSoundButton == null ) {
            mContainerSoundButton = (EqualGridLayout) findViewById(R.id.container_sounder_soundplaybutton);
        }
        
        // A fresh list each time replaces any earlier snapshot.
        mRepairSetting = new ArrayList<SounderSetting>();
        
        
        int childCount = mContainerSoundButton.getChildCount();
        for (int i=0; i<childCount; i++) {
            PlaySoundButton view = (PlaySoundButton)mContainerSoundButton.getChildAt(i);
            SounderSetting setting = new SounderSetting();
            setting.setSourceId( view.getSoundSourceId() );
            setting.setSourceName( view.getSoundSourceName().toString() );
            setting.setSourceUri( view.getSoundSourceUri().toString() );
            setting.setViewId( view.hashCode() );
            setting.setLoop( view.isLoop() );
            mRepairSetting.add(setting);
        }
    }
    
    /**
     * ボタンの設定を復元する。
     * @param aDrawButton 各ボタンを再描画する。
     */
    private void restoreSoundSetting(boolean aDrawButton) {
        // With aDrawButton true the pads receive the snapshot values and are redrawn; with false
        // only the preferences are rewritten, as onPause needs for a finishing screen.
        SharedPreferences prefs = getSharedPreferences();
        Editor editor = prefs.edit();
        
        if ( mContainerSoundButton == null ) {
            mContainerSoundButton = (EqualGridLayout) findViewById(R.id.container_sounder_soundplaybutton);
        }
        
        // Pairs child i with snapshot entry i; a null or shorter mRepairSetting would fail here,
        // which is why it is only called after an edit mode was entered.
        int childCount = mContainerSoundButton.getChildCount();
        for (int i=0; i<childCount; i++) {
            PlaySoundButton btn = (PlaySoundButton) mContainerSoundButton.getChildAt(i);
            if ( aDrawButton ) {
                btn.setSoundSourceId( mRepairSetting.get( i ).getSourceId() );
                btn.setSoundSourceName( mRepairSetting.get( i ).getSourceName() );
                btn.setLoop( mRepairSetting.get( i ).isLoop() );
                btn.setSoundSourceUri( Uri.parse( mRepairSetting.get( i ).getSourceUri() ) );
            }
            
            editor.putInt("sb_" + i + "_soundID", mRepairSetting.get( i ).getSourceId());
            editor.putString("sb_" + i + "_name", mRepairSetting.get( i ).getSourceName());
            editor.putString("sb_" + i + "_soundURI", mRepairSetting.get( i ).getSourceUri());
            editor.putInt("sb_" + i + "_id", mRepairSetting.get( i ).getViewId());
            editor.putBoolean("sb_" + i + "_loop", mRepairSetting.get( i ).isLoop());
            editor.commit();
        }
    }
    
    /**
     * ミュージックプレイヤー状態変更を受信
     */
    @Override
    protected void onMusicPlayerStateChanged() {
        // Resyncs the seek bar to the current stream volume whenever the base class reports a
        // music player state change.
        super.onMusicPlayerStateChanged();

        // 音量調節バーの設定値を更新
        refreshVolume();
    }
    
    /**
     * 音源各ボタンの設定を読み込む。
     */
    private void loadSoundSetting() {
        // Loads each pad's values from preferences, falling back per key to the defaults
        // SounderUtil gives for that index.
        SharedPreferences prefs = getSharedPreferences();
        
        if ( mContainerSoundButton == null ) {
            mContainerSoundButton = (EqualGridLayout) findViewById(R.id.container_sounder_soundplaybutton);
        }
        
        boolean selectLibrary = false;
        int childCount = mContainerSoundButton.getChildCount();
        for (int i=0; i<childCount; i++) {
            PlaySoundButton btn = (PlaySoundButton) mContainerSoundButton.getChildAt(i);

            // サウンダーのボタンの設定値を復元
            int soundID = prefs.getInt("sb_" + i + "_soundID", SounderUtil.getDefaultSoundID(i));
            btn.setSoundSourceId(soundID);

            // The default name is looked up from the default ID; an ID not in the preset table
            // falls back to the first preset name.
            btn.setSoundSourceName(prefs.getString("sb_" + i + "_name", getPresetSoundName(SounderUtil.getDefaultSoundID(i))));
            btn.setLoop( prefs.getBoolean("sb_" + i + "_loop", false) );

            // ボタンに音源のURIを設定
            String uriString = ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                    + getPackageName() + "/" + "raw" + "/" + SounderUtil.getDefaultSoundID(i);
            Uri uri = Uri.parse(prefs.getString("sb_" + i + "_soundURI", uriString));
            btn.setSoundSourceUri( uri );
            
            // Tracks whether any pad uses a library source.
            if ( soundID == SounderUtil.VALUE_SOUNDER_SOURCE_FROM_LIBRARY ) {
                selectLibrary = true;
            }
        }

        // With no library pad left, the remembered last-selected library name is removed from the
        // same preference file.
        if ( !selectLibrary ) {
            // ライブラリ音源が選択されていなければ最後に選択したライブラリ名を削除
            prefs.edit().remove(SounderUtil.KEY_SOUNDER_SELECT_SOURCE_LASTSELECT_LIBNAME).commit();
        }
    }
    
    /**
     * プリセット音源IDからプリセット音源名を取得する。
     * @param aId 音源ID
     */
    private String getPresetSoundName(int aId) {
        // Linear search of the parallel preset ID and name arrays; an unknown ID returns the first
        // preset's name instead of failing.
        for ( int i = 0; i < SounderUtil.PRESET_SOURCES_ID.length; i++ ) {
            if ( SounderUtil.PRESET_SOURCES_ID[i] == aId ) {
                return getString( SounderUtil.PRESET_SOURCES_NAME[i] );
            }
        }
        return getString( SounderUtil.PRESET_SOURCES_NAME[0] );
    }
    
    /**
     * 再生モードに変更する
     */
    private void changeSoundPlayMode() {
        // Installs play-mode listeners on every pad; childCount is captured once and reused by the
        // loop listener below.
        final int childCount = mContainerSoundButton.getChildCount();
        for ( int i = 0; i < childCount; i++ ) {
            PlaySoundButton view = ( PlaySoundButton ) mContainerSoundButton.getChildAt( i );

            // An empty click listener keeps the button clickable while doing nothing on click.
            view.setOnClickListener( new OnClickListener() {
                @Override
                public void onClick( View aView ) {
                }
            } );
            
            // The pad's current index is found by hashCode at the time of the change, so the loop
            // flag lands on the right "_loop" key even after pads were swapped.
            view.setOnLoopStateChangeListener( new PlaySoundButton.LoopStateChangeListener() {

                @Override
                public void onLoopStateChange( PlaySoundButton aView ) {
                    SharedPreferences prefs = getSharedPreferences();
                    Editor editor = prefs.edit();
                    int hashcode = aView.hashCode();
                    for ( int index = 0; index < childCount; index++ ) {
                        PlaySoundButton view = ( PlaySoundButton ) mContainerSoundButton.getChildAt( index );
                        if (view.hashCode() == hashcode) {
                            editor.putBoolean( "sb_" + index + "_loop", aView.isLoop() );
                            editor.commit();
                        }
                    }
                }
            } );
            
            // On touch down any music playback is paused and the sounder stopped, so at most one
            // source sounds; the handler always returns false so the button's own touch handling
            // still runs.
            view.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View aView, MotionEvent aEvent) {

                    if ( aEvent.getAction() == MotionEvent.ACTION_DOWN ) {
                        try {
                            // ミュージックプレイヤーの再生状態を確認
                            boolean isPlayer_playing = mService.isPlayingMusic();
 
                            if ( isPlayer_playing ) {
                                // ミュージックプレーヤーを停止
                                mService.pauseMusic();
                            }
                        } catch ( RemoteException e ) {
                            e.printStackTrace();
                        }
                        
                        // isPlaying is read before stopSounder so a tap on the pad that was
                        // playing acts as stop instead of restarting it.
                        boolean isPlaying = false;
                        try {
                            // サウンダーの再生状態を取得
                            isPlaying = mService.isPlayingSounder();
                            
                            // サウンダーを停止
                            mService.stopSounder();
                        } catch ( RemoteException e ) {
                            e.printStackTrace();
                        }
                        
                        int childCount = mContainerSoundButton.getChildCount();
                        for ( int i = 0; i < childCount; i++ ) {
                            ( ( PlaySoundButton ) mContainerSoundButton.getChildAt( i ) ).setPlaying( false );
                        }
                        
                        // Same pad and it was playing: stopping above was the whole action. Any
                        // other pad, or a stopped one, starts its sound.
                        if ( mStartView != null && aView.hashCode() == mStartView.hashCode() && isPlaying ) {
                            ;//再生開始ボタンと同じであればなにもしない。 
                        } else {
                            // A source ID found in PRESET_SOURCES_ID is a bundled sound and plays
                            // without any file checks.
                            boolean isPreset = false;
                            int soundID = ((PlaySoundButton)aView).getSoundSourceId();
                            for( int i = 0; i < SounderUtil.PRESET_SOURCES_ID.length; i++ ) {
                                if ( soundID == SounderUtil.PRESET_SOURCES_ID[i] ) {
                                    isPreset = true;
                                    break;
                                }
                            }
                            if ( isPreset ) {
                                try {
                                    // サウンダーを開始
                                    mService.setSounderLoop(((PlaySoundButton)aView).isLoop());
                                    mService.playSoundByUri( ((PlaySoundButton) aView).getSoundSourceUri() );
                                } catch ( RemoteException e ) {
                                    e.printStackTrace();
                                }
                                
                                ( ( PlaySoundButton ) aView ).setPlaying( true );
                                
                                mStartView = (PlaySoundButton) aView;
                                
                                // 再生中の音源のボタンの位置を記録
                                int hashcode = aView.hashCode();
                                // Records the pad's index so onSoundPlayStart and
                                // onGMixServiceConnected can mark the right pad later.
                                for ( int index = 0; index < childCount; index++ ) {
                                    PlaySoundButton view = ( PlaySoundButton ) mContainerSoundButton.getChildAt( index );
                                    if ( view.hashCode() == hashcode ) {
                                        mSettings.setSounderPadIndex( index );
                                    }
                                }
                                return false;
                            }
                            // Library sources need the library folder to exist and the pad's name
                            // to be a scanned title whose file still exists; otherwise a failure
                            // message is shown.
                            File lib_dir = new File(mLibraryFolder);
                            if( lib_dir.exists() )
                            {
                                String title = ((PlaySoundButton)aView).getSoundSourceName().toString();
                                //ファイルの存在を確認
                                if( isExistingMediaFile( title ) ) {
                                    try {
                                        // サウンダーを開始
                                        mService.setSounderLoop(((PlaySoundButton)aView).isLoop());
                                        mService.playSoundByUri( ((PlaySoundButton) aView).getSoundSourceUri() );
                                    } catch ( RemoteException e ) {
                                        e.printStackTrace();
                                    }

                                    ( ( PlaySoundButton ) aView ).setPlaying( true );

                                    mStartView = (PlaySoundButton) aView;

                                    // 再生中の音源のボタンの位置を記録
                                    int hashcode = aView.hashCode();
                                    for ( int index = 0; index < childCount; index++ ) {
                                        PlaySoundButton view = ( PlaySoundButton ) mContainerSoundButton.getChildAt( index );
                                        if ( view.hashCode() == hashcode ) {
                                            mSettings.setSounderPadIndex( index );
                                        }
                                    }
                                }
                                else
                                {
                                    Toast.makeText( SounderActivity.this, R.string.music_player_fail_to_play_music, Toast.LENGTH_LONG ).show();                            
                                }
                            }
                            else
                            {
                                Toast.makeText( SounderActivity.this, R.string.music_player_fail_to_play_music, Toast.LENGTH_LONG ).show();                            
                            }
                        }
                    }
                    return false;
                }
            });
            
            // Returning false means pads do not accept drags while in play mode.
            view.setOnDragListener( new OnDragListener() {
                @Override
                public boolean onDrag( View aView, DragEvent aEvent ) {
                    return false;
                }
            });

            // ビューの描画を更新
            view.setPlayMode();
        }

        // Clearing mStartView means the first tap in play mode is never taken as a stop, until
        // onGMixServiceConnected marks the playing pad.
        mStartView = null;

    }

    /**
     * 音源編集モードに変更する
     */
    private void changeSoundEditMode() {
        // In source edit mode a touch down opens the source picker for that pad, and the result is
        // handled in onActivityResult.
        int childCount = mContainerSoundButton.getChildCount();
        for ( int i = 0; i < childCount; i++ ) {
            PlaySoundButton view = ( PlaySoundButton ) mContainerSoundButton.getChildAt( i );
            view.setOnClickListener( new OnClickListener() {
                @Override
                public void onClick( View aView ) {
                }
            } );

            view.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View aView, MotionEvent aEvent) {

                    if ( aEvent.getAction() == MotionEvent.ACTION_DOWN ) {
                        // mStartView remembers which pad the picker result belongs to.
                        mStartView = ( PlaySoundButton )aView;
                        Intent intent = new Intent();
                        intent.setClass(SounderActivity.this, SelectSoundSourceActivity.class);
                        intent.putExtra(SounderUtil.KEY_SOUNDER_SELECT_SOURCE_ID, mStartView.getSoundSourceId());
                        intent.putExtra(SounderUtil.KEY_SOUNDER_SELECT_SOURCE_NAME, mStartView.getSoundSourceName().toString());
                        intent.putExtra(SounderUtil.KEY_SOUNDER_SELECT_SOURCE_LIBDIR_PATH,
                                mLibraryFolder);
                        // The title-to-path/URI map is sent as a serializable extra so the picker
                        // can list scanned library files.
                        intent.putExtra(SounderUtil.KEY_SOUNDER_SELECT_SOURCE_LIBRARY_ID,
                                mExtraFileUri );
                        startActivityForResult(intent, SounderUtil.ID_SOUNDER_SELECT_SOURCE_DIALOG);
                        overridePendingTransition( R.anim.slide_in_r_to_l, R.anim.stay);

                    }

                    // Returning true consumes every touch event, so the button's own touch
                    // handling does not run in this mode.
                    return true;
                }
            });

            // Drags are ignored in source edit mode.
            view.setOnDragListener( new OnDragListener() {
                @Override
                public boolean onDrag( View aView, DragEvent aEvent ) {
                    return false;
                }
            });
            view.setEditMode();
        }

        mStartView = null;
    }

    /**
     * 配置編集モードに変更する
     */
    private void changeLocationEditMode() {
        // In location mode a pad is dragged with the system drag framework, and hovering over
        // another pad swaps them.
        int childCount = mContainerSoundButton.getChildCount();
        for ( int i = 0; i < childCount; i++ ) {
            PlaySoundButton view = ( PlaySoundButton ) mContainerSoundButton.getChildAt( i );
            view.setOnClickListener( new OnClickListener() {
                @Override
                public void onClick( View v ) {
                }
            } );

            view.setOnTouchListener( new OnTouchListener() {
                @Override
                public boolean onTouch( View aView, MotionEvent aEvent ) {
                    if ( aEvent.getAction() == MotionEvent.ACTION_DOWN ) {
                        // On touch down the pad starts a drag with a shadow of itself and hides
                        // its play button until the touch ends or the drag ends.
                        mStartView = ( PlaySoundButton ) aView;
                        mStartView.startDrag( null, new DragShadowBuilder( mStartView ), null, 0 );
                        mStartView.setPlayButtonVisibility( View.INVISIBLE );
                    } else if ( aEvent.getAction() == MotionEvent.ACTION_UP ) {
                        mStartView.setPlayButtonVisibility( View.VISIBLE );
                        mStartView.setLocationMode();
                    }
                    return true;
                }
            });

            view.setOnDragListener( new OnDragListener() {
                @Override
                public boolean onDrag( final View aView, DragEvent aEvent ) {
                    // Returning true from every drag event keeps this pad receiving the rest of
                    // the drag's events.
                    switch ( aEvent.getAction() ) {
                    case DragEvent.ACTION_DRAG_ENDED:
                        // Drag ended, dropped or not: the dragged pad's play button and location
                        // look are restored.
                        mStartView.setPlayButtonVisibility( View.VISIBLE );
                        mStartView.setLocationMode();
                        break;

                    // The hovered pad slides toward the dragged pad's screen position; e.g. lefts
                    // 240 and 0 give an x offset of −240 over 100 ms.
                    case DragEvent.ACTION_DRAG_ENTERED:
                        // When the drag re-enters the dragged pad itself, the offset is zero and
                        // swapView finds no distinct target, so nothing is swapped.
                        Rect currentRect = new Rect();
                        Rect targetRect = new Rect();
                        aView.getGlobalVisibleRect( currentRect );
                        mStartView.getGlobalVisibleRect( targetRect );
                        TranslateAnimation animation = new TranslateAnimation(
                            0, targetRect.left - currentRect.left, 0, targetRect.top - currentRect.top
                        );
                        animation.setDuration( SOUNDER_ANIMATION_DURATION_SWAP );
                        animation.setAnimationListener( new AnimationListener() {

                            @Override
                            public void onAnimationStart( Animation animation ) {
                            }

                            @Override
                            public void onAnimationRepeat( Animation animation ) {
                            }

                            @Override
                            public void onAnimationEnd( Animation animation ) {
                                // Posting defers the reordering to a later message, so the
                                // container is changed outside the animation's end callback.
                                new Handler().post( new Runnable() {

                                    @Override
                                    public void run() {
                                        swapView( mStartView, aView );
                                    }
                                });
                            }
                        }) ;
                        aView.startAnimation( animation );
                        break;
                    }
                    return true;
                }
            });
            view.setLocationMode();
        }

        mStartView = null;

    }

    /**
     * ビューの位置を元に戻し、アニメーション終了後に後処理を起動する。
     * @param aRunnable 後処理
     */
    private void restoreViewLocation( Runnable aRunnable ) {
        // Slides each pad that is no longer at its snapshot index toward the screen spot of the
        // index it came from, then runs aRunnable once the slide finishes.
        if ( mContainerSoundButton == null ) {
            mContainerSoundButton = (EqualGridLayout) findViewById(R.id.container_sounder_soundplaybutton);
        }
        
        boolean isLocationChanged = false;
        int childCount = mContainerSoundButton.getChildCount();
        for ( int i = 0; i < childCount; i++ ) {
            PlaySoundButton btn = (PlaySoundButton) mContainerSoundButton.getChildAt(i);
            int index = -1;
            
            int id = btn.hashCode();
            // A mismatch means this button was moved; j is the index where the snapshot saw the
            // same hashCode. E.g. after swapping pads A and B, child 0 is B, whose snapshot index
            // is 1, so B slides toward child 1's spot.
            if ( id != mRepairSetting.get( i ).getViewId() ) {
                for ( int j = 0; j < childCount; j++ ) {
                    if ( id == mRepairSetting.get( j ).getViewId() ) {
                        index = j;
                        break;
                    }
                }
                
                swapViewWithTranslateAnimation( btn, mContainerSoundButton.getChildAt( index ) );

                // Only the first animated button gets the end listener; all recovery animations
                // share one duration, so its end stands for all of them.
                if ( !isLocationChanged ) {
                    // 復旧アニメーションの終了を受け取って後処理を起動
                    btn.getAnimation().setAnimationListener( new AnimationListener() {

                        @Override
                        public void onAnimationStart( Animation animation ) {
                        }

                        @Override
                        public void onAnimationRepeat( Animation animation ) {
                        }

                        @Override
                        public void onAnimationEnd( Animation animation ) {
                            if (aRunnable != null) {
                                new Handler().post( aRunnable );
                            }
                        }
                    }) ;
                    isLocationChanged = true;
                }
            }
        }
        
        // Nothing moved, so the follow-up still runs, posted to keep the same asynchronous order
        // as the animated path.
        if ( !isLocationChanged && aRunnable != null ) {
            // アニメーションが起動されない場合はすぐに後処理を起動
            new Handler().post( aRunnable );
        }
    }
    
    /**
     * Swaps two pads in the grid by locating both indices by hashCode, then persists the new
     * order.
     */
    private void swapView( View aCurrentView, View aTargetView ) {
        int childCount = mContainerSoundButton.getChildCount();
        int currentIndex = -1;
        int targetIndex = -1;

        // ドラッグ元ビューとターゲットビューのインデックスを取得
        for ( int i = 0; i < childCount; i++ ) {
            PlaySoundButton view = ( PlaySoundButton ) mContainerSoundButton.getChildAt( i );
            int hashCode = view.hashCode();
            int currentHashCode = aCurrentView.hashCode();
            int targetHashCode = ( ( PlaySoundButton ) aTargetView ).hashCode();

            // The else-if means the target index stays −1 when both views are the same, which
            // skips the swap.
            if ( hashCode == currentHashCode ) {
                currentIndex = i;
            } else if ( targetHashCode == hashCode ) {
                targetIndex = i;
            }
        }

        // ビューを入れ替え
        if ( currentIndex != -1 && targetIndex != -1 ) {
            PlaySoundButton currentButton = ( PlaySoundButton ) mContainerSoundButton.getChildAt( currentIndex );
            PlaySoundButton targetButton = ( PlaySoundButton ) mContainerSoundButton.getChildAt( targetIndex );
            // Clears the hover animation so the moved views do not keep a leftover offset.
            currentButton.clearAnimation();
            targetButton.clearAnimation();

            // 入れ替え用の仮の View
            View tempView = new View( this );

            // currentButton を削除して tempView に入れ替え
            mContainerSoundButton.removeView( currentButton );
            mContainerSoundButton.addView( tempView, currentIndex );

            // currentButton を targetIndex に追加
            mContainerSoundButton.addView( currentButton, targetIndex );

            // targetButton を currentIndex に移動
            mContainerSoundButton.removeView( targetButton );
            mContainerSoundButton.addView( targetButton, currentIndex );

            // 仮の View を削除
            mContainerSoundButton.removeView( tempView );
            
            // 音源選択ボタンの設定を保存する。
            saveSoundSetting();
        }
    }
    
    /**
     * Only animates aCurrentView toward aTargetView's screen position over 300 ms; neither view
     * changes its place in the container.
     */
    private void swapViewWithTranslateAnimation( View aCurrentView, View aTargetView ) {
        Rect currentRect = new Rect();
        Rect targetRect = new Rect();
        aCurrentView.getGlobalVisibleRect( currentRect );
        aTargetView.getGlobalVisibleRect( targetRect );
        
        // 移動位置を計算
        int targetX = targetRect.left - currentRect.left;
        int targetY = targetRect.top - currentRect.top;

        TranslateAnimation animation = new TranslateAnimation( 0, targetX, 0, targetY );
        animation.setDuration( SOUNDER_ANIMATION_DURATION_RECOVERY );
        aCurrentView.startAnimation( animation );
    }

    /**
     * ライブラリフォルダをスキャンして音源リストを構築
     */
    private void scanLibraryFolder() {
        // Collects every file path below the library folder and hands them all to the media
        // scanner, which reports each path back to the callback.
        ArrayList<String> array = cyclicScanFolder(mLibraryFolder);

        String[] paths = array.toArray(new String[array.size()]);

        MediaScannerConnection.scanFile(getApplicationContext(), paths, null,
                new MediaScannerConnection.OnScanCompletedListener() {

                    @Override
                    public void onScanCompleted(String aPath, Uri aUri) {
                        // A null URI means the scanner did not index that path, so it is skipped.
                        if (aUri != null) {
                            ContentResolver cr = getApplicationContext().getContentResolver();

                            try {
                                // The query keeps the row only if the media store flags it as
                                // music, alarm, notification, podcast or ringtone.
                                Cursor cursor = cr.query(aUri, null,
                                        MediaStore.Audio.Media.IS_MUSIC + " != 0 OR "
                                                + MediaStore.Audio.Media.IS_ALARM + " != 0 OR "
                                                + MediaStore.Audio.Media.IS_NOTIFICATION
                                                + " != 0 OR " + MediaStore.Audio.Media.IS_PODCAST
                                                + " != 0 OR " + MediaStore.Audio.Media.IS_RINGTONE
                                                + " != 0", null, null);
                                cursor.moveToFirst();
                                // 音源以外は除外

                                if (cursor.getCount() == 0
                                        || !(isSupportedExtension(aPath))) {
                                    cursor.close();
                                    return;
                                }

                                // The title column becomes the key, which is what pads store as
                                // their source name and what isExistingMediaFile looks up.
                                String title = cursor.getString(cursor
                                        .getColumnIndex("title"));

                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put(SounderUtil.KEY_PATH, aPath);
                                map.put(SounderUtil.KEY_URI, aUri.toString());
                                mExtraFileUri.put(title, map);

                                cursor.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                );
    }

    /**
     * Returns the paths of all non-directory entries below aDir, descending into each
     * subdirectory.
     */
    private ArrayList<String> cyclicScanFolder(String aDir) {
        
        File[] lib_files = new File(aDir).listFiles();

        ArrayList<String> array = new ArrayList<String>();

        // フォルダが存在しない場合は空のリストを返す
        if (lib_files == null) {
            return array;
        }

        for (int i = 0; i < lib_files.length; i++) {

            if ( !lib_files[i].isDirectory() ) {
                 //ファイルならリストに追加
                array.add(lib_files[i].getPath());
            } else {
                //ディレクトリなら再帰的に検索
                array.addAll(cyclicScanFolder(lib_files[i].getPath()));
            }

        }
        return array;
    }

    /**
     * Takes the text after the last dot and matches it case-sensitively, so "song.mp3" passes,
     * "song.MP3" does not, and a path without a dot returns false.
     */
    private boolean isSupportedExtension(String aPath) {
        boolean result = false;

        /* 拡張子チェック */
        String extension = null;
        int dpos = aPath.lastIndexOf(".");
        if (dpos != -1) {
            extension = aPath.substring(dpos + 1);
        }

        if(extension != null)
            result = (extension.equals("3gp") || extension.equals("mp4") || extension.equals("m4a") || extension.equals("aac") ||
                    extension.equals("ts") || extension.equals("flac") || extension.equals("mp3") ||
                    extension.equals("mid") || extension.equals("xmf") || extension.equals("mxmf") ||
                    extension.equals("rtttl") || extension.equals("rtx") || extension.equals("ota") ||
                    extension.equals("imy") || extension.equals("ogg") || extension.equals("mkv") ||
                    extension.equals("wav"));

        return result;
    }

    /**
     * ライブラリフォルダから指定した音源ファイルの有無を確認
     * 
     * @param aTitle 音源タイトル
     * @return 確認の結果
     */
    private boolean isExistingMediaFile(String aTitle) {
        // True only when the title has a scan entry with a path and that file exists on disk now.
        boolean result = false;
        
        HashMap<String, String> map = mExtraFileUri.get( aTitle );
        if ( map != null ) {
            String path = map.get( SounderUtil.KEY_PATH );
            if ( path != null ) {
                File file = new File( path );
                result = file.exists();
            }
        }
        
        return result;
    }
    
    private SharedPreferences getSharedPreferences() {
        // All pad settings, and the last-selected library name, live in this one private
        // preference file.
        return getSharedPreferences(SounderUtil.SETTING_SOUNDER_SETTING_FILE, Context.MODE_PRIVATE);
    }
    
    /**
     * Translates seek bar moves into the music stream volume, and suspends the service's
     * volume-change notification while the user drags.
     */
    private final OnSeekBarChangeListener mVolumeSeekBarChangeListener = new OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar aSeekBar, int aProgress, boolean aFromUser) {

            // Progress is scaled to the stream's range and truncated: progress 46 with maximum 15
            // gives 0.46×15 = 6.9, set as index 6, with no flags so no system volume UI appears.
            float volume = (float) aProgress / SOUNDER_MAX_PROGRESS_COUNT;
            int max = mAm.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int volumeIndex = (int) (max * volume);
            mAm.setStreamVolume(AudioManager.STREAM_MUSIC, volumeIndex, 0);
        }

        @Override
        public void onStopTrackingTouch( SeekBar aSeekBar ) {
            // Re-enabling is posted to mHandler, so it runs after the volume change made by the
            // last drag step; a RemoteException leaves notifications as they are.
            mHandler.post( new Runnable() {
                @Override
                public void run() {
                    try {
                        // 音量変化通知を再度有効化する
                        mService.setVolumeChangeNotificationEneble( true );
                    } catch ( RemoteException e ) {
                    }
                }
            });
        }

        @Override
        public void onStartTrackingTouch( SeekBar aSeekBar ) {
            // Disabling notifications while dragging keeps volume callbacks from refreshing the
            // bar under the user's finger.
            try {
                // 音量変化通知を一時的に無効化する
                mService.setVolumeChangeNotificationEneble( false );
            } catch ( RemoteException e ) {
            }
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The flag is read in onPause, which runs after this call returns, so discarding
        // unconfirmed edits depends on it being set here.
        mActivityFinish = true;
        overridePendingTransition( R.anim.stay, R.anim.slide_out_l_to_r );
    }
    
    
}
