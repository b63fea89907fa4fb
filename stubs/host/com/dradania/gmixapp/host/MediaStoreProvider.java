/*
 * Stands in for the phone's media library: the "media" content provider behind
 * android.provider.MediaStore, which Robolectric does not have.
 *
 * It serves the WAV files of one folder, named by the system property gmixapp.media.dir
 * (default stubs/media). Each file gives one song: title, artist, album, track and year from its
 * own RIFF INFO tags (INAM, IART, IPRD, ITRK, ICRD), the duration from its header and _data, its
 * path. An image beside the songs named after an album (<album>.png or .jpg) is that album's art.
 * Songs, albums and artists are read-only but for the media scanner's insert of a new file
 * (MediaScanner); playlists and their members live in memory and take inserts, deletes, updates
 * and MediaStore.Audio.Playlists.Members.moveItem.
 *
 * Everything sits in an in-memory SQLite database with views shaped like MediaStore's tables, and
 * the callers' projections, selections and sort orders run on them as they are.
 */
package com.dradania.gmixapp.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaStoreProvider extends ContentProvider {
    public static final String AUTHORITY = "media";
    /** System property naming the folder of audio files. */
    public static final String PROPERTY_MEDIA_DIR = "gmixapp.media.dir";
    private static final String DEFAULT_MEDIA_DIR = "stubs/media";

    // The paths under content://media/<volume>/, the view each one reads, and the columns that
    // the ids in the path (segments 3 and 5) select.
    private static final String[][] PATHS = {
        {"audio/media", "audio"},
        {"audio/media/#", "audio", "_id"},
        {"audio/albums", "albums"},
        {"audio/albums/#", "albums", "_id"},
        {"audio/artists", "artists"},
        {"audio/artists/#", "artists", "_id"},
        {"audio/artists/#/albums", "artist_albums", "artist_id"},
        {"audio/playlists", "playlists"},
        {"audio/playlists/#", "playlists", "_id"},
        {"audio/playlists/#/members", "members", "playlist_id"},
        {"audio/playlists/#/members/#", "members", "playlist_id", "_id"},
    };
    private static final int SONGS = 0;
    private static final int PLAYLISTS = 7;
    private static final int MEMBERS = 9;
    private static final int MEMBER = 10;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        for (int i = 0; i < PATHS.length; i++) {
            MATCHER.addURI(AUTHORITY, "*/" + PATHS[i][0], i);
        }
    }

    private static final String[] SCHEMA = {
        "CREATE TABLE files (audio_id INTEGER PRIMARY KEY, volume_name TEXT, _data TEXT,"
            + " title TEXT, title_key TEXT, artist TEXT, artist_id INTEGER, artist_key TEXT,"
            + " album TEXT, album_id INTEGER, album_key TEXT, track INTEGER, year INTEGER,"
            + " duration INTEGER, is_music INTEGER DEFAULT 1, is_alarm INTEGER DEFAULT 0,"
            + " is_notification INTEGER DEFAULT 0, is_ringtone INTEGER DEFAULT 0,"
            + " is_podcast INTEGER DEFAULT 0)",
        "CREATE TABLE art (album_id INTEGER PRIMARY KEY, _data TEXT)",
        // A name can be used once; insert then gives null, which the app reads as "in use".
        "CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume_name TEXT,"
            + " name TEXT NOT NULL, UNIQUE (volume_name, name))",
        "CREATE TABLE audio_playlists_map (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " audio_id INTEGER NOT NULL, playlist_id INTEGER NOT NULL, play_order INTEGER)",
        "CREATE VIEW audio AS SELECT audio_id AS _id, * FROM files",
        "CREATE VIEW albums AS SELECT album_id AS _id, album, album_key, MIN(artist) AS artist,"
            + " COUNT(*) AS numsongs, art._data AS album_art, volume_name"
            + " FROM files LEFT JOIN art USING (album_id) GROUP BY volume_name, album_id",
        "CREATE VIEW artist_albums AS SELECT album_id AS _id, artist_id, album, album_key,"
            + " art._data AS album_art, volume_name"
            + " FROM files LEFT JOIN art USING (album_id) GROUP BY volume_name, artist_id, album_id",
        "CREATE VIEW artists AS SELECT artist_id AS _id, artist, artist_key,"
            + " COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks,"
            + " volume_name FROM files GROUP BY volume_name, artist_id",
        "CREATE VIEW members AS SELECT m._id AS _id, m.playlist_id AS playlist_id,"
            + " m.play_order AS play_order, f.* FROM audio_playlists_map m JOIN files f USING (audio_id)",
    };

    // RIFF INFO tags and the columns they fill.
    private static final String[][] TAGS = {
        {"INAM", "title"}, {"IART", "artist"}, {"IPRD", "album"}, {"ITRK", "track"}, {"ICRD", "year"},
    };
    // Track ("3/12") and year ("2019-05-01") keep their leading number.
    private static final Pattern NUMBER = Pattern.compile("\\d+");

    private SQLiteDatabase mDb;

    /**
     * Registers a new provider, loaded from the folder, for authority "media". Robolectric forgets
     * providers after each test, so every test (or run) calls this once.
     */
    public static MediaStoreProvider install() {
        return Robolectric.buildContentProvider(MediaStoreProvider.class).create(AUTHORITY).get();
    }

    /** As install(), but loaded from the given folder instead of the one the property names. */
    public static MediaStoreProvider install(File dir) {
        System.setProperty(PROPERTY_MEDIA_DIR, dir.getPath());
        try {
            return install();
        } finally {
            System.clearProperty(PROPERTY_MEDIA_DIR);
        }
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        for (String sql : SCHEMA) {
            mDb.execSQL(sql);
        }
        File dir = new File(System.getProperty(PROPERTY_MEDIA_DIR, DEFAULT_MEDIA_DIR)).getAbsoluteFile();
        File[] files = dir.listFiles();
        if (files != null) {
            // Songs get their ids in file-name order, so the same folder gives the same ids.
            Arrays.sort(files);
            for (File file : files) {
                if (file.getName().toLowerCase().endsWith(".wav")) {
                    addSong(file);
                }
            }
        }
        // Album and artist ids are the ranks of their names.
        mDb.execSQL("UPDATE files SET"
                + " album_id = (SELECT COUNT(DISTINCT album) FROM files f WHERE f.album <= files.album),"
                + " artist_id = (SELECT COUNT(DISTINCT artist) FROM files f WHERE f.artist <= files.artist)");
        Cursor c = mDb.rawQuery("SELECT DISTINCT album_id, album FROM files", null);
        while (c.moveToNext()) {
            for (String ext : new String[] {".png", ".jpg"}) {
                File image = new File(dir, c.getString(1) + ext);
                if (image.isFile()) {
                    ContentValues art = new ContentValues();
                    art.put("album_id", c.getLong(0));
                    art.put("_data", image.getPath());
                    mDb.insert("art", null, art);
                    break;
                }
            }
        }
        c.close();
        return true;
    }

    /** One WAV file becomes one row, whose id it returns (-1 for no WAV); untagged fields get MediaStore's defaults. */
    private long addSong(File file) {
        ContentValues row = new ContentValues();
        row.put("volume_name", "external");
        row.put("_data", file.getPath());
        row.put("title", file.getName().substring(0, file.getName().lastIndexOf('.')));
        row.put("artist", MediaStore.UNKNOWN_STRING);
        row.put("album", MediaStore.UNKNOWN_STRING);
        long duration;
        try {
            duration = readWav(Files.readAllBytes(file.toPath()), row);
        } catch (IOException e) {
            return -1;
        }
        if (duration < 0) {
            return -1;
        }
        if (duration > 0) {
            row.put("duration", duration);
        }
        for (String name : new String[] {"title", "artist", "album"}) {
            row.put(name + "_key", MediaStore.Audio.keyFor(row.getAsString(name)));
        }
        return mDb.insert("files", null, row);
    }

    /**
     * Reads a WAV file's RIFF INFO tags into row and returns its length in milliseconds: 0 when
     * its format gives no byte rate, -1 when it is not a WAV file.
     */
    static long readWav(byte[] bytes, ContentValues row) {
        ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        if (b.limit() < 12 || !fourCC(b, 0).equals("RIFF") || !fourCC(b, 8).equals("WAVE")) {
            return -1;
        }
        long[] format = new long[2]; // byte rate, data length
        readChunks(b, 12, b.limit(), row, format);
        return format[0] > 0 ? format[1] * 1000 / format[0] : 0;
    }

    /** Walks the RIFF chunks from..to, going into LIST chunks, and keeps what the row needs. */
    private static void readChunks(ByteBuffer b, int from, int to, ContentValues row, long[] format) {
        int pos = from;
        while (pos + 8 <= to) {
            String id = fourCC(b, pos);
            int size = b.getInt(pos + 4);
            int body = pos + 8;
            if (size < 0 || body + size > to) {
                break;
            }
            if (id.equals("fmt ")) {
                format[0] = b.getInt(body + 8) & 0xffffffffL;
            } else if (id.equals("data")) {
                format[1] = size & 0xffffffffL;
            } else if (id.equals("LIST")) {
                readChunks(b, body + 4, body + size, row, format);
            }
            for (String[] tag : TAGS) {
                if (id.equals(tag[0])) {
                    String text = new String(b.array(), body, size, StandardCharsets.UTF_8);
                    if (text.indexOf('\0') >= 0) {
                        text = text.substring(0, text.indexOf('\0'));
                    }
                    if (tag[1].equals("track") || tag[1].equals("year")) {
                        Matcher number = NUMBER.matcher(text);
                        if (number.lookingAt()) {
                            row.put(tag[1], Integer.valueOf(number.group()));
                        }
                    } else if (!text.isEmpty()) {
                        row.put(tag[1], text);
                    }
                }
            }
            // Chunks are padded to an even length.
            pos = body + size + (size & 1);
        }
    }

    private static String fourCC(ByteBuffer b, int pos) {
        return new String(b.array(), pos, 4, StandardCharsets.US_ASCII);
    }

    private static int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match < 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    /**
     * The WHERE clause for a URI: its volume and the ids in its path, then the caller's selection.
     * All values go into args in the order of their "?".
     */
    private static String where(Uri uri, int match, String selection, String[] selectionArgs, List<String> args) {
        List<String> segments = uri.getPathSegments();
        StringBuilder where = new StringBuilder("volume_name=?");
        args.add(segments.get(0));
        for (int i = 2; i < PATHS[match].length; i++) {
            where.append(" AND ").append(PATHS[match][i]).append("=CAST(? AS INTEGER)");
            args.add(segments.get(2 * i - 1));
        }
        if (selection != null) {
            where.append(" AND (").append(selection).append(')');
            if (selectionArgs != null) {
                args.addAll(Arrays.asList(selectionArgs));
            }
        }
        return where.toString();
    }

    /** The table behind a playlists or members URI, the only ones that can be written. */
    private static String table(Uri uri, int match) {
        if (PATHS[match][1].equals("playlists")) {
            return "playlists";
        } else if (PATHS[match][1].equals("members")) {
            return "audio_playlists_map";
        }
        throw new UnsupportedOperationException("Read-only URI " + uri);
    }

    /** Selects the rows of table that the URI and selection pick in the URI's view. */
    private static String rows(Uri uri, int match, String selection, String[] selectionArgs, List<String> args) {
        return "_id IN (SELECT _id FROM " + PATHS[match][1] + " WHERE "
                + where(uri, match, selection, selectionArgs, args) + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = match(uri);
        List<String> args = new ArrayList<String>();
        String sql = "SELECT " + (projection == null ? "*" : TextUtils.join(",", projection))
                + " FROM " + PATHS[match][1] + " WHERE " + where(uri, match, selection, selectionArgs, args)
                + (TextUtils.isEmpty(sortOrder) ? "" : " ORDER BY " + sortOrder);
        Cursor c = mDb.rawQuery(sql, args.toArray(new String[args.size()]));
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = match(uri);
        ContentValues row = new ContentValues(values);
        if (match == SONGS && values.containsKey("_data")) {
            // A scanned file: the songs before it keep their ids, and its album and artist take
            // the id of a song with the same name, or the next free one.
            long id = addSong(new File(values.getAsString("_data")));
            if (id < 0) {
                return null;
            }
            mDb.execSQL("UPDATE files SET"
                    + " album_id = IFNULL((SELECT MAX(album_id) FROM files f WHERE f.album = files.album),"
                    + " (SELECT IFNULL(MAX(album_id), 0) + 1 FROM files)),"
                    + " artist_id = IFNULL((SELECT MAX(artist_id) FROM files f WHERE f.artist = files.artist),"
                    + " (SELECT IFNULL(MAX(artist_id), 0) + 1 FROM files)) WHERE audio_id = ?",
                    new Object[] {id});
            getContext().getContentResolver().notifyChange(uri, null);
            return ContentUris.withAppendedId(uri, id);
        } else if (match == PLAYLISTS) {
            row.put("volume_name", uri.getPathSegments().get(0));
        } else if (match == MEMBERS) {
            row.put("playlist_id", Long.valueOf(uri.getPathSegments().get(3)));
        } else {
            throw new UnsupportedOperationException("Cannot insert into " + uri);
        }
        long id = mDb.insert(table(uri, match), null, row);
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        List<String> args = new ArrayList<String>();
        int count = mDb.delete(table(uri, match), rows(uri, match, selection, selectionArgs, args),
                args.toArray(new String[args.size()]));
        // A deleted playlist takes its members with it.
        mDb.delete("audio_playlists_map", "playlist_id NOT IN (SELECT _id FROM playlists)", null);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        int count;
        if (match == MEMBER && uri.getBooleanQueryParameter("move", false)) {
            // Playlists.Members.moveItem: .../members/<from>?move=true with play_order = <to>,
            // both positions in play order.
            count = move(uri.getPathSegments().get(3), Integer.parseInt(uri.getLastPathSegment()),
                    values.getAsInteger("play_order"));
        } else {
            List<String> args = new ArrayList<String>();
            count = mDb.update(table(uri, match), values, rows(uri, match, selection, selectionArgs, args),
                    args.toArray(new String[args.size()]));
        }
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    /** Moves the member at position from to position to, then numbers the members 1, 2, ... */
    private int move(String playlistId, int from, int to) {
        List<Long> ids = new ArrayList<Long>();
        Cursor c = mDb.rawQuery("SELECT _id FROM members WHERE playlist_id=CAST(? AS INTEGER)"
                + " ORDER BY play_order, _id", new String[] {playlistId});
        while (c.moveToNext()) {
            ids.add(c.getLong(0));
        }
        c.close();
        if (from < 0 || from >= ids.size() || to < 0 || to >= ids.size()) {
            return 0;
        }
        ids.add(to, ids.remove(from));
        ContentValues order = new ContentValues();
        for (int i = 0; i < ids.size(); i++) {
            order.put("play_order", i + 1);
            mDb.update("audio_playlists_map", order, "_id=?", new String[] {String.valueOf(ids.get(i))});
        }
        return 1;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
