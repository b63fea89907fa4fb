/*
 * Shows the button settings screen: a description built from three string resources and rendered
 * as HTML, a back button, and a button that opens RotarySwSettingsActivity. Listeners are attached
 * in onResume and removed in disableUi.
 */
package com.dradania.gmixapp;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ButtonSettingsActivity extends GMixActivity {
    private Button mBackButton;
    private Button mRotarySwSettingButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_button_settings);
        // Set before anything else, so a caller that started this activity for a result receives
        // RESULT_OK when it finishes.
        setResult(RESULT_OK);

        TextView rotaryDescription = (TextView) findViewById(R.id.text_button_settings_rotary_description);
        String descHead = getString(R.string.button_settings_rotary_description_head);
        String descMiddle = getString(R.string.button_settings_rotary_description_middle);
        String descTail = getString(R.string.button_settings_rotary_description_tail);

        String desc = descHead + descMiddle + descTail;
        // The three parts are joined first and parsed as one HTML string, so a tag may open in one
        // part and close in another.
        rotaryDescription.setText(Html.fromHtml(desc));
        mBackButton = (Button) findViewById(R.id.button_button_settings_back);
        mRotarySwSettingButton = (Button) findViewById(R.id.button_button_settings_rotary_sw);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // New listener objects are created on every resume, and each one replaces the listener
        // that disableUi cleared.
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mRotarySwSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), RotarySwSettingsActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void disableUi() {
        mBackButton.setOnClickListener(null);
        mRotarySwSettingButton.setOnClickListener(null);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applies the stay and slide_out animations in place of the default transition as the
        // activity finishes.
        overridePendingTransition(R.anim.stay, R.anim.slide_out);
    }
}
