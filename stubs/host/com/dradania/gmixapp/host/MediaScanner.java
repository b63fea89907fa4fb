/*
 * Stands in for the phone's media scanner behind android.media.MediaScannerConnection, which
 * Robolectric records but never answers. It is registered for every test as a shadow in
 * src/test/resources/robolectric.properties.
 *
 * scanFile answers each path with the media library's URI of that file
 * (content://media/external/audio/media/<id>, from the "media" provider, MediaStoreProvider). A
 * file the library does not hold yet is added to it, its tags read as the library reads its own
 * folder; the answer is null for a file that is no song. The real scanner answers on a thread of
 * its own; here the answers are posted to the main thread, in path order, so they arrive when the phone
 * next runs (Phone.idle / Phone.run).
 */
package com.dradania.gmixapp.host;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaScannerConnection.class)
public class MediaScanner {

    @Implementation
    protected static void scanFile(final Context context, String[] paths, String[] mimeTypes,
            final MediaScannerConnection.OnScanCompletedListener callback) {
        if (callback == null || paths == null) {
            return;
        }
        Handler main = new Handler(Looper.getMainLooper());
        for (final String path : paths) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    callback.onScanCompleted(path, scan(context, path));
                }
            });
        }
    }

    /** The library's URI of the file at path, added to the library when it does not hold it yet. */
    private static Uri scan(Context context, String path) {
        Uri songs = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor c = context.getContentResolver().query(songs, new String[] {"_id"}, "_data=?",
                new String[] {path}, null);
        if (c == null) {
            return null;
        }
        Uri uri = c.moveToFirst() ? ContentUris.withAppendedId(songs, c.getLong(0)) : null;
        c.close();
        if (uri == null) {
            ContentValues file = new ContentValues();
            file.put("_data", path);
            uri = context.getContentResolver().insert(songs, file);
            if (uri != null) {
                // MediaPlayer is told the new song's length.
                Phone.addSongLengths(uri);
            }
        }
        return uri;
    }
}
