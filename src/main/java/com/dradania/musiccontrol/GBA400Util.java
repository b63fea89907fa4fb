/*
 * Both query methods read only the first row of a content provider's status table and close the
 * cursor even when reading fails. sendMusicTitle posts a broadcast aimed at one package and
 * limited by a permission. checkDisplayString applies BleUtil's character rules as chosen by
 * DEVICE_NAME.
 */
package com.dradania.musiccontrol;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

/**
 * Status queries and title broadcasts exchanged with the com.dradania.gshockplus package for the
 * GBA-400.
 */
public final class GBA400Util
{
    public static final Uri CONTENT_URI_STATUS = Uri.parse("content://com.dradania.gshockplus.gmixprovider/status");

    private static final String ACTION_WRITE_MUSIC_TITLE =
            "com.dradania.gshockplus.intent.action.WRITE_MUSIC_TITLE";

    private static final String EXTRA_DEVICE_INFORMATION =
            "com.dradania.gshockplus.intent.extra.DEVICE_INFORMATION";

    private static final String EXTRA_TITLE = "com.dradania.gshockplus.intent.extra.TITLE";

    private static final String PERMISSION_WATCH = "com.dradania.gshockplus.permission.WATCH";

    /**
     * Contains "CASIO GBA-", so BleUtil selects its GMIX tables for this name.
     */
    private static final String DEVICE_NAME = "CASIO GBA-400";

    private static final String GSHOCKPLUS_PACKAGE_NAME = "com.dradania.gshockplus";

    private static final String COLUMN_CONNECTED = "connected";
    private static final String COLUMN_CONNECTED_AT_ONCE = "connected_at_once";

    private GBA400Util()
    {
        super();
    }

    /**
     * Returns false when the provider is missing (a null cursor) or has no row, and true when the
     * connected column holds a nonzero value. If the column is absent, getColumnIndexOrThrow
     * throws IllegalArgumentException, and the finally block still closes the cursor.
     */
    public static boolean isConnected(final Context aContext)
    {
        final String[] projection = new String[]{COLUMN_CONNECTED};
        Cursor cursor = null;
        boolean isConnected = false;
        try
        {
            cursor = aContext.getContentResolver().query(CONTENT_URI_STATUS, projection,
                    null, null, null);
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    final int index = cursor.getColumnIndexOrThrow(COLUMN_CONNECTED);
                    isConnected = cursor.getInt(index) != 0;
                }
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return isConnected;
    }

    /**
     * Follows the same pattern as isConnected but reads the connected_at_once column.
     */
    public static boolean isConnectedAtOnce(final Context aContext)
    {
        final String[] projection = new String[]{COLUMN_CONNECTED_AT_ONCE};
        Cursor cursor = null;
        boolean connectedAtOnce = false;
        try
        {
            cursor = aContext.getContentResolver().query(CONTENT_URI_STATUS, projection,
                    null, null, null);
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    final int index = cursor.getColumnIndexOrThrow(COLUMN_CONNECTED_AT_ONCE);
                    connectedAtOnce = cursor.getInt(index) != 0;
                }
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return connectedAtOnce;
    }

    public static void sendMusicTitle(final Context aContext, final String aDeviceAddress, final String aTitle)
    {
        final Intent intent = new Intent(ACTION_WRITE_MUSIC_TITLE);
        // Limits delivery to receivers in that package.
        intent.setPackage(GSHOCKPLUS_PACKAGE_NAME);
        intent.putExtra(EXTRA_DEVICE_INFORMATION, aDeviceAddress);
        intent.putExtra(EXTRA_TITLE, aTitle);
        // Only receivers holding PERMISSION_WATCH get the broadcast.
        aContext.sendBroadcast(intent, PERMISSION_WATCH);
    }

    /**
     * Example: a full-width "Ａ" passes because the GMIX ranges keep 0xff01 to 0xff5e, while 'é'
     * fails because it lies outside them. An empty or null string returns false.
     */
    public static boolean checkDisplayString(final String aString)
    {
        return BleUtil.checkDisplayString(aString, DEVICE_NAME);
    }
}
