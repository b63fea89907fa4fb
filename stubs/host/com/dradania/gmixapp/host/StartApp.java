/*
 * The start: runs the app under Robolectric on the stand-in phone (Phone), from the launcher's
 * SplashActivity to the player, plays the first song, and saves what the screen shows at each
 * step as target/start-splash.png, start-player.png and start-playing.png (under -DbuildDir when
 * given). The pictures need Robolectric's native graphics, which robolectric.properties sets
 * for every test (graphicsMode=NATIVE): a class of its own would get a sandbox of its own, and the
 * engine's native library can be bound to one class loader only. Surefire does not pick this
 * class by itself; run it with
 *   mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.dradania.gmixapp.host;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.dradania.gmixapp.MusicPlayerActivity;
import com.dradania.gmixapp.R;
import com.dradania.gmixapp.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Phone.install();
        // The service runs, so the splash opens the player at once; it stays under the player.
        SplashActivity splash = Phone.launch(SplashActivity.class);
        MusicPlayerActivity player = (MusicPlayerActivity) Phone.top();
        Phone.run(500);
        save(splash, "splash");
        assertTrue(player.getGMixService() != null);
        save(player, "player");

        player.findViewById(R.id.image_music_player_play).performClick();
        Phone.run(1500);
        assertTrue(player.getGMixService().isPlayingMusic());
        save(player, "playing");
        Phone.uninstall();
    }

    /** Draws the activity's window as the screen shows it and writes it as a PNG. */
    private static void save(Activity activity, String name) throws IOException {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("buildDir", "target"), "start-" + name + ".png");
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        System.out.println("Saved " + file.getAbsolutePath());
    }
}
