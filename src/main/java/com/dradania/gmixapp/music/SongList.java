/*
 * Holds one playable list of songs read from the media content provider: all music, one album, one
 * playlist, or one artist (optionally narrowed to a single album). It also holds the playback
 * position, repeat mode and shuffle order. Static factories query the content resolver and fill
 * mSongs, giving each item a track number equal to its index. The find methods step to the next or
 * previous album, artist or playlist that has songs, by building a candidate list for each one.
 * save writes per-type keys to SharedPreferences and the shuffle order to a private file, and
 * restore rebuilds the list before it reapplies index, repeat mode and shuffle. getSong,
 * setCurrentIndex, setShuffle and the next/previous methods lock on mSongs.
 */
package com.dradania.gmixapp.music;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import com.dradania.gmixapp.LogUtil;
import com.dradania.gmixapp.Settings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SongList {
	/**
	 * リピートモード (リピートなし、全てリピート、一曲リピート、A-Bリピート)
	 * 
	 */
	public static class RepeatMode {
		/**
		 * Within this class NONE and ONE give the same next and previous indexes.
		 */
		public static final int NONE = 0;
		/**
		 * ALL wraps around at both ends of the list.
		 */
		public static final int ALL = 1;
		public static final int ONE = 2;
		/**
		 * AB セクション繰り返しモード
		 */
		public static final int A_B = 3;
	}
	
	/**
	 * リストタイプ
	 *
	 */
	public static class ListType {
		public static final int UNKNOWN = -1;
		/**
		 * These values fill the %d of the per-type preference prefix, so each list type keeps its
		 * own saved list, index and shuffle state.
		 */
		public static final int SONGS = 0;
		public static final int ALBUM = 1;
		public static final int PLAY_LIST = 2;
		public static final int ARTIST = 3;
	}
	
	/**
	 * 現在選択中の曲リストのUri
	 */
	public static final String KEY_SONGLIST_URI = "songlist_uri";
	/**
	 * Keys are prefixed with the per-type string, so for ALBUM (1) this key becomes
	 * songList1_songlist_song_index.
	 */
	private static final String KEY_SONGLIST_SONG_INDEX = "songlist_song_index";
	private static final String KEY_SHUFFLE = "shuffle";
	/**
	 * Holds -1 when an artist list covers all of that artist's albums.
	 */
	private static final String KEY_ALBUM_ID_FOR_ARTIST_SHUFFLE = "album_id_for_artist_shuffle";
	private static final String LIST_TYPE_PREF_KEY_FORMAT = "songList%d_";
	
	/**
	 * Rows are read by column position, so the order of names here must match the
	 * getLong/getString indexes below: 0 is the id and 1 is the name.
	 */
	private static final String[] ALBUM_PROJECTION = {
		"_id",
		"album",
	};
	private static final String[] PLAYLIST_PROJECTION = {
		"_id",
		"name",
	};
	/**
	 * Columns 5 to 8 are the flags that createSongList(Context) checks to keep only music. The
	 * other readers use columns 0 to 4.
	 */
	private static final String[] SONG_PROJECTION_FOR_ALBUM = {
		"_id",
		"title",
		"duration",
		"artist",
		"album_id",
		"is_music",
		"is_alarm",
		"is_notification",
		"is_ringtone",
	};
	/**
	 * Column 0 is the song's audio id, not the playlist row id, and it is appended to the songs
	 * Uri.
	 */
	private static final String[] SONG_PROJECTION_FOR_PLAYLIST = {
		"audio_id",
		"title",
		"duration",
		"artist",
		"album_id",
	};
	private static final String[] ARTIST_PROJECTION_FOR_ARTISTS = {
		"_id",
		"artist",
	};
	private static final String[] ALBUM_PROJECTION_FOR_ALBUMS = {
		"_id",
		"album",
	};

	/**
	 * Items are kept in list order, and each item's mTrackNo equals its index here, which the
	 * shuffle order relies on. The list also serves as the lock for index and shuffle changes.
	 */
	private final List<SongItem> mSongs = new ArrayList<SongItem>();
	/**
	 * Maps a shuffle position to a track number. It is filled while shuffle is on and emptied when
	 * shuffle is turned off.
	 */
	private final List<Integer> mShuffledTrackNumbers = new ArrayList<Integer>();
	/**
	 * Null for the fallback empty lists. For an artist list narrowed to one album it holds the
	 * artist Uri, not the album Uri.
	 */
	private Uri mUri;
	private final String mListName;
	
	private final int mListType;

	private int mRepeatMode = RepeatMode.NONE;
	/**
	 * While shuffling this is a position in the shuffle order; otherwise it is an index into
	 * mSongs.
	 */
	private int mCurrentIndex = 0;
	private boolean mIsShuffle;


	/**
	 * Album id that narrows an artist list to one album; -1 means the list is not narrowed.
	 */
	private long mAlbumIdForArtistShufflePlay = -1;
	
	private SongList(int listType, Uri contentUri, String listName) {
		mListType = listType;
		mUri = contentUri;
		mListName = listName;
	}

	/**
	 * SharedPreference から復元する
	 * @param context このアプリコンテキスト
	 * @param prefs このアプリSharedPreferences
	 * @param listType リストタイプ
	 * @return 復元したリスト
	 */
	public static SongList restore(Context context, SharedPreferences prefs, int listType) {
		SongList ret = null;

		if (prefs != null) {
			// For listType 2 this gives songList2_, which prefixes every key read here and also
			// names the shuffle file for that type.
			String listTypePref = String.format(LIST_TYPE_PREF_KEY_FORMAT, listType);
			
			switch (listType) {
			case ListType.SONGS: {
				// All-music lists need no saved Uri, because they are rebuilt from the whole
				// library each time.
				ret = createSongList(context);
				break;
			}
			case ListType.ALBUM: {
				String uri = prefs.getString(listTypePref + KEY_SONGLIST_URI, null);
				if (uri == null) {
					// 保存されたUriがない場合は曲のある先頭のアルバムを使う
					Uri tmpUri = null;
					// With a null Uri, findAlbum steps from id 0, so it returns an album with
					// songs found after id 0 in sort order, or else the first one that has songs.
					tmpUri = findAlbum(context, tmpUri, true);
					if (tmpUri != null) {
						uri = tmpUri.toString();
					}
				}
				if (uri != null) {
					ret = createSongList(context, ListType.ALBUM, Uri.parse(uri));
				}
				break;
			}
			case ListType.PLAY_LIST: {
				String uri = prefs.getString(listTypePref + KEY_SONGLIST_URI, null);
				if (uri == null) {
					// 保存されたUriがない場合は曲のある先頭のプレイリストを使う
					Uri playlistUri = null;
					// findPlaylist treats a null Uri as playlist id 0 and steps from there.
					playlistUri = findPlaylist(context, playlistUri, true);
					if (playlistUri != null) {
						uri = playlistUri.toString();
					}
				}
				if (uri != null) {
					ret = createSongList(context, ListType.PLAY_LIST, Uri.parse(uri));
				}
				break;
			}
			case ListType.ARTIST: {
				String uri = prefs.getString(listTypePref + KEY_SONGLIST_URI, null);
				// An album id other than -1 means the artist list was saved narrowed to one album.
				long albumIdForArtistShufflePlay = prefs.getLong(listTypePref + KEY_ALBUM_ID_FOR_ARTIST_SHUFFLE, -1);
				if (uri == null) {
					// 保存されたUriがない場合は曲のある先頭のアーティストを使う
					Uri tmpUri = null;
					tmpUri = findArtist(context, tmpUri, true);
					if (tmpUri != null) {
						uri = tmpUri.toString();
					}
				}
				if (uri != null) {
					Uri artistUri = Uri.parse(uri);
					if (albumIdForArtistShufflePlay != -1) {
						Uri albumUri = Uri.withAppendedPath(SongListConstants.Albums.URI, "" + albumIdForArtistShufflePlay);
						// The artist id is the last path segment of the saved artist Uri.
						long artistId = Long.valueOf(artistUri.getLastPathSegment());
						ret = createArtistSongList(context, albumUri, artistId);
					} else {
						ret = createSongList(context, ListType.ARTIST, artistUri);
					}
				}
				break;
			}
			}
			
			if (ret == null) {
				// A list that could not be built still yields an empty list of the right type, so
				// this method returns null only when prefs is null.
				ret = new SongList(listType, null, null);
			}
			// The index is applied after the songs are loaded because setCurrentIndex ignores
			// values outside 0..size-1. A saved 7 on a list that now holds 5 songs leaves the
			// index at 0.
			ret.setCurrentIndex(prefs.getInt(listTypePref + KEY_SONGLIST_SONG_INDEX, 0));
			// Repeat mode comes from one app-wide key rather than the per-type prefix, and save
			// does not write it.
			ret.setRepeatMode(prefs.getInt(Settings.KEY_REPEAT_MODE, RepeatMode.NONE));
			// The flag is set directly rather than through setShuffle, so the order read from the
			// file is kept instead of a fresh one being drawn.
			ret.mIsShuffle = prefs.getBoolean(listTypePref + KEY_SHUFFLE, false);
			ret.mAlbumIdForArtistShufflePlay = prefs.getLong(listTypePref + KEY_ALBUM_ID_FOR_ARTIST_SHUFFLE, -1);
			// シャッフル順はリストタイプ別のファイルから復元する
			String filename = listTypePref + "_shuffledList";
			File file = new File(context.getFilesDir(), filename);
			if (file.exists()) {
				try {
					BufferedReader rd = new BufferedReader(new FileReader(file));
					String line = rd.readLine();
					while (line != null) {
						// Each line holds one track number, in shuffle order, as save writes them.
						ret.mShuffledTrackNumbers.add(Integer.valueOf(line));
						line = rd.readLine();
					}
					rd.close();
				} catch (IOException e) {
				}
			}
			// An order saved for another number of songs (the library changed) is made anew.
			if (ret.mIsShuffle && ret.mShuffledTrackNumbers.size() != ret.mSongs.size()) {
				ret.mShuffledTrackNumbers.clear();
				// The flag is cleared first because setShuffle does nothing when asked for the
				// state it already has. setShuffle then draws a new order that begins with the
				// song at mCurrentIndex.
				ret.mIsShuffle = false;
				ret.setShuffle(true);
			}
		}
		return ret;
	}
	
	/**
	 * 指定タイプとUriから曲リストを新規に生成する
	 * @param context
	 * @param listType 
	 * @param uri
	 * @return
	 */
	public static SongList createSongList(Context context, int listType, Uri uri) {
		SongList ret = null;

		switch (listType) {
		case ListType.ALBUM: {
			ret = createSongListForAlbum(ListType.ALBUM, context, uri, -1);
			break;
		}
		case ListType.PLAY_LIST: {
			ret = createSongListForPlayList(context, uri);
			break;
		}
		case ListType.ARTIST: {
			ret = createSongListForArtist(context, uri);
			break;
		}
		// SONGS lands in this branch and gets an empty list; all-music lists come from
		// createSongList(Context).
		default:
			LogUtil.assertDebug(false, "illegal list type: " + listType);
			break;
		}
		
		// This method never returns null. A missing row gives an empty list with a null Uri and
		// name, and findPlaylist relies on that when it reads the song count without a null check.
		if (ret == null) {
			ret = new SongList(listType, null, null);
		}
		
		return ret;
	}

	/**
	 * 指定アルバム中の指定アーティストの曲でアーティストタイプの曲リストを生成する
	 * @param context
	 * @param albumUri
	 * @param artistId
	 * @return
	 */
	public static SongList createArtistSongList(Context context, Uri albumUri, long artistId) {
		// Builds the album's songs filtered to one artist, but tags the list as ARTIST so that it
		// is saved and restored under the artist keys.
		SongList ret = createSongListForAlbum(ListType.ARTIST, context, albumUri, artistId);
		if (ret == null) {
			ret = new SongList(ListType.ARTIST, null, null);
		}
		// The Uri is replaced by the artist Uri so that save stores the artist. The album is kept
		// in mAlbumIdForArtistShufflePlay, which restore uses to rebuild this same narrowed list;
		// both are set even when the fallback empty list is used.
		ret.mUri = Uri.withAppendedPath(SongListConstants.Artists.URI, "" + artistId);
		ret.mAlbumIdForArtistShufflePlay = Long.valueOf(albumUri.getLastPathSegment());
		
		return ret;
	}

	/**
	 * 再生リストを探す
	 * @param context
	 * @param playlistUri
	 * @param ascend
	 * @return
	 */
	public static Uri findPlaylist(Context context, Uri playlistUri, boolean ascend) {
		Uri ret = null;
		
		if (playlistUri == null) {
			playlistUri = Uri.withAppendedPath(SongListConstants.Playlists.URI, "" + 0L);
		}
		
		// Each candidate is built as a full SongList only to test whether it has any songs.
		Uri[] playlists = SongUtil.getAllPlayLists(context);
		if (playlists != null) {
			boolean foundCurrent = false;
			Uri firstUri = null;
			
			if (ascend) {
				for (int i = 0; i < playlists.length; i++) {
					// 歌がないプレイリストは次の/前の候補としない
					SongList songList = createSongList(context, ListType.PLAY_LIST, playlists[i]);
					if (songList.mSongs.size() > 0) {
						if (firstUri == null) {
							firstUri = playlists[i];
						}
						if (foundCurrent) {
							ret = playlists[i];
							break;
						}
					}
		
					// The match is checked after the candidate test, so the current playlist
					// counts as found even when it is empty, and the loop never returns it as its
					// own successor. Example, ascending, with A (songs), B (current), C (empty), D
					// (songs): B sets foundCurrent, C is skipped, and D is returned.
					if (playlists[i].toString().equals(playlistUri.toString())) {
						foundCurrent = true;
					}
				}
			} else {
				// Descending walks the same array from the end, so the result is the previous
				// playlist with songs.
				for (int i = playlists.length - 1; i >= 0; i--) {
					// 歌がないプレイリストは次の/前の候補としない
					SongList songList = createSongList(context, ListType.PLAY_LIST, playlists[i]);
					if (songList.mSongs.size() > 0) {
						if (firstUri == null) {
							firstUri = playlists[i];
						}
						if (foundCurrent) {
							ret = playlists[i];
							break;
						}
					}
		
					if (playlists[i].toString().equals(playlistUri.toString())) {
						foundCurrent = true;
					}
				}
			}
			
			// If no playlist with songs comes after the current one, this wraps to the first one
			// met, and the result is null if none has songs.
			if (ret == null) {
				ret = firstUri;
			}
		}
		return ret;
	}

	/**
	 * アルバムを探す
	 * @param context
	 * @param albumUri
	 * @param ascend
	 * @return
	 */
	public static Uri findAlbum(Context context, Uri albumUri, boolean ascend) {
		Uri ret = null;
		
		// With a null Uri, id 0 is the album to step from.
		long albumId = 0;
		
		if (albumUri != null) {
			albumId = Long.valueOf(albumUri.getLastPathSegment());
		}

		String sort = SongListConstants.Albums.SORT;
		// Descending order comes from reversing the query sort, so the same loop finds the
		// previous album.
		if (!ascend) {
			sort += " desc";
		}
		Cursor c = context.getContentResolver().query(SongListConstants.Albums.URI, ALBUM_PROJECTION_FOR_ALBUMS, null, null, sort);
		if (c != null) {
			if (c.getCount() > 0) {
				c.moveToFirst();
				boolean foundCurrent = false;
				long firstId = -1;
				long found = -1;
				while (!c.isAfterLast()) {
					long id = c.getLong(0);
					
					Uri uri = Uri.withAppendedPath(SongListConstants.Albums.URI, "" + id);
					SongList songList = createSongListForAlbum(ListType.ALBUM, context, uri, -1);
					// 歌がないアルバムは次の/前の候補としない
					if (songList != null && songList.mSongs.size() > 0) {
						if (firstId == -1) {
							firstId = id;
						}
						
						if (foundCurrent) {
							found = id;
							break;
						}
			
						// Unlike findPlaylist, the current album is recognised only when it has
						// songs itself. If it is empty, the loop runs to the end and the first
						// album with songs is returned.
						if (albumId == id) {
							foundCurrent = true;
						}
					}
					c.moveToNext();
				}
				
				// Wraps around: when the current album is the last one with songs, or is not found
				// at all, the first album with songs is used.
				if (found == -1) {
					found = firstId;
				}
				ret = Uri.withAppendedPath(SongListConstants.Albums.URI, "" + found);
			}
			c.close();
		}
		return ret;
	}
	
	/**
	 * アルバムを探す
	 * @param context
	 * @param albumName アルバム名
	 * @param ascend
	 * @return
	 */
	public static Uri findAlbum(Context context, String albumName, boolean ascend) {
		Uri ret = null;
		
		String where = "album=?";

		Cursor c = context.getContentResolver().query(SongListConstants.Albums.URI, ALBUM_PROJECTION_FOR_ALBUMS, where, new String[] {albumName}, SongListConstants.Albums.SORT);
		if (c != null) {
			if (c.getCount() > 0) {
				c.moveToFirst();
				long id = c.getLong(0);
				// The named album is only a starting point. The result is the album with songs
				// after or before it, not the named album, and only the first match is used when
				// several albums share the name.
				ret = findAlbum(context, Uri.withAppendedPath(SongListConstants.Albums.URI, "" + id), ascend);
			}
			c.close();
		}
		return ret;
	}

	/**
	 * アーティストを探す
	 * @param context
	 * @param artistUri
	 * @param ascend
	 * @return
	 */
	public static Uri findArtist(Context context, Uri artistUri, boolean ascend) {
		Uri ret = null;
		
		// With a null Uri, id 0 is the artist to step from.
		long artistId = 0;
		
		if (artistUri != null) {
			artistId = Long.valueOf(artistUri.getLastPathSegment());
		}

		String sort = SongListConstants.Artists.SORT;
		if (!ascend) {
			sort += " desc";
		}
		Cursor c = context.getContentResolver().query(SongListConstants.Artists.URI, ARTIST_PROJECTION_FOR_ARTISTS, null, null, sort);
		if (c != null) {
			if (c.getCount() > 0) {
				c.moveToFirst();
				boolean foundCurrent = false;
				long firstId = -1;
				long found = -1;
				while (!c.isAfterLast()) {
					long id = c.getLong(0);
					
					Uri uri = Uri.withAppendedPath(SongListConstants.Artists.URI, "" + id);
					// createSongListForArtist returns null for an artist with no songs, hence the
					// null check.
					SongList songList = createSongListForArtist(context, uri);
					// 歌がないアーティストは次の/前の候補としない
					if (songList != null && songList.mSongs.size() > 0) {
						if (firstId == -1) {
							firstId = id;
						}
						
						if (foundCurrent) {
							found = id;
							break;
						}
			
						// As in findAlbum, the current artist is recognised only when it has
						// songs, and otherwise the result wraps to the first artist with songs.
						if (artistId == id) {
							foundCurrent = true;
						}
					}
					c.moveToNext();
				}
				
				if (found == -1) {
					found = firstId;
				}
				ret = Uri.withAppendedPath(SongListConstants.Artists.URI, "" + found);
			}
			c.close();
		}
		return ret;
	}

	/**
	 * アーティスト名でアーティストを探す
	 * @param context
	 * @param artistName アーティスト名
	 * @param ascend
	 * @return
	 */
	public static Uri findArtist(Context context, String artistName, boolean ascend) {
		Uri ret = null;
		
		String where = "artist=?";

		Cursor c = context.getContentResolver().query(SongListConstants.Artists.URI, ARTIST_PROJECTION_FOR_ARTISTS, where, new String[] {artistName}, SongListConstants.Artists.SORT);
		if (c != null) {
			if (c.getCount() > 0) {
				c.moveToFirst();
				long id = c.getLong(0);
				// The named artist is only a starting point; the result is the artist with songs
				// next to it in the chosen direction.
				ret = findArtist(context, Uri.withAppendedPath(SongListConstants.Artists.URI, "" + id), ascend);
			}
			c.close();
		}
		return ret;
	}

	public boolean isShuffle() {
		return mIsShuffle;
	}

	public long getAlbumIdForArtistShufflePlay() {
		return mAlbumIdForArtistShufflePlay;
	}

	private static SongList createSongListForPlayList(Context context, Uri uri) {
		SongList ret = null;
		
		Cursor c = context.getContentResolver().query(uri, PLAYLIST_PROJECTION, null, null, null);
		if (c != null) {
			// A single playlist Uri is expected to give exactly one row. Zero rows or several rows
			// leave the result null.
			if (c.getCount() == 1) {
				c.moveToFirst();
				String playListName = c.getString(1);
				ret = new SongList(ListType.PLAY_LIST, uri, playListName);
				List<SongItem> songs = ret.mSongs;
				
				long playlistId = c.getLong(0);
				
				// Members are read from a separate Uri built from the playlist's row id, not from
				// the Uri passed in.
				Uri membersUri = SongListConstants.PlaylistSongs.getUri(playlistId);
				addSongsFromPlayList(context, membersUri, true, songs);
				
			}
			c.close();
		}
		return ret;
	}

	public static SongList createSongList(Context context) {

		SongList ret = new SongList(ListType.SONGS, null, null);
		List<SongItem> songs = ret.mSongs;
		
		// サーチしてそのまま表示用のテーブルに入れていく
		for (Uri uri: new Uri[] {SongListConstants.Songs.URI}) {
			
			// The loop has no count check, because isAfterLast is true on an empty cursor and the
			// loop then does not run.
			Cursor c = context.getContentResolver().query(uri, SONG_PROJECTION_FOR_ALBUM, SongListConstants.Songs.WHERE, null, SongListConstants.Songs.SORT);
			if (c == null) {
				continue;
			}
			c.moveToFirst();
	        while (!c.isAfterLast()) {
				boolean isMusic = c.getInt(5) != 0;
				boolean isAlarm = c.getInt(6) != 0;
				boolean isNotification = c.getInt(7) != 0;
				boolean isRingtone = c.getInt(8) != 0;

				// アラーム音・通知音・着信音は除外する
				if (isMusic && !isAlarm && !isNotification && !isRingtone) {
	        	long id = c.getLong(0);
				
				SongItem item = new SongItem();
				
				// The item Uri is the songs Uri with the row id appended.
				item.mUri = Uri.withAppendedPath(uri, "" + id);
				item.mTitle = c.getString(1);
				item.mDuration = c.getLong(2);
				item.mArtist = c.getString(3);
				item.mAlbumId = c.getLong(4);
				// The track number is the index the item is about to take, which keeps mTrackNo
				// equal to its position in mSongs.
				item.mTrackNo = songs.size();
				
				songs.add(item);
				}
	    		c.moveToNext();
	        }
			c.close();
		}
		
		return ret;
	}

	private static SongList createSongListForArtist(Context context, Uri uri) {
		SongList ret = null;
		
		String artistId = uri.getLastPathSegment();

		Cursor c = context.getContentResolver().query(SongListConstants.ArtistSongs.URI, SONG_PROJECTION_FOR_ALBUM,
				SongListConstants.ArtistSongs.WHERE, 
				new String[] { artistId },
				SongListConstants.ArtistSongs.SORT
				);
		if (c != null) {
			if (c.getCount() > 0) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					long songId = c.getLong(0);
					String title = c.getString(1);
					long duration = c.getLong(2);
					String artist = c.getString(3);
					long albumId = c.getLong(4);
					
					// The list is created on the first row so it can take its name from that row's
					// artist column. With no rows the method returns null.
					if (ret == null) {
						ret = new SongList(ListType.ARTIST, uri, artist);
					}

					SongItem item = new SongItem();
					
					// The item Uri is built on ArtistSongs.URI with the song id appended.
					item.mUri = Uri.withAppendedPath(SongListConstants.ArtistSongs.URI, "" + songId);
					item.mTitle = title;
					item.mAlbumId = albumId;
					item.mArtist = artist;
					item.mDuration = duration;
					item.mTrackNo = ret.mSongs.size();
					
					ret.mSongs.add(item);
					c.moveToNext();
				}
			}
			c.close();
		}
		return ret;
	}
	
	/**
	 * 
	 * @param listType 通常のアルバムかアーティストアルバムのタイプ指定
	 * @param context
	 * @param uri
	 * @param artistId アーティストアルバムで必要なアーティストID、不要であることを明示する場合には -1
	 * @return
	 */
	private static SongList createSongListForAlbum(int listType, Context context, Uri uri, long artistId) {
		SongList ret = null;

		Cursor c = context.getContentResolver().query(uri, ALBUM_PROJECTION, null, null, null);
		if (c != null) {
			// Exactly one row is expected for a single album Uri; any other count leaves the
			// result null.
			if (c.getCount() == 1) {
				c.moveToFirst();
				String albumName = c.getString(1);
				long albumId = c.getLong(0);
				ret = new SongList(listType, uri, albumName);
				List<SongItem> songs = ret.mSongs;
			
				// albumName is passed along, but songs are matched by albumId. An artistId of -1
				// selects the album's songs from every artist.
				addSongsFromAlbum(context, SongListConstants.AlbumSongs.URI, albumName, albumId, songs, artistId);

			}
			c.close();
		}
		return ret;
	}
	
	private static void addSongsFromPlayList(Context context, Uri uri, boolean external, List<SongItem> list) {
		Cursor c = context.getContentResolver().query(uri, SONG_PROJECTION_FOR_PLAYLIST, SongListConstants.PlaylistSongs.WHERE, null, SongListConstants.PlaylistSongs.SORT);
		if (c != null) {
			c.moveToFirst();
	        while (!c.isAfterLast()) {
	        	long id = c.getLong(0);
	        	String title = c.getString(1);
	        	long duration = c.getLong(2);
	        	String artist = c.getString(3);
	        	long albumId = c.getLong(4);
	        	
				SongItem item = new SongItem();
				
				// Playlist rows carry the song's audio id, so the item Uri points into the songs
				// table rather than into the playlist.
				item.mUri = Uri.withAppendedPath(SongListConstants.Songs.URI, "" + id);
				item.mTitle = title;
				item.mAlbumId = albumId;
				item.mArtist = artist;
				item.mDuration = duration;
				item.mTrackNo = list.size();
				
				list.add(item);
	    			c.moveToNext();
	        }
			c.close();
		}
	}

	/**
	 * 
	 * @param context
	 * @param baseUri
	 * @param albumName 検索には使用しない
	 * @param albumId
	 * @param list 戻り値用の最終Songlist
	 * @param artistId アーティストアルバムで必要なアーティストID、不要であることを明示する場合には -1
	 */
	private static void addSongsFromAlbum(Context context, Uri baseUri, String albumName, long albumId, List<SongItem> list, long artistId) {
		String where;
		String[] whereArgs;
		
		// Any value other than -1 adds the artist id as a second query argument next to the album
		// id.
		if (artistId != -1) {
			where = SongListConstants.AlbumSongs.WHERE_WITH_ARTIST;
			whereArgs = new String[] { "" + albumId, "" + artistId };
		} else {
			where = SongListConstants.AlbumSongs.WHERE;
			whereArgs = new String[] { "" + albumId };
		}
		
		Cursor c = context.getContentResolver().query(baseUri, SONG_PROJECTION_FOR_ALBUM, where, whereArgs, SongListConstants.AlbumSongs.SORT);
		if (c != null) {
			c.moveToFirst();
	        while (!c.isAfterLast()) {
	        	long songId = c.getLong(0);
	        	String title = c.getString(1);
	        	long duration = c.getLong(2);
	        	String artist = c.getString(3);
	        	
				SongItem item = new SongItem();
				item.mUri = Uri.withAppendedPath(baseUri, "" + songId);
				
				item.mTitle = title;
				// The album id comes from the argument, because the album_id column is not read
				// here.
				item.mAlbumId = albumId;
				item.mArtist = artist;
				item.mDuration = duration;
				item.mTrackNo = list.size();
	        	
				list.add(item);
	    		c.moveToNext();
	        }
			c.close();
		}
	}

	/**
	 * リストの状態を保存する
	 * @param prefs 復帰に必要な情報が書き込まれる preference
	 * @param context シャッフル順ファイルの保存先を得るコンテキスト
	 */
	public void save(SharedPreferences prefs, Context context) {
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			// This is the same per-type prefix that restore reads, so each list type overwrites
			// only its own keys.
			String listTypePref = String.format(LIST_TYPE_PREF_KEY_FORMAT, mListType);

			if (mUri != null) {
				ed.putString(listTypePref + KEY_SONGLIST_URI, mUri.toString());
			} else {
				// Removing the key on a null Uri makes restore fall back to finding the first list
				// that has songs.
				ed.remove(listTypePref + KEY_SONGLIST_URI);
			}
			ed.putInt(listTypePref + KEY_SONGLIST_SONG_INDEX, mCurrentIndex);
			ed.putBoolean(listTypePref + KEY_SHUFFLE, mIsShuffle);
			// シャッフル順はリストタイプ別のファイルに保存する
			String filename = listTypePref + "_shuffledList";
			File file = new File(context.getFilesDir(), filename);
			// The old file is removed first, and a failed write deletes the partial file, so
			// restore then finds no file to read. When shuffle is off the order is empty and an
			// empty file is written.
			file.delete();
			
			try {
				BufferedWriter wt = new BufferedWriter(new FileWriter(file));
				for (int trackNo: mShuffledTrackNumbers) {
					wt.write(trackNo + "\n");
				}
				wt.close();
			} catch (IOException e) {
				file.delete();
			}
			
			ed.putLong(listTypePref + KEY_ALBUM_ID_FOR_ARTIST_SHUFFLE, mAlbumIdForArtistShufflePlay);
			// commit writes synchronously, so the values are stored when save returns.
			ed.commit();
		}
	}

	/**
	 * リストタイプを取得
	 * @return リストタイプ
	 */
	public int getListType() {
		return mListType;
	}
	
	/**
	 * 生成のもとになったUriを取得
	 * @return Uri
	 */
	public Uri getListUri() {
		return mUri;
	}

	/**
	 * リスト名を取得
	 * @return リスト名
	 */
	public String getListName() {
		return mListName;
	}
	
	/**
	 * リスト内の曲数を取得
	 * @return 曲数
	 */
	public int getSongCount() {
		return mSongs.size();
	}

	/**
	 * 現在選択されている曲情報を取得
	 * @return 曲情報
	 */
	public SongItem getCurrentSong() {
		return getSong(mCurrentIndex);
	}
	
	/**
	 * 指定位置の曲情報を取得<br>
	 * シャッフルモードの場合はシャッフル順での位置として扱う
	 * @param position 索引
	 * @return 曲情報
	 */
	public SongItem getSong(int position) {
		SongItem song = null;
		synchronized (mSongs) {
			// The bound is checked against mSongs because the shuffle order has the same length
			// while shuffle is on. Example: with order [2,0,1], position 0 gives mSongs.get(2).
			// Out-of-range positions return null.
			if (position >= 0 && position < mSongs.size()) {
				if (mIsShuffle) {
					song = mSongs.get(mShuffledTrackNumbers.get(position));
				} else {
					song = mSongs.get(position);
				}
			}
		}
		return song;
	}
	
	public int getRepeatMode() {
		return mRepeatMode;
	}
	
	/**
	 * リピートモードを設定
	 * @param mode リピートモード
	 */
	public void setRepeatMode(int mode) {
		mRepeatMode = mode;
	}

	/**
	 * リスト中の選択位置（インデックス）を取得
	 * @return インデックス
	 */
	public int getCurrentIndex() {
		return mCurrentIndex;
	}
	
	/**
	 * リスト中の選択位置（インデックス）を設定
	 * @param index インデックス
	 */
	public void setCurrentIndex(int index) {
		synchronized (mSongs) {
			// Out-of-range values, including any value on an empty list, are ignored and the old
			// index stays.
			if (index >= 0 && index < mSongs.size()) {
				mCurrentIndex = index;
			}
		}
	}

	/**
	 * シャッフルモードを設定
	 * @param shuffle モード(true: シャッフルON false: シャッフル解除)
	 */
	public void setShuffle(boolean shuffle) {
		// Nothing happens when the requested state is already set, so the existing order and index
		// are kept.
		if (mIsShuffle != shuffle) {
			synchronized (mSongs) {
				// Set under the lock, so getSong never sees the flag without its order.
				mIsShuffle = shuffle;
				if (mIsShuffle) {
					// With no songs the flag is still set, but no order is made and the index is
					// left alone.
					final int count = mSongs.size();
					if (count > 0) {
						final int[] newArray = new int[count];
						Arrays.fill(newArray, -1);
	
						// 現在の曲をシャッフル順の先頭にし、残りを空き位置へランダムに配置する
						newArray[0] = mSongs.get(mCurrentIndex).mTrackNo;
						
						for (SongItem song: mSongs) {
							if (song.mTrackNo == newArray[0]) {
								continue;
							}
	
							while (true) {
								
								// Slots are drawn until a free one is hit. Slot 0 is already
								// taken, so each of the other count-1 songs lands in slots
								// 1..count-1. For 3 songs with index 1 current, one possible
								// result is [1, 2, 0].
								int index = (int)(count * Math.random());
								if (newArray[index] == -1) {
									newArray[index] = song.mTrackNo;
									break;
								}
							}
							
						}
						
						
	
						mShuffledTrackNumbers.clear();
						for (int trackNo: newArray) {
							mShuffledTrackNumbers.add(trackNo);
						}
						
						// Position 0 of the new order holds the song that was current.
						mCurrentIndex = 0;
					}
				} else if (!mShuffledTrackNumbers.isEmpty()) {
					// The shuffle position is turned back into the track number, so the same song
					// stays selected after leaving shuffle. An empty list has no order to leave.
					mCurrentIndex = mShuffledTrackNumbers.get(mCurrentIndex);
					
					mShuffledTrackNumbers.clear();
				}
			}
		}
	}

	/**
	 * 次の曲のインデックスを取得
	 * @return 次の曲のインデックス リピートモードなどを考慮して決まる<br>
	 * 次の曲がない場合は、-1が返る。
	 */
	public int getNextSongIndex() {
		int ret = -1;
		
		synchronized (mSongs) {
			switch (mRepeatMode) {
			case RepeatMode.NONE:
			case RepeatMode.ONE:
				// With 5 songs, index 3 gives 4 and index 4 gives -1, since there is no next song.
				if (mCurrentIndex < mSongs.size() - 1) {
					ret = mCurrentIndex + 1;
				}
				break;
			case RepeatMode.ALL:
				if (mSongs.size() > 0) {
					// With 5 songs, index 4 wraps to (4+1)%5 = 0.
					ret = (mCurrentIndex + 1) % mSongs.size();
				}
				break;
			case RepeatMode.A_B:
				if (mSongs.size() > 0) {
					// A-B repeat stays on the same song; -1 comes only from an empty list.
					ret = mCurrentIndex;
				}
				break;
			}
		}
		
		return ret;
	}
	
	/**
	 * 前の曲のインデックスを取得
	 * @return 前の曲のインデックス リピートモードなどを考慮して決まる
	 */
	public int getPrevSongIndex() {
		int ret = -1;
		
		synchronized (mSongs) {
			switch (mRepeatMode) {
			case RepeatMode.NONE:
			case RepeatMode.ONE:
				if (mSongs.size() > 0) {
					if (mCurrentIndex > 0) {
						ret = mCurrentIndex - 1;
					} else {
						// At the first song the result stays 0 rather than -1; -1 comes only from
						// an empty list.
						ret = 0;
					}
				}
				break;
			case RepeatMode.ALL:
				if (mSongs.size() > 0) {
					if (mCurrentIndex > 0) {
						ret = mCurrentIndex - 1;
					} else {
						// Wraps from the first song to the last, for example to 4 when there are 5
						// songs.
						ret = mSongs.size() - 1;
					}
				}
				break;
			case RepeatMode.A_B:
				if (mSongs.size() > 0) {
					ret = mCurrentIndex;
				}
				break;
			}
		}
		
		
		return ret;
	}
}
