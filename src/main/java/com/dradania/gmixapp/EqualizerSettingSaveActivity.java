/*
 * Lists saved equalizer slots and lets the user store the current equalizer and reverb types into
 * one of them. onCreate fills dataList with one label per stored slot, starting from slot 1. The
 * adapter always shows five rows, numbering each as position plus one. Tapping a row maps it to
 * slot position + 1. When either current type is at or above its custom threshold, a
 * NameAlertDialog asks for a name, and the activity, as its OnNameSetListener, saves in onNameSet;
 * otherwise the slot is written at once. Both paths end in showSavedAlertDialog, whose OK button
 * closes the screen.
 */
package com.dradania.gmixapp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dradania.gmixapp.music.GMixMusicPlayer;
import com.dradania.gmixapp.view.NameAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Suppresses the lint warning for String.format used without an explicit Locale when preset labels
 * are built.
 */
@SuppressLint("DefaultLocale")
public class EqualizerSettingSaveActivity extends GMixActivity
                                               implements NameAlertDialog.OnNameSetListener {
    /**
     * Labels for stored slots 1 upward, where list index i - 1 holds slot i; it may hold fewer
     * entries than the five rows the adapter shows.
     */
    protected List<String> dataList = new ArrayList<String>();
    protected EqualizerSettingAdapter adapter;
    protected ListView listView;

    private Button mBackButton;

    private final View.OnClickListener mBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equalizer_setting_save);

        mBackButton = (Button)findViewById(R.id.button_equalizer_setting_back);
        listView = (ListView)findViewById(R.id.setting_list);
        adapter =  new EqualizerSettingAdapter();
        listView.setAdapter(adapter);
        // Slot 0 is skipped, so a setting count of 4 yields labels for slots 1, 2 and 3 at list
        // indexes 0, 1 and 2.
        for(int i = 1; i < getSettings().getEqualizerSettingCount(); i++) {
            int eq = getSettings().getEqualizerSettingEqualizer(i);
            String str;

            // Equalizer values at or above EQUALIZER_TYPE_CUSTOM are custom entries, and the
            // offset from that constant picks the custom name; for example, CUSTOM + 2 reads
            // custom name 2.
            if (eq >= GMixMusicPlayer.EQUALIZER_TYPE_CUSTOM) {
                /* custom effect setting */
                str = getSettings().getEqualizerCustomName(eq - GMixMusicPlayer.EQUALIZER_TYPE_CUSTOM);
            } else {
                /* preset effect setting */
                str = String.format("%s + %s",
                                    getEqPresetName(eq),
                                    getReverbPresetName(getSettings().getEqualizerSettingReverb(i)));

            }
            dataList.add(str);
        }
    }

    protected void onResume() {
        super.onResume();

        // Listeners are attached here rather than in onCreate because disableUi clears them before
        // any navigation, so reattaching on resume makes the screen respond again after returning.
        mBackButton.setOnClickListener(mBackClickListener);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if(position <= dataList.size()) {
                    // Row positions are zero-based while slots start at 1, so row 0 saves into
                    // slot 1, matching how onCreate filled dataList.
                    int idx = position + 1;

                    /* check equalizer settings */
                    if(getSettings().getEqualizerType() >= GMixMusicPlayer.EQUALIZER_TYPE_CUSTOM || getSettings().getReverbType() >= GMixMusicPlayer.REVERB_TYPE_CUSTOM) {
                        /* show dialog  */
                        NameAlertDialog nameAlert = new NameAlertDialog();
                        // The slot number is carried in the fragment tag; for example, row 2 gives
                        // "Save_3".
                        nameAlert.show(getFragmentManager(), "Save_" + idx);
                    } else {
                        /* update equalizer settings */
                        getSettings().setEqualizerSetting(idx,
                                                 getSettings().getEqualizerType(),
                                                 getSettings().getReverbType(),null);

                        /* show completed dialog  */
                        showSavedAlertDialog(idx);
                    }

                }
            }
        });
    }

    /**
     * Detaches the back button and list listeners so no further taps act while another screen
     * starts or this one closes. GMixActivity calls it from each of its navigation overrides.
     */
    protected void disableUi() {
        mBackButton.setOnClickListener(null);
        listView.setOnItemClickListener(null);
    }

    /**
     * Maps a preset equalizer value to its display name by array position; for example, 2 gives
     * "Rock". Only values 0 to 14 have names.
     */
    private String getEqPresetName(int idx) {
        String[] name = {"Off","Pop","Rock","Country","R&B","Hip Hop","Dance",
                         "Classic","Jazz","Headphones","Speakers","Bass Boost","Loudness","Vocal Boost","Vocal Reduce"
        };
        return name[idx];
    }

    /**
     * Same lookup for reverb presets; for example, 4 gives "Open-air". Only values 0 to 6 have
     * names.
     */
    private String getReverbPresetName(int idx) {
        String[] name = {"Off","Indoor","Indoor+","Indoor++","Open-air","Open-air+","Open-air++"};
        return name[idx];
    }

    /**
     * Shows the completion message, and idx does not appear in it. Pressing OK cancels the dialog
     * and then goes back, closing this screen after the save.
     */
    public void showSavedAlertDialog(int idx) {
        new AlertDialog.Builder(this)
                .setTitle("")
                .setMessage(getString(R.string.eqsf_setting_completed))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.common_ok),
                                   new DialogInterface.OnClickListener() {
                                       public void onClick(DialogInterface dialog, int id) {
                                           dialog.cancel();
                                           /* close eq save activity */
                                           onBackPressed();
                                       }
                                   })
                .show();
    }

    /**
     * Receives the entered name for a custom save and stores the current equalizer and reverb
     * types under it in slot idx. It then shows the same completion dialog as the preset path.
     */
    @Override
    public void onNameSet(int idx, String name) {
        /* update equalizer settings */
        getSettings().setEqualizerSetting(idx,
                                 getSettings().getEqualizerType(),
                                 getSettings().getReverbType(),name);

        /* show completed dialog  */
        showSavedAlertDialog(idx);
    }

    /**
     * Backs the list with a fixed five rows, however many labels dataList holds.
     */
    @SuppressLint("InflateParams")
    protected class EqualizerSettingAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return 5;
        }

        @Override
        public Object getItem(int position) {
            // Rows past the end of dataList have no label and return null, which getView renders
            // as a dashed placeholder.
            if (position < dataList.size()) {
                return dataList.get(position);
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView when the ListView supplies one and inflates the row layout only
            // otherwise.
            View v = convertView;
            if (v == null) {
                LayoutInflater vi
                        = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.elem_equalizer_setting_list, null);
            }

            TextView fileInfo = (TextView)v.findViewById(R.id.setting_name);
            if (fileInfo != null) {
                String setting = (String) getItem(position);
                if (setting != null) {
                    // Row text is the one-based slot number followed by the label; for example,
                    // position 0 with "Pop + Off" shows "1 Pop + Off".
                    fileInfo.setText(position+1 + " " + setting);
                } else {
                    fileInfo.setText((position+1) + " -------");
                }
                if (position <= dataList.size()) {
                    fileInfo.setTextColor(getResources().getColor(R.color.eq_setting_list_text));
                } else {
                    fileInfo.setTextColor(getResources().getColor(R.color.eq_setting_list_text_disabled));
                }
            }
            return v;
        }
    }
}
