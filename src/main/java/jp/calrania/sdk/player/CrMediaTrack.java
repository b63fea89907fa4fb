package jp.calrania.sdk.player;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Audio.AudioColumns;
import android.util.Log;

/**
 * One media item of the MediaStore: its file path, title, artist, album and duration, read from
 * its content URI.
 */
public class CrMediaTrack {
    private static final String TAG = "CrMediaTrack";

    private static final String[] PROJECTION = {
            AudioColumns.DATA, AudioColumns.TITLE, AudioColumns.ARTIST, AudioColumns.ALBUM,
            AudioColumns.DURATION };

    private String mPath;
    private String mTitle;
    private String mArtist;
    private String mAlbum;
    private int mDuration;

    /**
     * Reads the item behind uri. Returns false when there is no such item or it has no file
     * path; the track then keeps its earlier values.
     */
    public boolean initWithMediaUrl(Uri uri, Context context) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri, PROJECTION, null, null, null);
            if (c == null || !c.moveToFirst() || c.isNull(0)) {
                return false;
            }
            mPath = c.getString(0);
            mTitle = c.getString(1);
            mArtist = c.getString(2);
            mAlbum = c.getString(3);
            mDuration = c.getInt(4);
            return true;
        } catch (RuntimeException e) {
            Log.w(TAG, "cannot read " + uri, e);
            return false;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /** The file-system path of the item. */
    public String getPath() {
        return mPath;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getArtist() {
        return mArtist;
    }

    public String getAlbum() {
        return mAlbum;
    }

    /** The duration in milliseconds. */
    public int getDuration() {
        return mDuration;
    }
}
