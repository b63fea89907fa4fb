/*
 * Shows the songs of one album or one artist from the device media store, chosen by the fragment's
 * tag and a filter id passed in its arguments. onActivityCreated puts the album or artist name in
 * the bar title and sets up the list. In the artist view it also adds a header with a song count
 * and a shuffle button. It then installs SongCursorAdapter and starts a loader whose callbacks
 * swap in a cursor of matching songs sorted by album, then track. The adapter shows an album
 * header on the first row of each run of equal album ids and marks the row of the song Settings
 * reports as current. Taps and shuffle buttons report a list Uri and index to the listener found
 * under the tag "mMusicFragmentKey", and a long tap opens a playlist dialog for the song.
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
import android.os.RemoteException;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dradania.gmixapp.music.SongItem;
import com.dradania.gmixapp.music.SongList;

import java.util.Random;

public class MusicPickerAlbumSongFragment extends ListFragment {
    static final String TAG = MusicPickerAlbumSongFragment.class.getSimpleName();
    /**
     * Taken from the fragment registered under "mMusicFragmentKey", not from the activity itself.
     */
    private MusicPickerSongFragment.OnSongSelectedListener mListener;
    private SongCursorAdapter mAdapter;
    /**
     * Album or artist id to filter on; stays 0 when no arguments are given, in which case whereId
     * supplies no selection argument.
     */
    private long mFilterId;
    private ListView mListView;
    private TextView mTextView;
    private Button mShuffleButton;

    private Settings mSettings;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A failing cast is rethrown with the activity's name in the message; a missing
            // fragment gives null, which the cast accepts.
            mListener = (MusicPickerSongFragment.OnSongSelectedListener) activity.getFragmentManager().findFragmentByTag("mMusicFragmentKey");
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnSongSelectedListener");
        }
    }

    // ACTIVITY STATE
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Read later by bindView to find which song is current.
        mSettings = ((GMixActivity) getActivity()).getSettings();

        Bundle args = getArguments();
        if (args != null) {
            // Args without the key yield 0.
            mFilterId = args.getLong(MusicFragment.KEY_FILTER_ID);
        }

        Uri dataUri = null;
        String[] fields = null;
        String whereId = null;
        if (getTag().equals(MusicFragment.TAG_ALBUM_SONG)) {
            dataUri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
            fields = new String[]{MediaStore.Audio.AlbumColumns.ALBUM};
            whereId = MediaStore.Audio.Albums._ID;
        }else if (getTag().equals(MusicFragment.TAG_ARTIST_SONG)) {
            dataUri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
            fields = new String[]{MediaStore.Audio.ArtistColumns.ARTIST};
            whereId = MediaStore.Audio.Artists._ID;
        }

        MusicFragment f = (MusicFragment) getActivity().getFragmentManager().findFragmentByTag("mMusicFragmentKey");

        // Looks up the album or artist name by id, building the selection by string concatenation
        // rather than with arguments.
        Cursor c = getActivity().getContentResolver().query(dataUri, fields, whereId + "=" + mFilterId, null, null);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();

                // Column 0 is the single projected column, the album or artist name.
                f.setBarTitle(c.getString(0));
            }
            c.close();
        }


        mListView = getListView();
        mListView.setItemsCanFocus(false);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setSelector(R.color.clear);
        // Only the artist view gets a header. Because it is added before setListAdapter, it
        // becomes list position 0 and shifts every song position by one.
        if (getTag().equals(MusicFragment.TAG_ARTIST_SONG)) {
            View header = getActivity().getLayoutInflater().inflate(R.layout.listitem_musicpicker_header, null, false);
            mListView.addHeaderView(header, null, false);
            mTextView = (TextView) header.findViewById(R.id.headerTextView);
            mShuffleButton = (Button) header.findViewById(R.id.headerButton);
            mShuffleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View aView) {
                    Random rnd = new Random();
                    // getCount includes the header, so subtracting one bounds the pick to song
                    // indices; for example, 5 songs give a count of 6 and nextInt(5) yields 0 to
                    // 4. onLoadFinished disables the button unless there are at least two songs.
                    int position = rnd.nextInt(mListView.getCount()-1);

                    Uri artistUri = Uri.withAppendedPath(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                            String.valueOf(mFilterId));

                    mListener.onSongSelected(artistUri, position, true);
                }
            });
        }

        // Starts with no cursor; the loader callbacks supply it later.
        mAdapter = new SongCursorAdapter(getActivity(), null, true);
        setListAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();

        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                onListItemLongClick((ListView) parent, position, id);
                // Returning true consumes the long press, so onListItemClick is not also
                // triggered.
                return true;
            }
        });
        // The loader id is derived from the tag, so the album and artist variants use different
        // ids.
        getLoaderManager().initLoader(getTag().hashCode(), null, mCallbacks);
    }

    private void updateNumberOfSongs() {
        // Minus one removes the header row from the count.
        mTextView.setText(MusicUtils.addUnitToString("%d song", mListView.getCount()-1));
    }

    // LIST
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        Uri listUri = null;
        if (getTag().equals(MusicFragment.TAG_ALBUM_SONG)) {
            listUri = Uri.withAppendedPath(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                    String.valueOf(mFilterId));
        }else if (getTag().equals(MusicFragment.TAG_ARTIST_SONG)) {
            listUri = Uri.withAppendedPath(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                    String.valueOf(mFilterId));
        }

        GMixActivity activity = (GMixActivity) getActivity();
        IGMixService service = activity.mService;
        boolean isShuffleOn = false;
        // The playback service's shuffle state is passed along; on RemoteException it stays false.
        try {
            isShuffleOn = service.isShuffle();
        }catch (RemoteException ex) {
            ex.printStackTrace();
        }

        // In the artist view the header occupies position 0, so for example the first song at list
        // position 1 is reported as index 0.
        mListener.onSongSelected(listUri, getTag().equals(MusicFragment.TAG_ARTIST_SONG)?position-1:position, isShuffleOn);
    }

    void onListItemLongClick(ListView l, int position, long id) {
        Cursor aCursor = null;
        if (getTag().equals(MusicFragment.TAG_ALBUM_SONG)) {
            aCursor = (Cursor) l.getItemAtPosition(position);
        }else if (getTag().equals(MusicFragment.TAG_ARTIST_SONG)){
            aCursor = (Cursor) l.getItemAtPosition(position);
        }
        // The cursor returned for the row is already positioned on it, so its _ID is the media id
        // of the pressed song.
        int mediaId = aCursor.getInt(aCursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));

        MusicPickerPlaylistDialogFragment newFragment = new MusicPickerPlaylistDialogFragment(mediaId);
        newFragment.show(getChildFragmentManager(), "dialog");
    }

    // LOADER
    private LoaderManager.LoaderCallbacks<Cursor> mCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {

            // Every column that swapCursor looks up must appear in this projection, otherwise
            // getColumnIndexOrThrow throws.
            Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            String[] projection = new String[]{
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.TRACK,
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.ALBUM_ID,
                    MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.YEAR};
            String whereClause = whereCol();
            String whereArg[] = whereId();
            // Sorting by album keeps each album's songs adjacent, which bindView's grouping and
            // song counting depend on.
            String sort = MediaStore.Audio.Media.ALBUM + "," + MediaStore.Audio.Media.TRACK;
            return new CursorLoader(
                    getActivity().getApplicationContext(), contentUri, projection,
                    whereClause, whereArg, sort
            );
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // The adapter's swapCursor override refreshes the cached column indices before the
            // list redraws.
            mAdapter.swapCursor(data);
            mAdapter.notifyDataSetChanged();

            if (getTag().equals(MusicFragment.TAG_ARTIST_SONG)) {
                updateNumberOfSongs();
            }

            if (getTag().equals(MusicFragment.TAG_ARTIST_SONG)) {
                // Shuffle needs at least two songs; with one or none the button is dimmed and
                // disabled.
                if (data.getCount() > 1) {
                    mShuffleButton.setAlpha(1.0f);
                    mShuffleButton.setEnabled(true);
                }else{
                    mShuffleButton.setAlpha(0.5f);
                    mShuffleButton.setEnabled(false);
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Drops the adapter's cursor reference when the loader resets.
            mAdapter.swapCursor(null);
        }
    };

    // UTILITY
    /**
     * WHERE clause used in the cursor.
     */
    private String whereCol() {
        String whereCol = null;
        String tag = getTag();
        // For example, the album view yields "album_id=?", which whereId fills in.
        if (tag.equals(MusicFragment.TAG_ALBUM_SONG)) {
            whereCol = MediaStore.Audio.Media.ALBUM_ID;
        } else if (tag.equals(MusicFragment.TAG_ARTIST_SONG)) {
            whereCol = MediaStore.Audio.Media.ARTIST_ID;
        }
        if (whereCol != null) {
            whereCol = whereCol + "=?";
        }
        return whereCol;
    }

    /**
     * WHERE conditions used in the cursor.
     */
    private String[] whereId() {
        long whereId = mFilterId;
        // For example, an id of 42 gives {"42"}; 0 gives null.
        return whereId == 0 ? null : new String[]{String.valueOf(whereId)};
    }

    /**
     * Binds song rows and, on the first row of each album run, an album header with art, name and
     * totals.
     */
    private class SongCursorAdapter extends CursorAdapter {
        private int mIdCol;
        private int mTrackCol;
        private int mTitleCol;
        private int mArtistCol;
        private int mDurationCol;
        private int mAlbumIdCol;
        private int mAlbumCol;
        private int mYearCol;

        /**
         * Decoded once per adapter and handed to the artwork cache as the fallback image.
         */
        private final BitmapDrawable mDefaultAlbumIcon;

        public SongCursorAdapter(Context context, Cursor c, boolean autoRequery) {
            super(context, c, autoRequery);
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.music_defaultimage_high_only);
            mDefaultAlbumIcon = new BitmapDrawable(context.getResources(), bitmap);
        }

        @Override
        public Cursor swapCursor(Cursor newCursor) {
            // Indices are cached once per cursor so bindView avoids name lookups. A null cursor
            // keeps the old values.
            if (newCursor != null) {
                mIdCol = newCursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
                mTrackCol = newCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TRACK);
                mTitleCol = newCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
                mArtistCol = newCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
                mDurationCol = newCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
                mAlbumIdCol = newCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
                mAlbumCol = newCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM);
                mYearCol = newCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.YEAR);
            }
            return super.swapCursor(newCursor);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            // Every row inflates both the album header and the song line; bindView shows or hides
            // the header per row.
            View v = getActivity().getLayoutInflater().inflate(
                    R.layout.listitem_musicpicker_album_song, viewGroup, false);
            ViewHolder h = new ViewHolder();
            h.header = v.findViewById(R.id.itemGroupHeader);
            h.shuffleButton = (Button) v.findViewById(R.id.albumShuffleButton);
            h.art = (ImageView) v.findViewById(R.id.itemAlbumImage);
            h.album = (TextView) v.findViewById(R.id.itemGroupMainText);
            h.sub = (TextView) v.findViewById(R.id.itemGroupSubText);
            h.info = (TextView) v.findViewById(R.id.itemGroupInfoText);
            h.title = (TextView) v.findViewById(R.id.itemText1);
            h.playingIcon = (ImageView) v.findViewById(R.id.playingIcon);
            h.duration = (TextView) v.findViewById(R.id.itemText3);
            v.setTag(h);

            // Group click drop.
            h.header.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Drop.
                }
            });

            // Group shuffle click.
            h.shuffleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getTag().equals(MusicFragment.TAG_ALBUM_SONG)) {
                        Random rnd = new Random();
                        // The album view has no list header, so getCount equals the song count and
                        // the pick covers every song.
                        int position = rnd.nextInt(mListView.getCount());

                        Uri albumUri = Uri.withAppendedPath(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                                String.valueOf(mFilterId));

                        mListener.onSongSelected(albumUri, position, true);
                    }else if (getTag().equals(MusicFragment.TAG_ARTIST_SONG)) {
                        // bindView stores the group's album id as this button's tag.
                        Long groupAlbumId = (Long) v.getTag();

                        // The index is a song of this album only, as the service's list holds.
                        int songs = 0;
                        Cursor c = getCursor();
                        // Counts the songs of this album only, so the random index falls within
                        // the album. For example, 3 matches give nextInt(3), which yields 0 to 2.
                        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                            songs += c.getLong(mAlbumIdCol) == groupAlbumId ? 1 : 0;
                        }
                        Random rnd = new Random();
                        int position = rnd.nextInt(songs);

                        Uri artistUri = Uri.withAppendedPath(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                                String.valueOf(mFilterId));
                        Uri albumUri = Uri.withAppendedPath(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                                String.valueOf(groupAlbumId));

                        // The listener receives both the album and the artist Uri together with
                        // the index inside the album.
                        mListener.onArtistAlbumSelected(albumUri, artistUri, position);
                    }
                }
            });
            return v;
        }

        @SuppressLint("DefaultLocale")
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder h = (ViewHolder) view.getTag();
            // Check this row against the previous one, see if we should introduce a group.
            long prevAlbumId = 0;
            // The first row keeps prevAlbumId at 0, so it gets a header unless its album id is
            // itself 0.
            if (cursor.getPosition() > 0) {
                if (cursor.moveToPrevious()) {
                    prevAlbumId = cursor.getLong(mAlbumIdCol);
                    // Steps back onto the row being bound.
                    cursor.moveToNext();
                }
            }
            if (prevAlbumId != cursor.getLong(mAlbumIdCol)) {
                h.header.setVisibility(View.VISIBLE);
                h.shuffleButton.setTag(cursor.getLong(mAlbumIdCol));

                // Counts the songs matching the whole fragment filter, not only this album. The
                // group's shuffle button is disabled when there is at most one.
                Cursor c = getActivity().getContentResolver().query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.AudioColumns._ID},
                        whereCol(), whereId(), null);
                if (!(c.getCount() > 1)) {
                    h.shuffleButton.setEnabled(false);
                    h.shuffleButton.setBackgroundResource(R.drawable.music_frame_shaffle_over);
                }
                c.close();

                long key = cursor.getLong(mAlbumIdCol);
                int position = cursor.getPosition();
                long duration = cursor.getLong(mDurationCol);
                int songs = 1;
                int maxyear = cursor.getInt(mYearCol);

                // Walks forward through the rest of this album run, relying on the album sort. For
                // example, tracks of 200000, 180000 and 250000 ms give songs 3 and duration
                // 630000.
                while (cursor.moveToNext() && cursor.getLong(mAlbumIdCol) == key) {
                    duration += cursor.getLong(mDurationCol);
                    if (cursor.getInt(mYearCol) > maxyear) {
                        maxyear = cursor.getInt(mYearCol);
                    }
                    songs += 1;
                }

                // Restore cursor to original position.
                cursor.moveToPosition(position);

                // Build drawable.
                Drawable drawable = MusicUtils.getCachedArtwork(context, key, mDefaultAlbumIcon);

                h.art.setImageDrawable(drawable);
                h.album.setText(cursor.getString(mAlbumCol));

                // Duration becomes whole minutes by integer division; for example, 630000 ms /
                // 1000 / 60 = 10.
                String info = String.format("%s / %d min",
                        MusicUtils.addUnitToString("%d song", songs),
                        (duration / 1000 / 60));
                // Artist/Album.
                if (getTag().equals(MusicFragment.TAG_ALBUM_SONG)) {
                    h.sub.setText(cursor.getString(mArtistCol));
                    h.info.setText(info);
                } else {
                    h.sub.setText(info);
                    // The latest year in the album is shown only when it is above 1900; otherwise
                    // the field is blank.
                    h.info.setText(maxyear > 1900 ? String.format("%d", maxyear) : "");
                }

            } else {
                h.header.setVisibility(View.GONE);
            }

            // Update song icons.
            SongItem currentSong = null;
            // A current song is looked up only when the Settings list of this view's type is the
            // selected one; otherwise no row is marked.
            if (getTag().equals(MusicFragment.TAG_ARTIST_SONG) && mSettings.getSelectedSongListType() == SongList.ListType.ARTIST) {
                SongList songList = mSettings.getSongList(SongList.ListType.ARTIST);
                currentSong = songList.getCurrentSong();
            }
            if (!getTag().equals(MusicFragment.TAG_ARTIST_SONG) && mSettings.getSelectedSongListType() == SongList.ListType.ALBUM) {
                SongList songList = mSettings.getSongList(SongList.ListType.ALBUM);
                currentSong = songList.getCurrentSong();
            }
            if (currentSong != null) {
                Uri currentSongUri = currentSong.mUri;
                // The last path segment of the current song's Uri is parsed as its media id and
                // compared with this row's _ID.
                Long songId = Long.parseLong(currentSongUri.getPathSegments().get(currentSongUri.getPathSegments().size() - 1));
                if (songId == Long.parseLong(cursor.getString(mIdCol))) {
                    h.playingIcon.setVisibility(View.VISIBLE);
                } else {
                    h.playingIcon.setVisibility(View.INVISIBLE);
                }
            } else {
                h.playingIcon.setVisibility(View.INVISIBLE);
            }

            // Track and title.
            int t = cursor.getInt(mTrackCol) % 1000;
            String track = t > 0 ? String.format("%02d-", t) : "   ";
            String title = track + cursor.getString(mTitleCol);
            h.title.setText(title);

            // Duration
            long duration = cursor.getLong(mDurationCol);
            // Milliseconds become minutes and seconds; for example, 245000 gives "04:05".
            h.duration.setText(String.format("%02d:%02d", duration / 1000 / 60, (duration / 1000) % 60));
        }

        /**
         * Stored as each row view's tag so bindView reuses the looked-up child views.
         */
        private class ViewHolder {
            View header;
            Button shuffleButton;
            ImageView art;
            TextView album;
            TextView sub;
            TextView info;
            TextView title;
            TextView duration;
            ImageView playingIcon;
        }
    }
}
