package com.dradania.gmixapp;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore.Audio.AlbumColumns;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.Audio.Media;

import com.dradania.gmixapp.music.SongItem;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Helpers for the music lists and the service: counts with their unit, and album artwork.
 */
public class MusicUtils {
    private static final String CATEGORY = "MusicUtils";

    /** The longest side of the artwork handed to the service. */
    private static final int ARTWORK_MAX_SIZE = 512;

    /** List artwork per album id, already scaled to the list icon's size. */
    private static final Map<Long, Bitmap> sArtCache = new HashMap<Long, Bitmap>();

    /**
     * Formats count with a format such as "%d song" and puts the unit in the plural unless the
     * count is one: "1 song", "3 songs".
     */
    public static String addUnitToString(String format, int count) {
        String text = String.format(Locale.US, format, count);
        return count == 1 ? text : text + "s";
    }

    /**
     * The artwork of an album, scaled to the size of defaultArtwork and kept for the next call;
     * defaultArtwork itself when the album has none.
     */
    public static Drawable getCachedArtwork(Context context, long albumId,
            BitmapDrawable defaultArtwork) {
        if (albumId <= 0) {
            return defaultArtwork;
        }
        Bitmap art;
        synchronized (sArtCache) {
            art = sArtCache.get(albumId);
        }
        if (art == null) {
            Bitmap icon = defaultArtwork.getBitmap();
            Bitmap decoded = decodeAlbumArt(context, albumId,
                    Math.max(icon.getWidth(), icon.getHeight()));
            if (decoded == null) {
                return defaultArtwork;
            }
            art = Bitmap.createScaledBitmap(decoded, icon.getWidth(), icon.getHeight(), true);
            if (art != decoded) {
                decoded.recycle();
            }
            synchronized (sArtCache) {
                sArtCache.put(albumId, art);
            }
        }
        return new BitmapDrawable(context.getResources(), art);
    }

    /**
     * A new Bitmap of the song's artwork, which the caller owns: the album's art file, else the
     * picture inside the song's file. Null when there is none.
     */
    public static Bitmap getArtworkFromFile(Context context, long songId, long albumId) {
        try {
            Bitmap art = albumId < 0 ? null : decodeAlbumArt(context, albumId, ARTWORK_MAX_SIZE);
            if (art == null && songId >= 0) {
                art = decodeEmbeddedArt(context, songId);
            }
            return art;
        } catch (Exception e) {
            LogUtil.w(CATEGORY, "no artwork for song " + songId + ": " + e);
            return null;
        }
    }

    /** Decodes the album's art file, sampled down towards size pixels; null when none. */
    private static Bitmap decodeAlbumArt(Context context, long albumId, int size) {
        SongItem song = new SongItem();
        song.mAlbumId = albumId;
        Map<String, String> attrs = SongItem.getAlbumAttributes(context, song);
        String path = attrs == null ? null : attrs.get(AlbumColumns.ALBUM_ART);
        if (path == null) {
            return null;
        }
        Options opts = new Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return null;
        }
        opts.inSampleSize = Math.max(1, Math.min(opts.outWidth, opts.outHeight) / size);
        opts.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, opts);
    }

    /** Decodes the picture stored in the song's own file; null when it has none. */
    private static Bitmap decodeEmbeddedArt(Context context, long songId) throws IOException {
        Uri uri = Uri.withAppendedPath(Media.EXTERNAL_CONTENT_URI, String.valueOf(songId));
        String path = null;
        Cursor c = context.getContentResolver().query(uri,
                new String[] { AudioColumns.DATA }, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                path = c.getString(0);
            }
            c.close();
        }
        if (path == null) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            byte[] picture = retriever.getEmbeddedPicture();
            return picture == null ? null
                    : BitmapFactory.decodeByteArray(picture, 0, picture.length);
        } finally {
            retriever.release();
        }
    }
}
