/*
 * Stands in for the part of a phone that Robolectric leaves out when the app runs: the system
 * that starts, binds and lists the app's service, the providers of other apps, the media player's
 * knowledge of each sound's length, and the activity stack that opens the next screen and hands
 * results back. Tests and the start (StartApp) use it the same way:
 *
 *   Phone.install();                    // before anything else, in every test
 *   Phone.launch(SplashActivity.class); // the launcher icon
 *   Phone.run(1000);                    // the phone runs for a second
 *   ...
 *   Phone.uninstall();                  // closes the screens and the service
 */
package com.dradania.gmixapp.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;

import com.dradania.gmixapp.GMixService;
import com.dradania.gmixapp.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Phone {
    /**
     * System property naming the folder that is the phone's shared storage
     * (Environment.getExternalStorageDirectory, with the public folders such as Music under it).
     * Unset, it is Robolectric's own temporary folder.
     */
    public static final String PROPERTY_STORAGE_DIR = "gmixapp.storage.dir";

    /** One screen of the activity stack, with the screen that asked it for a result. */
    private static final class Screen {
        final ActivityController<? extends Activity> mController;
        final Screen mCaller;
        final Intent mIntent;
        final int mRequestCode;

        Screen(ActivityController<? extends Activity> controller, Screen caller, Intent intent, int requestCode) {
            mController = controller;
            mCaller = caller;
            mIntent = intent;
            mRequestCode = requestCode;
        }
    }

    private static final long TICK = 10;

    private static final List<Screen> sStack = new ArrayList<Screen>();
    private static final List<ServiceConnection> sClients = new ArrayList<ServiceConnection>();
    private static ServiceController<GMixService> sService;
    /** The service's binder, from its onBind; null until a first client comes. */
    private static IBinder sBinder;
    /** True after the service heard in onUnbind that its last client left. */
    private static boolean sUnbound;
    private static int sStartId;

    private Phone() {
    }

    /**
     * Sets up the phone for a new test or run: the shared storage, the providers, the lengths of
     * the sounds, and the app's service, started as the system starts it.
     */
    public static void install() {
        sStack.clear();
        sClients.clear();
        sService = null;
        sStartId = 0;
        String storage = System.getProperty(PROPERTY_STORAGE_DIR);
        if (storage != null) {
            Path dir = Paths.get(storage).toAbsolutePath();
            ShadowEnvironment.setExternalStorageDirectory(dir);
            ShadowEnvironment.setExternalStoragePublicDirectory(dir);
        }
        MediaStoreProvider.install();
        GshockPlusCompanion.install();
        addSoundLengths();
        // Robolectric then only records bindService and unbindService; connect() does the
        // system's part.
        shadowOf(app()).declareComponentUnbindable(serviceName());
        shadowOf(app()).setUnbindServiceCallsOnServiceDisconnected(false);
        startService(new Intent(app(), GMixService.class));
    }

    /** Closes every screen, top first, and stops the service. */
    public static void uninstall() {
        while (!sStack.isEmpty()) {
            close(sStack.get(sStack.size() - 1));
        }
        stopService();
        idle();
    }

    /** Opens a screen as the launcher does, on top of the stack. */
    public static <T extends Activity> T launch(Class<T> cls) {
        Intent intent = new Intent(app(), cls);
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
        open(new Screen(controller, null, intent, -1));
        idle();
        return controller.get();
    }

    /** The screen on top, or null when none is open. */
    public static Activity top() {
        return sStack.isEmpty() ? null : sStack.get(sStack.size() - 1).mController.get();
    }

    /** The running service, or null after it stopped. */
    public static GMixService service() {
        return sService == null ? null : sService.get();
    }

    /**
     * The system's side of startService: creates the service if it is not running and lists it
     * among the running services, then hands it the intent.
     */
    public static void startService(Intent intent) {
        if (sService == null) {
            sService = Robolectric.buildService(GMixService.class, intent).create();
            sBinder = null;
            sUnbound = false;
            ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
            running.service = serviceName();
            running.started = true;
            shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
                    .setServices(Collections.singletonList(running));
        }
        sService.withIntent(intent).startCommand(0, ++sStartId);
    }

    /**
     * Stops the service as the system does when it stops itself or the system ends it. Its clients
     * bound it without BIND_AUTO_CREATE, so they lose it.
     */
    public static void stopService() {
        if (sService != null) {
            sService.destroy();
            sService = null;
            shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
                    .setServices(Collections.<ActivityManager.RunningServiceInfo>emptyList());
            for (ServiceConnection client : new ArrayList<ServiceConnection>(sClients)) {
                client.onServiceDisconnected(serviceName());
            }
            sClients.clear();
        }
    }

    /**
     * The system's side of bindService, which the app calls without BIND_AUTO_CREATE: a client
     * is connected once the service runs. The service's onBind gives the binder for the first
     * client; onUnbind hears when the last one leaves and onRebind when one comes back.
     */
    private static boolean connect() {
        List<ServiceConnection> bound = shadowOf(app()).getBoundServiceConnections();
        sClients.retainAll(bound);
        if (sService == null) {
            return false;
        }
        Intent intent = new Intent(app(), GMixService.class);
        if (sBinder != null && sClients.isEmpty() && !sUnbound) {
            sUnbound = sService.get().onUnbind(intent);
        }
        for (ServiceConnection client : bound) {
            if (!sClients.contains(client)) {
                if (sBinder == null) {
                    sBinder = sService.get().onBind(intent);
                } else if (sUnbound) {
                    sService.get().onRebind(intent);
                    sUnbound = false;
                }
                sClients.add(client);
                client.onServiceConnected(serviceName(), sBinder);
                return true;
            }
        }
        return false;
    }

    /**
     * Lets the phone run for the given time: the clock of the main thread moves on with real
     * time, so the app's handlers and the playback engine's threads keep in step.
     */
    public static void run(long millis) {
        long start = System.currentTimeMillis();
        long done = 0;
        while (done < millis) {
            try {
                Thread.sleep(TICK);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            long now = Math.min(System.currentTimeMillis() - start, millis);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - done));
            done = now;
            idle();
        }
    }

    /**
     * Runs what is due now on the main thread, then does what the system would do next, until
     * nothing is left: started services get their intents, bound clients get the service, a
     * started screen opens over its caller, and a finished screen closes and hands its result
     * back.
     */
    public static void idle() {
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent started = shadowOf(app()).getNextStartedService();
            if (started != null) {
                startService(started);
                busy = true;
            } else if (sService != null && shadowOf(sService.get()).isStoppedBySelf()) {
                stopService();
                busy = true;
            }
            busy |= connect();
            // Only the app's own screens open; an intent for another app (a browser, the store)
            // stays recorded.
            Intent next = shadowOf(app()).peekNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(app().getPackageName())) {
                follow(shadowOf(app()).getNextStartedActivity());
                busy = true;
            }
            for (int i = sStack.size() - 1; i >= 0; i--) {
                if (sStack.get(i).mController.get().isFinishing()) {
                    close(sStack.get(i));
                    busy = true;
                    break;
                }
            }
        }
    }

    /** Opens the screen an intent names over the top one, which gets its result if it asked. */
    private static void follow(Intent intent) {
        Screen caller = sStack.isEmpty() ? null : sStack.get(sStack.size() - 1);
        int requestCode = -1;
        if (caller != null) {
            ShadowActivity shadow = shadowOf(caller.mController.get());
            ShadowActivity.IntentForResult asked = shadow.peekNextStartedActivityForResult();
            if (asked != null && asked.intent == intent) {
                requestCode = shadow.getNextStartedActivityForResult().requestCode;
            }
        }
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("No activity for " + intent, e);
        }
        open(new Screen(Robolectric.buildActivity(cls, intent), caller, intent, requestCode));
    }

    private static void open(Screen screen) {
        Screen below = sStack.isEmpty() ? null : sStack.get(sStack.size() - 1);
        if (below != null) {
            below.mController.pause();
        }
        sStack.add(screen);
        screen.mController.setup();
        if (below != null) {
            below.mController.stop();
        }
    }

    private static void close(Screen screen) {
        boolean onTop = screen == sStack.get(sStack.size() - 1);
        Activity activity = screen.mController.get();
        if (onTop) {
            List<Looper> running = new ArrayList<Looper>(ShadowLooper.getAllLoopers());
            screen.mController.pause();
            finishQuitLoopers(running);
        }
        screen.mController.stop().destroy();
        sStack.remove(screen);
        if (screen.mCaller != null && screen.mRequestCode >= 0 && sStack.contains(screen.mCaller)) {
            ShadowActivity caller = shadowOf(screen.mCaller.mController.get());
            caller.receiveResult(screen.mIntent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        }
        if (onTop && !sStack.isEmpty()) {
            sStack.get(sStack.size() - 1).mController.restart().resume();
        }
    }

    /**
     * Gives a paused screen the time a phone gives it before it stops: each looper thread that
     * its pause quit (of those running before it) ends the message it is running, and the main
     * thread then runs what those messages posted to it.
     */
    private static void finishQuitLoopers(List<Looper> running) {
        running.removeAll(ShadowLooper.getAllLoopers());
        for (Looper looper : running) {
            try {
                looper.getThread().join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Tells MediaPlayer how long each sound lasts, taken from the WAV itself: the app's raw
     * sounds under both URI forms the app builds (by resource id and by name), and the songs of
     * the media library.
     */
    private static void addSoundLengths() {
        Application app = app();
        String base = "android.resource://" + app.getPackageName() + "/raw/";
        for (Field field : R.raw.class.getFields()) {
            int id;
            try {
                id = field.getInt(null);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            int duration = wavDuration(app.getResources().openRawResource(id));
            addMediaInfo(base + id, duration);
            addMediaInfo(base + field.getName(), duration);
        }
        addSongLengths(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
    }

    /**
     * Tells MediaPlayer the length of the media library's files under uri (all songs, or one), by
     * each one's content URI and its path.
     */
    static void addSongLengths(Uri uri) {
        Uri songs = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor c = app().getContentResolver().query(uri, new String[] {"_id", "_data", "duration"}, null, null, null);
        while (c.moveToNext()) {
            addMediaInfo(songs + "/" + c.getLong(0), c.getInt(2));
            addMediaInfo(c.getString(1), c.getInt(2));
        }
        c.close();
    }

    private static void addMediaInfo(String source, int duration) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(duration, 0));
    }

    /** Milliseconds of sound in a WAV stream, read as the media library reads its files. */
    private static int wavDuration(InputStream stream) {
        try {
            long duration = MediaStoreProvider.readWav(stream.readAllBytes(), new ContentValues());
            stream.close();
            if (duration < 0) {
                throw new IOException("no RIFF WAVE header");
            }
            return (int) duration;
        } catch (IOException e) {
            throw new IllegalStateException("Not a WAV sound", e);
        }
    }

    private static ComponentName serviceName() {
        return new ComponentName(app(), GMixService.class);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
