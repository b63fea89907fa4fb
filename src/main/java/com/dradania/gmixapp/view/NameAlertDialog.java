/*
 * Asks the user for a name for an equalizer preset slot and hands the confirmed text to the
 * attached activity through OnNameSetListener. The fragment tag selects both the action and the
 * slot. Save prefills the slot's existing custom name or a default, and Rename prefills the custom
 * name. The OK button is enabled only while the text is non-empty and accepted by
 * GBA400Util.checkDisplayString; tapping it passes the slot index and the text to the listener.
 */
package com.dradania.gmixapp.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

import com.dradania.gmixapp.GMixActivity;
import com.dradania.gmixapp.R;
import com.dradania.gmixapp.Settings;
import com.dradania.gmixapp.music.GMixMusicPlayer;
import com.dradania.musiccontrol.GBA400Util;

public class NameAlertDialog extends DialogFragment implements TextWatcher {

    private OnNameSetListener mListener;
    private Dialog mDialog;
    private EditText mEditText;
    private Settings mSettings;
    /**
     * Slot index taken from the number after the underscore in the fragment tag.
     */
    private int mIndex;

    public static interface OnNameSetListener {
        public void onNameSet(int index, String name);
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        // アタッチされたActivityがOnNameSetListenerを実装しているかをチェック
        try {
            // Attaching to an activity that does not implement the interface fails here with a
            // ClassCastException naming the activity.
            this.mListener = (OnNameSetListener) activity;
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnNameSetListener");
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        this.mDialog = new Dialog(this.getActivity());

        // The tag must have the form action_number; for example "Save_3" splits into Save and 3. A
        // tag with any other action leaves the field empty.
        final String[] tag = this.getTag().split("_", 0);

        this.mSettings = ((GMixActivity) this.getActivity()).getSettings();
        this.mIndex = Integer.parseInt(tag[1]);

        final Resources res = this.getResources();
        final String title = res.getString(R.string.eqsf_name_alert_dialog_title);
        String name = "";

        if (tag[0].equals("Save")) { // ネームセット
            // A slot that already holds a custom equalizer shows that preset's name, found by
            // subtracting EQUALIZER_TYPE_CUSTOM from its equalizer id. Otherwise the default is
            // "Custom" plus the index, for example "Custom3".
            if (this.mSettings.isEqualizerCustom(this.mIndex)) {
                final int id = this.mSettings.getEqualizerSettingEqualizer(this.mIndex);
                name = this.mSettings.getEqualizerCustomName(id - GMixMusicPlayer.EQUALIZER_TYPE_CUSTOM);
            } else {
                name = "Custom" + this.mIndex;
            }
        } else if (tag[0].equals("Rename")) {
            final int id = this.mSettings.getEqualizerSettingEqualizer(this.mIndex);
            name = this.mSettings.getEqualizerCustomName(id - GMixMusicPlayer.EQUALIZER_TYPE_CUSTOM);
        }
        this.mEditText = new EditText(this.getActivity());
        this.mEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        this.mEditText.setMaxLines(1);
        this.mEditText.setLines(1);
        this.mEditText.setText(name);
        // The watcher is added only after setText, so the prefilled text does not trigger
        // afterTextChanged. At that point mDialog is still the plain Dialog, which the watcher
        // would cast to AlertDialog.
        this.mEditText.addTextChangedListener(this);
        // 文字入力して、表示可能文字は受け付け、表示不能文字は変換不可
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());

        // alertdialoglbulder
        builder.setIcon(android.R.drawable.ic_dialog_info).setTitle(title).setMessage(res.getString(R.string.eqsf_name_alert_dialog_detail)).setView(this.mEditText)
                .setPositiveButton("キャンセル", new DialogInterface.OnClickListener() {

                    // The cancel-labelled button is registered as the positive one and does
                    // nothing beyond the dialog's own dismissal. OK is registered as the negative
                    // one, which is why BUTTON_NEGATIVE is looked up afterwards.
                    @Override
                    public void onClick(final DialogInterface dialog, final int whichButton) {
                    }
                }).setNegativeButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int whichButton) {
                        final SpannableStringBuilder sp = (SpannableStringBuilder) NameAlertDialog.this.mEditText.getText();
                        final String name = sp.toString();
                        NameAlertDialog.this.mListener.onNameSet(NameAlertDialog.this.mIndex, name);
                    }
                });

        this.mDialog = builder.create();

        // getButton can return null before the dialog's views exist, hence the check. This initial
        // rule only tests for non-empty text; the watcher applies the full rule on each edit.
        final Button okButton = ((AlertDialog) this.mDialog).getButton(DialogInterface.BUTTON_NEGATIVE);
        if (okButton != null) {
            // 文字がない時はokボタン押せない
            okButton.setEnabled(this.mEditText.getText().length() >= 1);
        }
        return this.mDialog;
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
    }

    @Override
    public void afterTextChanged(final Editable s) {
        // The cast is valid because mDialog now holds the AlertDialog built in onCreateDialog.
        final Button okButton = ((AlertDialog) this.mDialog).getButton(DialogInterface.BUTTON_NEGATIVE);
        if (okButton != null) {
            if (this.canTextDisplayOnWatch(s.toString())) {
                okButton.setEnabled(true);
            } else {
                okButton.setEnabled(false);
            }
        }

    }

    /**
     * 時計に表示可能な文字列かどうかを調べる.
     * @param text 調べる文字列
     * @return 空でなく表示可能ならtrue
     */
    public boolean canTextDisplayOnWatch(final String text) {

        // An empty string returns false without calling checkDisplayString.
        return text.length() > 0 && GBA400Util.checkDisplayString(text);
    }

}
