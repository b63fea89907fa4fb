/*
 * Lists the device's music artists, loaded in the background through a CursorLoader on the media
 * store's artist table in its default sort order. The loader is started in onActivityCreated,
 * after the header, adapter and default icon exist, because onLoadFinished uses all of them. Each
 * finished load goes first to the fragment tagged "mMusicFragmentKey" for indexing, then into the
 * adapter, after which the header count and the saved scroll position are reapplied. Each row
 * shows an initial-letter section header when it starts a new initial, artwork from one of the
 * artist's albums, and album and track counts. A click passes the artist id to that same tagged
 * fragment.
 */
package com.dradania.gmixapp;

import android.app.Activity;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class MusicPickerArtistFragment extends ListFragment {

	/**
	 * Text view inside the list header; it shows the artist count after each load.
	 */
	private TextView mTextView;
	private ListView mListView;
	private ArtistCursorAdapter mAdapter;

	/**
	 * Row position and pixel offset that setSelectionFromTop applies after every load; both start
	 * at 0, so the first load opens at the top.
	 */
	public int mScrollY, mScrollPosition;
	// The callbacks through which we will interact with the LoaderManager.
	private LoaderManager.LoaderCallbacks<Cursor> mCallbacks;

	/**
	 * The adapter looks columns up by name in swapCursor, so reordering this projection does not
	 * affect binding.
	 */
	private static final String[] ARTIST_COLUMNS = new String[] {
        MediaStore.Audio.Artists._ID,
        MediaStore.Audio.Artists.ARTIST,
        MediaStore.Audio.Artists.NUMBER_OF_ALBUMS,
        MediaStore.Audio.Artists.NUMBER_OF_TRACKS
        };

	/**
	 * Fallback image handed to getCachedArtwork for rows with no artwork; it is decoded once in
	 * onActivityCreated.
	 */
	private BitmapDrawable mDefaultSongIcon;
	private OnArtistSelectedListener mListener;
	/**
	 * The same tagged fragment as mListener, held as a MusicFragment for the title and index
	 * calls.
	 */
	private MusicFragment mFragment;

	/**
	 * Callback interface, implemented by the music fragment, through which
	 * artist selections are reported.
	 */
	public interface OnArtistSelectedListener {
		/** Callback for when an item has been selected. */
		public void onArtistSelected(long id);
	}

	public MusicPickerArtistFragment() {
		// Built in the constructor, so the callbacks already exist when onActivityCreated calls
		// initLoader.
		mCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
			@Override
			public Loader<Cursor> onCreateLoader(int id, Bundle args) {
				// This is called when a new Loader needs to be created. This
				// sample only has one Loader, so we don't care about the ID.
				Uri baseUri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
				return new CursorLoader(getActivity(), baseUri, ARTIST_COLUMNS,
						null, null, MediaStore.Audio.Artists.DEFAULT_SORT_ORDER);
			}

			@Override
			public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

				// The index is built from the new cursor before the adapter sees it, using the
				// artist name column.
				mFragment.setupIndexes(data, data.getColumnIndexOrThrow(MediaStore.Audio.Artists.ARTIST));
				// Set the new data in the adapter.
				mAdapter.swapCursor(data);
				mAdapter.notifyDataSetChanged();
				// This must come after the swap, because the count is read from the list, which
				// reflects the adapter's current cursor.
				updateNumberOfArtists();

				// Restores the scroll position kept in mScrollPosition and mScrollY after every
				// load.
				mListView.setSelectionFromTop(mScrollPosition, mScrollY);
			}

			@Override
			public void onLoaderReset(Loader<Cursor> loader) {
				// This is called when the last Cursor provided to onLoadFinished()
				// above is about to be closed.
				mAdapter.swapCursor(null);
			}
		};
	}

	static final String TAG = "MusicPickerArtistFragment";
	static final String NUMBER_OF_TRACKS_FORMAT= "%d song";
	static final String NUMBER_OF_ALBUMS_FORMAT = "%d album";

	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		try{
			// The listener is the fragment found by tag, not the activity. A wrong type is
			// rethrown with the activity named in the message.
			mListener= (OnArtistSelectedListener) activity.getFragmentManager().findFragmentByTag("mMusicFragmentKey");
		}catch(ClassCastException e){
			throw new ClassCastException(activity.toString() + " must implement OnArtistSelectedListener");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        mFragment = (MusicFragment) getActivity().getFragmentManager().findFragmentByTag("mMusicFragmentKey");
        mFragment.setBarTitle(getResources().getString(R.string.music_picker_title_artist));

		getListView().setVerticalScrollBarEnabled(false);
		View header = getActivity().getLayoutInflater().
				inflate(R.layout.listitem_musicpicker_header, null, false);
        mListView = getListView();
        // The header is not selectable, and it is added before setListAdapter so the list wraps
        // the adapter with its header.
        mListView.addHeaderView(header, null, false);
		// A clear selector stops rows from being highlighted when pressed.
		mListView.setSelector(R.color.clear);

        mTextView = (TextView)header.findViewById(R.id.headerTextView);
        Button headerButton = (Button)header.findViewById(R.id.headerButton);
        // INVISIBLE hides the button but keeps its space in the header layout.
        headerButton.setVisibility(View.INVISIBLE);

        // The adapter starts with no cursor and stays empty until the loader delivers one.
        mAdapter = new ArtistCursorAdapter(getActivity(), null, true);
		setListAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
		Bitmap bm =
				BitmapFactory.decodeResource(getActivity().getResources(),
						R.drawable.music_defaultimage_high_only);
		mDefaultSongIcon = new BitmapDrawable(getActivity().getResources(), bm);
		// The loader id is the hash of the fragment tag, so the fragment must have been added with
		// a tag.
		getLoaderManager().initLoader(getTag().hashCode(), null, mCallbacks);

	}

	/**
	 * For example, 13 list rows, one of them the header, give a count of 12.
	 */
	private void updateNumberOfArtists() {
	    // The header view is counted by the list, so it is left out.
	    mTextView.setText(MusicUtils.addUnitToString("%d artist",
	            mListView.getCount()-1));
    }

    /**
     * Index 0 maps to position 0, the header, so the very top is shown. Any other index is shifted
     * past the header, so index 3 selects list position 4.
     */
    public void scrollToIndex(int index){
        getListView().setSelection(index == 0 ? 0 : index + 1);
    }

	private class ArtistCursorAdapter extends CursorAdapter{
		private int mArtistCol;
		private int mArtistIdCol;
		private int mNoOfAlbumsCol;
		private int mNoOfTracksCol;

		public ArtistCursorAdapter(Context context, Cursor c, boolean autoRequery) {
			super(context, c, autoRequery);
		}

		/**
		 * Column indexes are cached once per cursor so bindView does not look them up for every
		 * row. A null cursor keeps the previous indexes.
		 */
		@Override
		public Cursor swapCursor(Cursor c) {
			if (c != null) {
				mArtistCol = c.getColumnIndexOrThrow(MediaStore.Audio.Artists.ARTIST);
				mArtistIdCol = c.getColumnIndexOrThrow(MediaStore.Audio.Artists._ID);
				mNoOfAlbumsCol = c.getColumnIndexOrThrow(MediaStore.Audio.Artists.NUMBER_OF_ALBUMS);
				mNoOfTracksCol = c.getColumnIndexOrThrow(MediaStore.Audio.Artists.NUMBER_OF_TRACKS);
			}
			return super.swapCursor(c);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final LayoutInflater inflater = getActivity().getLayoutInflater();
			View view = inflater.inflate(R.layout.listitem_musicpicker_artists, parent, false);
			ViewHolder vh = new ViewHolder();
			vh.sectionHeader =
			        (TextView)view.findViewById(R.id.artistsSectionHeader);
            vh.image = (ImageView)view.findViewById(R.id.itemSongImage);
			vh.artist = (TextView)view.findViewById(R.id.itemText1);
			vh.noOfAlbums = (TextView)view.findViewById(R.id.itemText2);
			vh.noOfTracks = (TextView)view.findViewById(R.id.itemText3);
			view.setTag(vh);
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder vh = (ViewHolder) view.getTag();
            String current = MusicFragment.getInitial(cursor.getString(mArtistCol)); // 現在の頭文字
            String prev = "";

            // The first row has no previous row, so prev stays empty and the header shows whenever
            // its own initial is non-empty.
            if (cursor.getPosition() != 0) { // 最初の一個じゃなければ、前の頭文字
                cursor.moveToPrevious();
                prev = MusicFragment.getInitial(cursor.getString(mArtistCol));
            }
            if (current.equals(prev)) {
                vh.sectionHeader.setVisibility(View.GONE);
            } else {
                vh.sectionHeader.setVisibility(View.VISIBLE);
                vh.sectionHeader.setText(current);
            }
            if (!prev.equals("")) { // 元に戻す。
                cursor.moveToNext();
            }
			// Looks up this artist's albums. The _ID of the first returned row picks the artwork,
			// and albumID stays 0 when the cursor is null or empty.
			Cursor c = context.getContentResolver().query(MediaStore.Audio.Artists.Albums.getContentUri("external",
					cursor.getInt(mArtistIdCol)), null, null, null, null);
			int albumID = 0;
			if (c != null) {
				if (c.getCount() > 0) {
					c.moveToFirst();
	                final int idIdx = c.getColumnIndexOrThrow(BaseColumns._ID);
	                String selectedid = c.getString(idIdx);
	                if(selectedid != null) {
	                	albumID = Integer.parseInt(selectedid);
	                }
				}
				c.close();
			}

			// Returns the default icon when no cached artwork is found for the album.
			Drawable image = MusicUtils.getCachedArtwork(context, albumID, mDefaultSongIcon);
			vh.image.setImageDrawable(image);
			vh.artist.setText(cursor.getString(mArtistCol));
			vh.noOfAlbums.setText(MusicUtils.addUnitToString(NUMBER_OF_ALBUMS_FORMAT,cursor.getInt(mNoOfAlbumsCol)));
			vh.noOfTracks.setText(MusicUtils.addUnitToString(NUMBER_OF_TRACKS_FORMAT,cursor.getInt(mNoOfTracksCol)));
		}
		private class ViewHolder{
			TextView sectionHeader;
            ImageView image;
			TextView artist;
			TextView noOfAlbums;
			TextView noOfTracks;
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// getItemAtPosition takes the header into account and returns the adapter's cursor moved
		// to the clicked row.
		Cursor c = (Cursor)l.getItemAtPosition(position);
		long artistId = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Artists._ID));
		mListener.onArtistSelected(artistId);
	}
}
