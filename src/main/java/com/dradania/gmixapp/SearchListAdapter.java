/*
 * Loads stored search results from AppDb into an in-memory list and binds each one to a row
 * showing search time, song, album, artist and a buy button. A DisplayParams object must be set
 * before refresh. It sets the row limit, the sort column and direction, and whether only rows
 * matching the date from setLastSearchDate are kept. refresh rebuilds the list and notifies the
 * view, and getView reads from it. The buy button holds its purchase URL in its hint, which the
 * shared listener passes with the handler to SearchActivity.visitPurchaseLink.
 */
package com.dradania.gmixapp;

import android.content.Context;
import android.os.Handler;
import android.provider.BaseColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

class SearchListAdapter extends BaseAdapter {
	/**
	 * Query settings for refresh: mSortBy is the column name handed to getAllSearchResults, and by
	 * default rows come ascending, unlimited and unfiltered.
	 */
	public static class DisplayParams {
		public String mSortBy;
		public boolean mSortAscend = true;
		public int mMaxItems = Integer.MAX_VALUE;
		public boolean mFilterBySearchDate = false;
	}
	
	private final Context mContext;
	private final AppDb mDb;
	private final ArrayList<AppDb.SearchResultItem> mElements = new ArrayList<AppDb.SearchResultItem>();
	private DisplayParams mParams;
	/**
	 * Compared by exact equality with each row's search date, and only when mFilterBySearchDate is
	 * set.
	 */
	private long mLastSearchDate = CLEAR_LAST_SEARCH_DATE;
	private final Handler mHandler;
	
	public static final long CLEAR_LAST_SEARCH_DATE = -1;
	/**
	 * Shared mutable presets: setDisplayParams keeps the reference, so changing a field here
	 * affects every adapter using that preset.
	 */
	public static DisplayParams RECENT_LIST_PARAMS;
	public static DisplayParams RESULT_LIST_PARAMS;
	public static DisplayParams HISTORY_LIST_PARAMS;
	private static final DecimalFormat TWO_DIGIT_FORMAT;
	
	static {
		RECENT_LIST_PARAMS = new DisplayParams();
		RECENT_LIST_PARAMS.mSortBy = "search_date";
		RECENT_LIST_PARAMS.mSortAscend = false;
		
		RESULT_LIST_PARAMS = new DisplayParams();
		RESULT_LIST_PARAMS.mSortBy = BaseColumns._ID;
		RESULT_LIST_PARAMS.mFilterBySearchDate = true;
		
		HISTORY_LIST_PARAMS = new DisplayParams();
		HISTORY_LIST_PARAMS.mSortBy = "search_date";
		HISTORY_LIST_PARAMS.mSortAscend = false;
		
		// US symbols keep ASCII digits whatever the device locale; the 00 pattern pads to at least
		// two digits, so 7 prints as 07 while a four-digit year keeps all four.
		TWO_DIGIT_FORMAT = new DecimalFormat("00", DecimalFormatSymbols.getInstance(Locale.US));
	}
	
	public SearchListAdapter(final Context aContext, final Handler aHandler) {
		mContext = aContext;
		mDb = new AppDb(mContext);
		mHandler = aHandler;
	}
	
	public void setDisplayParams(final DisplayParams aDisplayParams) {
		LogUtil.assertDebug(aDisplayParams != null, "params is null");
		mParams = aDisplayParams;
	}
	
	public void setLastSearchDate(final long aLastSearchDate) {
		mLastSearchDate = aLastSearchDate;
	}
	
	@Override
	public int getCount() {
		return mElements.size();
	}

	@Override
	public Object getItem(final int position) {
		return mElements.get(position);
	}

	@Override
	public long getItemId(final int position) {
		// The id is just the row position, not a database id.
		return position;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		// A recycled row keeps its old contents, so every field, including the buy button's state,
		// is rebound below.
		View view = convertView;
		if(view == null) {
			view = LayoutInflater.from(mContext).inflate(R.layout.elem_search_list, null);
			view.setClickable(false);
		}
		TextView date = (TextView)view.findViewById(R.id.text_search_elem_date);
		TextView song = (TextView)view.findViewById(R.id.text_search_elem_song);
		TextView album = (TextView)view.findViewById(R.id.text_search_elem_album);
		TextView artist = (TextView)view.findViewById(R.id.text_search_elem_artist);
		Button buy = (Button)view.findViewById(R.id.button_search_list_item_buy);
		
		AppDb.SearchResultItem elem = mElements.get(position);
		String dateStr;
		// Uses the default time zone, so the time is local; MONTH is zero-based, hence the +1, so
		// a MONTH of 2 prints as 03 in a YYYY/MM/DD HH:mm string.
		Calendar dateObj = Calendar.getInstance();
		dateObj.setTimeInMillis(elem.mSearchDate);
		dateStr = TWO_DIGIT_FORMAT.format(dateObj.get(Calendar.YEAR))
				+ "/" + TWO_DIGIT_FORMAT.format(dateObj.get(Calendar.MONTH) + 1)
				+ "/" + TWO_DIGIT_FORMAT.format(dateObj.get(Calendar.DAY_OF_MONTH))
				+ " " + TWO_DIGIT_FORMAT.format(dateObj.get(Calendar.HOUR_OF_DAY))
				+ ":" + TWO_DIGIT_FORMAT.format(dateObj.get(Calendar.MINUTE));
		date.setText(dateStr);
		song.setText(elem.mSongTitle);
		album.setText(elem.mAlbum);
		artist.setText(elem.mArtist);
		
		// the purchase URL is carried in the button's hint for the click listener
		if(elem.mPurchaseUrl != null && elem.mPurchaseUrl.length() > 0) {
			buy.setHint(elem.mPurchaseUrl);
			buy.setOnClickListener(mBuyButtonClickListener);
			buy.setEnabled(true);
			buy.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the button's space in the row, and disabling it stops a listener
			// left from an earlier binding of a recycled row from firing.
			buy.setVisibility(View.INVISIBLE);
			buy.setEnabled(false);
		}
		
		return view;
	}
	
	public void refresh() {
		mElements.clear();
		// The limit applies before the date filter, so with both in use fewer than mMaxItems rows
		// may remain.
		final ArrayList<AppDb.SearchResultItem> tmp = new ArrayList<AppDb.SearchResultItem>();
		mDb.getAllSearchResults(tmp, mParams.mMaxItems, mParams.mSortBy, mParams.mSortAscend);
		for(AppDb.SearchResultItem item: tmp) {
			if(mParams.mFilterBySearchDate) {
				if(item.mSearchDate == mLastSearchDate) {
					mElements.add(item);
				}
			} else {
				mElements.add(item);
			}
		}
		
		notifyDataSetChanged();
	}
	
	/**
	 * One listener serves every row; it does nothing when the button has no hint or no handler was
	 * given.
	 */
	private final View.OnClickListener mBuyButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View aView) {
			final Button buy = (Button)aView;
			final CharSequence uri = buy.getHint();
			if(uri != null && mHandler != null) {
				SearchActivity.visitPurchaseLink(mContext, uri.toString(), mHandler);
			}
		}
	};
}
