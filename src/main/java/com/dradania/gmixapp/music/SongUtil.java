package com.dradania.gmixapp.music;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Lookups over the MediaStore playlist tables.
 */
public class SongUtil {
	
	/**
     * The path for the Galaxy S internal playlists
     */
    private static final String GALAXY_INT_PLAYLIST_PATH = "content://media/internal/audio/music_playlists";
    
    /**
     * The path for the Galaxy S external playlists
     */
    private static final String GALAXY_EXT_PLAYLIST_PATH = "content://media/external/audio/music_playlists";
    
	/**
     * The projection for the list of playlists.
     */
    private static final String[] PLAYLIST_PROJECTION = new String[] {
        "_id", "name"
    };
    
    /**
     * For a playlist path, add the URIs of all its playlists to the output list.
     *
     * @param aPlaylistPath
     *            playlist path
     * @param aOutPlaylistList
     *            list that receives the playlist URIs
     */
    private static void getPlaylists(final Context context, final Uri aPlaylistPath, final List<Uri> aOutPlaylistList) {
        final ContentResolver resolver = context.getContentResolver();
        try {
            // Only column 0 (_id) is read. Each id is appended to the base path, so
            // ".../playlists" with id 12 gives ".../playlists/12".
            Cursor cursor = resolver.query(aPlaylistPath, PLAYLIST_PROJECTION, null, null, MediaStore.Audio.Playlists.DEFAULT_SORT_ORDER);
            if (cursor != null) {
                // An empty cursor is already after the last row, so nothing is added.
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    Uri uri = Uri.withAppendedPath(aPlaylistPath, "" + cursor.getLong(0));
                    aOutPlaylistList.add(uri);
                }
                cursor.close();
            }
        } catch (SQLiteException e) {
        	// Query failures are only logged. The caller keeps whatever URIs were added before the
        	// failure.
        	e.printStackTrace();
        } catch (IllegalStateException e) {
        	e.printStackTrace();
        }
    }
    
    /**
     * Returns the external playlist URIs, or null when there are none. It never returns an empty
     * array.
     */
    static Uri[] getAllPlayLists(final Context context) {
        final List<Uri> playlistList = new ArrayList<Uri>();
        getPlaylists(context, SongListConstants.Playlists.URI, playlistList);
        return (playlistList.size() > 0) ? playlistList.toArray(new Uri[playlistList.size()]) : null;
    }
}
