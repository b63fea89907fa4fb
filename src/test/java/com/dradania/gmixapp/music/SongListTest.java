/*
 * Checks SongList against the media library that MediaStoreProvider serves to the Robolectric app
 * context. Each test starts from the library installed in setUp, and songsOf installs one built
 * from a temporary folder of stub WAV files. The tests cover listing every song by title, building
 * an album list from SongList.findAlbum, and keeping a shuffled order through save and restore
 * after the library grows.
 */
package com.dradania.gmixapp.music;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.dradania.gmixapp.host.MediaStoreProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SongListTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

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
        // Index 2 in title order is "Last Ferry Home", so the artist, the 4000 length and the URI
        // ending in id 4 are that song's; its id is not its list position.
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

    /** Shuffle goes off on an empty library, and a saved order outlives a song added since. */
    @Test
    public void shuffleSurvivesAnEmptyOrGrownLibrary() throws Exception {
        SongList empty = songsOf(0);
        // Turning shuffle on and then off with no songs must leave the list empty rather than
        // fail.
        empty.setShuffle(true);
        empty.setShuffle(false);
        assertEquals(0, empty.getSongCount());

        SongList list = songsOf(5);
        list.setShuffle(true);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The order is saved while the library holds five songs; songsOf(6) then copies only
        // 06.wav and installs the folder again, so restore reads six songs. Six distinct titles
        // mean no song was lost or repeated.
        list.save(prefs, mContext);
        songsOf(6);
        SongList restored = SongList.restore(mContext, prefs, SongList.ListType.SONGS);
        Set<String> titles = new HashSet<String>();
        for (int i = 0; i < 6; i++) {
            titles.add(restored.getSong(i).mTitle);
        }
        assertEquals(6, titles.size());
    }

    /** The library as a folder holding the first count songs of stubs/media. */
    private SongList songsOf(int count) throws Exception {
        for (int i = 1; i <= count; i++) {
            // Names run from 01.wav to 09.wav; a count above 9 would ask for names such as
            // 010.wav.
            File song = new File(mFolder.getRoot(), "0" + i + ".wav");
            // Files from an earlier call are kept, because Files.copy throws
            // FileAlreadyExistsException when the target exists.
            if (!song.exists()) {
                Files.copy(new File("stubs/media", song.getName()).toPath(), song.toPath());
            }
        }
        MediaStoreProvider.install(mFolder.getRoot());
        return SongList.createSongList(mContext);
    }
}
