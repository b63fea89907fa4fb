/*
 * Lists the device's albums from MediaStore in a list with a header row that shows the album
 * count, and shows a section letter above the first album of each initial. onAttach and
 * onActivityCreated both look up the fragment tagged "mMusicFragmentKey": it receives album
 * selections and, as a MusicFragment, gets the bar title and the index data. onActivityCreated
 * installs the header and an empty adapter and then starts a CursorLoader. onLoadFinished passes
 * the cursor to MusicFragment's indexes, swaps it into the adapter, updates the count and restores
 * the scroll position stored in the public fields. Each row that is bound also runs its own query
 * to total its album's track durations.
 */
package com.dradania.gmixapp;

import android.annotation.SuppressLint;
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
import android.provider.MediaStore.Audio.AlbumColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Class used to control the UI for Albums tab
 */
@SuppressLint("InflateParams")
public class MusicPickerAlbumFragment extends ListFragment {
    static final String TAG = "MusicPickerAlbumFragment";
    /**
     * Projection for the loader; rows are sorted by ALBUM_KEY, and swapCursor looks up column
     * indexes by name from this set.
     */
    private static final String[] ALBUM_COLUMNS = new String[] {
            BaseColumns._ID,
            AlbumColumns.ALBUM,
            AlbumColumns.ARTIST,
            AlbumColumns.ALBUM_ART,
            AlbumColumns.NUMBER_OF_SONGS,
            AlbumColumns.ALBUM_KEY,
    };

    /**
     * The value passed to the listener is the album row's _ID.
     */
    public interface OnAlbumSelectedListener {
        /**
         * Called when an album is selected
         */
        void onAlbumSelected(long albumId);

    }

    private OnAlbumSelectedListener mListener;
    private AlbumCursorAdapter mAdapter;
    private MusicFragment mFragment;
    private ListView mListView;
    private TextView mTextView;
    /**
     * List position (the header counts as position 0) and top offset in pixels, applied with
     * setSelectionFromTop after each load; they are set from outside this class.
     */
    public int mScrollPosition;
    public int mScrollY;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The listener is the tagged fragment, not the activity. If that fragment does not
            // implement the interface the cast fails and is rethrown with a message; if no
            // fragment has the tag, the result is null and no exception is thrown.
            mListener = (OnAlbumSelectedListener)activity.getFragmentManager().findFragmentByTag(
                    "mMusicFragmentKey");
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnAlbumSelectedListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must run before the loader starts, because onLoadFinished uses mFragment.
        mFragment = (MusicFragment)getActivity().getFragmentManager().findFragmentByTag(
                "mMusicFragmentKey");
        mFragment.setBarTitle(getResources().getString(R.string.music_picker_title_album));
        View headerView = getActivity().getLayoutInflater().inflate(
                R.layout.listitem_musicpicker_header, null, false);
        mListView = getListView();
        // The header is not selectable and sits at list position 0, so every album row is offset
        // by one; scrollToIndex and updateNumberOfAlbums depend on this.
        mListView.addHeaderView(headerView, null, false);
        mListView.setVerticalScrollBarEnabled(false);
        // A clear selector means pressed rows show no highlight.
        mListView.setSelector(R.color.clear);

        mTextView = (TextView)headerView.findViewById(R.id.headerTextView);
        Button button = (Button)headerView.findViewById(R.id.headerButton);
        // INVISIBLE hides the header button but keeps the space it takes up in the layout.
        button.setVisibility(View.INVISIBLE);

        // The adapter starts with a null cursor; the loader supplies the data later.
        mAdapter = new AlbumCursorAdapter(getActivity(), null, true);
        setListAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        // Start the loader
        getLoaderManager().initLoader(getTag().hashCode(), null, mCallbacks);

    }

    /**
     * The loader id is the hash code of this fragment's tag, so the fragment must be added with a
     * tag.
     */
    private LoaderManager.LoaderCallbacks<Cursor> mCallbacks = 
            new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            Uri baseUri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
            return new CursorLoader(getActivity().getApplicationContext(), baseUri,
                    ALBUM_COLUMNS, null, null, AlbumColumns.ALBUM_KEY);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor newCursor) {
            // MusicFragment builds its indexes from the ALBUM column before the adapter takes the
            // cursor; getColumnIndexOrThrow throws if that column is absent.
            mFragment.setupIndexes(newCursor, newCursor.getColumnIndexOrThrow(AlbumColumns.ALBUM));
            mAdapter.swapCursor(newCursor);
            mAdapter.notifyDataSetChanged();
            updateNumberOfAlbums();
            // The saved scroll is restored only after the data and the count are in place, so the
            // target position exists.
            mListView.setSelectionFromTop(mScrollPosition, mScrollY);

        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Releases the adapter's hold on the cursor when the loader resets.
            mAdapter.swapCursor(null);

        }
    };

    /**
     * Maps an album index to a list position past the header: index 3 becomes position 4, the row
     * at cursor position 3. Index 0 stays 0, which selects the header and shows the top of the
     * list.
     */
    public void scrollToIndex(int index) {
        mListView.setSelection(index == 0 ? index : index + 1);
    }

    private void updateNumberOfAlbums() {

        // getCount includes the header row, so 12 albums give a count of 13, and 12 is passed on.
        mTextView.setText(MusicUtils.addUnitToString(
                "%d album", mListView.getCount() - 1));
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        // The position includes the header, but the list's header-wrapping adapter maps it back to
        // the matching cursor row; the header itself is not selectable.
        Cursor c = (Cursor)list.getItemAtPosition(position);
        long albumId = c.getLong(c.getColumnIndexOrThrow(BaseColumns._ID));
        mListener.onAlbumSelected(albumId);
    }

    /**
     * Sums the "duration" column over every audio row whose album_id matches and returns 0 when
     * there are none. MediaStore stores durations in milliseconds. The query runs synchronously on
     * the calling thread, and here that is each bindView.
     */
    private Long albumTotalDuration(Long albumId) {
        Long longDuration = Long.valueOf(0);
        Cursor cursor = getActivity().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {
                    "duration"
                }, "album_id=?",
                albumId == 0 ? null : new String[] {
                    String.valueOf(albumId)
                }, null);
        // The first row is read after moveToFirst and the loop adds the rest, so a single row
        // contributes exactly once.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst(); // moving to first entry
            longDuration = (cursor.getLong(0)); // getting duration
            while (cursor.moveToNext()) {
                longDuration += (cursor.getLong(0));
            }
        }
        cursor.close();
        return longDuration;
    }

    /**
     * Adapter that binds album rows
     */
    private class AlbumCursorAdapter extends CursorAdapter {
        /**
         * Decoded once per adapter and shared by every row as the fallback artwork.
         */
        private final BitmapDrawable mDefaultAlbumIcon;
        private int mAlbumCol;
        private int mNoOfSongsCol;
        private int mArtistCol;
        private int mIdCol;

        public AlbumCursorAdapter(Context context, Cursor cursor, boolean flag) {
            super(context, cursor, flag);
            Bitmap b = BitmapFactory.decodeResource(
                    context.getResources(), R.drawable.music_defaultimage_high_only);
            mDefaultAlbumIcon = new BitmapDrawable(context.getResources(), b);
        }

        /**
         * Column indexes are cached on each non-null swap so that bindView does not look up names
         * for every row; swapping in null keeps the old indexes.
         */
        @Override
        public Cursor swapCursor(Cursor cursor) {
            if (cursor != null) {
                mIdCol = cursor.getColumnIndexOrThrow(BaseColumns._ID);
                mAlbumCol = cursor.getColumnIndexOrThrow(AlbumColumns.ALBUM);
                mArtistCol = cursor.getColumnIndexOrThrow(AlbumColumns.ARTIST);
                mNoOfSongsCol = cursor.getColumnIndexOrThrow(AlbumColumns.NUMBER_OF_SONGS);
            }
            return super.swapCursor(cursor);
        }

        /**
         * The ViewHolder stored in the tag lets bindView reuse recycled row views without calling
         * findViewById.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup group) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View v = inflater.inflate(R.layout.listitem_musicpicker_album, group, false);
            ViewHolder vh = new ViewHolder();
            vh.sectionHeader = (TextView)v.findViewById(R.id.albumsSectionHeader);
            vh.albumArt = (ImageView)v.findViewById(R.id.itemAlbumImage);
            vh.title = (TextView)v.findViewById(R.id.itemText1);
            vh.artist = (TextView)v.findViewById(R.id.itemText2);
            vh.number = (TextView)v.findViewById(R.id.itemText3);
            v.setTag(vh);
            return v;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder vh = (ViewHolder)view.getTag();

            // c is the same cursor object, so moving c moves the cursor that bindView reads from
            // below.
            Cursor c = cursor;
            String previousItemTitle = "";
            String titleInitial = MusicFragment.getInitial(c.getString(mAlbumCol));
            // A section header shows when this row's initial differs from the previous row's. For
            // example, if getInitial gives the same value for rows 4 and 5, row 5 hides its
            // header. Row 0 compares against "", so it shows a header.
            if (c.getPosition() != 0) {
                c.moveToPrevious();
                previousItemTitle = MusicFragment.getInitial(c.getString(mAlbumCol));
            }

            if (titleInitial.equals(previousItemTitle)) {
                vh.sectionHeader.setVisibility(View.GONE);
            } else {
                vh.sectionHeader.setVisibility(View.VISIBLE);
                vh.sectionHeader.setText(titleInitial);
            }

            // Moves back to the row being bound, undoing the moveToPrevious above, before that
            // row's fields are read.
            if (!previousItemTitle.equals("")) {
                c.moveToNext();
            }

            long albumId = cursor.getLong(mIdCol);
            Drawable d = MusicUtils.getCachedArtwork(context, albumId, mDefaultAlbumIcon);
            vh.albumArt.setImageDrawable(d);
            vh.title.setText(cursor.getString(mAlbumCol));
            vh.artist.setText(cursor.getString(mArtistCol));
            // This is a separate content query made on every bind, on top of the loader's cursor.
            Long totalTime = albumTotalDuration(cursor.getLong(mIdCol));
            int noOfSong = cursor.getInt(mNoOfSongsCol);
            // Integer division truncates milliseconds to whole minutes: 2,730,000 ms gives 2730 s,
            // which gives 45 min, and 59,999 ms gives 0 min.
            String number = String.format("%s / %d min",
                    MusicUtils.addUnitToString("%d song", noOfSong),
                    (totalTime / 1000) / 60);
            vh.number.setText(number);
        }

        /**
         * The fields are filled once in newView and read on every bindView.
         */
        private class ViewHolder {
            TextView sectionHeader;
            ImageView albumArt;
            TextView title;
            TextView artist;
            TextView number;
        }
    }

}
