/*
 * Shows the saved equalizer settings as a fixed list of five numbered slots and lets the user
 * apply, delete, reorder or rename them. loadDataList copies the settings entries into dataList as
 * display names, and the inner adapter draws each slot from that list. The adapter draws edit
 * controls according to mEditing and the row marked in mDeletingPos. Each change made through
 * Settings is followed by loadDataList and notifyDataSetChanged so the rows are redrawn. List
 * position p always refers to settings index p + 1.
 */
package com.dradania.gmixapp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dradania.gmixapp.music.GMixMusicPlayer;
import com.dradania.gmixapp.view.NameAlertDialog;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("DefaultLocale")
public class EqualizerSettingListActivity extends GMixActivity implements NameAlertDialog.OnNameSetListener {
	/**
	 * データアダプタ
	 */
	protected class EqualizerSettingAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Five rows are always shown, whatever the size of dataList; slots past its end are
			// drawn as empty placeholders.
			return 5;
		}

		@Override
		public Object getItem(int position) {
			return (position < dataList.size()) ? dataList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;

			// Rows are recycled, which is why every control below has its visibility set in both
			// branches.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.elem_equalizer_setting_list, null);
			}

			// 編集ボタン登録
			final Button delete = (Button)v.findViewById(R.id.list_delete_button);
			final FrameLayout move = (FrameLayout)v.findViewById(R.id.list_move_button);
			final Button clear = (Button)v.findViewById(R.id.list_clear_button);

			/**
			 * 位置
			 */
			final int pos = position;

			/**
			 * 編集可能
			 */
			final boolean editable = (mEditing && (position < dataList.size()));

			// The delete button only marks the row; the clear button that then appears on that row
			// performs the removal.
			if (editable && (position != mDeletingPos)) {
				delete.setVisibility(View.VISIBLE);
				delete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mDeletingPos = pos;
						adapter.notifyDataSetChanged();
					}
				});
			} else {
				delete.setVisibility(View.GONE);
			}

			if (editable && (position == mDeletingPos)) {
				clear.setVisibility(View.VISIBLE);
				clear.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mDeletingPos = -1;
						// The row is unmarked before the reload so no stale position stays
						// selected.
						getSettings().removeEqualizerSetting(pos + 1);
						loadDataList();
						adapter.notifyDataSetChanged();
					}
				});
			} else {
				clear.setVisibility(View.GONE);
			}

			if (editable) {
				move.setVisibility(View.VISIBLE);
				Button down = (Button)v.findViewById(R.id.list_move_down_button);
				down.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Moving down needs a filled row below, e.g. pos 1 swaps settings entries
						// 2 and 3.
						if (pos + 1 < dataList.size()) {
							getSettings().exchangeEqualizerSetting(pos + 1, pos + 2);

							// The delete mark follows the row when it is the row being moved; any
							// other mark is dropped.
							if (mDeletingPos == pos) {
								mDeletingPos ++;
							} else {
								mDeletingPos = -1;
							}
							loadDataList();
							adapter.notifyDataSetChanged();
						}
					}
				});
				Button up = (Button)v.findViewById(R.id.list_move_up_button);
				up.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Moving up swaps settings entries pos and pos + 1, so the top row (pos 0)
						// cannot move.
						if (pos > 0) {
							getSettings().exchangeEqualizerSetting(pos, pos + 1);

							if (mDeletingPos == pos) {
								mDeletingPos --;
							} else {
								mDeletingPos = -1;
							}
							loadDataList();
							adapter.notifyDataSetChanged();
						}
					}
				});
			} else {
				move.setVisibility(View.GONE);
			}

			// アイテム登録
			TextView fileInfo = (TextView)v.findViewById(R.id.setting_name);
			if (fileInfo != null) {
				String setting = (String)getItem(position);
				if (setting != null){
					fileInfo.setText(position + 1 + " " + setting);
				} else {
					// Empty slots keep their number, e.g. slot 5 shows "5 -------".
					fileInfo.setText((position + 1) + " -------");
				}

				if(position < dataList.size()) {
					fileInfo.setTextColor(getResources().getColor(R.color.eq_setting_list_text));
				} else {
					fileInfo.setTextColor(getResources().getColor(R.color.eq_setting_list_text_disabled));
				}
			}

			return v;
		}
	}

	protected EqualizerSettingAdapter adapter;
	protected ListView listView;
	protected boolean mEditing;
	protected Button mEditButton;
	/**
	 * -1 means no row is marked for deletion.
	 */
	protected int mDeletingPos;
	/**
	 * Replaced by a new list on each loadDataList, so code must not keep references to an old
	 * list.
	 */
	protected List<String> dataList = new ArrayList<String>();
	private Button mBackButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_equalizer_setting_list);
		mEditing =false;
		mDeletingPos = -1;

		// ボタン登録
		mBackButton = (Button)findViewById(R.id.button_equalizer_setting_back);
		mEditButton = (Button)findViewById(R.id.button_equalizer_setting_edit);

		listView = (ListView) findViewById(R.id.setting_list);
		adapter = new EqualizerSettingAdapter();
		listView.setAdapter(adapter);
		loadDataList();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// 戻るボタンリスナー
		mBackButton.setOnClickListener(mBackClickListener);

		// 編集ボタンリスナー
		mEditButton.setOnClickListener(mEditClickListener);

		// Item clicks are attached here and detached in disableUi.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position < dataList.size()) {
					if (mEditing) {
						if (position == mDeletingPos) {
							mDeletingPos = - 1;
							adapter.notifyDataSetChanged();
						} else {
							int idx = position + 1;
							// Only entries that Settings reports as custom can be renamed; the
							// dialog tag carries the one-based index.
							if (getSettings().isEqualizerCustom(idx)) {
								NameAlertDialog nameAlert = new NameAlertDialog();
								nameAlert.show(getFragmentManager(), "Rename_" + idx);
							}
						}
					} else {
						// Outside edit mode a tap applies the setting and leaves the screen.
						getSettings().setCurrentEqualizerSetting(position + 1);
						onBackPressed();
					}
				}
			}
		});
	}

	@Override
	protected void disableUi() {
		// 戻るボタンリスナー
		mBackButton.setOnClickListener(null);

		// 編集ボタンリスナー
		mEditButton.setOnClickListener(null);

		listView.setOnItemClickListener(null);
	}

	private void loadDataList() {
		dataList = new ArrayList<String>();
		// Settings index 0 is skipped, so the list holds count − 1 entries.
		for (int i = 1; i < getSettings().getEqualizerSettingCount(); i++) {
			int eq = getSettings().getEqualizerSettingEqualizer(i);
			String str;

			// Custom equalizer values are offset by EQUALIZER_TYPE_CUSTOM to find the index of
			// their stored name.
			if (eq >= GMixMusicPlayer.EQUALIZER_TYPE_CUSTOM) {
				str = getSettings().getEqualizerCustomName(eq - GMixMusicPlayer.EQUALIZER_TYPE_CUSTOM);
			} else {
				// Preset entries are named from both tables, e.g. equalizer 2 with reverb 3 gives
				// "Rock + Indoor++".
				str = String.format("%s + %s",
						getEqPresetName(eq),
						getReverbPresetName(getSettings().getEqualizerSettingReverb(i)));
			}

			dataList.add(str);
		}
	}

	private String getEqPresetName(int idx) {
		String[] name = {
				"Off",          "Pop",          "Rock",         "Country",      "R&B",          "Hip Hop",          "Dance",    "Classic",
				"Jazz",         "Headphones",   "Speakers",     "Bass Boost",   "Loudness",     "Vocal Boost",  "Vocal Reduce"
		};
		return name[idx];
	}

	private String getReverbPresetName(int idx) {
		String[] name = {"Off",          "Indoor",     "Indoor+",    "Indoor++",    "Open-air",   "Open-air+",  "Open-air++",};
		return name[idx];
	}

	// 戻るボタンリスナー
	private final View.OnClickListener mBackClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	};

	// 編集ボタンリスナー
	private final View.OnClickListener mEditClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Toggling mode swaps the button label, and the refresh shows or hides each row's edit
			// controls.
			mEditing = ! mEditing;
			mEditButton.setText((mEditing ? R.string.list_done : R.string.list_edit));
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	public void onNameSet(int idx, String name) {
		// The name is stored under the index the dialog passes back, then the list is rebuilt to
		// show it.
		getSettings().setEqualizerCustomName(idx, name);
		loadDataList();
		adapter.notifyDataSetChanged();
	}
}
