/*
 * Lists songs from the device media store in one of two modes, picked by the fragment's tag: every
 * music track ordered by title, or the members of a single playlist whose id comes from the
 * arguments. The mode decides which column names go into mColumns when the loader is created; the
 * adapter then resolves those names to indexes whenever it gets a new cursor. A header row sits at
 * list position 0 and holds the song count and a shuffle button, so every list position is one
 * higher than its cursor position. Taps and the shuffle button report a URI and a cursor position
 * to the listener. In edit mode each playlist row shows delete, confirm and move controls that
 * change the playlist's members through the content resolver.
 */
package com.dradania.gmixapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.ContentResolver;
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
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dradania.gmixapp.music.SongItem;
import com.dradania.gmixapp.music.SongList;

import java.util.Random;

@SuppressLint("InflateParams")
public class MusicPickerSongFragment extends ListFragment
	{
		public static final String EXCLUDING_EXTENSION = ".wma";

		static final String TAG = "MusicPickerSongFragment";
		static final String KEY_FILTER_ID = "FILTER_ID";
		static final int recentInSeconds = 60 * 60 * 24 * 14;

		/**
		 * Both projections list id, title, artist, album and album id in the same order, which
		 * MediaColumns.setColumns depends on. For playlists the id is the member's AUDIO_ID, so
		 * rows in both modes carry the track's media id.
		 */
		private static final String[] SONG_COLUMNS = { BaseColumns._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID };
		private static final String[] PLAYLIST_COLUMNS = { MediaStore.Audio.Playlists.Members.AUDIO_ID, MediaStore.Audio.Playlists.Members.TITLE, MediaStore.Audio.Playlists.Members.ARTIST, MediaStore.Audio.Playlists.Members.ALBUM, MediaStore.Audio.Playlists.Members.ALBUM_ID };

		/**
		 * Filled in onCreateLoader before any cursor arrives; swapCursor and the click handlers
		 * look up columns by the names it holds.
		 */
		private MediaColumns mColumns = new MediaColumns();

		/**
		 * Receives the choices made here; this class only calls onSongSelected.
		 */
		public interface OnSongSelectedListener
			{
				public void onSongSelected(Uri uri, int position, boolean isShuffle);

				public void onArtistAlbumSelected(Uri albumUri, Uri artistUri, int position);
			}

		private ListView mListView;

		/**
		 * Playlist id used in playlist mode; stays 0 when the fragment has no arguments.
		 */
		private long mFilterId;

		private Button mShuffleButton;

		private OnSongSelectedListener mListener;

		private MusicFragment mFragment;

		private SongCursorAdapter mAdapter;

		private Settings mSettings;

		/**
		 * Cursor position of the row whose confirm-delete button is showing, or -1 when no row is
		 * pending.
		 */
		protected int mDeletingPos;

		private boolean mEditing;

		/**
		 * Applied with mScrollY through setSelectionFromTop each time a load finishes, so the list
		 * returns to that position after a reload.
		 */
		public int mScrollPosition;

		public int mScrollY;

		private TextView mTextView;

		/**
		 * Compared with the current song list's name to decide whether this playlist is the one
		 * playing.
		 */
		private String mPlaylistTitle;

		@Override
		public void onAttach(Activity activity)
			{
				super.onAttach(activity);

				try
					{
						// The listener is the fragment tagged "mMusicFragmentKey", not the
						// activity; a fragment of the wrong type fails the cast and is rethrown
						// with a clearer message.
						mListener = (OnSongSelectedListener) activity.getFragmentManager().findFragmentByTag("mMusicFragmentKey");
					}
				catch (ClassCastException e)
					{
						throw new ClassCastException(activity.toString() + " must implement OnSongSelectedListener");
					}
			}

		@Override
		public void onActivityCreated(Bundle savedInstanceState)
			{
				super.onActivityCreated(savedInstanceState);

				// Starts outside edit mode with no delete pending.
				mEditing = false;
				mDeletingPos = -1;
				mSettings = ((GMixActivity) getActivity()).getSettings();

				Bundle args = getArguments();
				if (args != null)
					mFilterId = args.getLong(KEY_FILTER_ID);

				mFragment = (MusicFragment) getActivity().getFragmentManager().findFragmentByTag("mMusicFragmentKey");
				// Every mode decision in this class tests the same tag.
				if (getTag().equals(MusicFragment.TAG_PLAYLIST_SONG))
					{
						// Looks up the playlist's display name by its id and uses it as the bar
						// title and as mPlaylistTitle.
						Cursor c = getActivity().getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
								new String[] { MediaStore.Audio.Playlists.NAME }, BaseColumns._ID + "=" + mFilterId, null, null);
						if (c != null)
							{
								c.moveToFirst();
								mFragment.setBarTitle(c.getString(0));
								mPlaylistTitle = c.getString(0);
								c.close();
							}
					}
				else
					mFragment.setBarTitle(getResources().getString(R.string.music_picker_title_song));

				mListView = getListView();
				mListView.setItemsCanFocus(false);
				mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				// Only the playlist view shows a scrollbar.
				mListView.setVerticalScrollBarEnabled(getTag().equals(MusicFragment.TAG_PLAYLIST_SONG));
				mListView.setSelector(R.color.clear);

				View header = getActivity().getLayoutInflater().inflate(R.layout.listitem_musicpicker_header, null, false);
				// The header cannot be selected, and it shifts every song row down by one list
				// position.
				mListView.addHeaderView(header, null, false);

				mTextView = (TextView) header.findViewById(R.id.headerTextView);
				mShuffleButton = (Button) header.findViewById(R.id.headerButton);
				mShuffleButton.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View aView)
							{
								Random rnd = new Random();
								// getCount includes the header, so the bound is the number of
								// songs. With a header and 5 songs, nextInt(5) gives 0 to 4, and
								// adding 1 reads list rows 1 to 5. onLoadFinished disables the
								// button when there is one row or none.
								int position = rnd.nextInt(mListView.getCount() - 1);
								Cursor cursor = (Cursor) mListView.getItemAtPosition(position + 1);
								long id = cursor.getLong(cursor.getColumnIndexOrThrow(mColumns.id));

								Uri uri;
								// In playlist mode the URI names the playlist, not the track, and
								// position picks the song within it.
								if (getTag().equals(MusicFragment.TAG_PLAYLIST_SONG))
									uri = Uri.withAppendedPath(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, String.valueOf(mFilterId));
								else
									uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
								mListener.onSongSelected(uri, position, true);
							}
					});

				// Starts with no cursor; onLoadFinished supplies one.
				mAdapter = new SongCursorAdapter(getActivity(), null, true);
				setListAdapter(mAdapter);
				mAdapter.notifyDataSetChanged();
				mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
					{
						public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
							{
								onListItemLongClick((ListView) parent, position, id);
								return true;
							}
					});

				// The loader id is derived from the tag, so the mode decides which loader this
				// fragment uses.
				getLoaderManager().initLoader(getTag().hashCode(), null, mCallbacks);
			}

		private void updateNumberOfSongs()
			{
				// Subtracts the header row from the list count.
				mTextView.setText(MusicUtils.addUnitToString("%d song", mListView.getCount() - 1));
			}

		public void setEditing(boolean on)
			{
				mEditing = on;
				mDeletingPos = -1;

				mAdapter.notifyDataSetChanged();
			}

		public void scrollToIndex(int index)
			{
				// Index 0 goes to list position 0 so the header stays in view; any other index
				// gets one added for the header, so index 3 selects list position 4.
				mListView.setSelection(index == 0 ? 0 : index + 1);
			}

		public void deleteAll()
			{
				// Asks for confirmation; on OK it deletes every member of playlist mFilterId,
				// ignores any exception from the delete and clears the pending row.
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

				// ダイアログの設定
				alertDialogBuilder.setMessage("プレイリストの内容を消去");
				alertDialogBuilder.setPositiveButton("OK", new AlertDialog.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
							{
								ContentResolver res = getActivity().getContentResolver();
								try
									{
										Uri membersURI = MediaStore.Audio.Playlists.Members.getContentUri("external", mFilterId);
										res.delete(membersURI, null, null);
									}
								catch (Exception e)
									{
									}

								getLoaderManager().initLoader(getTag().hashCode(), null, mCallbacks);

								mDeletingPos = -1;
								mAdapter.notifyDataSetChanged();
							}
					});
				alertDialogBuilder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
							{

							}
					});
				alertDialogBuilder.setCancelable(true);

				// ダイアログの作成
				AlertDialog alertDialog = alertDialogBuilder.create();

				// ダイアログを表示
				alertDialog.show();
			}

		@Override
		public void onListItemClick(ListView l, View v, int position, long id)
			{
				// In edit mode a tap only cancels a pending delete confirmation.
				if (mEditing)
					{
						mDeletingPos = -1;
						mAdapter.notifyDataSetChanged();
					}
				else
					{
						Uri songUri;
						if (getTag().equals(MusicFragment.TAG_PLAYLIST_SONG))
							songUri = Uri.withAppendedPath(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, String.valueOf(mFilterId));
						else
							{
								Cursor cursor = (Cursor) l.getItemAtPosition(position);
								long trackId = cursor.getLong(cursor.getColumnIndexOrThrow(mColumns.id));
								songUri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, String.valueOf(trackId));
							}

						GMixActivity activity = (GMixActivity) getActivity();
						IGMixService service = activity.mService;
						boolean isShuffle = false;
						try
							{
								// If the service call fails, isShuffle stays false.
								isShuffle = service.isShuffle();
							}
						catch (RemoteException e)
							{
								e.printStackTrace();
							}
						// Subtracting one turns the list position into the cursor position.
						mListener.onSongSelected(songUri, position - 1, isShuffle);
					}
			}

		void onListItemLongClick(ListView l, int position, long id)
			{
				Cursor cursor = (Cursor) l.getItemAtPosition(position);
				// Reads the track id as an int to give to the playlist dialog.
				int trackId = cursor.getInt(cursor.getColumnIndexOrThrow(mColumns.id));

				MusicPickerPlaylistDialogFragment f = new MusicPickerPlaylistDialogFragment(trackId);
				f.show(getChildFragmentManager(), "dialog");
			}

		private LoaderManager.LoaderCallbacks<Cursor> mCallbacks = new LoaderManager.LoaderCallbacks<Cursor>()
			{
				@Override
				public Loader<Cursor> onCreateLoader(int id, Bundle args)
					{
						Uri baseUri;
						String where = null;
						String[] whereArgs = null;
						String orderBy = null;

						// The projection is null, so all columns come back and the names in
						// mColumns must exist in them. Songs are filtered to IS_MUSIC=1 and
						// ordered by title_key, then _id.
						if (getTag().equals(MusicFragment.TAG_PLAYLIST_SONG))
							{
								// Must run before the cursor reaches swapCursor, which resolves
								// columns by these names.
								mColumns.setColumns(PLAYLIST_COLUMNS);
								baseUri = MediaStore.Audio.Playlists.Members.getContentUri("external", mFilterId);
								orderBy = MediaStore.Audio.Playlists.Members.DEFAULT_SORT_ORDER;
							}
						else
							{
								mColumns.setColumns(SONG_COLUMNS);
								baseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
								where = MediaStore.Audio.Media.IS_MUSIC + "=1";
								orderBy = "title_key,_id";
							}

						return new CursorLoader(getActivity().getApplicationContext(), baseUri, null, where, whereArgs, orderBy);
					}

				@Override
				public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
					{
						// Only the all-songs view builds the section index, taken from the title
						// column.
						if (getTag().equals(MusicFragment.TAG_SONG))
							mFragment.setupIndexes(cursor, cursor.getColumnIndexOrThrow(mColumns.title));
						mAdapter.swapCursor(cursor);
						mAdapter.notifyDataSetChanged();
						updateNumberOfSongs();

						mListView.setSelectionFromTop(mScrollPosition, mScrollY);

						// One row or none leaves nothing to shuffle, so the button is dimmed and
						// disabled.
						if (cursor.getCount() <= 1)
							{
								mShuffleButton.setAlpha(0.5F);
								mShuffleButton.setEnabled(false);
							}
						else
							{
								mShuffleButton.setAlpha(1.0F);
								mShuffleButton.setEnabled(true);
							}
					}

				@Override
				public void onLoaderReset(Loader<Cursor> loader)
					{
						mAdapter.swapCursor(null);
					}
			};

		/**
		 * Created in the adapter's constructor and used as the fallback artwork for every row.
		 */
		private BitmapDrawable mDefaultSongIcon;

		private class SongCursorAdapter extends CursorAdapter
			{
				private int mIdCol;
				private int mTitleCol;
				private int mArtistCol;
				private int mAlbumCol;
				private int mAlbumIdCol;

				public SongCursorAdapter(Context context, Cursor c, boolean autoRequery)
					{
						super(context, c, autoRequery);

						Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.music_defaultimage_high_only);
						mDefaultSongIcon = new BitmapDrawable(context.getResources(), bm);
					}

				@Override
				public Cursor swapCursor(Cursor cursor)
					{
						// Column indexes are resolved once for each new cursor; a null cursor
						// keeps the old ones.
						if (cursor != null)
							{
								mIdCol = cursor.getColumnIndexOrThrow(mColumns.id);
								mTitleCol = cursor.getColumnIndexOrThrow(mColumns.title);
								mArtistCol = cursor.getColumnIndexOrThrow(mColumns.artist);
								mAlbumCol = cursor.getColumnIndexOrThrow(mColumns.album);
								mAlbumIdCol = cursor.getColumnIndexOrThrow(mColumns.albumId);
							}

						return super.swapCursor(cursor);
					}

				@Override
				public View newView(Context context, Cursor cursor, ViewGroup parent)
					{
						// Caches the row's child views in a ViewHolder set as the view's tag,
						// which bindView reads back.
						View view = getActivity().getLayoutInflater().inflate(R.layout.listitem_musicpicker_song, parent, false);
						ViewHolder holder = new ViewHolder();
						holder.sectionHeader = (TextView) view.findViewById(R.id.songsSectionHeader);
						holder.image = (ImageView) view.findViewById(R.id.itemSongImage);
						holder.title = (TextView) view.findViewById(R.id.itemText1);
						holder.subTitle = (TextView) view.findViewById(R.id.itemText2);
						holder.playingIcon = (ImageView) view.findViewById(R.id.playingIcon);
						holder.delete = (Button) view.findViewById(R.id.list_delete_button);
						holder.move = (FrameLayout) view.findViewById(R.id.list_move_button);
						holder.down = (Button) view.findViewById(R.id.list_move_down_button);
						holder.up = (Button) view.findViewById(R.id.list_move_up_button);
						holder.clear = (Button) view.findViewById(R.id.list_clear_button);
						view.setTag(holder);

						return view;
					}

				private class ViewHolder
					{
						TextView sectionHeader;
						ImageView image;
						TextView title;
						TextView subTitle;
						ImageView playingIcon;
						Button delete;
						FrameLayout move;
						Button down;
						Button up;
						Button clear;
					}

				@Override
				public void bindView(View view, Context context, Cursor cursor)
					{
						final ViewHolder holder = (ViewHolder) view.getTag();

						if (getTag().equals(MusicFragment.TAG_SONG))
							{
								// show the section header only where the title's initial changes from the previous row
								String currentIndex = MusicFragment.getInitial(cursor.getString(mTitleCol));
								String previousIndex = "";
								// The first row has no previous row, so its empty previousIndex
								// always differs and it gets a header. Other rows step the cursor
								// back to read the previous title, and the moveToNext below steps
								// it forward again so later reads use the current row.
								if (cursor.getPosition() != 0)
									{
										cursor.moveToPrevious();
										previousIndex = MusicFragment.getInitial(cursor.getString(mTitleCol));
									}
								if (currentIndex.equals(previousIndex))
									holder.sectionHeader.setVisibility(View.GONE);
								else
									{
										holder.sectionHeader.setVisibility(View.VISIBLE);
										holder.sectionHeader.setText(currentIndex);
									}
								if (!previousIndex.equals(""))
									cursor.moveToNext();
							}

						long albumId = cursor.getLong(mAlbumIdCol);
						// Artwork is looked up by album id, with the default icon as the fallback.
						Drawable bg = MusicUtils.getCachedArtwork(context, albumId, mDefaultSongIcon);
						holder.image.setImageDrawable(bg);

						holder.title.setText(cursor.getString(mTitleCol));
						holder.subTitle.setText(String.format("%s - %s", cursor.getString(mArtistCol), cursor.getString(mAlbumCol)));

						// These values are captured as finals for the click listeners. pos is the
						// cursor position, which is one less than the list position.
						final int pos = cursor.getPosition();
						final int count = cursor.getCount();
						final Context ctxt = context;
						final String curid = cursor.getString(mIdCol);
						// In edit mode every row except the pending one shows delete. Tapping it
						// makes this row the pending one, and the rebind swaps its delete button
						// for the confirm button.
						if (mEditing && pos != mDeletingPos)
							{
								holder.delete.setVisibility(View.VISIBLE);
								holder.delete.setOnClickListener(new View.OnClickListener()
									{
										@Override
										public void onClick(View v)
											{
												mDeletingPos = pos;
												mAdapter.notifyDataSetChanged();
											}
									});
							}
						else
							{
								holder.delete.setVisibility(View.GONE);
							}

						// The confirm button removes members whose AUDIO_ID equals this row's id,
						// so a track added to the playlist more than once loses all its entries.
						// Exceptions are ignored and the pending row is cleared.
						if (mEditing && pos == mDeletingPos)
							{
								holder.clear.setVisibility(View.VISIBLE);
								holder.clear.setOnClickListener(new View.OnClickListener()
									{
										@Override
										public void onClick(View v)
											{
												ContentResolver res = ctxt.getContentResolver();
												try
													{
														Uri membersURI = MediaStore.Audio.Playlists.Members.getContentUri("external", mFilterId);
														String selection = MediaStore.Audio.Playlists.Members.AUDIO_ID + "=?";
														String[] selectionargs = new String[] { String.valueOf(curid) };
														res.delete(membersURI, selection, selectionargs);
													}
												catch (Exception e)
													{
													}

												getLoaderManager().initLoader(getTag().hashCode(), null, mCallbacks);

												mDeletingPos = -1;
												mAdapter.notifyDataSetChanged();
											}
									});
							}
						else
							{
								holder.clear.setVisibility(View.GONE);
							}

						if (mEditing)
							{
								holder.move.setVisibility(View.VISIBLE);
								holder.down.setOnClickListener(new View.OnClickListener()
									{
										@Override
										public void onClick(View v)
											{
												// Moves down only when this row is not the last. A
												// pending row moves along with it, so pending
												// position 2 becomes 3; any other move clears the
												// pending row.
												if (pos + 1 < count)
													{
														ContentResolver res = ctxt.getContentResolver();
														MediaStore.Audio.Playlists.Members.moveItem(res, mFilterId, pos, pos + 1);
														getLoaderManager().initLoader(getTag().hashCode(), null, mCallbacks);

														if (mDeletingPos == pos)
															mDeletingPos++;
														else
															mDeletingPos = -1;
														mAdapter.notifyDataSetChanged();
													}
											}
									});
								holder.up.setOnClickListener(new View.OnClickListener()
									{
										@Override
										public void onClick(View v)
											{
												// Moves up only when this row is not the first,
												// adjusting mDeletingPos in the same way as moving
												// down.
												if (pos > 0)
													{
														ContentResolver res = ctxt.getContentResolver();
														MediaStore.Audio.Playlists.Members.moveItem(res, mFilterId, pos, pos - 1);
														getLoaderManager().initLoader(getTag().hashCode(), null, mCallbacks);

														if (mDeletingPos == pos)
															mDeletingPos--;
														else
															mDeletingPos = -1;
														mAdapter.notifyDataSetChanged();
													}
											}
									});
							}
						else
							{
								holder.move.setVisibility(View.GONE);
							}

						if (mEditing)
							{
								// The now-playing icon is hidden in edit mode.
								holder.playingIcon.setVisibility(View.GONE);
							}
						else
							{
								String tag = getTag();
								if (tag.equals(MusicFragment.TAG_SONG))
									{
										// The icon shows only when the SONGS list is selected and
										// the last path segment of the current song's URI matches
										// this row's id; for example, a URI ending in /42 matches
										// the row with id 42.
										if (mSettings.getSelectedSongListType() == SongList.ListType.SONGS)
											{
												SongList songs = mSettings.getSongList(SongList.ListType.SONGS);
												SongItem songItem = songs.getCurrentSong();
												if (songItem != null)
													{
														Uri songUri = songItem.mUri;
														Long currentId = Long.parseLong(songUri.getPathSegments().get(songUri.getPathSegments().size() - 1));
														Long rowId = Long.parseLong(cursor.getString(mIdCol));

														if (currentId.longValue() == rowId.longValue())
															holder.playingIcon.setVisibility(View.VISIBLE);
														else
															holder.playingIcon.setVisibility(View.INVISIBLE);
													}
												else
													holder.playingIcon.setVisibility(View.INVISIBLE);
											}
										else
											holder.playingIcon.setVisibility(View.INVISIBLE);
									}
								else
									{
										// Playlist rows also need mTrackNo to equal the cursor
										// position and the list name to match this playlist.
										// Because of that, a track that appears more than once
										// marks only the slot that is playing.
										if (mSettings.getSelectedSongListType() == SongList.ListType.PLAY_LIST)
											{
												SongList songs = mSettings.getSongList(SongList.ListType.PLAY_LIST);
												SongItem songItem = songs.getCurrentSong();
												if (songItem != null && songItem.mTrackNo == pos)
													{
														Uri songUri = songItem.mUri;
														Long currentId = Long.parseLong(songUri.getPathSegments().get(songUri.getPathSegments().size() - 1));
														Long rowId = Long.parseLong(cursor.getString(mIdCol));

														if (currentId.longValue() == rowId.longValue())
															{
																if (mPlaylistTitle.equals(songs.getListName()))
																	holder.playingIcon.setVisibility(View.VISIBLE);
																else
																	holder.playingIcon.setVisibility(View.INVISIBLE);
															}
														else
															holder.playingIcon.setVisibility(View.INVISIBLE);
													}
												else
													holder.playingIcon.setVisibility(View.INVISIBLE);
											}
										else
											holder.playingIcon.setVisibility(View.INVISIBLE);
									}
							}
					}
			}

		/**
		 * Holds the names of the id, title, artist, album and album id columns for the current
		 * mode.
		 */
		private class MediaColumns
			{
				String id;
				String title;
				String artist;
				String album;
				String albumId;

				/**
				 * Reads indexes 0 to 4, so the array must have at least five entries in the order
				 * used by SONG_COLUMNS and PLAYLIST_COLUMNS.
				 */
				public void setColumns(String[] columns)
					{
						id = columns[0];
						title = columns[1];
						artist = columns[2];
						album = columns[3];
						albumId = columns[4];
					}
			}
	}
