/*
 * Builds a grid of twenty toggle buttons, fourteen equalizer presets and six reverb presets, and
 * keeps them in step with the activity's Settings. onCreateView inflates the layout, and
 * addSubViews creates the rows and buttons through addPresetRow. onResume then fetches Settings,
 * and updateView activates the buttons that match the stored equalizer and reverb types. Each tap
 * runs onClick, which toggles the tapped button, clears the rest of its group and writes the state
 * of both groups back to Settings. At most one button per group stays active, and a group with
 * none active is stored as its OFF type.
 */
package com.dradania.gmixapp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dradania.gmixapp.music.GMixMusicPlayer;

/**
 * EQ프리셋 fragment
 */
public class EqualizerPresetFragment extends GMixFragment implements View.OnClickListener {
	private static final String CATEGORY = "EQUALIZER_PRESET";

	// 프리셋 버튼 개수
	private static final int EQ_PRESET_MAX = 14;
	/**
	 * Button indices 0 to 13 are equalizer presets and 14 to 19 are reverb presets; tags, names
	 * and settings types all follow this split.
	 */
	private static final int REVERB_PRESET_MAX = 6;

	// 뷰
	private FrameLayout mView;
	/**
	 * Rows 0 to 2 hold the category presets, rows 3 and 4 the preference presets, and rows 5 and 6
	 * the two sound field rows.
	 */
	private LinearLayout mPresetRow[] = new LinearLayout[7];
	private Button mPresetButton[] = new Button[EQ_PRESET_MAX + REVERB_PRESET_MAX];
	private int mViewWidth;

	// 설정값
	private Settings mSettings;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = (FrameLayout)inflater.inflate(R.layout.fragment_equalizer_preset, container, false);
		LogUtil.i(CATEGORY, "onCreateView w=" + mView.getWidth() + " h=" + mView.getHeight());
		addSubViews();
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LogUtil.i(CATEGORY, "onActivityCreated w=" + mView.getWidth() + " h=" + mView.getHeight());
	}

	@Override
	public void onResume() {
		super.onResume();

		// Settings must be fetched here before updateView, and onClick also reads this field, so
		// taps rely on onResume having run.
		mSettings = getGMixActivity().getSettings();
		mViewWidth = 0;

		LogUtil.i(CATEGORY, "onResume w=" + mView.getWidth() + " h=" + mView.getHeight());

		updateView();
	}

	@Override
	public void onPause() {
		super.onPause();
		LogUtil.i(CATEGORY, "onPause");
	}

	@Override
	public void disableUi() {
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		LogUtil.i(CATEGORY, "onViewCreated w=" + mView.getWidth() + " h=" + mView.getHeight());
	}

	/**
	 * View更新
	 */
	public void updateView() {
		LogUtil.i(CATEGORY, "updateView");

		// Stored types are one-based, so equalizer type 3 activates button index 2; a type with no
		// matching index leaves every equalizer button off.
		int idx = mSettings.getEqualizerType() - 1;
		for (int i = 0; i < EQ_PRESET_MAX; ++i) {
			mPresetButton[i].setActivated(i == idx);
		}

		idx = mSettings.getReverbType() - 1;
		// Reverb buttons follow the fourteen equalizer buttons, so reverb type 2 maps to index 1 +
		// 14 = 15.
		idx += EQ_PRESET_MAX;
		for (int i = EQ_PRESET_MAX; i < EQ_PRESET_MAX + REVERB_PRESET_MAX; ++i) {
			mPresetButton[i].setActivated(i == idx);
		}
	}

	/**
	 * プリセットボタンlistアイテムを追加
	 */
	private void addSubViews() {
		Activity activity = getGMixActivity();
		if (activity != null) {
			Display display = activity.getWindowManager().getDefaultDisplay();
			Point size = new Point();

			// 画面幅を取得
			display.getSize(size);
			mViewWidth = size.x;

			// EQカテゴリボタンを組み立て
			for (int row = 0; row < 3; ++row) {
				// Row 0 gets indices 0 to 2, row 1 gets 3 to 5, and row 2 gets only two buttons,
				// indices 6 and 7.
				addPresetRow(row, (row == 2) ? 2 : 3, row * 3, R.drawable.button_eq_preset_category, R.color.eq_preset_category_button_text);
			}
			// EQユーザーボタンを組み立て
			for (int row = 0; row < 2; ++row) {
				// Rows 3 and 4 start at 8 and 11, covering indices 8 to 13.
				addPresetRow(row + 3, 3, row * 3 + 8, R.drawable.button_eq_preset_preference, R.color.eq_preset_preference_button_text);
			}
			// 空間設定ボタンを組み立て
			for (int row = 0; row <= 1; ++row) {
				// Rows 5 and 6 start at 14 and 17, covering the reverb indices 14 to 19.
				addPresetRow(row + 5, 3, row * 3 + 14, R.drawable.button_eq_preset_sound_field, R.color.eq_preset_sound_field_button_text);
			}
		}
	}

	public static float getDisplayScale(Context context) {
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		// scaledDensity is the display density multiplied by the user's font size preference.
		return dm.scaledDensity;
	}

	/**
	 * プリセットボタン列を追加
	 */
	private void addPresetRow(int row, int cnt, int idx, int bgRes, int textColorRes) {
		LinearLayout rootLayout = null;

		// Rows 0 to 4 are created here and added with equal weight to their parent layout, while
		// rows 5 and 6 reuse rows that already exist in the inflated layout.
		if (0 <= row && row <= 4) {
			// ボタン行登録
			if (0 <= row && row <= 2) {
				// カテゴリ選択
				rootLayout = (LinearLayout)mView.findViewById(R.id.categoryLayout);
			} else 	if (3 <= row && row <= 4) {
				// ユーザー選択
				rootLayout = (LinearLayout)mView.findViewById(R.id.preferenceLayout);
			}
			mPresetRow[row] = new LinearLayout(getGMixActivity());
			mPresetRow[row].setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams layoutParams =
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
			layoutParams.weight = 1.0f;
			rootLayout.addView(mPresetRow[row], layoutParams);
		} else if (5 <= row && row <= 6) {
			// 空間設定行取得
			if (row == 5) {
				mPresetRow[row] = (LinearLayout)mView.findViewById(R.id.indoorLayout);
			} else if (row == 6) {
				mPresetRow[row] = (LinearLayout)mView.findViewById(R.id.openAirLayout);
			}
		}
		LinearLayout.LayoutParams borderLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
		borderLayoutParams.weight = 20.0f;

		LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
		// Each row alternates frame views of weight 20 with buttons of weight 202, starting and
		// ending with a frame.
		buttonLayoutParams.weight = 202.0f;
		buttonLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;

		// ボタンを追加
		Button border;
		for (int i = 0; i < cnt; ++i) {
			// ボーダーボタン
			border = new Button(getGMixActivity());
			border.setBackgroundResource(R.drawable.eq_preset_frame);
			mPresetRow[row].addView(border, borderLayoutParams);

			// プリセットボタン
			mPresetButton[idx + i] = new Button(getGMixActivity());
			mPresetButton[idx + i].setText(getPresetName(idx + i));
			// Converts 15 dp to whole pixels with rounding, e.g. density 2.0 gives (int)30.5 = 30
			// px. Using density rather than scaledDensity ignores the user's font scale.
			int px = (int)(15.0f * getResources().getDisplayMetrics().density + 0.5f);
			mPresetButton[idx + i].setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
			mPresetButton[idx + i].setGravity(Gravity.CENTER);
			mPresetButton[idx + i].setPadding(0, 0, 0, 24);
			mPresetButton[idx + i].setBackgroundResource(bgRes);
			mPresetButton[idx + i].setTextColor(getGMixActivity().getResources().getColorStateList(textColorRes));
			// The tag carries the global button index, which onClick reads back to find the group
			// and the type.
			mPresetButton[idx + i].setTag(idx + i);
			mPresetButton[idx + i].setOnClickListener(this);
			mPresetRow[row].addView(mPresetButton[idx + i], buttonLayoutParams);
		}
		border = new Button(getGMixActivity());
		border.setBackgroundResource(R.drawable.eq_preset_frame);
		mPresetRow[row].addView(border, borderLayoutParams);

		if (row == 2) {
			// 他の行と幅を合わせるようにダミーのLayoutを追加
			LinearLayout.LayoutParams spaceLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
			// A three-button row weighs 4×20 + 3×202 = 686 and the two-button row 3×20 + 2×202 =
			// 464, so 222 fills the gap and keeps the button widths equal.
			spaceLayoutParams.weight = 222.0f;
			LinearLayout space = new LinearLayout(getGMixActivity());
			space.setOrientation(LinearLayout.HORIZONTAL);
			mPresetRow[row].addView(space, spaceLayoutParams);
		}
	}

	private String getPresetName(int idx) {
		String[] name = {
				"Pop",          "Rock",         "Country",      "R&B",          "Hip Hop",          "Dance",    "Classic",
				"Jazz",         "Headphones",   "Speakers",     "Bass Boost",       "Loudness",     "Vocal Boost",  "Vocal Reduce",
				"Live",			"Live+",		"Live++",		"Live",				"Live+",        "Live++"
		};
		// Indices 14 to 16 and 17 to 19 share the labels Live, Live+ and Live++ for the two sound
		// field rows.
		return name[idx];
	}

	/**
	 * プリセットボタンタップイベント
	 */
	@Override
	public void onClick(View view) {
		boolean off;

		// ボタン押下時に押下前の状態を記憶、ボタンの状態を反転
		Button button = (Button)view;
		// A button that was already active is being switched off, so the type written below
		// becomes OFF instead of its index.
		off = button.isActivated();
		button.setActivated(!button.isActivated());

		boolean isEqualizerButton;
		int idx =  (Integer)button.getTag();
		// Button index 5 becomes equalizer type 6, and reverb index 15 becomes reverb type 15 − 14
		// + 1 = 2.
		if (idx < EQ_PRESET_MAX) {
			isEqualizerButton = true;
		} else {
			isEqualizerButton = false;
		}

		// EQ設定更新
		if (isEqualizerButton) {
			// EQカテゴリ選択
			mSettings.setEqualizerType(off ? GMixMusicPlayer.EQUALIZER_TYPE_OFF : idx + 1);

			// 最後に選択されたEQプリセット記憶
			mSettings.setLastPresetEqualizerType(off ? GMixMusicPlayer.EQUALIZER_TYPE_OFF : idx + 1);

			// 他のEQボタンをOFF
			for (int i = 0; i < EQ_PRESET_MAX; ++i) {
				// Clearing every other button in the group keeps at most one active, since a new
				// choice replaces the old one.
				if (i != idx) {
					mPresetButton[i].setActivated(false);
				}
			}
		} else {
			// 空間選択
			mSettings.setReverbType(off ? GMixMusicPlayer.REVERB_TYPE_OFF : idx - EQ_PRESET_MAX + 1);

			// 最後に選択されたEQプリセット記憶
			mSettings.setLastPresetReverbType(off ? GMixMusicPlayer.REVERB_TYPE_OFF : idx - EQ_PRESET_MAX + 1);

			// 他の空間ボタンをOFF
			for (int i = EQ_PRESET_MAX; i < EQ_PRESET_MAX + REVERB_PRESET_MAX; ++i) {
				if (i != idx) {
					mPresetButton[i].setActivated(false);
				}
			}
		}

		// 逆側のボタンの選択状態を設定に反映
		int otherBtnIdx = (isEqualizerButton)  ? EQ_PRESET_MAX : 0;
		// The other group's settings are rebuilt from its buttons' activated state by scanning for
		// the first active one.
		int otherBtnIdxMax = (isEqualizerButton)  ? (EQ_PRESET_MAX + REVERB_PRESET_MAX) : EQ_PRESET_MAX;
		boolean otherBtnIsActived = false;
		for (; otherBtnIdx < otherBtnIdxMax; ++otherBtnIdx) {
			if (mPresetButton[otherBtnIdx].isActivated()) {
				otherBtnIsActived = true;
				break;
			}
		}

		if (isEqualizerButton) {
			// If the scan found nothing, otherBtnIdx equals the upper bound and this index is
			// meaningless, but the OFF branch below is taken. Example: reverb button 16 active
			// gives 16 − 14 + 1 = 3.
			int index = otherBtnIdx - EQ_PRESET_MAX + 1;
			// 空間選択
			mSettings.setReverbType(!otherBtnIsActived ? GMixMusicPlayer.REVERB_TYPE_OFF : index);

			// 最後に選択されたEQプリセット記憶
			mSettings.setLastPresetReverbType(otherBtnIsActived ? index : GMixMusicPlayer.REVERB_TYPE_OFF);
		} else {
			// Equalizer buttons start at 0, so active button 4 gives equalizer type 5.
			int index = otherBtnIdx + 1;
			// EQカテゴリ選択
			mSettings.setEqualizerType(!otherBtnIsActived ? GMixMusicPlayer.EQUALIZER_TYPE_OFF : index);

			// 最後に選択されたEQプリセット記憶
			mSettings.setLastPresetEqualizerType(otherBtnIsActived ? index : GMixMusicPlayer.EQUALIZER_TYPE_OFF);
		}

		LogUtil.i(CATEGORY, "tag=" + button.getTag());
	}
}
