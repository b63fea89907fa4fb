/*
 * Stores music search results in one SQLite table and reads them back. addSearchResult inserts an
 * item unless a row with the same date, title and optional album, artist and purchase URL already
 * exists. getAllSearchResults appends up to a given number of rows, optionally sorted, to the
 * caller's list. Both methods open the database, close it before returning and are synchronized on
 * this instance, so calls run one at a time. Rows are turned into SearchResultItem by column
 * position, which depends on the order of Columns.PROJECTION.
 */
package com.dradania.gmixapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

class AppDb extends SQLiteOpenHelper {
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on devices that hold an older
     * database.
     */
    private static final int DB_VERSION = 2;
    private static final String NAME = "gmixapp_db.db";
    private static final String TABLE_NAME_SEARCH_RESULTS = "search_results";

    private static final String SQL_CREATE_SEARCH_RESULTS_TABLE =
            "create table " + TABLE_NAME_SEARCH_RESULTS + " (" +
                    SearchResultItem.Columns._ID + " integer primary key autoincrement, " +
                    SearchResultItem.Columns.SEARCH_DATE + " integer not null, " +
                    SearchResultItem.Columns.SONG_TITLE + " text not null, " +
                    SearchResultItem.Columns.ALBUM + " text, " +
                    SearchResultItem.Columns.ARTIST + " text, " +
                    SearchResultItem.Columns.PURCHASE_URL + " text, " +
                    SearchResultItem.Columns.SEARCH_COUNTRY + " text not null, " +
                    SearchResultItem.Columns.SEARCH_LANG + " text not null)";
    private static final String SQL_DROP_SEARCH_RESULTS_TABLE = "drop table if exists " + TABLE_NAME_SEARCH_RESULTS;

    public AppDb(Context context) {
        super(context, NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_SEARCH_RESULTS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // only 1 table, just drop and re-create
        db.execSQL(SQL_DROP_SEARCH_RESULTS_TABLE);
        // Dropping the table discards every stored result, and onCreate then rebuilds the empty
        // schema.
        onCreate(db);
    }

    /**
     * @param dst list the results are added to
     * @param max up to
     * @param sort column
     * @param ascend sort ascending if true, descending otherwise
     */
    public synchronized void getAllSearchResults(List<SearchResultItem> dst, int max, String sort, boolean ascend) {
        SQLiteDatabase db = this.getReadableDatabase();

        // Only a name found in PROJECTION reaches the order-by clause; any other value, including
        // null, leaves the rows in whatever order the query returns. For example, sort
        // "search_date" with ascend false gives "search_date desc".
        String orderBy = null;
        if (inArray(sort, SearchResultItem.Columns.PROJECTION)) {
            orderBy = sort + (ascend ? " asc" : " desc");
        }

        Cursor cursor = db.query(TABLE_NAME_SEARCH_RESULTS,
                SearchResultItem.Columns.PROJECTION,
                null,
                null,
                null,
                null,
                orderBy);

        if (cursor != null) {
            // Caps the copy at max rows, so a max of zero or less, or an empty table, adds nothing
            // to dst.
            int size = Math.min(max, cursor.getCount());
            if (size > 0) {
                cursor.moveToFirst();
                for (int i = 0; i < size; i++) {
                    SearchResultItem item = parseResultItemByDefaultProjection(cursor);
                    dst.add(item);
                    cursor.moveToNext();
                }
            }

            cursor.close();
            cursor = null;
        }
        // Because the database is closed after each call, the next call opens it again.
        db.close();
        db = null;
    }

    /**
     * @param item
     * @return -1 if not added, otherwise the row id of the added item
     */
    public synchronized long addSearchResult(SearchResultItem item) {
        long res = -1;
        // A null item, or one with a null or empty title, is rejected with -1 before the database
        // is opened; the title column is declared not null.
        if ((item != null) && (item.mSongTitle != null) && (item.mSongTitle.length() > 0)) {
            boolean exists = false;
            {
                // check if the item with same song title, date, album, artist and purchase url exists
                StringBuilder selection = new StringBuilder();
                ArrayList<String> selectionArgs = new ArrayList<>();
                // The date is written into the selection as a number, while the strings go through
                // ? arguments. A null album, artist or purchase URL adds no condition, so such a
                // field matches rows with any value in that column.
                selection.append(SearchResultItem.Columns.SEARCH_DATE).append(" = ").append("" + item.mSearchDate).append(" and ").append(SearchResultItem.Columns.SONG_TITLE).append(" = ?");
                selectionArgs.add(item.mSongTitle);

                if (item.mAlbum != null) {
                    selection.append(" and ").append(SearchResultItem.Columns.ALBUM).append(" = ?");
                    selectionArgs.add(item.mAlbum);
                }
                if (item.mArtist != null) {
                    selection.append(" and ").append(SearchResultItem.Columns.ARTIST).append(" = ?");
                    selectionArgs.add(item.mArtist);
                }
                if (item.mPurchaseUrl != null) {
                    selection.append(" and ").append(SearchResultItem.Columns.PURCHASE_URL).append(" = ?");
                    selectionArgs.add(item.mPurchaseUrl);
                }
                String[] arrSelectionArgs = selectionArgs.toArray(new String[selectionArgs.size()]);
                SQLiteDatabase db = this.getWritableDatabase();
                Cursor cursor = db.query(TABLE_NAME_SEARCH_RESULTS,
                        SearchResultItem.Columns.PROJECTION,
                        selection.toString(),
                        arrSelectionArgs,
                        null,
                        null,
                        null);

                // A duplicate is recognised only when exactly one row matches and isSameResult
                // agrees; that check also requires the item's null fields to be null in the row.
                // With no match or with several matches, the item is inserted.
                if ((cursor != null) && (cursor.getCount() == 1)) {
                    cursor.moveToFirst();

                    SearchResultItem sameItem = parseResultItemByDefaultProjection(cursor);
                    cursor.close();
                    cursor = null;

                    if ((sameItem != null) && sameItem.isSameResult(item)) {
                        exists = true;
                    }
                } else if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }

                if (!exists) {
                    ContentValues values = new ContentValues();
                    values.put(SearchResultItem.Columns.SEARCH_DATE, item.mSearchDate);
                    values.put(SearchResultItem.Columns.SONG_TITLE, item.mSongTitle);
                    // Country and language are put even when null, but their columns are not null,
                    // so a null value makes insert fail and return -1.
                    values.put(SearchResultItem.Columns.SEARCH_COUNTRY, item.mSearchCountry);
                    values.put(SearchResultItem.Columns.SEARCH_LANG, item.mSearchLang);

                    if (item.mAlbum != null) {
                        values.put(SearchResultItem.Columns.ALBUM, item.mAlbum);
                    }
                    if (item.mArtist != null) {
                        values.put(SearchResultItem.Columns.ARTIST, item.mArtist);
                    }
                    if (item.mPurchaseUrl != null) {
                        values.put(SearchResultItem.Columns.PURCHASE_URL, item.mPurchaseUrl);
                    }

                    // insert returns the new row id, or -1 on failure.
                    res = db.insert(TABLE_NAME_SEARCH_RESULTS, null, values);
                }
                db.close();
                db = null;
            }
        }
        return res;
    }

    /**
     * Compares with e.equals(elem), so a null elem gives false; the array entries themselves must
     * not be null.
     */
    private static boolean inArray(String elem, String[] array) {
        boolean result = false;
        for (String e : array) {
            if (e.equals(elem)) {
                result = true;
                break;
            }
        }
        return result;
    }

    private static boolean isSameString(String s1, String s2) {
        return (s1 == null ? s2 == null : s1.equals(s2));
    }

    /**
     * Reads columns 1 to 7 by index, matching their positions in PROJECTION, and skips index 0,
     * the row id. It returns null when the cursor is null or already past the last row, and it
     * does not move the cursor.
     */
    private static SearchResultItem parseResultItemByDefaultProjection(Cursor cursor) {
        SearchResultItem item = null;
        if ((cursor != null) && (!cursor.isAfterLast())) {
            item = new SearchResultItem();
            item.mSearchDate = cursor.getLong(1);
            item.mSongTitle = cursor.getString(2);
            item.mAlbum = cursor.getString(3);
            item.mArtist = cursor.getString(4);
            item.mPurchaseUrl = cursor.getString(5);
            item.mSearchCountry = cursor.getString(6);
            item.mSearchLang = cursor.getString(7);
        }
        return item;
    }

    /**
     * Holds one row; AppDb fills its public fields directly.
     */
    static final class SearchResultItem {
        public static final class Columns implements BaseColumns {
            public static final String SEARCH_DATE = "search_date"; // Long
            public static final String SONG_TITLE = "song_title"; // String (not null)
            public static final String ALBUM = "album"; // String
            public static final String ARTIST = "artist"; // String
            public static final String PURCHASE_URL = "purchase_url"; // String
            public static final String SEARCH_COUNTRY = "search_country"; // String (not null)
            public static final String SEARCH_LANG = "search_lang"; // String (not null)

            /**
             * This order sets the indexes used by parseResultItemByDefaultProjection and the names
             * getAllSearchResults accepts for sorting.
             */
            private static final String[] PROJECTION = {
                    _ID,
                    SEARCH_DATE,
                    SONG_TITLE,
                    ALBUM,
                    ARTIST,
                    PURCHASE_URL,
                    SEARCH_COUNTRY,
                    SEARCH_LANG
            };
        }

        public long mSearchDate;
        public String mSongTitle;
        public String mAlbum;
        public String mArtist;
        public String mPurchaseUrl;
        public String mSearchCountry;
        public String mSearchLang;

        /**
         * Compares the date and the title, album, artist and purchase URL, treating two nulls as
         * equal; country and language are not compared.
         */
        public boolean isSameResult(SearchResultItem item) {
            boolean result = true;
            if (item != null) {
                if (!((this.mSearchDate == item.mSearchDate) &&
                        isSameString(this.mSongTitle, item.mSongTitle) &&
                        isSameString(this.mAlbum, item.mAlbum) &&
                        isSameString(this.mArtist, item.mArtist) &&
                        isSameString(this.mPurchaseUrl, item.mPurchaseUrl))) {
                    result = false;
                }
            } else if (item != null) {
                result = false;
            }
            return result;
        }
    }
}
