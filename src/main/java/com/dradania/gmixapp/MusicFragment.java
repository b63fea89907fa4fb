/*
 * Hosts a music picker whose four tab buttons swap a child list fragment into the content layout,
 * tagging each one with one of the TAG_ constants below. Callbacks from those lists either drill
 * down into a song list (playlist, artist or album) or hand a list to the player service and leave
 * the picker. The current child fragment's tag drives every button handler, and those tags are
 * compared by identity, so only these exact constant objects match. mEditing, the saved scroll
 * positions and the index positions built by setupIndexes are shared between the listeners.
 * onCreateView must have bound the views before any other method that touches them runs.
 */
package com.dradania.gmixapp;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dradania.gmixapp.music.SongList;
import com.dradania.gmixapp.view.MusicPlayerViewAnimator;
import com.dradania.gmixapp.view.ResizeTextView;

import java.text.Normalizer;

/**
 * Listens to all four picker lists and relays their selections, so each child list reports back to
 * this fragment instead of acting on its own.
 */
public class MusicFragment extends GMixFragment implements
		MusicPickerPlaylistFragment.OnPlaylistSelectedListener,
		MusicPickerArtistFragment.OnArtistSelectedListener,
		MusicPickerSongFragment.OnSongSelectedListener,
		MusicPickerAlbumFragment.OnAlbumSelectedListener 
{	
	public final static String EXCLUDING_EXTENSION = ".wma"; 

	private Button mPlaylistsTabButton;
	private Button mArtistsTabButton;
	private Button mSongsTabButton;
	private Button mAlbumsTabButton;
	private ImageView mBackView;
	private ImageView mTitleBack;
	private TextView mTitleView;
	private Button mWatchButton;
	private Button mLeftEditButton;
	private Button mRightEditButton;
	private boolean mEditing;
	private LinearLayout mIndexLayout;
	private MusicPlayerViewAnimator mTransitionAnimator;
	
	/**
	 * Largest number of initials the index column shows; setupIndexes thins out any extra initials
	 * beyond this count.
	 */
	public final int kMaxIndexCnt = 20;
	/**
	 * Cursor position for each initial shown in the index column, in display order, so the letter
	 * view tagged i scrolls to mIndexPos[i]; setupIndexes rebuilds it.
	 */
	private int mIndexPos[];
	
	// スクロール位置を記憶するメンバ(タブの順番に)
	private int mListScrollPos[][] = new int[4][2];
	
	/**
	 * Bundle key carrying the playlist, artist or album id to the drill-down song fragment.
	 */
	static final String	KEY_FILTER_ID = "FILTER_ID";
	
	/**
	 * プレイリスト 意味=プレイリスト一覧 (コンテンツフラグメントにはMusicPickerPlaylistFragmentが設定される)
	 */
	static final String TAG_PLAYLIST = "playlist";
	/**
	 * アーティスト 意味=アーティスト一覧 (コンテンツフラグメントにはMusicPickerArtistFragmentが設定される)
	 */
	static final String TAG_ARTIST = "artist";
	/**
	 * アルバム 意味=アルバム一覧 (コンテンツフラグメントにはMusicPickerAlbumFragmentが設定される)
	 */
	static final String TAG_ALBUM = "album";
	/**
	 * 楽曲 意味=楽曲一覧 (楽曲タブ選択時、コンテンツフラグメントにはMusicPickerSongFragmentが設定される)
	 */
	static final String TAG_SONG = "song";
	/**
	 * ArtistSong 意味=アーティスト直下の歌一覧 (アーティスト選択時、コンテンツフラグメントにはMusicPickerAlbumSongFragmentが設定される)
	 */
	static final String TAG_ARTIST_SONG = "artist/song";
	/**
	 * AlbumSong 意味=アルバム直下の歌一覧 (アルバム選択時、コンテンツフラグメントにはMusicPickerAlbumSongFragmentが設定される)
	 */
	static final String TAG_ALBUM_SONG = "album/song";
	/**
	 *	PlaylistSong 意味=プレイリスト内の歌一覧 (プレイリスト選択時、コンテンツフラグメントにはMusicPickerSongFragmentが設定される)
	 */
	static final String TAG_PLAYLIST_SONG = "playlist/song";

	private final View.OnClickListener mTabButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			updateTab(v);
		}
	};

	/**
	 * Swaps lists only when the tapped tab is not already showing its own list or that list's
	 * drill-down, so tapping Artists while an artist's songs are shown does nothing. A view that
	 * is none of the four tabs passes the test, so all tabs are reset and no list is placed. The
	 * current child fragment must exist, because its tag is read here.
	 */
	private void updateTab(View v) {
		FragmentManager fragmentManager = getChildFragmentManager();
		Fragment fragment = fragmentManager.findFragmentById(R.id.content_layout);
		if (v == mPlaylistsTabButton
				? (fragment.getTag() != MusicFragment.TAG_PLAYLIST && fragment.getTag() != MusicFragment.TAG_PLAYLIST_SONG)
			: v == mArtistsTabButton
				? (fragment.getTag() != MusicFragment.TAG_ARTIST && fragment.getTag() != MusicFragment.TAG_ARTIST_SONG)
			: v == mSongsTabButton
				? (fragment.getTag() != MusicFragment.TAG_SONG)
			: (v != mAlbumsTabButton ||
				 (fragment.getTag() != MusicFragment.TAG_ALBUM && fragment.getTag() != MusicFragment.TAG_ALBUM_SONG))) {
			 // Resets every tab to its unselected look before the chosen tab is highlighted below,
			 // so exactly one tab stays selected.
			 mPlaylistsTabButton.setBackgroundResource(R.drawable.music_tab_01);
			 mPlaylistsTabButton.setTextColor(getResources().getColor(R.color.music_picker_tab_normal));
			 mArtistsTabButton.setBackgroundResource(R.drawable.music_tab_02);
			 mArtistsTabButton.setTextColor(getResources().getColor(R.color.music_picker_tab_normal));
			 mSongsTabButton.setBackgroundResource(R.drawable.music_tab_03);
			 mSongsTabButton.setTextColor(getResources().getColor(R.color.music_picker_tab_normal));
			 mAlbumsTabButton.setBackgroundResource(R.drawable.music_tab_04);
			 mAlbumsTabButton.setTextColor(getResources().getColor(R.color.music_picker_tab_normal));

			 if (v == mPlaylistsTabButton) {
				 MusicPickerPlaylistFragment playlistFragment = new MusicPickerPlaylistFragment();
				 replaceFragment(playlistFragment, MusicFragment.TAG_PLAYLIST);
				 v.setBackgroundResource(R.drawable.music_tab_01_select);
				 mPlaylistsTabButton.setTextColor(getResources().getColor(R.color.music_picker_tab_selected));
				 // The playlist list has no letter index; the other three top-level lists show
				 // one.
				 mIndexLayout.setVisibility(View.GONE);
			 } else if (v == mArtistsTabButton) {
				 MusicPickerArtistFragment artistFragment = new MusicPickerArtistFragment();
				 replaceFragment(artistFragment, MusicFragment.TAG_ARTIST);
				 v.setBackgroundResource(R.drawable.music_tab_02_select);
				 mArtistsTabButton.setTextColor(getResources().getColor(R.color.music_picker_tab_selected));
				 mIndexLayout.setVisibility(View.VISIBLE);
			 } else if (v == mSongsTabButton) {
				 MusicPickerSongFragment songFragment = new MusicPickerSongFragment();
				 replaceFragment(songFragment, MusicFragment.TAG_SONG);
				 v.setBackgroundResource(R.drawable.music_tab_03_select);
				 mSongsTabButton.setTextColor(getResources().getColor(R.color.music_picker_tab_selected));
				 mIndexLayout.setVisibility(View.VISIBLE);
			 } else if (v == mAlbumsTabButton) {
				 MusicPickerAlbumFragment albumFragment = new MusicPickerAlbumFragment();
				 replaceFragment(albumFragment, MusicFragment.TAG_ALBUM);
				 v.setBackgroundResource(R.drawable.music_tab_04_select);
				 mAlbumsTabButton.setTextColor(getResources().getColor(R.color.music_picker_tab_selected));
				 mIndexLayout.setVisibility(View.VISIBLE);
			 }
			 // Each tab opens a top-level list, so the back image returns to its top-level look.
			 mBackView.setImageResource(R.drawable.back_arrow_bg_under);
		 }
	}

	private final View.OnClickListener mWatchClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			getGMixActivity().showRotarySwSettingsActivity();
		}
	};
	
	/**
	 * Converts a touch on a letter view into a scroll. The view's Integer tag is its place in the
	 * shown index string, and mIndexPos maps it to a cursor position. The touch is consumed only
	 * for the three lists that have an index; any other list gets an ordinary click instead.
	 */
	private final View.OnTouchListener mIndexTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionevent) {
        	boolean bRet = false;
			Fragment fragment = getChildFragmentManager().findFragmentById(R.id.content_layout);
			if (fragment.getTag() == MusicFragment.TAG_ARTIST) {
				((MusicPickerArtistFragment)fragment).scrollToIndex(mIndexPos[(Integer)view.getTag()]);
				bRet = true;
			} else if (fragment.getTag() == MusicFragment.TAG_SONG) {
				((MusicPickerSongFragment)fragment).scrollToIndex(mIndexPos[(Integer)view.getTag()]);			
				bRet = true;
			} else if (fragment.getTag() == MusicFragment.TAG_ALBUM) {
				((MusicPickerAlbumFragment)fragment).scrollToIndex(mIndexPos[(Integer)view.getTag()]);			
				bRet = true;
			} else {
				bRet = view.performClick();
			}
            return bRet;
        }
    };

	private final View.OnClickListener mBackClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// From a drill-down list, back reopens its parent list and restores the top-level back
			// image; from a top-level list it leaves the picker through the activity.
			Fragment fragment = getChildFragmentManager().findFragmentById(R.id.content_layout);
			if ((fragment.getTag() == MusicFragment.TAG_PLAYLIST_SONG)) {
				MusicPickerPlaylistFragment playlistFragment = new MusicPickerPlaylistFragment();
				replaceFragment(playlistFragment, MusicFragment.TAG_PLAYLIST);

				((ImageView)v).setImageResource(R.drawable.back_arrow_bg_under);
			} else if ((fragment.getTag() == MusicFragment.TAG_ARTIST_SONG)) {
				MusicPickerArtistFragment artistFragment = new MusicPickerArtistFragment();
				replaceFragment(artistFragment, MusicFragment.TAG_ARTIST);

				((ImageView)v).setImageResource(R.drawable.back_arrow_bg_under);
				// Returning to the artist or album list brings back the index column that the
				// drill-down had hidden; the playlist branch leaves it hidden, because that list
				// has none.
				mIndexLayout.setVisibility(View.VISIBLE);
			} else if (fragment.getTag() == MusicFragment.TAG_ALBUM_SONG) {
				MusicPickerAlbumFragment albumFragment = new MusicPickerAlbumFragment();
				replaceFragment(albumFragment, MusicFragment.TAG_ALBUM);

				((ImageView)v).setImageResource(R.drawable.back_arrow_bg_under);
				mIndexLayout.setVisibility(View.VISIBLE);
			} else {
				getGMixActivity().onBackPressed();
			}
		}
	};
	
	/**
	 * プレイリスト一覧→新規プレイリスト作成、プレイリスト内の歌一覧→Edit/Done切替
	 */
	private final View.OnClickListener mLeftEditClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
			Fragment fragment = getChildFragmentManager().findFragmentById(R.id.content_layout);
			if (fragment.getTag() == MusicFragment.TAG_PLAYLIST) {
				((MusicPickerPlaylistFragment)fragment).makeNewPlaylist();
			} else if (fragment.getTag() == MusicFragment.TAG_PLAYLIST_SONG) {
				// mEditing is shared with the right button, and setEditButton clears it on every
				// list change, so each list opens out of edit mode.
				mEditing = !mEditing;
				mLeftEditButton.setText(mEditing ? R.string.list_done : R.string.list_edit);
				((MusicPickerSongFragment)fragment).setEditing(mEditing);
			}
        }
    };

	/**
	 * プレイリスト一覧→Delete/Done切替、プレイリスト内の歌一覧→Delete All
	 */
	private final View.OnClickListener mRightEditClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
			Fragment fragment = getChildFragmentManager().findFragmentById(R.id.content_layout);
			if (fragment.getTag() == MusicFragment.TAG_PLAYLIST) {
				// Here the right button is the one that toggles edit mode, which on the playlist
				// list marks playlists for deletion; the left button creates a new playlist
				// instead.
				mEditing = !mEditing;
				mRightEditButton.setText(mEditing ? "Done" : "Delete");
				((MusicPickerPlaylistFragment)fragment).setEditing(mEditing);
			} else if (fragment.getTag() == MusicFragment.TAG_PLAYLIST_SONG) {
				((MusicPickerSongFragment)fragment).deleteAll();
			}
        }
    };
	
	/**
	 * Inflates the layout, binds the views and attaches the listeners, then picks the first list
	 * from the saved list-type setting. That first list is committed without addToBackStack and
	 * without seeding its scroll position. A setting that matches none of the four types places no
	 * list.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.fragment_music_picker, container, false);
		
		mBackView = (ImageView) rootView.findViewById(R.id.image_musicpicker_title);
		mBackView.setOnClickListener(mBackClickListener);

		mTitleBack = (ImageView) rootView.findViewById(R.id.image_musicpicker_title_back);
		
		mTitleView = (TextView) rootView.findViewById(R.id.text_musicpicker_title);
		mWatchButton = (Button) rootView.findViewById(R.id.button_musicpicker_menu_watch);
		mWatchButton.setOnClickListener(mWatchClickListener);

		mLeftEditButton = (Button) rootView.findViewById(R.id.musicpicker_editButton_left);
		mRightEditButton = (Button) rootView.findViewById(R.id.musicpicker_editButton_right);
		mLeftEditButton.setOnClickListener(mLeftEditClickListener);
		mRightEditButton.setOnClickListener(mRightEditClickListener);

		mPlaylistsTabButton = (Button) rootView.findViewById(R.id.UnderTabButton0);
		mPlaylistsTabButton.setOnClickListener(mTabButtonClickListener);
		mArtistsTabButton = (Button) rootView.findViewById(R.id.UnderTabButton1);
		mArtistsTabButton.setOnClickListener(mTabButtonClickListener);
		mSongsTabButton = (Button) rootView.findViewById(R.id.UnderTabButton2);
		mSongsTabButton.setOnClickListener(mTabButtonClickListener);
		mAlbumsTabButton = (Button) rootView.findViewById(R.id.UnderTabButton3);
		mAlbumsTabButton.setOnClickListener(mTabButtonClickListener);
		
        FragmentManager fragmentManager = getChildFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		// Reads the list type from the activity's settings; the cast requires the host to be a
		// GMixActivity.
		int listtype = ((GMixActivity) getActivity()).getSettings().getSelectedSongListType();
		// 0 = 楽曲、1 = アルバム、2 = プレイ リスト、3 = アーティスト
		if (listtype == SongList.ListType.PLAY_LIST) 
		{
			MusicPickerPlaylistFragment playlistFragment = new MusicPickerPlaylistFragment();
			fragmentTransaction.replace(R.id.content_layout, playlistFragment, MusicFragment.TAG_PLAYLIST);
			fragmentTransaction.commit(); 
			mPlaylistsTabButton.setBackgroundResource(R.drawable.music_tab_01_select);
			mPlaylistsTabButton.setTextColor(getResources().getColor(R.color.music_picker_tab_selected));
		}
		else if(listtype == SongList.ListType.ARTIST)
		{
			MusicPickerArtistFragment artistFragment = new MusicPickerArtistFragment();
			fragmentTransaction.replace(R.id.content_layout, artistFragment, MusicFragment.TAG_ARTIST);
			fragmentTransaction.commit(); 
			mArtistsTabButton.setBackgroundResource(R.drawable.music_tab_02_select);
			mArtistsTabButton.setTextColor(getResources().getColor(R.color.music_picker_tab_selected));
		}
		else if(listtype == SongList.ListType.SONGS)
		{
			MusicPickerSongFragment songFragment = new MusicPickerSongFragment();
			fragmentTransaction.replace(R.id.content_layout, songFragment, MusicFragment.TAG_SONG);
			fragmentTransaction.commit(); 
			mSongsTabButton.setBackgroundResource(R.drawable.music_tab_03_select);
			mSongsTabButton.setTextColor(getResources().getColor(R.color.music_picker_tab_selected));
		}
		else if(listtype == SongList.ListType.ALBUM)
		{
			MusicPickerAlbumFragment albumFragment = new MusicPickerAlbumFragment();
			fragmentTransaction.replace(R.id.content_layout, albumFragment, MusicFragment.TAG_ALBUM);
			fragmentTransaction.commit(); 
			mAlbumsTabButton.setBackgroundResource(R.drawable.music_tab_04_select);
			mAlbumsTabButton.setTextColor(getResources().getColor(R.color.music_picker_tab_selected));
		}

		// Bound after the transaction because it is first needed here; commit only schedules the
		// transaction, so the new list is not attached yet.
		mIndexLayout = (LinearLayout) rootView.findViewById(R.id.index_layout);
		// The first list gets the edit buttons and index column that a tab switch would give it.
		setEditButton(listtype == SongList.ListType.PLAY_LIST ? TAG_PLAYLIST : TAG_SONG);
		// Only the playlist list starts without the index column, matching what updateTab does.
		mIndexLayout.setVisibility(listtype == SongList.ListType.PLAY_LIST ? View.GONE : View.VISIBLE);
		
		return rootView;
	}

	private void saveDefaultTab() {
	}
	
	/**
	 * Refreshes the open song list and reattaches the click listeners, which disableUi or
	 * setClickable(false) may have removed.
	 */
	@Override
	public void onResume() {
		super.onResume();
		updateView();
		enableUi();
	}
	
	public MusicPlayerViewAnimator getTransitionAnimator() {
		return mTransitionAnimator;
	}

	/**
	 * Detaches the click listeners but leaves the views enabled; the index letters keep their
	 * touch listener.
	 */
	@Override
	public void disableUi()
	{
		mBackView.setOnClickListener(null);
		mWatchButton.setOnClickListener(null);
		mLeftEditButton.setOnClickListener(null);
		mRightEditButton.setOnClickListener(null);
		mPlaylistsTabButton.setOnClickListener(null);
		mArtistsTabButton.setOnClickListener(null);
		mSongsTabButton.setOnClickListener(null);
		mAlbumsTabButton.setOnClickListener(null);
	}
	/**
	 * Mirror of disableUi: reattaches the same listener objects that were bound in onCreateView.
	 */
	private void enableUi()
	{
		mBackView.setOnClickListener(mBackClickListener);
		mWatchButton.setOnClickListener(mWatchClickListener);
		mLeftEditButton.setOnClickListener(mLeftEditClickListener);
		mRightEditButton.setOnClickListener(mRightEditClickListener);
		mPlaylistsTabButton.setOnClickListener(mTabButtonClickListener);
		mArtistsTabButton.setOnClickListener(mTabButtonClickListener);
		mSongsTabButton.setOnClickListener(mTabButtonClickListener);
		mAlbumsTabButton.setOnClickListener(mTabButtonClickListener);
	}
	
	public void setTransitionAnimator(MusicPlayerViewAnimator animator) {
		mTransitionAnimator = animator;
	}
	
	/**
	 * Besides attaching or detaching listeners, this sets the enabled state that onSongSelected
	 * reads from mBackView to ignore picks while the picker is locked.
	 */
	public void setClickable(boolean clickable) {
		mBackView.setEnabled(clickable);
		mWatchButton.setEnabled(clickable);
		mLeftEditButton.setEnabled(clickable);
		mRightEditButton.setEnabled(clickable);
		mPlaylistsTabButton.setEnabled(clickable);
		mArtistsTabButton.setEnabled(clickable);
		mSongsTabButton.setEnabled(clickable);
		mAlbumsTabButton.setEnabled(clickable);
		if (clickable){
			enableUi();
		} else {
			disableUi();
		}
	}
	
	/**
	 * Only song lists are refreshed; their adapters are told their data changed so the rows
	 * redraw. The cast requires the child to be a ListFragment.
	 */
	public void updateView()
	{
		ListFragment fragment = (ListFragment) getChildFragmentManager().findFragmentById(R.id.content_layout);
		if (fragment != null && 
				(fragment.getTag() == MusicFragment.TAG_PLAYLIST_SONG || 
						fragment.getTag() == MusicFragment.TAG_ARTIST_SONG ||
							fragment.getTag() == MusicFragment.TAG_SONG ||
								fragment.getTag() == MusicFragment.TAG_ALBUM_SONG)) {
			BaseAdapter listAdapter = (BaseAdapter)fragment.getListAdapter();
			if (listAdapter != null) {
				listAdapter.notifyDataSetChanged();
			}
		}		
	}
	
	/**
	 * Opens the songs of one playlist; the id travels in the arguments under KEY_FILTER_ID. The
	 * back image switches to its drill-down look. The index column is already hidden on the
	 * playlist tab, so it is not touched.
	 */
	@Override
	public void onPlaylistSelected(long playlistId) {
		MusicPickerSongFragment playlistSongFragment = new MusicPickerSongFragment();
		Bundle args = new Bundle();
		args.putLong(MusicFragment.KEY_FILTER_ID, playlistId);
		playlistSongFragment.setArguments(args);
		replaceFragment(playlistSongFragment, MusicFragment.TAG_PLAYLIST_SONG);
		mBackView.setImageResource(R.drawable.back_arrow_bg);
	}

	/**
	 * Opens the songs under one artist, hiding the index column, which the back button restores.
	 */
	@Override
	public void onArtistSelected(long artistId) {
		MusicPickerAlbumSongFragment artistSongFragment = new MusicPickerAlbumSongFragment();
		Bundle args = new Bundle();
		args.putLong(MusicFragment.KEY_FILTER_ID, artistId);
		artistSongFragment.setArguments(args);
		replaceFragment(artistSongFragment, MusicFragment.TAG_ARTIST_SONG);
		mBackView.setImageResource(R.drawable.back_arrow_bg);
		mIndexLayout.setVisibility(View.GONE);
	}

	/**
	 * Ignored while mBackView is disabled. The list type sent to the service is chosen from the
	 * URI prefix: a URI under the playlists content URI gives PLAY_LIST. A URI matching none of
	 * the four prefixes is treated as SONGS.
	 */
	@Override
	public void onSongSelected(Uri uri, int position, boolean shuffle) {
		if (mBackView.isEnabled()) {
			GMixActivity activity = (GMixActivity) getActivity();
			String path = uri.toString();
			int type;
			
			// 0 = 楽曲、1 = アルバム、2 = プレイ リスト、3 = アーティスト
			if (path.startsWith(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI.toString())) {
				type = SongList.ListType.PLAY_LIST;
			} else if (path.startsWith(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI.toString())) {
				type = SongList.ListType.ARTIST;
			} else if (path.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString())) {
				type = SongList.ListType.SONGS;
			} else if (path.startsWith(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI.toString())) {
				type = SongList.ListType.ALBUM;
			} else {
				type = SongList.ListType.SONGS;
			}

			// With no service bound nothing happens. The service is stopped, given the new list
			// and shuffle mode, and then started, and only then is the picker closed. If any of
			// these calls throws RemoteException, the picker stays open.
			IGMixService svc = activity.mService;
			if ( svc != null ) {
				try {
					svc.stopMusic();
					svc.setSongList(type, path, position);
					svc.setShuffle(shuffle);
					svc.startMusic();

					getGMixActivity().onBackPressed();
				} catch (RemoteException e) {
				}
			}
		}
	}

	/**
	 * Album and artist URIs are passed to the service as strings along with the tapped song index,
	 * and the picker closes only if every service call succeeds.
	 */
	@Override
	public void onArtistAlbumSelected(Uri albumUri, Uri artistUri, int index) {
			String album = albumUri.toString();
			String artist = artistUri.toString();

			GMixActivity activity = (GMixActivity) getActivity();

			IGMixService svc = activity.mService;
			if (svc != null) {
				try {
					svc.stopMusic();
					svc.setAlbumSongList(album, artist, index);
					svc.setShuffle(true); // アルバム内再生のときは無条件にシャッフルON
					svc.startMusic();

					getGMixActivity().onBackPressed();
				} catch (RemoteException e) {
				}
			}
	}
	
	/**
	 * Opens the songs of one album, hiding the index column until back is pressed.
	 */
	@Override
	public void onAlbumSelected(long albumId) {
		MusicPickerAlbumSongFragment albumSongFragment = new MusicPickerAlbumSongFragment();
		Bundle args = new Bundle();
		args.putLong(MusicFragment.KEY_FILTER_ID, albumId);
		albumSongFragment.setArguments(args);
		replaceFragment(albumSongFragment, MusicFragment.TAG_ALBUM_SONG);
		mBackView.setImageResource(R.drawable.back_arrow_bg);
		mIndexLayout.setVisibility(View.GONE);
	}
	
	/**
	 * The order matters. The outgoing list's scroll position is saved first, while it is still the
	 * current child. The new list is then committed and recorded on the child back stack under its
	 * tag. Last, the edit buttons and title image are updated and the new list is given its saved
	 * scroll fields. Commit only schedules the transaction, so those fields are set before the new
	 * list builds its views.
	 */
	private void replaceFragment(ListFragment fragment, String tag)
	{
		memorizeListScrollPosition();
		FragmentManager fManager = getChildFragmentManager();
		FragmentTransaction fTransaction = fManager.beginTransaction();
		fTransaction.replace(R.id.content_layout, fragment, tag);
		fTransaction.addToBackStack(tag);
		fTransaction.commit();
		
		setEditButton(tag);
		setTitleBack(tag);
		rememberListScrollPosition(fragment, tag);
	}
	
	/**
	 * Rows of mListScrollPos are 0 playlist, 1 artist, 2 song and 3 album, each holding a first
	 * visible position and a pixel offset. Drill-down tags match no row, so those lists open at
	 * their default position. The casts rely on each tag being used only with its own fragment
	 * class.
	 */
	private void rememberListScrollPosition(ListFragment fragment, String tag)
	{
        // 画面復帰時に直前の表示にスクロールするために前回のスクロール位置をセット
		if (tag == MusicFragment.TAG_PLAYLIST) {
			((MusicPickerPlaylistFragment)fragment).mScrollPosition 	= mListScrollPos[0][0];
			((MusicPickerPlaylistFragment)fragment).mScrollY 		= mListScrollPos[0][1];
		} 
		else if (tag == MusicFragment.TAG_ARTIST) {
			((MusicPickerArtistFragment)fragment).mScrollPosition 	= mListScrollPos[1][0];
			((MusicPickerArtistFragment)fragment).mScrollY 			= mListScrollPos[1][1];
		} 
		else if (tag == MusicFragment.TAG_SONG) {
			((MusicPickerSongFragment)fragment).mScrollPosition 		= mListScrollPos[2][0];
			((MusicPickerSongFragment)fragment).mScrollY 			= mListScrollPos[2][1];
		} 
		else if (tag == MusicFragment.TAG_ALBUM) {
			((MusicPickerAlbumFragment)fragment).mScrollPosition 	= mListScrollPos[3][0];
			((MusicPickerAlbumFragment)fragment).mScrollY 			= mListScrollPos[3][1];
		}  			
	}
	
	/**
	 * Stores the first visible row and the top of the first child view, usually zero or negative;
	 * a list scrolled so row 12 is 30 px above the top saves [12, -30]. A drill-down list or a
	 * list with no child views leaves the saved values unchanged.
	 */
	private void memorizeListScrollPosition()
	{
		// スクロール位置を保持
		ListFragment fragment = (ListFragment) getChildFragmentManager().findFragmentById(R.id.content_layout);
		if (fragment != null) {
			int nIdx = -1;
			if (fragment.getTag() == MusicFragment.TAG_PLAYLIST) {
				nIdx = 0; 
			}
			else if (fragment.getTag() == MusicFragment.TAG_ARTIST) {
				nIdx = 1; 
			}
			else if (fragment.getTag() == MusicFragment.TAG_SONG) {
				nIdx = 2;
			}
			else if (fragment.getTag() == MusicFragment.TAG_ALBUM) {
				nIdx = 3;
			}

			if (nIdx >= 0){
				ListView listView = fragment.getListView();
				if (listView != null && listView.getChildAt(0) != null )
				{
					mListScrollPos[nIdx][0] = listView.getFirstVisiblePosition();
					mListScrollPos[nIdx][1] = listView.getChildAt(0).getTop();
				}
			}
		}
	}
	
	/**
	 * The two edit buttons appear only on the playlist list and on a playlist's songs. For any
	 * other tag they are hidden and keep their old text. Every call clears mEditing.
	 */
	private void setEditButton(String tag)
	{
		mEditing = false;
		mLeftEditButton.setVisibility((tag == MusicFragment.TAG_PLAYLIST_SONG || tag == MusicFragment.TAG_PLAYLIST) ? View.VISIBLE : View.GONE);
		mRightEditButton.setVisibility((tag == MusicFragment.TAG_PLAYLIST_SONG || tag == MusicFragment.TAG_PLAYLIST) ? View.VISIBLE : View.GONE);
		if (tag == MusicFragment.TAG_PLAYLIST_SONG) {
			mLeftEditButton.setText("Edit");
			mRightEditButton.setText("Delete All");
		}
		else if (tag == MusicFragment.TAG_PLAYLIST) {
			mLeftEditButton.setText("New Playlist");
			mRightEditButton.setText("Delete");
		}
	}
	
	/**
	 * The title background image is hidden on the three drill-down lists and shown on the
	 * top-level ones.
	 */
	private void setTitleBack(String tag)
	{
		if (tag.equals(TAG_PLAYLIST_SONG) || tag.equals(TAG_ARTIST_SONG) || tag.equals(TAG_ALBUM_SONG)) {
			mTitleBack.setVisibility(View.INVISIBLE);
		} else {
			mTitleBack.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Guarded because it may be called before onCreateView has bound the title view.
	 */
	public void setBarTitle(String title)
	{
		if (mTitleView != null) {
			mTitleView.setText(title);
		}
	}
	
	/**
	 * Appends one audio id to the end of a playlist, with a play order one above the current
	 * maximum: a maximum of 4 gives the new member order 5. The outcome is only logged; a failed
	 * insert does not throw.
	 */
	public void addPlaylist(int playlist_id, int audio_id, String data, int data_hash)
	{
		ContentResolver contentResolver = getActivity().getContentResolver();
		ContentValues contentvalues  = new ContentValues();
		if (contentResolver != null)
		{
			// Reading the maximum costs a separate query before the insert, so two quick appends
			// to the same playlist could read the same maximum.
			contentvalues.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, getUserListMaxPlayOrder(playlist_id) + 1);
			Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external",playlist_id);
			contentvalues.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, audio_id);
			Uri ResultUri = contentResolver.insert(uri, contentvalues);

			if(ResultUri == null){
				LogUtil.d("test", "fail add music : " + playlist_id + ", " + audio_id + ", is null");
			}
			else if((int)ContentUris.parseId(ResultUri) == -1){
				LogUtil.d("test", "fail add music : " + playlist_id + ", " + audio_id + ", " + ResultUri.toString());
			}
			else {
				LogUtil.d("test", "add music : " + playlist_id + ", " + audio_id + ", " + ResultUri.toString());
			}
		}

	}
	/**
	 * Asks the playlist members URI for the aggregate max(play_order) through the projection,
	 * restricted to this playlist id. It returns -1 only when the query gives no cursor.
	 */
	public int getUserListMaxPlayOrder(int playlist_id)
    {
        int order = -1;

		ContentResolver contentResolver = getActivity().getContentResolver();
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external",playlist_id);
        String[] projection = {" max(play_order)"};
        String selection    = "playlist_id = " + playlist_id;

        Cursor cursor       = contentResolver.query(uri, projection, selection, null, null);

        if(cursor != null)
        {
    		cursor.moveToFirst();
    		order = cursor.getInt(0);
    		cursor.close();
        }

        return order;
    }

	private static final int	INDEXES_LIMIT		= 40;               // 拾い出す頭文字の上限
	
	/**
	 * Builds the letter index for a list from its cursor. The cursor should be sorted by the name
	 * column so that equal initials sit next to each other; otherwise a letter can be recorded
	 * twice. Scanning stops once 40 initials are found, so rows past the 40th change of initial
	 * get no entry.
	 */
	public void setupIndexes(Cursor cursor, int columnIdx) {
		
		// 各頭文字が最初に現れるカーソル位置
		final int[]      indexLeftPos = new int[INDEXES_LIMIT];
		// Replaced on every call, so touches on the newly built letters use the new positions.
		mIndexPos = new int[INDEXES_LIMIT];
		
		// 出現した頭文字を順に並べた文字列(1文字ずつ)
		String mainIndexesString = "";
		// 画面に表示する文字列
		String indexesString = "";
		
		// Number of initials found so far; it is also the next free slot in indexLeftPos.
		int curIndexLeft = 0;
		
		cursor.moveToFirst();
		String look;
		String prevLook = "";                       // 直前の頭文字
		
		//--------------------------
		//1. Cursorから、頭文字の出現位置を拾う
		//--------------------------
		while (!cursor.isAfterLast() && curIndexLeft < INDEXES_LIMIT)
		{
			look = getInitial(cursor.getString(columnIdx));	// '#','あ'などに変換される
			
			if (!look.equals(prevLook)) {
				mainIndexesString += look;
				// Records the row where a new initial starts: names Abba, Air and Beck give the
				// string "AB" and the positions [0, 2].
				indexLeftPos[curIndexLeft++] = cursor.getPosition();
				prevLook = look;
			}
			cursor.moveToNext(); 
		}
		
		//--------------------------
		//2. 表示上限を超える場合は間引く
		//--------------------------
		if (curIndexLeft > kMaxIndexCnt) {
			// 次の頭文字までの件数が少ないものから順に除外する(先頭と末尾は残す)
			int removes = curIndexLeft - kMaxIndexCnt;
			// Holds up to `removes` candidate indices, kept sorted by run length, meaning the
			// number of rows up to the next initial. The first and last initials are never
			// candidates. With 23 initials, the 3 middle initials with the fewest rows are
			// dropped.
			int[] removeIdx = new int[removes];
			int removeCnt = 0;
			for (int i = 1; i < curIndexLeft - 1; i++) {
				int j;
				// Finds the insertion point. Because the comparison is >=, a new run of equal
				// length goes after existing ones, so among ties the earlier initials are removed.
				for (j = 0; j < removeCnt
						&& indexLeftPos[i + 1] - indexLeftPos[i] >= indexLeftPos[removeIdx[j] + 1] - indexLeftPos[removeIdx[j]]; j++) {
				}
				// j equal to removes means the list is full and this run is no shorter than any
				// candidate, so it is not a candidate.
				if (j < removes) {
					// 件数の少ない順に並べたまま挿入し、あふれた末尾は捨てる
					int last = (removeCnt < removes) ? removeCnt : removes - 1;
					for (int k = last; k > j; k--) {
						removeIdx[k] = removeIdx[k - 1];
					}
					removeIdx[j] = i;
					if (removeCnt < removes) {
						removeCnt++;
					}
				}
			}
			
			// 除外されなかった頭文字だけを残す
			int idx = 0;
			// Keeps the surviving initials in their original order, so position i in indexesString
			// and mIndexPos[i] always refer to the same letter.
			for (int i = 0; i < curIndexLeft; i++) {
				int j;
				for (j = 0; j < removeCnt && i != removeIdx[j]; j++) {
				}
				if (j >= removeCnt) {
					mIndexPos[idx++] = indexLeftPos[i];
					indexesString += mainIndexesString.substring(i, i + 1);
				}
			}
		} else {
			indexesString = mainIndexesString;
			// Without thinning, every collected initial is shown; the unused tail of the array is
			// never reached, because only indexesString.length() letters get views.
			mIndexPos = indexLeftPos.clone();
		}
		
		//--------------------------
		//3. インデックスの文字列が画面に見えるようにする
		//--------------------------
		mIndexLayout.removeAllViews();
		
		// 幅を確保するための高さ0の余白用ビュー
		TextView tvMargin = new TextView(getActivity());
		// A zero-height, zero-weight spacer whose text and margins set the column's width without
		// taking any of its height.
		tvMargin.setText("あ");
		tvMargin.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45.0f);
		
		float dp = getResources().getDisplayMetrics().density;
		// Converts 10 dp to pixels, rounding to nearest: a density of 2.0 gives 20 px.
		int intMarginPx = (int)(0.5f + 10.0f * dp);
		LinearLayout.LayoutParams layoutParamsLinear = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				0,
				0);
		layoutParamsLinear.setMargins(intMarginPx, 0, intMarginPx, 0);
		mIndexLayout.addView(tvMargin, layoutParamsLinear);
		
		// Each letter gets weight 1, so the column's height is split evenly among the letters.
		for (int i = 0; i < indexesString.length(); i++) {
			ResizeTextView tv = new ResizeTextView(getActivity());
			tv.setText(indexesString.substring(i, i + 1));

			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45.0f);
			tv.setTextColor(Color.WHITE);
			tv.setGravity(Gravity.CENTER);
			tv.setOnTouchListener(mIndexTouchListener);
			// The boxed Integer tag is what mIndexTouchListener casts back to look up mIndexPos.
			tv.setTag(i);
			
			layoutParamsLinear = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					0,
					1.0f);
			
			mIndexLayout.addView(tv, layoutParamsLinear);
		}

	}

	/**
	 * Returns the index initial for a name: an upper-case Latin letter, the first kana of its row,
	 * or "#". A leading "A ", "An " or "The " is skipped case-insensitively, but only when
	 * something follows it, so "The Who" gives "W" while "The " alone gives "T". An empty string
	 * gives "#".
	 */
	public static String getInitial(String alphabet) {
		String result = "#";
		
		if (alphabet.length() == 0)  {
			result = "#";
		} else {
			// 頭にある冠詞(a, an, the)を飛ばす
			int theOffset = 0;
			
			if (alphabet.length() >= 3 && alphabet.substring(0, 2).equalsIgnoreCase(Normalizer.normalize("A ", Normalizer.Form.NFKD))) {
				theOffset = 2;
			} else if (alphabet.length() >= 4 && alphabet.substring(0, 3).equalsIgnoreCase(Normalizer.normalize("AN ", Normalizer.Form.NFKD))) {
				theOffset = 3;
			} else if (alphabet.length() >= 5 && alphabet.substring(0, 4).equalsIgnoreCase(Normalizer.normalize("THE ", Normalizer.Form.NFKD))) {
				theOffset = 4;
			}
			
			// 濁点などを分離
			alphabet = Normalizer.normalize(alphabet, Normalizer.Form.NFKD);
			
			alphabet = alphabet.substring(theOffset, theOffset + 1);

			if (alphabet.equalsIgnoreCase("A")) { result = "A"; }
			else if (alphabet.equalsIgnoreCase("B")) { result = "B"; }
			else if (alphabet.equalsIgnoreCase("C")) { result = "C"; }
			else if (alphabet.equalsIgnoreCase("D")) { result = "D"; }
			else if (alphabet.equalsIgnoreCase("E")) { result = "E"; }
			else if (alphabet.equalsIgnoreCase("F")) { result = "F"; }
			else if (alphabet.equalsIgnoreCase("G")) { result = "G"; }
			else if (alphabet.equalsIgnoreCase("H")) { result = "H"; }
			else if (alphabet.equalsIgnoreCase("I")) { result = "I"; }
			else if (alphabet.equalsIgnoreCase("J")) { result = "J"; }
			else if (alphabet.equalsIgnoreCase("K")) { result = "K"; }
			else if (alphabet.equalsIgnoreCase("L")) { result = "L"; }
			else if (alphabet.equalsIgnoreCase("M")) { result = "M"; }
			else if (alphabet.equalsIgnoreCase("N")) { result = "N"; }
			else if (alphabet.equalsIgnoreCase("O")) { result = "O"; }
			else if (alphabet.equalsIgnoreCase("P")) { result = "P"; }
			else if (alphabet.equalsIgnoreCase("Q")) { result = "Q"; }
			else if (alphabet.equalsIgnoreCase("R")) { result = "R"; }
			else if (alphabet.equalsIgnoreCase("S")) { result = "S"; }
			else if (alphabet.equalsIgnoreCase("T")) { result = "T"; }
			else if (alphabet.equalsIgnoreCase("U")) { result = "U"; }
			else if (alphabet.equalsIgnoreCase("V")) { result = "V"; }
			else if (alphabet.equalsIgnoreCase("W")) { result = "W"; }
			else if (alphabet.equalsIgnoreCase("X")) { result = "X"; }
			else if (alphabet.equalsIgnoreCase("Y")) { result = "Y"; }
			else if (alphabet.equalsIgnoreCase("Z")) { result = "Z"; }
			else {
				// ひらがな・カタカナは各行の先頭のひらがなにまとめる
				char alphabet2 = alphabet.charAt(0);
				// Only characters in the hiragana or katakana ranges are checked against the kana
				// rows; anything else ends as "#".
				if ((alphabet2 >= 'ぁ' && alphabet2 <= 'ん') || (alphabet2 >= 'ァ' && alphabet2 <= 'ン')) {
			        for (int i = 0; i < 2; i++)
			        {
			          String checkChars = "";
			          for (int j = 0; j < 10; j++)
			          {
			            switch (j)
			            {
			              case 0:
			            	  // Each row lists its base kana and, where present, their small
			            	  // forms; the first character of the matching row is returned.
			            	  checkChars = "あいうえおぁぃぅぇぉ";
			            	  break;
			              case 1:
			            	  checkChars = "かきくけこ";
				            break;
			              case 2:
			            	  checkChars = "さしすせそ";
			            	  break;
			              case 3:
			            	  checkChars = "たちつてとっ";
			            	  break;
			              case 4:
			            	  checkChars = "なにぬねの";
			            	  break;
			              case 5:
			            	  checkChars = "はひふへほ";
			            	  break;
			              case 6:
			            	  checkChars = "まみむめも";
			            	  break;
			              case 7:
			            	  checkChars = "やゆよゃゅょ";
			            	  break;
			              case 8:
			            	  checkChars = "らりるれろ";
			            	  break;
			              case 9:
				            	  checkChars = "わゐゑをん";
					            break;
			              default:
			            	  break;
			            }
			            String checkedChar = "";
			            
			            // Pass 0 compares the hiragana form and pass 1 the katakana form, so "ト"
			            // matches "と" and returns "た". A kana that appears in no row, such as "ゎ",
			            // falls through to "#".
			            for (int k = 0; k < 2; k++)
			            {
				      	  for(int l = 0;l < checkChars.length();l++)
				      	  {
				      		if (k == 0) {
				      			checkedChar = checkChars.substring(l, l+1);
				      		}else if (k == 1) {
				      			checkedChar = hiraToKana(checkChars.substring(l, l+1));
				      		}
				              if (alphabet.equals(checkedChar)) {
				            	  return checkChars.substring(0, 1);
							  }
				      	  }
			            }
			          }
			        }
				}
				// 該当しない場合は#
				result = "#";
			}
		}
			
		return result;
	}
	
	/**
	 * ひらがなをカタカナに
	 */
	private static String hiraToKana(String Hira) {
		// Shifts each hiragana character by the fixed distance between the hiragana and katakana
		// blocks, so "か" becomes "カ"; other characters are copied unchanged.
		StringBuffer checkedChar = new StringBuffer(Hira);
      for( int i = 0; i < checkedChar.length(); i++ )
      {
        char c = checkedChar.charAt(i);
        if ( c >= 'ぁ'  && c <= 'ん') {
          checkedChar.setCharAt(i, (char)(c - 'ぁ' + 'ァ'));
        }
      }
      return checkedChar.toString() ;
  }

}
