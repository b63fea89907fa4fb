/*
 * Holds one song's details, passes them between Android components as a Parcelable, and looks up
 * the album's art path and name in the media store. The album lookup queries the external albums
 * table first and falls back to the internal one when the first gives no result. Parceling writes
 * and reads the fields in one fixed order.
 */
package com.dradania.gmixapp.music;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore.Audio.Albums;

import java.util.LinkedHashMap;
import java.util.Map;

public class SongItem implements Parcelable {
	public long mAlbumId;
	public Uri mUri;
	public String mTitle;
	public String mArtist;
	public long mDuration;
	public int mTrackNo = 0;

	public static Map<String, String> getAlbumAttributes(Context context, SongItem song) {
		Map<String, String> ret = null;
		// An album id of -1 skips the lookup, so the result is null.
		if (context!=null && song!=null && song.mAlbumId!=-1) {
			Uri uri = Uri.withAppendedPath(Albums.EXTERNAL_CONTENT_URI, ""+song.mAlbumId);
			ret = getAlbumAttributes(context, uri);
			if (ret == null) {
				uri = Uri.withAppendedPath(Albums.INTERNAL_CONTENT_URI, ""+song.mAlbumId);
				ret = getAlbumAttributes(context, uri);
			}
		}
		return ret;
	}
	
	private static final String[] ALBUM_PROJECTION = new String[] { Albums.ALBUM_ART, Albums.ALBUM };
	/**
	 * Returns null when the cursor is null or holds other than exactly one row; otherwise maps
	 * column name to value in projection order, leaving out null columns.
	 */
	private static Map<String, String> getAlbumAttributes(Context context, Uri uri) {
		Map<String, String> ret = null;
		Cursor c = context.getContentResolver().query(uri, ALBUM_PROJECTION, null, null, null);
		if (c != null) {
			c.moveToFirst();
			if (c.getCount() == 1) {
				ret = new LinkedHashMap<String, String>();
				for(int i = 0; i < ALBUM_PROJECTION.length; ++i) {
					if (!c.isNull(i)) {
						ret.put(ALBUM_PROJECTION[i], c.getString(i));
					}
				}
			}
			c.close();
		}	
		return ret;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// mUri must be set, since toString is called on it; this field order must match
		// createFromParcel.
		dest.writeString(mUri.toString());
		dest.writeString(mTitle);
		dest.writeLong(mDuration);
		dest.writeString(mArtist);
		dest.writeLong(mAlbumId);
		dest.writeInt(mTrackNo);
	}
	
	public static final Parcelable.Creator<SongItem> CREATOR = new Parcelable.Creator<SongItem>() {
		
		@Override
		public SongItem[] newArray(int size) {
			return new SongItem[size];
		}
		
		@Override
		public SongItem createFromParcel(Parcel source) {
			// Reads in writeToParcel's order: uri, title, duration, artist, album id, track
			// number.
			SongItem item = new SongItem();
			item.mUri = Uri.parse(source.readString());
			item.mTitle = source.readString();
			item.mDuration = source.readLong();
			item.mArtist = source.readString();
			item.mAlbumId = source.readLong();
			item.mTrackNo = source.readInt();
			return item;
		}
	};
}
