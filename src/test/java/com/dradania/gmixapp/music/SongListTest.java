package com.dradania.gmixapp.music;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;

import com.dradania.gmixapp.host.MediaStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SongListTest {
    private Context mContext;

    @Before
    public void setUp() {
        MediaStoreProvider.install();
        mContext = RuntimeEnvironment.getApplication();
    }

    /** J9: all songs of the library by title, each with its tags and its length. */
    @Test
    public void allSongsListedByTitle() {
        SongList list = SongList.createSongList(mContext);
        String[] titles = {"Harbor Lights", "Lantern Walk", "Last Ferry Home", "Paper Sky", "Salt Wind", "Updraft"};
        assertEquals(titles.length, list.getSongCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], list.getSong(i).mTitle);
        }
        SongItem song = list.getSong(2);
        assertEquals("Aoi Harbor", song.mArtist);
        assertEquals(4000, song.mDuration);
        assertEquals(Uri.parse("content://media/external/audio/media/4"), song.mUri);
    }

    /** J10/J12: the album after "Night Ferry" lists its songs in track order. */
    @Test
    public void nextAlbumListsSongsByTrack() {
        Uri album = SongList.findAlbum(mContext, "Night Ferry", true);
        SongList list = SongList.createSongList(mContext, SongList.ListType.ALBUM, album);
        assertEquals("Paper Sky", list.getListName());
        assertEquals(2, list.getSongCount());
        assertEquals("Paper Sky", list.getSong(0).mTitle);
        assertEquals("Updraft", list.getSong(1).mTitle);
        assertEquals("Kite Runners", list.getSong(1).mArtist);
    }
}
