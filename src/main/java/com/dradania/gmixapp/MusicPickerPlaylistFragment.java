/*
 * Lists the media store's playlists sorted by name, using a CursorLoader started in
 * onActivityCreated once the adapter exists. Each row queries its playlist's members to show
 * artwork from the first member's album, the song count and the total duration. In edit mode,
 * mEditing and mDeletingPos decide which button each row gets. The row awaiting confirmation shows
 * a clear button that deletes the playlist, and every other row shows a delete button that marks
 * it for confirmation. Outside edit mode, a click passes the playlist id to the fragment tagged
 * "mMusicFragmentKey", and makeNewPlaylist prompts for a name and inserts a new playlist.
 */
package com.dradania.gmixapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class MusicPickerPlaylistFragment extends ListFragment {
	/**
	 * Projection for the loader; the adapter resolves both columns by name.
	 */
	private String[] mColumns = new String[] {
			MediaStore.Audio.Playlists._ID,
            MediaStore.Audio.Playlists.NAME
    };
    /**
     * Whether rows show edit buttons; it is changed through setEditing and reset on activity
     * creation.
     */
    private boolean mEditing;

    /**
     * Cursor position of the row awaiting delete confirmation, or -1 when no row is awaiting it.
     */
    protected int mDeletingPos;

	private OnPlaylistSelectedListener mListener;
    private PlaylistCursorAdapter mAdapter;
	// The callbacks through which we will interact with the LoaderManager.
	private LoaderManager.LoaderCallbacks<Cursor> mCallbacks;
	private BitmapDrawable mDefaultSongIcon;
	/**
	 * Row position and pixel offset reapplied after each load, starting at the top.
	 */
	public int mScrollY, mScrollPosition;
	/**
	 * Callback interface, implemented by the music fragment, through which
	 * playlist selections are reported.
	 */
	public interface OnPlaylistSelectedListener {
	    /** Callback for when an item has been selected. */
	    public void onPlaylistSelected(long id);
	}

	public MusicPickerPlaylistFragment() {
	    mCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
	        @Override
	        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
	            // This is called when a new Loader needs to be created. This
	            // sample only has one Loader, so we don't care about the ID.
	        	Uri baseUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
	            // The loader gets the application context, not the activity itself.
	            return new CursorLoader(getActivity().getApplicationContext(), baseUri, mColumns, null,
	            		null, MediaStore.Audio.Playlists.NAME);
	        }
	        @Override
	        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
	            // Set the new data in the adapter.
	            mAdapter.swapCursor(data);
	            mAdapter.notifyDataSetChanged();
	    		// Scroll is restored after the new cursor is in the adapter, so the position
	    		// refers to the new rows.
	    		getListView().setSelectionFromTop(mScrollPosition, mScrollY);
	        }
	        @Override
	        public void onLoaderReset(Loader<Cursor> loader) {
	            // This is called when the last Cursor provided to onLoadFinished()
	            // above is about to be closed.
	            mAdapter.swapCursor(null);
	        }
	    };
	}

	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		try{
			// The listener is the tagged fragment, not the activity. A wrong type is rethrown with
			// a message naming the activity.
			mListener= (OnPlaylistSelectedListener) activity.getFragmentManager().findFragmentByTag("mMusicFragmentKey");
		}catch(ClassCastException e){
			throw new ClassCastException(activity.toString() + " must implement OnPlaylistSelectedListener");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        // Each activity creation starts outside edit mode with no row pending.
        mEditing = false;
        mDeletingPos = -1;
        MusicFragment musicFragment
            = (MusicFragment) getActivity().getFragmentManager().findFragmentByTag("mMusicFragmentKey");
        musicFragment.setBarTitle(getResources().getString(R.string.music_picker_title_playlist));

        mAdapter = new PlaylistCursorAdapter(getActivity(), null, true);

		setListAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
        getListView().setSelector(R.color.clear);

		Bitmap bm =
				BitmapFactory.decodeResource(getActivity().getResources(),
						R.drawable.music_defaultimage_high_only);
		mDefaultSongIcon = new BitmapDrawable(getActivity().getResources(), bm);
		// The loader id is the hash of the fragment tag, which therefore must not be null.
		getLoaderManager().initLoader(getTag().hashCode(), null, mCallbacks);

	}

	private class PlaylistCursorAdapter extends CursorAdapter{
		private int mPlaylistCol;
		private int mPlayListIdCol;

		public PlaylistCursorAdapter(Context context, Cursor c, boolean autoRequery) {
			super(context, c, autoRequery);
		}

		@Override
		public Cursor swapCursor(Cursor c) {
			if (c != null) {
				mPlaylistCol = c.getColumnIndexOrThrow(MediaStore.Audio.Playlists.NAME);
				mPlayListIdCol = c.getColumnIndexOrThrow(MediaStore.Audio.Playlists._ID);
			}
			return super.swapCursor(c);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final LayoutInflater inflater = getActivity().getLayoutInflater();
			// This reuses the artist row layout, which also holds the delete and clear buttons.
			View view = inflater.inflate(R.layout.listitem_musicpicker_artists, parent, false);
			ViewHolder vh = new ViewHolder();
            vh.image = (ImageView)view.findViewById(R.id.itemSongImage);
			vh.title = (TextView)view.findViewById(R.id.itemText1);
			vh.noOfSongs = (TextView)view.findViewById(R.id.itemText2);
			vh.duration = (TextView)view.findViewById(R.id.itemText3);
			vh.delete = (Button)view.findViewById(R.id.list_delete_button);
			vh.clear = (Button) view.findViewById(R.id.list_clear_button);
			view.setTag(vh);
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder vh = (ViewHolder) view.getTag();
			// Queries this playlist's members in play order. Column 0 is the album id and column 1
			// is the duration in milliseconds.
			Cursor c = context.getContentResolver().query(
	                MediaStore.Audio.Playlists.Members.getContentUri("external", cursor.getInt(mPlayListIdCol)),
	                new String[] {MediaStore.Audio.Playlists.Members.ALBUM_ID, MediaStore.Audio.Playlists.Members.DURATION},
                    null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER);

			int albumID = 0;
			int	noOfSongs = 0;
			int duration = 0;
			if (c != null) {
				noOfSongs = c.getCount();
				if (noOfSongs  > 0) {
					c.moveToFirst();
	                albumID = c.getInt(0);
	                // Sums the durations of all members; the artwork comes from the first member's
	                // album, and albumID stays 0 for an empty playlist.
	                for(int i = 0; i < noOfSongs; i++) {
	                	duration += c.getInt(1);
	                	c.moveToNext();
	                }
				}
				c.close();
			}

			Drawable image = MusicUtils.getCachedArtwork(context, albumID, mDefaultSongIcon);

			vh.image.setImageDrawable(image);
			vh.title.setText(cursor.getString(mPlaylistCol));
			vh.noOfSongs.setText(MusicUtils.addUnitToString("%d song", noOfSongs));
			// For example, a total of 245000 ms is 245 s, which is shown as "4 min 5 sec".
			vh.duration.setText(
				String.format("%d min %d sec",
							  (duration/1000)/60,
							  (duration/1000)%60));

			// Position, context and id are copied into finals because the listeners run later,
			// after the cursor has moved on.
			final int pos = cursor.getPosition();
			final Context ctxt = context;
		    final String curid = cursor.getString(mPlayListIdCol);
		    // The delete button only marks this row as pending and rebinds, so the clear button
		    // appears in its place.
		    if(mEditing && pos != mDeletingPos){
		        vh.delete.setVisibility(View.VISIBLE);
		        vh.delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        mDeletingPos = pos;
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }else{
                vh.delete.setVisibility(View.GONE);
            }
            // Only the pending row shows the clear button. Its click deletes the playlist by id,
            // clears the pending position and rebinds.
            if(mEditing && pos == mDeletingPos){
                vh.clear.setVisibility(View.VISIBLE);
                vh.clear.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        ContentResolver res = ctxt.getContentResolver();
                        try {
                            res.delete(
                                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                                "_id=?",
                                new String[]{String.valueOf(curid)});
						} catch (Exception estr) {
						}
                        // initLoader is called with the same id used in onActivityCreated.
                        getLoaderManager().initLoader(getTag().hashCode(), null, mCallbacks);
                        mDeletingPos = -1;
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }else{
                vh.clear.setVisibility(View.GONE);
            }
		}

		private class ViewHolder{
            ImageView image;
			TextView title;
			TextView noOfSongs;
			TextView duration;
			Button delete;
			Button clear;
		}
	}

    /**
     * Toggling edit mode also clears any pending row, so a confirm button never carries over.
     */
    public void setEditing(boolean editing) {
        mEditing = editing;
        mDeletingPos = -1;
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Asks for a name in a dialog with a text field. OK passes the typed text to makePlaylist, and
     * cancel does nothing.
     */
    public void makeNewPlaylist() {
        final EditText editView = new EditText(getActivity());
        new AlertDialog.Builder(getActivity())
        .setIcon(android.R.drawable.ic_dialog_info)
        .setTitle("プレイリストを作成")
        .setView(editView)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                SpannableStringBuilder sb = (SpannableStringBuilder) editView.getText();
                makePlaylist(sb.toString());
            }
        })
        .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                //キャンセル
            }
        })
        .show();
    }
    /**
     * Inserts a playlist row with the given name. A null result is reported to the user as the
     * name already being in use; otherwise the new id is logged.
     */
    private void makePlaylist(String name) {
        ContentResolver res = getActivity().getContentResolver();
        Uri playlist_uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        ContentValues contentvalues = new ContentValues();
        contentvalues.put(MediaStore.Audio.Playlists.NAME, name);
        Uri result_uri = res.insert(playlist_uri, contentvalues);
        if (result_uri == null) {
            // 例外処理
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

            // メッセージ
            alertDialogBuilder.setMessage("「" + name + "」は既に使用されています");

            // ボタン
            alertDialogBuilder.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 処理なし
                        }
                    }
            );
            alertDialogBuilder.setCancelable(true);

            // 表示
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }else{
            // parseId reads the last path segment, so a returned URI ending in 42 gives 42, and -1
            // means the URI has no path.
            int result = (int)ContentUris.parseId(result_uri);
            if (result == -1) {
                LogUtil.e("test", "fail add playlist : " + name + ", " + result_uri.toString());
            } else {
                LogUtil.e("test", "add playlist : " + name + "," + result);
            }
        }
    }
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
        // In edit mode, a row click only cancels a pending delete and does not open the playlist.
        if(mEditing){
            mDeletingPos = -1;
            mAdapter.notifyDataSetChanged();
        }else{
    		// The clicked row's cursor gives the playlist id that is reported to the listener.
    		Cursor c = (Cursor)l.getItemAtPosition(position);
    		long playlistId = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Playlists._ID));
    		mListener.onPlaylistSelected(playlistId);
        }
	}
}
