/*
 * Stands in for the companion app com.dradania.gshockplus and the watch behind it, which the app
 * reaches only through that package:
 * - its status provider content://com.dradania.gshockplus.gmixprovider/status, one row with the
 *   int columns "connected" and "connected_at_once", both settable;
 * - the broadcasts it sends when the watch connects, disconnects or asks for a search
 *   (...action.GMIX with DEVICE_INFORMATION and COMMAND_ID 1 / 0 / 2) and when a watch button is
 *   pressed (...action.GMIX_CTRL_EVENT with BUTTON_NUMBER 1-5), delivered through the app's
 *   manifest receiver, then the phone (Phone) runs it;
 * - the texts it shows on the watch: a receiver guarded by ...permission.WATCH for
 *   ...action.WRITE_MUSIC_TITLE keeps each TITLE extra in the order received;
 * - the package itself, listed as installed.
 */
package com.dradania.gmixapp.host;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class GshockPlusCompanion extends ContentProvider {
    public static final String PACKAGE = "com.dradania.gshockplus";
    private static final String AUTHORITY = PACKAGE + ".gmixprovider";
    private static final int CMD_DISCONNECT = 0;
    private static final int CMD_CONNECT = 1;
    public static final int CMD_SEARCH = 2;
    private static final String ACTION_GMIX = PACKAGE + ".intent.action.GMIX";
    private static final String ACTION_CTRL_EVENT = PACKAGE + ".intent.action.GMIX_CTRL_EVENT";
    private static final String ACTION_WRITE_MUSIC_TITLE = PACKAGE + ".intent.action.WRITE_MUSIC_TITLE";
    private static final String EXTRA_DEVICE_INFORMATION = PACKAGE + ".intent.extra.DEVICE_INFORMATION";
    private static final String EXTRA_COMMAND_ID = PACKAGE + ".intent.extra.COMMAND_ID";
    private static final String EXTRA_BUTTON_NUMBER = PACKAGE + ".intent.extra.BUTTON_NUMBER";
    private static final String EXTRA_TITLE = PACKAGE + ".intent.extra.TITLE";
    private static final String PERMISSION_WATCH = PACKAGE + ".permission.WATCH";
    /** The watch's Bluetooth address, sent with every command. */
    private static final String WATCH_ADDRESS = "00:11:22:AA:BB:CC";

    private static volatile boolean sConnected;
    private static volatile boolean sConnectedAtOnce;
    /** Texts the watch was sent, oldest first. */
    private static final List<String> sTexts = new ArrayList<String>();

    /**
     * Lists the companion package as installed, registers its status provider and its title
     * receiver, with the watch not connected and no texts yet. Robolectric forgets all three after
     * each test, so every test (or run) calls this once. The app sends its titles with
     * setPackage(PACKAGE), which Robolectric does not match against the sender's own package, so a
     * receiver registered here with the WATCH permission gets them as the companion would.
     */
    public static void install() {
        final Context app = RuntimeEnvironment.getApplication();
        final PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(info);
        Robolectric.buildContentProvider(GshockPlusCompanion.class).create(AUTHORITY);
        setConnected(false, false);
        synchronized (sTexts) {
            sTexts.clear();
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                synchronized (sTexts) {
                    sTexts.add(intent.getStringExtra(EXTRA_TITLE));
                }
            }
        }, new IntentFilter(ACTION_WRITE_MUSIC_TITLE), PERMISSION_WATCH, null);
    }

    /** What the provider reports: the watch is linked now, and has been linked since start. */
    public static void setConnected(boolean connected, boolean connectedAtOnce) {
        sConnected = connected;
        sConnectedAtOnce = connectedAtOnce;
    }

    /** The watch links up: the provider says so and the app gets command 1. */
    public static void connect() {
        setConnected(true, true);
        sendCommand(CMD_CONNECT);
    }

    /** The watch drops: the provider says so and the app gets command 0. */
    public static void disconnect() {
        setConnected(false, sConnectedAtOnce);
        sendCommand(CMD_DISCONNECT);
    }

    /** Sends the app a GMIX command (0 disconnected, 1 connected, 2 search). */
    public static void sendCommand(int command) {
        send(new Intent(ACTION_GMIX).putExtra(EXTRA_DEVICE_INFORMATION, WATCH_ADDRESS)
                .putExtra(EXTRA_COMMAND_ID, command));
    }

    /** A watch button: 1 rotary select, 2 player, 3 search, 4 rotary up, 5 rotary down. */
    public static void pressButton(int number) {
        send(new Intent(ACTION_CTRL_EVENT).putExtra(EXTRA_BUTTON_NUMBER, number));
    }

    /** The texts the watch was sent so far, oldest first. */
    public static List<String> getTexts() {
        synchronized (sTexts) {
            return new ArrayList<String>(sTexts);
        }
    }

    /**
     * Broadcasts to the app; the phone then runs its receiver, which passes the intent on to the
     * app's service.
     */
    private static void send(Intent intent) {
        final Context app = RuntimeEnvironment.getApplication();
        intent.setPackage(app.getPackageName());
        app.sendBroadcast(intent);
        Phone.idle();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        if (!"status".equals(uri.getLastPathSegment())) {
            return null;
        }
        final String[] columns = projection != null
                ? projection : new String[] {"connected", "connected_at_once"};
        final Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if ("connected".equals(columns[i])) {
                row[i] = sConnected ? 1 : 0;
            } else if ("connected_at_once".equals(columns[i])) {
                row[i] = sConnectedAtOnce ? 1 : 0;
            } else {
                throw new IllegalArgumentException("no column " + columns[i]);
            }
        }
        final MatrixCursor cursor = new MatrixCursor(columns);
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
