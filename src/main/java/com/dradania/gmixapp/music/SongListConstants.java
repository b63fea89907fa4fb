/*
 * Holds the MediaStore audio query parts (content URI, selection and sort order) for each list the
 * app shows: artists, an artist's songs, albums, an album's songs, all songs, playlists and a
 * playlist's members. Each nested class bundles what one ContentResolver query needs, and every
 * '?' in a WHERE string must be matched, in order, by a selection argument from the caller.
 */
package com.dradania.gmixapp.music;

import android.net.Uri;
import android.provider.MediaStore;

public class SongListConstants {
    
    public static class Artists {
        public static final Uri URI = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
        public static final String SORT = "artist_key";
    }
    
    public static class ArtistSongs {
        public static final Uri URI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        /**
         * Takes one argument, the artist id; IS_MUSIC=1 drops audio not flagged as music.
         */
        public static final String WHERE = 
                        MediaStore.Audio.Media.ARTIST_ID + "=? AND " +
                        MediaStore.Audio.Media.IS_MUSIC + "=1";
        /**
         * Groups an artist's songs by album name, then orders them by track number inside each
         * album.
         */
        public static final String SORT = 
                        MediaStore.Audio.Media.ALBUM + "," +
                        MediaStore.Audio.Media.TRACK;
    }
    
    public static class Albums {
        public static final Uri URI = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
        public static final String SORT = MediaStore.Audio.Albums.ALBUM_KEY;
    }

    public static class AlbumSongs {
        public static final Uri URI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        public static final String WHERE = 
                        MediaStore.Audio.Media.ALBUM_ID + "=? AND " +
                        MediaStore.Audio.Media.IS_MUSIC + "=1";
        /**
         * Takes two arguments in this order: album id first, then artist id, to keep only one
         * artist's songs from that album.
         */
        public static final String WHERE_WITH_ARTIST = 
                        MediaStore.Audio.Media.ALBUM_ID + "=? AND " +
                        MediaStore.Audio.Media.IS_MUSIC + "=1 AND " + 
                        MediaStore.Audio.Media.ARTIST_ID + "=?";
        public static final String SORT = 
                        MediaStore.Audio.Media.TRACK;
    }
        
    public static class Songs {
        public static final Uri URI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        public static final String WHERE = 
                        MediaStore.Audio.Media.IS_MUSIC + "=1";
        /**
         * _ID breaks ties between equal title keys, so songs with the same title keep a fixed
         * order.
         */
        public static final String SORT = 
                        MediaStore.Audio.Media.TITLE_KEY + "," +
                        MediaStore.Audio.Media._ID;
    }
    
    public static class Playlists {
        public static final Uri URI = 
            MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        public static final String SORT = 
            MediaStore.Audio.Playlists.NAME;
    }
    
    public static class PlaylistSongs {
        /**
         * Members live under a per-playlist URI on the external volume, so this is a method taking
         * the playlist id rather than a constant.
         */
        public static Uri getUri(long aPlaylistId) {
            return MediaStore.Audio.Playlists.Members.getContentUri("external", aPlaylistId);
        }
        /**
         * Has no placeholder, so queries with this selection take no arguments.
         */
        public static final String WHERE =
                        MediaStore.Audio.Media.IS_MUSIC + "=1";
        public static final String SORT  =
                        MediaStore.Audio.Playlists.Members.PLAY_ORDER; 
    }
}
