/*
 * Combines a play button, a sound-source label, a playing lamp, an edit-mode caption and a loop
 * switch, all inflated from one layout into a single frame that callers treat as one view. Every
 * constructor runs initialize, which reads the label attribute, looks up the children and wires
 * the loop switch. After that, each tap on the switch flips it, swaps the loop icon and tells the
 * loop listener. Touch, click and drag listeners set on the frame are wrapped so that they receive
 * this frame instead of the inner button, and the touch wrapper also tints the label while it is
 * pressed. Sound id, URI and background id are only stored here for callers to read back, and the
 * mode methods only change which captions and lamp are shown.
 */
package com.dradania.gmixapp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradania.gmixapp.R;

/**
 * 発音部の再生ボタンのViewクラスです。発音ボタン本体と、リピート（ループ）再生のON/OFFボタンが含まれています。
 * 
 */
public class PlaySoundButton extends FrameLayout {
    /**
     * ループ再生 ON/OFF 状態変更を感知するリスナです。
     */
    public interface LoopStateChangeListener {
        /**
         * ループ再生のON/OFF状態が変化したときに呼び出されます。
         * @param aButton 呼び出し元の再生ボタン
         */
        void onLoopStateChange(PlaySoundButton aButton);
    }

    /**
     * Inner button that actually receives clicks and touches; setOnClickListener and
     * setOnTouchListener attach to it, not to the frame.
     */
    private ImageButton mButtonPlay;
    private TextView mTxtSoundSource;
    /**
     * Playing lamp; initialize, setEditMode and setLocationMode set it INVISIBLE, and only
     * setPlaying(true) shows it.
     */
    private ImageView mImgPlaying; 
    private ImageView mImgLoop;

    /**
     * Caption over the button that shows the edit or drag text; it is invisible in play mode.
     */
    private TextView mTxtEditMode;
    /**
     * Loop on/off switch, built in initialize from views of the inflated layout; its isChecked is
     * the loop state this class reports.
     */
    private VerticalSwitchController mPlayModeSw;
    
    /**
     * Sound id, URI and background id are plain stored values. The setters do not play or load
     * anything, except setImageResource, which also applies the background.
     */
    private int mIdSoundSource;
    private Uri mUriSoundSource;
    private int mIdBackground;
    
    /**
     * Single loop listener, replaced on each set; while it is null, loop changes are not reported.
     */
    private LoopStateChangeListener mLoopListener;
    
    //------------------------------------------
    public PlaySoundButton(Context aContext) {
        super(aContext);
        // Each constructor ends in initialize, so every child field is set before any public
        // method can run.
        initialize(aContext, null);
    }

    public PlaySoundButton(Context aContext, AttributeSet aAttrs) {
        super(aContext, aAttrs);
        initialize(aContext, aAttrs);
    }

    public PlaySoundButton(Context aContext, AttributeSet aAttrs, int aDefStyle) {
        super(aContext, aAttrs, aDefStyle);
        initialize(aContext, aAttrs);
    }
     
    //------------------------------------------
    
    /**
     * このボタンの発音ソース表示を設定します。
     * @param aText 設定したい表示テキスト
     */
    public void setSoundSourceName(CharSequence aText) {
        mTxtSoundSource.setText(aText);
    }

    /**
     * このボタンの発音ソース表示を設定します。<br>
     * @param aResId 設定したい表示テキスト
     */
    public void setSoundSourceName(int aResId) {
        mTxtSoundSource.setText(aResId);
    }

    /**
     * このボタンの発音ソース表示を取得します。
     * @return 発音ソース表示
     */
    public CharSequence getSoundSourceName() {
        return mTxtSoundSource.getText();
    }

    /**
     * このボタンの発音内容に対応するリソースIDを設定します。
     * @param aResId 設定したいリソースID
     */
    public void setSoundSourceId(int aResId) {
        mIdSoundSource = aResId;
    }

    /**
     * このボタンの発音内容に対応するリソースIDを取得します。
     * @return リソースID
     */
    public int getSoundSourceId() {
        return mIdSoundSource;
    }

    /**
     * このボタンの発音内容に対応するコンテンツURIを設定します。
     * @param aResUri 設定したいコンテンツURI
     */
    public void setSoundSourceUri(Uri aResUri) {
        mUriSoundSource = aResUri;
    }

    /**
     * このボタンの発音内容に対応するコンテンツURIを取得します。
     * @return コンテンツURI
     */
    public Uri getSoundSourceUri() {
        return mUriSoundSource;
    }

    /**
     * このボタンの再生ボタンに設定する画像リソースIDを設定します。（XMLでの指定のほうが基本）
     * @param aResId 設定したいリソースID
     */
    public void setImageResource(int aResId) {
        mIdBackground = aResId;
        // mIdBackground is kept so that getImageResourceId can return it. A background set only
        // through XML is not recorded there, and the getter then returns 0.
        mButtonPlay.setBackgroundResource(aResId);
    }

    /**
     * このボタンの再生ボタンに設定されている画像リソースIDを取得します。
     * @return リソースID
     */
    public int getImageResourceId() {
        return mIdBackground;
    }
    
    public void setOnLoopStateChangeListener(LoopStateChangeListener aListener) {
        mLoopListener = aListener;
    }

    /**
     * 現在のリピート再生モードがONかOFFかを確認します。
     * @return ON/OFFの状態
     */
    public boolean isLoop() {
        // Falls back to false when no switch controller exists; initialize always creates one, so
        // in practice this is the switch's checked state.
        return (mPlayModeSw != null ? mPlayModeSw.isChecked() : false);

    }

    /**
     * 「リピート再生」モードのON/OFFを設定します。
     * @param aLoop ONにする場合は true, OFF なら false
     */
    public void setLoop(boolean aLoop) {
        setLoop(aLoop, false);
    }
    
    /**
     * 「リピート再生」モードのON/OFFを設定します。
     * @param aLoop ONにする場合は true, OFF なら false
     * @param anim ループ再生ボタンが切り替わるときにアニメーションさせるか？
     */
    public void setLoop(boolean aLoop, boolean anim) {
        // Unlike a tap on the switch, setLoop(boolean) passes anim as false, so changes made from
        // code jump without animation.
        if (aLoop) {
            mPlayModeSw.setChecked(true, anim);
            mImgLoop.setImageResource(R.drawable.play_button_repeat_on);
        } else {
            mPlayModeSw.setChecked(false, anim);
            mImgLoop.setImageResource(R.drawable.play_button_repeat);
        }
        // The listener is called every time, even when aLoop equals the current state; calling
        // setLoop(true) twice while loop is on reports two changes.
        if (mLoopListener != null) {
            mLoopListener.onLoopStateChange(this);
        }
    }

    /**
     * このボタンを編集モードにします。既存のものに関しては、編集用の表示に切り替えられます。
     */
    public void setEditMode() {
        // Edit mode and location mode differ only in the caption text. Both hide the lamp and
        // return the label to its normal colour, which also resets a label left in the pressed
        // tint.
        mTxtEditMode.setText(R.string.text_sounder_edit);
        mTxtEditMode.setVisibility(View.VISIBLE);
        mImgPlaying.setVisibility(View.INVISIBLE);
        mTxtSoundSource.setTextColor(super.getContext().getResources().getColor(R.color.button_sounder_under_button_text_normal));
    }

    /**
     * このボタンをいつもの再生モードにします。<br>
     * 通常は、何もしなくても最初はこのモードです。
     */
    public void setPlayMode() {
        // Only the caption is cleared and hidden. The lamp and the label colour stay as the
        // previous mode set them, so a lamp hidden by edit mode stays off until setPlaying(true).
        mTxtEditMode.setText("");
        mTxtEditMode.setVisibility(View.INVISIBLE);
    }

    /**
     * このボタンを位置移動モードにします。既存のものに関しては、ドラッグなどで移動させるための表示に切り替えられます。
     */
    public void setLocationMode() {
        mTxtEditMode.setText(R.string.text_sounder_drag);
        mTxtEditMode.setVisibility(View.VISIBLE);
        mImgPlaying.setVisibility(View.INVISIBLE);
        mTxtSoundSource.setTextColor(super.getContext().getResources().getColor(R.color.button_sounder_under_button_text_normal));
    }

    /**
     * このボタンの各部品の表示状態を設定します。
     * @param aVisibility 表示状態（View.VISIBLE など）
     */
    public void setPlayButtonVisibility(int aVisibility){
        // The playing lamp is not in this list, so its visibility stays under setPlaying. The
        // caption is forced to aVisibility even in play mode, so VISIBLE here shows it with
        // whatever text it last held, which is empty after setPlayMode.
        mButtonPlay.setVisibility(aVisibility);
        mTxtSoundSource.setVisibility(aVisibility);
        mPlayModeSw.setVisibility(aVisibility);
        mImgLoop.setVisibility(aVisibility);
        mTxtEditMode.setVisibility(aVisibility);
    }

    /**
     * 発音ランプの点灯状態を設定します。
     * @param aPlay 点灯するなら true
     */
    public void setPlaying(boolean aPlay) {
        if (aPlay) {
            mImgPlaying.setVisibility(View.VISIBLE);
        } else {
            mImgPlaying.setVisibility(View.INVISIBLE);
        }
    }
    
    //------------------------------------------
    // （内部）初期化、設定反映など

    private void initialize(Context aContext, AttributeSet aAttrs) {
        //XML定義からのロード
        TypedArray attrArray = aContext.obtainStyledAttributes(aAttrs, R.styleable.PlaySoundButton);
        //自分自身を画面に表示させる
        inflate(aContext, R.layout.button_playsound, this);
        
        //View探索
        mButtonPlay = (ImageButton) findViewById(R.id.btn_sounder_playsound_playbutton);
        // The styled attributes are read before inflation and held until the recycle at the end;
        // the label is the only attribute used.
        mTxtSoundSource = (TextView) findViewById(R.id.txt_sounder_playsound_soundsource);
        // getText returns null when the label is absent, which leaves it empty.
        mTxtSoundSource.setText(attrArray.getText(R.styleable.PlaySoundButton_label));

        mTxtEditMode = (TextView) findViewById(R.id.txt_sounder_playsound_editmode);
        // Caption and lamp start INVISIBLE, which makes play mode the initial state without a call
        // to setPlayMode.
        mTxtEditMode.setVisibility(View.INVISIBLE);

        mImgPlaying = (ImageView) findViewById(R.id.img_sounder_playsound_playinglight);
        mImgPlaying.setVisibility(View.INVISIBLE);

        mImgLoop = (ImageView) findViewById(R.id.img_sounder_playsound_repeat);
        // The switch controller is given several views of the repeat-switch area; the cast needs
        // the layout's vprog view to be a VerticalProgressBody.
        mPlayModeSw = new VerticalSwitchController(
                findViewById(R.id.layout_sounder_playsound_repeat_sw),
                findViewById(R.id.img_sounder_playsound_repeat_sw_back),
                (VerticalProgressBody) findViewById(R.id.vprog_sounder_playsound_repeat_sw),
                findViewById(R.id.img_sounder_playsound_repeat_sw_bottom),
                findViewById(R.id.img_sounder_playsound_repeat_sw_thumb)
                );        
        mPlayModeSw.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap toggles the state with animation. Both branches notify the listener after
                // the icon is swapped, so the listener can read the new state through isLoop.
                boolean state = mPlayModeSw.isChecked() ? false : true;
                mPlayModeSw.setChecked(state, true);
                if (state) {
                    mImgLoop.setImageResource(R.drawable.play_button_repeat_on);
                    if (mLoopListener != null) {
                        mLoopListener.onLoopStateChange(PlaySoundButton.this);
                    }
                } else {
                    mImgLoop.setImageResource(R.drawable.play_button_repeat);
                    if (mLoopListener != null) {
                        mLoopListener.onLoopStateChange(PlaySoundButton.this);
                    }
                }
            }
        });
        
        // The TypedArray must be recycled once the label has been read; nothing uses attrArray
        // after this.
        attrArray.recycle();
    }

    //------------------------------------------
    
    /**
     * ボタンのタッチイベントを受け取りたい場合に設定します。
     */
    @Override
    public void setOnTouchListener(final OnTouchListener aListener) {
        // The wrapper is installed on the inner play button, so touches on the label or the loop
        // switch do not reach aListener.
        final Context context = super.getContext();
        mButtonPlay.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View aView, MotionEvent aEvent) {
                switch (aEvent.getAction()){
                case MotionEvent.ACTION_DOWN:
                    // A down tints the label as pressed. An up, or a move whose point falls
                    // outside this frame's visible rectangle, restores the normal colour: for a
                    // frame visible over 0..120 wide, a move at x = 130 restores it, while one at
                    // x = 60 leaves it pressed.
                    mTxtSoundSource.setTextColor(context.getResources().getColor(R.color.button_sounder_under_button_text_pressed));
                    break;
                case MotionEvent.ACTION_UP:
                    mTxtSoundSource.setTextColor(context.getResources().getColor(R.color.button_sounder_under_button_text_normal));
                    break;
                case MotionEvent.ACTION_MOVE:
                    Rect rect = new Rect();
                    PlaySoundButton.this.getLocalVisibleRect(rect);
                    if (!rect.contains((int)aEvent.getX(), (int)aEvent.getY())) {
                        mTxtSoundSource.setTextColor(context.getResources().getColor(R.color.button_sounder_under_button_text_normal));
                    }
                    break;
                }
                // The caller's result is returned unchanged, and the caller sees this frame, not
                // the inner ImageButton, as the view. aListener is called on every event, so it
                // must not be null.
                return aListener.onTouch(PlaySoundButton.this, aEvent);
            }
        });
    }
    
    @Override
    public void setOnClickListener(final OnClickListener aListener) {
        // Clicks come from the inner button but are reported with this frame as the source, so
        // callers can tell buttons apart by the PlaySoundButton instance.
        mButtonPlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View aView) {
                aListener.onClick(PlaySoundButton.this);
            }
        });
    }

    /**
     * ボタンのドラッグイベントを受け取りたい場合に設定します。
     */
    @Override
    public void setOnDragListener(final OnDragListener aListener) {
        // Unlike touch and click, drag events are received by the frame itself; the wrapper only
        // passes this as the view.
        super.setOnDragListener(new OnDragListener() {
            @Override
            public boolean onDrag(View aView, DragEvent aEvent) {
                return aListener.onDrag(PlaySoundButton.this, aEvent);
            }
        });
    }
    
    /**
     * 計測用処理です。このボタン自身の大きさを設定し、子Viewも同じ大きさで計測します。
     */
    @Override
    protected void onMeasure(int aWidthMeasureSpec, int aHeightMeasureSpec) {
        // super.onMeasure measures the children once. The frame's own size is then taken from the
        // spec and the suggested minimum, and every child is measured again at exactly that size
        // so that it fills the frame.
        super.onMeasure(aWidthMeasureSpec, aHeightMeasureSpec);

        // resolveSize returns the spec size for EXACTLY; for AT_MOST it returns the suggested
        // minimum capped by the spec. With EXACTLY specs of 120 by 150, every child below is
        // measured at exactly 120 by 150.
        int width = resolveSize(getSuggestedMinimumWidth(), aWidthMeasureSpec);
        int height = resolveSize(getSuggestedMinimumHeight(), aHeightMeasureSpec);
        
        setMeasuredDimension(width, height);
        
        int childCount = getChildCount();
        int cellWidth = getMeasuredWidth();
        int cellHeight = getMeasuredHeight();
        
        for(int index=0; index<childCount; index++) {
            View child = getChildAt(index);
            int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
                    cellWidth, 
                    MeasureSpec.EXACTLY);
            
            int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
                    cellHeight,
                    MeasureSpec.EXACTLY);
            
            child.measure(childWidthMeasureSpec, childHeightMeasureSpec);            
        }
    }
}
