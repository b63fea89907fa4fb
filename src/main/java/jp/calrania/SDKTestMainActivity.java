/*
 * Test screen for a karaoke media player. Buttons pick tracks from the device audio library,
 * start, pause and stop playback, and toggle the microphone and vocal canceling. Sliders map their
 * progress onto volumes, speed, key, reverb and sync settings. onCreate wires every control and
 * then builds the player, which reports back through the Listener callbacks; those callbacks and
 * both timers hand their UI work to the main-thread handler. A 50 ms UI timer, active between
 * onStart and onStop, redraws the level meters as bar strings and rotates a test image, while a
 * second timer started by Play moves the position slider. The options menu sends sampling-rate,
 * buffer, mic and engine settings to the player and toasts whether each was accepted.
 */
package jp.calrania;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import jp.calrania.sdk.player.CrMediaError;
import jp.calrania.sdk.player.CrMediaPlayUtility;
import jp.calrania.sdk.player.CrMediaPlayer;
import jp.calrania.sdk.player.CrMediaTrack;

public class SDKTestMainActivity extends Activity implements CrMediaPlayer.Listener {

	/**
	 * Created in onCreate and cleared in onDestroy; stays null when construction throws, and the
	 * UI timer task checks it before reading levels.
	 */
	@Nullable
	private CrMediaPlayer player = null;
	/**
	 * Daemon timer that drives the position slider; replaced on every Play and cancelled by Pause,
	 * Stop and onDestroy.
	 */
	private Timer playTimer = null;
	/**
	 * Set in onStart and cleared in onStop, so meter updates already posted to the handler do
	 * nothing once the activity has stopped.
	 */
	private boolean timerValid = false;
	/**
	 * Daemon timer for meter and image updates, created anew in each onStart and cancelled in
	 * onStop.
	 */
	private Timer uiTimer = null;

	/**
	 * Text views whose length shows the mic, held mic, and left and right music levels.
	 */
	TextView indicatorMic;
	TextView indicatorMusicL;
	TextView indicatorMusicR;
	TextView indicatorMicHold;

	SeekBar seek;
	/**
	 * Built while the activity is constructed on the main thread, so runnables posted to it run on
	 * that thread, where views may be touched.
	 */
	private Handler handler = new Handler();

	/**
	 * Stress-test image state: imgindex picks the next of four images, imgcount counts down UI
	 * ticks, and imgtimer is the value the count restarts from.
	 */
	int imgindex;
	int imgcount;
	int imgtimer;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// uiTimer is left to onStop, which cancels it; only the position timer is stopped here.
		if (playTimer != null) playTimer.cancel();
		if (player != null) {
			// Releases the player and nulls the field so pending UI ticks see null and skip their
			// work.
			player.destroy();
			player = null;
		}
	}

	@Override
    protected void onStart() {
    	super.onStart();
    	// The flag is set before the timer starts so the first tick already draws.
    	timerValid = true;
    	fireTimer();
    }

	@Override
    protected void onStop() {
    	super.onStop();
    	timerValid = false;
    	stopTimer();
    }

	/**
	 * Returns the MediaStore _ID of the music entry at position index in the unsorted query
	 * result, or 0 when the query yields no cursor or no rows. Example: index 2 moves from the
	 * first row twice and reads the third row's _ID; a zero or negative index reads the first row.
	 */
	public long prepare(int index){
		// ContentResolverオブジェクトの取得
		ContentResolver contentResolver = getContentResolver();
		// 取得する情報の取得
		Uri uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		Log.i("MusicRetriever", "Querying media...");
		Log.i("MusicRetriever", "URI: " + uri.toString());

		// メディアDBへのアクセス
		// 引数：ミュージックデータのURI,取得する情報群,取得条件,条件設定,ソート
		Cursor cur = contentResolver.query(
				uri, // 音楽データのURI
				null, // データとして取得するカラム
				MediaStore.Audio.Media.IS_MUSIC + " = 1", // WHERE句 (ミュージック)
				null, // WHERE句の?を置き換える文字列配列
				null // sort order
				);
		Log.i("MusicRetriever","Query finished. "+ (cur == null ? "Returned NULL." : "Returned a cursor."));
		// カーソルの取得(カーソルがnullならエラー表示)
		long mid = 0;
		if (cur == null) {
			Log.e("MusicRetriever",
					"Failed to retrieve music: cursor is null :-(");
		} else if (!cur.moveToFirst()) {	// カーソルを先頭に移動(0)
			Log.e("MusicRetriever",
			"Failed to move cursor to first row (no query results).");
		} else {
			// Steps forward one row per remaining index, counting index down to zero.
			while(index>0) {
				cur.moveToNext();
				index--;
			}
			Log.i("MusicRetriever", "Listing...");
			// ID情報の取得
			int idColumn = cur.getColumnIndex(android.provider.MediaStore.Audio.Media._ID);
			Log.i("MusicRetriever", "Done querying media. MusicRetriever is ready.");
			// 取得結果を渡す
			mid= cur.getLong(idColumn);
		}
		return mid;
	}

    private void fireTimer() {
    	// The true flag makes this a daemon thread, so it never keeps the process alive; ticks
    	// start 50 ms after onStart and repeat every 50 ms.
    	uiTimer = new Timer("uiTimer", true);
    	uiTimer.scheduleAtFixedRate(new MyTimerTask(), 50, 50);
    }
    
    private void stopTimer() {
    	// A cancelled Timer cannot be rescheduled, which is why fireTimer builds a new one on each
    	// onStart.
    	if (uiTimer!=null) uiTimer.cancel();
    }
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_main);

        seek = (SeekBar)findViewById(R.id.seek);
        
        indicatorMic = (TextView)findViewById(R.id.textIndicatorMic);
        indicatorMicHold = (TextView)findViewById(R.id.textIndicatorMicHold);
        indicatorMusicL = (TextView)findViewById(R.id.textIndicatorMusicL);
        indicatorMusicR = (TextView)findViewById(R.id.textIndicatorMusicR);

        // imgcount and imgtimer start at 9999, so with the stress slider at 0 the image changes
        // only after 10000 ticks of 50 ms, about 500 s.
        imgindex = 0;
        imgcount = 9999;
        imgtimer = 9999;

        // Request codes 1, 2 and 3 from the three pick buttons tell onActivityResult whether the
        // chosen audio becomes the music, karaoke or next music track.
        Button song1 = (Button)findViewById(R.id.Song1);
    	song1.setOnClickListener(new OnClickListener()
    	{
    		@Override
    		public void onClick(View v)
    		{
    			try {
					// ACTION_PICK on the external audio collection lets the user choose one
					// library entry, whose content URI comes back in onActivityResult.
					final Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(i, 1);
    			}
    			catch (Exception e)
    			{
    				Log.d("onCreate", e.getLocalizedMessage());
    			}
    		}
    	});
    	
    	Button song2 = (Button)findViewById(R.id.Song2);
    	song2.setOnClickListener(new OnClickListener()
    	{
    		@Override
    		public void onClick(View v)
    		{
    			// Works as a toggle: without a karaoke track it opens the picker; with one it
    			// clears the track and its title.
    			CrMediaTrack karaokeTrack = player.getKaraokeTrack();
    			if (karaokeTrack == null){
					final Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(i, 2);
    			}
    			else{
                    ((TextView)findViewById(R.id.SongTitle2)).setText("");
    				player.setKaraokeTrack(null);
    			}
    		}
    	});
    	
    	Button song3 = (Button)findViewById(R.id.Song3);
    	song3.setOnClickListener(new OnClickListener()
    	{
    		@Override
    		public void onClick(View v)
    		{
				final Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(i, 3);
    		}
    	});
    	
    	Button song1clear = (Button)findViewById(R.id.Song1Clear);
    	song1clear.setOnClickListener(new OnClickListener()
    	{
    		@Override
    		public void onClick(View v)
    		{
				// Passing null removes the track from the player, and the title view is blanked to
				// match.
				player.setMusicTrack(null);
                ((TextView)findViewById(R.id.SongTitle1)).setText("");
    		}
    	});
    	
    	Button song2clear = (Button)findViewById(R.id.Song2Clear);
    	song2clear.setOnClickListener(new OnClickListener()
    	{
    		@Override
    		public void onClick(View v)
    		{
				player.setKaraokeTrack(null);
                ((TextView)findViewById(R.id.SongTitle2)).setText("");
    		}
    	});
    	
    	Button song3clear = (Button)findViewById(R.id.Song3Clear);
    	song3clear.setOnClickListener(new OnClickListener()
    	{
    		@Override
    		public void onClick(View v)
    		{
				player.debugSetNextMusicTrack(null);
                ((TextView)findViewById(R.id.SongTitle3)).setText("");
    		}
    	});
    	
    	Button song1decode = (Button)findViewById(R.id.Song1Decode);
    	song1decode.setOnClickListener(new OnClickListener()
    	{
    		@Override
    		public void onClick(View v)
    		{
    			CrMediaTrack tr = player.getMusicTrack();
    			if (tr != null){
    				String src = tr.getPath();
    				// Output goes next to the source with .wav appended, so "/music/a.mp3" decodes
    				// to "/music/a.mp3.wav".
    				String dest = src + ".wav";
    				player.debugDecodeTrackToPcm(src, dest, 1);
    				
    				String m = "Decode to " + dest;
    				Toast.makeText(getBaseContext(), m, Toast.LENGTH_SHORT).show();
    			}
            }
    	});
    	
    	Button song2decode = (Button)findViewById(R.id.Song2Decode);
    	song2decode.setOnClickListener(new OnClickListener()
    	{
    		@Override
    		public void onClick(View v)
    		{
    			CrMediaTrack tr = player.getKaraokeTrack();
    			if (tr != null){
    				String src = tr.getPath();
    				String dest = src + ".wav";
    				player.debugDecodeTrackToPcm(src, dest, 1);
    				
    				String m = "Decode to " + dest;
    				Toast.makeText(getBaseContext(), m, Toast.LENGTH_SHORT).show();
    			}
            }
    	});
    	
    	Button recStart = (Button)findViewById(R.id.RecStart);
    	recStart.setOnClickListener(new OnClickListener()
    	{
    		@Override
    		public void onClick(View v)
    		{
    			// The recording is written to record.wav at the root of external storage; each
    			// start reuses the same path.
    			String path = Environment.getExternalStorageDirectory() +"/record.wav";
    			player.debugStartWriteToFile(path, 2, 1);
    			
    			String m = "recStart:"+ path;
    			Toast.makeText(getBaseContext(), m, Toast.LENGTH_SHORT).show();
            }
    	});
    	
    	Button recStop = (Button)findViewById(R.id.RecStop);
    	recStop.setOnClickListener(new OnClickListener()
    	{
    		@Override
    		public void onClick(View v)
    		{
    			player.debugStopWriteToFile();
    			
    			String m = "recStop";
    			Toast.makeText(getBaseContext(), m, Toast.LENGTH_SHORT).show();
            }
    	});
    	
        Button play = (Button)findViewById(R.id.Play);
        play.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                player.start();
                // Position updates start 50 ms after play and repeat every 50 ms until Pause or
                // Stop cancels this timer. A timer left from an earlier Play is cancelled first.
                if (playTimer != null) {
                    playTimer.cancel();
                }
                playTimer = new Timer("playTimer", true);
                playTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the timer thread; setProgress from code reports fromUser as
                        // false, so the seek listener does not turn these updates into seekTo
                        // calls.
                        long msec = player.getCurrentPosition();
                        // Example: 30000 ms into a 120000 ms track gives 0.25 and progress 25.
                        // With duration 0 the float division yields Infinity, clamped to 1, or NaN
                        // at position 0, which fails both tests and casts to progress 0.
                        float pp = (float)msec / player.getDuration();
                        if (pp > 1.0f) {
                            pp = 1.0f;
                        } else if (pp < 0) {
                            pp = 0;
                        }
                        seek.setProgress((int)(pp * 100));
                    }
                }, 50, 50);
            }
        });
        
        Button pause = (Button)findViewById(R.id.Pause);
        pause.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Stopping the position timer before pausing leaves the slider where it was.
                if (playTimer != null) {
                    playTimer.cancel();
                }
                player.pause();
            }
        });
        
        Button stop = (Button)findViewById(R.id.Stop);
        stop.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (playTimer != null) {
                    playTimer.cancel();
                }
                player.stop();
                // Stop also resets the slider to the start, since no timer will move it now.
                seek.setProgress(0);
            }
        });
        
        CheckBox mic = (CheckBox)findViewById(R.id.Mic);
        mic.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A click listener on a CheckBox runs after the toggle, so isChecked already holds
                // the new state.
                CheckBox cb = (CheckBox)v;
                player.setMicOn(cb.isChecked());
            }
        });
        
        CheckBox vocalCanceling = (CheckBox)findViewById(R.id.VoCan);
        vocalCanceling.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CheckBox cb = (CheckBox) v;
                player.setVocalCanceling(cb.isChecked());
            }
        });
        
        // One listener serves every slider and dispatches on the view id; only changes with
        // fromUser true reach the player, so setProgress calls made by this code never feed back
        // into it.
        SeekBar.OnSeekBarChangeListener sbcl =
                new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (seekBar.getId() == R.id.MusicVol)
                            {
                                // Volume follows a power curve: progress 50 gives 0.5^1.661, about
                                // 0.316, while 0 and 100 map to 0 and 1.
                                player.setMusicVolume((float)Math.pow(progress/100.0f, 1.6609640235192504));
                            }
                            else if (seekBar.getId() == R.id.MicVol)
                            {
                                player.setMicVolume((float)Math.pow(progress/100.0f, 1.6609640235192504));
                            }
                            else if (seekBar.getId() == R.id.VocalMix)
                            {
                                // Mix level is linear, so progress 40 sends 0.4.
                                player.setVocalMixLevel(progress / 100.0f);
                            }
                            else if (seekBar.getId() == R.id.MasterVol)
                            {
                                player.setMasterVolume((float) Math.pow(progress / 100.0f, 1.6609640235192504));
                            }
                            else if (seekBar.getId() == R.id.seek)
                            {
                                // Example: progress 25 on a 200000 ms track seeks to 50000 ms.
                                int tmsec = player.getDuration();
                                tmsec = (int)(tmsec * (progress / 100.0f));
                                player.seekTo(tmsec);
                            }
                            else if (seekBar.getId() == R.id.SyncOffset)
                            {
                                // Centered at 50: progress 50 sends 0, 40 sends -2000 and 75 sends
                                // 5000.
                                int smpl = (progress-50)*200;
                                player.debugSetSyncOffset(smpl);
                            }
                            else if (seekBar.getId() == R.id.seekPlaybackSpeed){
                                TextView tvp = (TextView)findViewById(R.id.textViewPlaybackSpeed);
                                // Progress is offset by 50, so progress 50 shows and sets 100%;
                                // onCreate applies the reverse when it fills the slider.
                                int speed = progress+50;
                                tvp.setText(String.format("%d%%", speed));
                                player.setPlaybackSpeed(speed);
                            }
                            else if (seekBar.getId() == R.id.seekKeyOffset){
                                TextView tvp = (TextView)findViewById(R.id.textViewKeyOffset);
                                // Progress is offset by 500, so 500 means no change and 480 gives
                                // -20; onCreate adds the 500 back.
                                int key = progress - 500;
                                tvp.setText(String.format("%d", key));
                                player.setKeyOffset(key);
                            }
                            else if (seekBar.getId() == R.id.seekStressTest){
                                TextView tvp = (TextView)findViewById(R.id.textViewStressTest);
                                int stress = progress;
                                tvp.setText(String.format("%d", stress));
                                // Example: stress 100 sets imgtimer to 2, so the image changes
                                // every third 50 ms tick (150 ms); stress 1 gives 200, one change
                                // per 201 ticks. imgcount is pulled down so a faster setting takes
                                // effect without waiting out the old count.
                                if (stress > 0){
                                    imgtimer = 200 / stress;
                                    if (imgcount >= imgtimer){
                                        imgcount = imgtimer;
                                    }
                                }
                                else {
                                    // Stress 0 restores the 9999-tick interval the image starts
                                    // with.
                                    imgcount = 9999;
                                    imgtimer = 9999;
                                }
                            }
                            else if (seekBar.getId() == R.id.seekBarMicRevLvl){
                                // Reverb levels are linear, with progress 30 giving 0.3.
                                float lvl = (float) (progress/ 100.0);
                                player.setMicReverbLevel(lvl);
                            }
                            else if (seekBar.getId() == R.id.seekBarMusicRevLvl){
                                float lvl = (float) (progress/ 100.0);
                                player.setMusicReverbLevel(lvl);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                };

        try {
            // The player is built after the listener objects exist but before any slider is bound
            // to them. If construction throws, a dialog shows the message and onCreate returns,
            // leaving player null and the sliders below unbound.
            player = new CrMediaPlayer(this);
            player.setListener(this);
        }
        catch (final Exception e) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setTitle("onCreate");
            alertBuilder.setMessage(e.getMessage());
            alertBuilder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dlg, final int whichButton) {
                }
            });
            alertBuilder.show();
            return;
        }
        
        // Inverse of the 1.66 power curve used when a volume slider is moved
        SeekBar musicVol = (SeekBar)findViewById(R.id.MusicVol);
        // Each slider starts from the player's current value. Example: a music volume of 0.316
        // raised to 0.60206 is about 0.5, so the slider shows roughly 50; the int cast truncates,
        // so it may land one step lower.
        musicVol.setProgress((int)(Math.pow(player.getMusicVolume(), 0.60206)*100));
        musicVol.setOnSeekBarChangeListener(sbcl);
        
        SeekBar micVol = (SeekBar)findViewById(R.id.MicVol);
        micVol.setProgress((int)(Math.pow(player.getMicVolume(), 0.60206)*100));
        micVol.setOnSeekBarChangeListener(sbcl);
        
        SeekBar vocalMix = (SeekBar)findViewById(R.id.VocalMix);
        vocalMix.setProgress((int)(player.getVocalMixLevel() * 100));
        vocalMix.setOnSeekBarChangeListener(sbcl);
        
        SeekBar masterVol = (SeekBar)findViewById(R.id.MasterVol);
        masterVol.setProgress((int)(Math.pow(player.getMasterVolume(), 0.60206)*100));
        masterVol.setOnSeekBarChangeListener(sbcl);

        SeekBar playbackSpeed = (SeekBar)findViewById(R.id.seekPlaybackSpeed);
        // Reverses the +50 offset the listener adds, so a speed of 100 puts the slider at 50.
        playbackSpeed.setProgress(player.getPlaybackSpeed()-50);
        playbackSpeed.setOnSeekBarChangeListener(sbcl);

        SeekBar keyOffset = (SeekBar)findViewById(R.id.seekKeyOffset);
        // Reverses the -500 offset, so a key offset of 0 puts the slider at 500.
        keyOffset.setProgress(player.getKeyOffset()+500);
        keyOffset.setOnSeekBarChangeListener(sbcl);

        SeekBar micRevLvl = (SeekBar)findViewById(R.id.seekBarMicRevLvl);
        micRevLvl.setProgress((int)(player.getMicReverbLevel() * 100));
        micRevLvl.setOnSeekBarChangeListener(sbcl);

        SeekBar musicRevLvl = (SeekBar)findViewById(R.id.seekBarMusicRevLvl);
        musicRevLvl.setProgress((int)(player.getMusicReverbLevel() * 100));
        musicRevLvl.setOnSeekBarChangeListener(sbcl);

        SeekBar stressTest = (SeekBar)findViewById(R.id.seekStressTest);
        // Stress starts at 0, matching the 9999 initial image counters.
        stressTest.setProgress(0);
        stressTest.setOnSeekBarChangeListener(sbcl);

        SeekBar syncOffset = (SeekBar)findViewById(R.id.SyncOffset);
        // Starts at the center, which the listener maps to an offset of 0; no value is sent to the
        // player until the user moves it.
        syncOffset.setProgress(50);
        syncOffset.setOnSeekBarChangeListener(sbcl);

        // The position slider shares the dispatcher, so only user drags on it seek.
        seek.setOnSeekBarChangeListener(sbcl);

        RadioGroup radioEffect = (RadioGroup)findViewById(R.id.radioGroupEffect);
        // effect0 is checked before the listener is attached, so no reverb call is made at
        // startup.
        radioEffect.check(R.id.effect0);

        radioEffect.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // effect1 to effect3 select bathroom, room and hall; any other id, including
                // effect0, turns reverb off.
                CrMediaPlayer.ReverbType reverb;
                if (checkedId == R.id.effect1){
                    reverb = CrMediaPlayer.ReverbType.BATHROOM;
                }
                else if (checkedId == R.id.effect2){
                    reverb = CrMediaPlayer.ReverbType.ROOM;
                }
                else if (checkedId == R.id.effect3){
                    reverb = CrMediaPlayer.ReverbType.HALL;
                }
                else {
                    reverb = CrMediaPlayer.ReverbType.OFF;
                }

                player.setReverbType(reverb);
            }
        });
    }
    
    /**
     * Menu item ids, each unique within group 0 and handled by its own case in
     * onOptionsItemSelected.
     */
    private static final int MENU_ID_SR11025 = 1;
    private static final int MENU_ID_SR22050 = 2;
    private static final int MENU_ID_SR44100 = 3;

    private static final int MENU_ID_BUF512 = 4;
    private static final int MENU_ID_BUF1024 = 5;
    private static final int MENU_ID_BUF2048 = 6;
    private static final int MENU_ID_BUF4096 = 7;
    private static final int MENU_ID_BUF6144 = 8;
    private static final int MENU_ID_BUF8192 = 9;

    private static final int MENU_ID_MICSR11025 = 10;
    private static final int MENU_ID_MICSR16000 = 11;
    private static final int MENU_ID_MICSR22050 = 12;
    private static final int MENU_ID_MICSR44100 = 13;

    private static final int MENU_ID_MICCH1 = 14;
    private static final int MENU_ID_MICCH2 = 15;
    private static final int MENU_ID_SETENGINESTATE = 16;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_ID_SR11025, 0, "SR11025");
        menu.add(0, MENU_ID_SR22050, 0, "SR22050");
        menu.add(0, MENU_ID_SR44100, 0, "SR44100");

        menu.add(0, MENU_ID_BUF512, 0, "BUF512");
        menu.add(0, MENU_ID_BUF1024, 0, "BUF1024");
        menu.add(0, MENU_ID_BUF2048, 0, "BUF2048");
        menu.add(0, MENU_ID_BUF4096, 0, "BUF4096");
        menu.add(0, MENU_ID_BUF6144, 0, "BUF6144");
        menu.add(0, MENU_ID_BUF8192, 0, "BUF8192");

        menu.add(0, MENU_ID_MICSR11025, 0, "MICSR11025");
        menu.add(0, MENU_ID_MICSR16000, 0, "MICSR16000");
        menu.add(0, MENU_ID_MICSR22050, 0, "MICSR22050");
        menu.add(0, MENU_ID_MICSR44100, 0, "MICSR44100");

        menu.add(0, MENU_ID_MICCH1, 0, "MICCH1");
        menu.add(0, MENU_ID_MICCH2, 0, "MICCH2");

        menu.add(0, MENU_ID_SETENGINESTATE, 0, "ToggleEngineState");
        // Returning true lets the menu be shown.
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Each case applies one setting and toasts whether the player accepted it; unknown ids
        // reach the default. After the switch the item is always passed on to the superclass,
        // whose result is returned.
        switch (item.getItemId()) {
            case MENU_ID_SR11025:
                if (player.setSamplingRate(11025)){
                    Toast.makeText(this, "Set to SR11025", Toast.LENGTH_SHORT).show();
                }
                else {
                    Toast.makeText(this, "Set to SR11025 failed", Toast.LENGTH_SHORT).show();
                }
                break;
            case MENU_ID_SR22050:
                if (player.setSamplingRate(22050)){
                    Toast.makeText(this, "Set to SR22050", Toast.LENGTH_SHORT).show();
                }
                else {
                    Toast.makeText(this, "Set to SR22050 failed", Toast.LENGTH_SHORT).show();
                }
                break;
            case MENU_ID_SR44100:
                if (player.setSamplingRate(44100)){
                    Toast.makeText(this, "Set to SR44100", Toast.LENGTH_SHORT).show();
                }
                else {
                    Toast.makeText(this, "Set to SR44100 failed", Toast.LENGTH_SHORT).show();
                }
                break;

            case MENU_ID_BUF512:
                if (player.debugSetOutBufferBlockSize(512)){
                    Toast.makeText(this, "Set to BUF512", Toast.LENGTH_SHORT).show();
                }
                else {
                    Toast.makeText(this, "Set to BUF512 failed", Toast.LENGTH_SHORT).show();
                }
                break;
            case MENU_ID_BUF1024:
                if (player.debugSetOutBufferBlockSize(1024)){
                    Toast.makeText(this, "Set to BUF1024", Toast.LENGTH_SHORT).show();
                }
                else {
                    Toast.makeText(this, "Set to BUF1024 failed", Toast.LENGTH_SHORT).show();
                }
                break;
            case MENU_ID_BUF2048:
                if (player.debugSetOutBufferBlockSize(2048)){
                    Toast.makeText(this, "Set to BUF2048", Toast.LENGTH_SHORT).show();
                }
                else {
                    Toast.makeText(this, "Set to BUF2048 failed", Toast.LENGTH_SHORT).show();
                }
                break;
            case MENU_ID_BUF4096:
                if (player.debugSetOutBufferBlockSize(4096)){
                    Toast.makeText(this, "Set to BUF4096", Toast.LENGTH_SHORT).show();
                }
                else {
                    Toast.makeText(this, "Set to BUF4096 failed", Toast.LENGTH_SHORT).show();
                }
                break;
            case MENU_ID_BUF6144:
                if (player.debugSetOutBufferBlockSize(6144)){
                    Toast.makeText(this, "Set to BUF6144", Toast.LENGTH_SHORT).show();
                }
                else {
                    Toast.makeText(this, "Set to BUF6144 failed", Toast.LENGTH_SHORT).show();
                }
                break;
            case MENU_ID_BUF8192:
                if (player.debugSetOutBufferBlockSize(8192)){
                    Toast.makeText(this, "Set to BUF8192", Toast.LENGTH_SHORT).show();
                }
                else {
                    Toast.makeText(this, "Set to BUF8192 failed", Toast.LENGTH_SHORT).show();
                }
                break;

            case MENU_ID_MICSR11025:
                if (player.debugSetMicSampleRate(11025)){
                    Toast.makeText(this, "Set to MICSR11025", Toast.LENGTH_SHORT).show();
                }
                else {
                    Toast.makeText(this, "Set to MICSR11025 failed", Toast.LENGTH_SHORT).show();
                }
                break;
            case MENU_ID_MICSR16000:
                if (player.debugSetMicSampleRate(16000)){
                    Toast.makeText(this, "Set to MICSR16000", Toast.LENGTH_SHORT).show();
                }
                else {
                    Toast.makeText(this, "Set to MICSR16000 failed", Toast.LENGTH_SHORT).show();
                }
                break;
            case MENU_ID_MICSR22050:
                if (player.debugSetMicSampleRate(22050)){
                    Toast.makeText(this, "Set to MICSR22050", Toast.LENGTH_SHORT).show();
                }
                else {
                    Toast.makeText(this, "Set to MICSR22050 failed", Toast.LENGTH_SHORT).show();
                }
                break;
            case MENU_ID_MICSR44100:
                if (player.debugSetMicSampleRate(44100)){
                    Toast.makeText(this, "Set to MICSR44100", Toast.LENGTH_SHORT).show();
                }
                else {
                    Toast.makeText(this, "Set to MICSR44100 failed", Toast.LENGTH_SHORT).show();
                }
                break;

            case MENU_ID_MICCH1:
                if (player.debugSetMicCh(1)){
                    Toast.makeText(this, "Set to MICCH1", Toast.LENGTH_SHORT).show();
                }
                else {
                    Toast.makeText(this, "Set to MICCH1 failed", Toast.LENGTH_SHORT).show();
                }
                break;
            case MENU_ID_MICCH2:
                if (player.debugSetMicCh(2)){
                    Toast.makeText(this, "Set to MICCH2", Toast.LENGTH_SHORT).show();
                }
                else {
                    Toast.makeText(this, "Set to MICCH2 failed", Toast.LENGTH_SHORT).show();
                }
                break;

            case MENU_ID_SETENGINESTATE:
                // Toggles by reading the current engine state and setting the opposite.
                if (player.debugGetEngineState()){
                    player.debugSetEngineState(false);
                    Toast.makeText(this, "SetEngineState(false)", Toast.LENGTH_SHORT).show();
                }
                else {
                    player.debugSetEngineState(true);
                    Toast.makeText(this, "SetEngineState(true)", Toast.LENGTH_SHORT).show();
                }
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult (final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null result intent is ignored, so no track changes.
        if (null != data) {
            if (requestCode == 1) {
                // Request 1 loads the music track, shows its title and starts a karaoke track
                // search for it; the search result decides SongTitle2 and the karaoke track.
                final CrMediaTrack musicTrack = new CrMediaTrack();
                musicTrack.initWithMediaUrl(data.getData(), getBaseContext());
                player.setMusicTrack(musicTrack);
                final CrMediaPlayUtility util = new CrMediaPlayUtility();
                ((TextView)findViewById(R.id.SongTitle1)).setText(musicTrack.getTitle());
                util.setListner(new CrMediaPlayUtility.Listner(){
                    @Override
                    public void onSearchKaraokeMediaTracksFinished(final ArrayList<CrMediaTrack> trackList, final boolean isKaraoke, final CrMediaError error) {
                        // Only the first track found is used. When isKaraoke is false (the list holds
                        // originals), the karaoke track and its title are left as they were.
                        if(isKaraoke) {
                            if (trackList.size() > 0) {
                                ((TextView) findViewById(R.id.SongTitle2)).setText(trackList.get(0).getTitle());
                                player.setKaraokeTrack(trackList.get(0));
                            } else {
                                ((TextView) findViewById(R.id.SongTitle2)).setText("カラオケトラック不検出");
                                player.setKaraokeTrack(null);
                            }
                        }
                    }
                });
                // The listener is set before the search starts, so its result has a receiver.
                util.searchKaraokeMediaTracksForMediaTrack(musicTrack, this);
            } else if (requestCode == 2) {
                // Request 2 replaces the karaoke track directly; SongTitle2 is not updated here.
                final CrMediaTrack karaokeTrack = new CrMediaTrack();
                karaokeTrack.initWithMediaUrl(data.getData(), getBaseContext());
                player.setKaraokeTrack(karaokeTrack);
            } else if (requestCode == 3) {
                // Request 3 queues the track through the debug next-track setter and shows its
                // title.
                final CrMediaTrack nextMusicTrack = new CrMediaTrack();
                nextMusicTrack.initWithMediaUrl(data.getData(), getBaseContext());
                player.debugSetNextMusicTrack(nextMusicTrack);
                ((TextView) findViewById(R.id.SongTitle3)).setText(nextMusicTrack.getTitle());
            }
        }
    }
    
	@Override
	public void onPrepareToPlayFinished(final CrMediaError error) {
		final String s;
		if (error == null) {
			s = "onPrepareToPlayFinished()";
		}
		else {
			s = "onPrepareToPlayFinished() error=" + error.toString();
		}
        Log.d("SpMediaPlayDemo", s);
        // The toast is posted to the handler so it shows on the main thread whichever thread
        // delivers the callback.
        handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(SDKTestMainActivity.this, s, Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onPlayStateChanged(final CrMediaPlayer.PlaybackState playbackState, final boolean isEndOfMedia, final CrMediaError error) {
		final String s;
		if (error == null) {
			// isEndOfMedia is printed under the label "natural".
			s = "onPlayStateChanged(state=" + playbackState + ", natural=" + isEndOfMedia + ")";
		}
		else {
			s = "onPlayStateChanged(state=" + playbackState + ", natural=" + isEndOfMedia + ") error=" + error.toString();
		}
		Log.d("SpMediaPlayDemo", s);
        handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(SDKTestMainActivity.this, s, Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onStartFinalizationOfRecording() {
		Log.d("SpMediaPlayDemo", "onStartedFinalizationOfRecording");
	}

	@Override
	public void onRecordingFinished(final CrMediaError error) {
		final String s;
		// Without an error the fixed success text is shown; otherwise the error's own text.
		if (error == null) {
			s = "Recording finished!";
		}
		else {
			s = error.toString();
		}
		Log.d("SpMediaPlayDemo", s);
        handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(SDKTestMainActivity.this, s, Toast.LENGTH_LONG).show();
			}
		});
	}

	
	/**
	 * Runs on the uiTimer thread every 50 ms and only posts a runnable, so all player reads and
	 * view changes happen on the main thread.
	 */
	class MyTimerTask extends TimerTask {

		@Override
		public void run() {
			handler.post(new Runnable() {
	            public void run() {
	            	// Skips work after onStop or onDestroy, or when the player was never built.
	            	if (timerValid && player != null) {

          				String spaces = "||||||||||||||||||||||||||||||||||||||||||||||||| ||||||||||||||||||||";
	            		// maxLen is one less than the string length; a level of 1.0 shows maxLen
	            		// characters and 0.5 about half, the cast truncating toward zero.
	            		int maxLen = spaces.length() - 1;
	            		indicatorMic.setText(spaces.substring(0, (int)(player.getMicIndicatorLevel() * maxLen)));
	            		indicatorMicHold.setText(spaces.substring(0, (int)(player.getMicHoldIndicatorLevel() * maxLen)));
		            	
	            		indicatorMusicL.setText(spaces.substring(0, (int)(player.getMusicIndicatorLevelL() * maxLen)));
		            	indicatorMusicR.setText(spaces.substring(0, (int)(player.getMusicIndicatorLevelR() * maxLen)));

                        {
                            int[] imgs = new int[]{
                                    R.drawable.img1,
                                    R.drawable.img2,
                                    R.drawable.img3,
                                    R.drawable.img4,
                            };
                            ImageView image = (ImageView)findViewById(R.id.imageView1);


                            // imgcount falls by one per tick; once below zero it restarts at
                            // imgtimer and the next image shows, so a change comes every
                            // imgtimer+1 ticks.
                            if (--imgcount < 0)	{
                                imgcount = imgtimer;
                                // Masking with 0x03 keeps the index within 0..3 for the four-entry
                                // array, and the wrap below keeps imgindex itself in that range.
                                image.setImageResource(imgs[imgindex & 0x03]);
                                image.invalidate();
                                if (++imgindex >= 4) {
                                    imgindex = 0;
                                }
                            }
                        }

		            }
	            }
	        });
		}
	}
	
}
