/*
 * Searches the device's MediaStore, within the same artist and album, for the counterpart of a
 * track: the karaoke versions of an original, or the original of a karaoke version.
 * searchKaraokeMediaTracksForMediaTrack runs the query on an AsyncTask and filters rows by title
 * pattern and duration. It then hands a KaraokeSearchResult to onPostExecute, which passes it to
 * the listener on the main thread. A title counts as karaoke when a keyword pattern built by
 * regExpAtIndex matches it, and the text before its first separator is the short title both
 * versions must share.
 */
package jp.calrania.sdk.player;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore.Audio.Media;

import java.text.Normalizer;
import java.text.Normalizer.Form;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 楽曲のタイトルをもとに、同じアーティスト・アルバム内のカラオケ版、またはオリジナル版の楽曲を検索するユーティリティです。
 *
 */
public class CrMediaPlayUtility {
	/**
	 * delegate
	 *
	 */
	public interface Listner {
		/**
		 * 検索完了の際に起きます
		 * @param array 楽曲のリスト
		 * @param isKaraoke true の場合、array はカラオケ版の楽曲
		 * @param error 発生したエラー、なければ null
		 */
		public void  onSearchKaraokeMediaTracksFinished( ArrayList<CrMediaTrack> array, boolean isKaraoke, CrMediaError error );
	}
	/**
	 * Read only when a search completes; if it is null at that point the result is dropped.
	 */
	private Listner listner = null;

	/**
	 * リスナーを追加します
	 * @param aListner
	 */
	public void setListner( Listner aListner ) {
		listner = aListner;
	}

	/**
	 * The body of a regex character class, not a full pattern: escaped regex metacharacters plus
	 * space and punctuation. Inside brackets it matches one separator character, and after a
	 * leading ^ it matches any non-separator.
	 */
	static final String rgEscSym = "\\\\\\*\\+\\.\\?\\{\\}\\(\\)\\[\\]\\^\\$\\-\\| !\"#%&'=~@`;:,<>_/";

	/**
	 * 渡された CrMediaTrack をもとに、MediaStore を使用し、ガイドボーカル入り、または ガイドボーカル抜きの MediaTrack を検索します
	 * 最も短いタイトルがリストの先頭に並ぶように順序が保証されます。
	 * 検索が終了するのにかかる時間は Media 数に依存します。
	 * 結果は Listner に通知されます。
	 * @param mediaTrack 検索元の楽曲
	 * @param context application context
	 */
	public void searchKaraokeMediaTracksForMediaTrack( final CrMediaTrack  mediaTrack, Context context) {
		// Bundles the track and the context so both travel through AsyncTask's single varargs
		// parameter.
		class Param {
			CrMediaTrack track;
			Context context;
		}
		Param param = new Param();
		param.track = mediaTrack;
		param.context = context;
		AsyncTask<Param, Void, KaraokeSearchResult> task = new AsyncTask<Param,Void,KaraokeSearchResult> () {
			@Override
			protected KaraokeSearchResult doInBackground(Param... params) {
				CrMediaError error = null;

				Param param = params[0];
				CrMediaTrack track = param.track;

				boolean isKaraoke = false;

		        ArrayList<CrMediaTrack> validItems;

				validItems = new ArrayList<CrMediaTrack>();

				// All three fields are required, because artist and album filter the query and the
				// title is matched. If any is missing, the result is an empty list with
				// MEDIA_TRACK_WITH_NO_METADATA and no query runs.
				if ( track.getTitle() == null || track.getArtist() == null || track.getAlbum() == null ) {
					// 分析リソース不足
					error = new CrMediaError( CrMediaError.MEDIA_TRACK_WITH_NO_METADATA );
				}
				else {
					// Every title compared here gets NFKC and lowercasing, so full-width and case
					// variants compare equal.
					String normalizedTitle = Normalizer.normalize( track.getTitle(), Form.NFKC ).toLowerCase( Locale.getDefault() );
					// A non-null result means the source is itself karaoke; for example "hello
					// (karaoke)" gives "hello", and the search then looks for originals.
					String normalizedShortTitle = normalizedShortKaraokeTitle( normalizedTitle );
					if (normalizedShortTitle != null){
						isKaraoke = true;
					}

					// まず、アーティストとアルバムの完全一致を取得する
					ContentResolver contentResolver = param.context.getContentResolver();
					// Exact equality on artist and album, so tracks from other albums are never
					// considered.
					Cursor c = contentResolver.query(
							Media.EXTERNAL_CONTENT_URI,
							new String[] { Media._ID, Media.DURATION, Media.TITLE },
							"artist = ? AND album = ?",
							new String[]{ track.getArtist(), track.getAlbum() },
							null
					);
					if ( c != null ) {
						try {
							if (c.moveToFirst()) {
								for ( ;!c.isAfterLast(); c.moveToNext()) {
									String xTitle = Normalizer.normalize(
											c.getString( c.getColumnIndex(Media.TITLE)),
											Form.NFKC
									).toLowerCase(Locale.getDefault());

									// Looking for originals: a candidate must not be karaoke
									// itself, and its short title must equal the source's. So
									// "hello world" shortens to "hello" and matches a source
									// "hello (karaoke)".
									if ( isKaraoke ) {
										if ( normalizedShortKaraokeTitle( xTitle ) == null ) {
											xTitle = shortTitle( xTitle );
											if(xTitle.equals(normalizedShortTitle)) {
												Uri u = Uri.withAppendedPath(Media.EXTERNAL_CONTENT_URI, c.getString( c.getColumnIndex(Media._ID)));
												CrMediaTrack newSpTrk = new CrMediaTrack();
												if ( newSpTrk.initWithMediaUrl(u, param.context) == false ) {
													// Caught below, which ends the scan; the tracks
													// already collected are still delivered together
													// with this error.
													throw new CrMediaError( CrMediaError.MEDIA_TRACK_CREATION_FAILED );
												}
												int delta = track.getDuration() - newSpTrk.getDuration();
												// A candidate is kept only if its duration is within
												// 3000 of the source's in either direction;
												// otherwise it is skipped silently.
												if(-3000 <= delta && delta  <= 3000) {
													int i;
													// Stops at the first item with a strictly longer
													// title, so the list stays ordered by title length
													// and equal lengths keep arrival order. With lengths
													// 5 and 8 present, a new length 8 goes in at index
													// 2.
													for(i= 0; i < validItems.size(); i++) {
														CrMediaTrack spTrk = validItems.get(i);
														if(newSpTrk.getTitle().length() < spTrk.getTitle().length()) {
															break;
														}
													}
													validItems.add(i, newSpTrk);

												}
											}
										}
									}
									else{
										// Looking for karaoke versions of an original: a candidate
										// must match a keyword pattern and must begin with the
										// source's whole title followed directly by a separator.
										String norm = normalizedShortKaraokeTitle( xTitle );
										if ( norm != null ) {
											// The title is quoted so its symbols match literally;
											// source "hello" accepts "hello (karaoke)" but not
											// "hellos (karaoke)".
											Pattern reg = Pattern.compile( "^" +  Pattern.quote( normalizedTitle ) + "[" + rgEscSym +"].*$");
											Matcher matcher = reg.matcher(xTitle);
											if(matcher.matches()) {
												Uri u = Uri.withAppendedPath(Media.EXTERNAL_CONTENT_URI, c.getString( c.getColumnIndex(Media._ID)));
												CrMediaTrack newSpTrk = new CrMediaTrack();
												if ( newSpTrk.initWithMediaUrl(u, param.context) == false ) {
													throw new CrMediaError( CrMediaError.MEDIA_TRACK_CREATION_FAILED );
												}
												int delta = track.getDuration() - newSpTrk.getDuration();
												if(-3000 <= delta && delta  <= 3000) {
													int i;
													for(i= 0; i < validItems.size(); i++) {
														CrMediaTrack spTrk = validItems.get(i);
														if(newSpTrk.getTitle().length() < spTrk.getTitle().length()) {
															break;
														}
													}
													validItems.add(i, newSpTrk);

												}
											}
										}
									}
								}
							}
						} catch ( CrMediaError ex ) {
							Log( "searchKaraokeMediaTracksForMediaTrack: " + ex.getLocalizedMessage());
							error = ex;
							// 中止
						} finally {
							// Closes the cursor whether the loop finishes or is cut short by an
							// error.
							c.close();
						}
					}
				}

				KaraokeSearchResult result = new KaraokeSearchResult(CrMediaPlayUtility.this);
				result.array = validItems;
				// The flag describes the returned list, the opposite of the source: a karaoke
				// source yields originals (false), and an original yields karaoke versions (true).
				result.isKaraoke = isKaraoke == false;
				result.error = error;
			return result;
		}

		@Override
		protected void onPostExecute(final KaraokeSearchResult result) {
			// AsyncTask runs this on the main thread, so the listener is called there.
			callbackListener(result.array, result.isKaraoke, result.error);
		}

		private void callbackListener(final ArrayList<CrMediaTrack> validItems, final boolean isKaraoke, final CrMediaError error) {
			if (listner != null) {
				listner.onSearchKaraokeMediaTracksFinished(validItems, isKaraoke, error);
			}
		}
		};
		// Returns at once, and the listener later receives every outcome, error cases included.
		task.execute(param);
	}

	/**
	 * The keywords are regex fragments. They are normalized and lowercased before use, so their
	 * capital letters still match lowercased titles.
	 */
	static final String[] inst_keyword_list1 = {
		"カラオケ", "karaoke", "instrumental", "no[ -_]vocal", "less[ -_]vocal", "music[ -_]track", "backing[ -_]track", "voiceless",  // 8 elements
		"Off[ -_]Vocal", "offvocal", "TV[ -_]Mix", "Instrumental[ -_]Version", "hydeless[ -_]version", "お稽古用", "あれ!?ミッチーがいないぞ", "for SING", "YUKIいないversion",  // 9 elements
		"TV[ -_]STYLE", "Air[ -_]Vocal"  // 2 elements
	};
	/**
	 * Variants of the bare word inst; unlike the first list, each must account for the whole tail
	 * after the separator.
	 */
	static final String[] inst_keyword_list2 = {
		".*[^a-z]inst[^a-z].*", ".*[^a-z]inst",  "inst[^a-z].*",  "inst"  // 4 elements
	};
	protected int numberOfRegExp() {
		// 23 patterns: indexes 0 to 18 map to the first list, and 19 to 22 map to the second.
		return inst_keyword_list1.length + inst_keyword_list2.length;
	}
	protected String regExpAtIndex( int idx ) {
		String reg, norm;
		int c = inst_keyword_list1.length;
		if ( idx < c ) {
			norm = Normalizer.normalize( inst_keyword_list1[idx], Form.NFKC ).toLowerCase( Locale.getDefault() );
			// Group 1 takes two leading characters of any kind, then text up to the next
			// separator. Group 2 starts at that separator and must contain the keyword somewhere
			// after it. The two free characters let a title begin with a symbol.
			reg = "^(.." +
					"[^" +
						rgEscSym +
							"]*)([" +
							rgEscSym +
							"].*" +
							norm +
							".*)$";
		}
		else {
			norm = Normalizer.normalize( inst_keyword_list2[idx - c], Form.NFKC ).toLowerCase( Locale.getDefault() );
			// Here the keyword pattern must cover everything after the separator; for "song inst",
			// the bare "inst" pattern matches with group 1 "song".
			reg = "^(.." +
					"[^" +
						rgEscSym +
							"]*)([" +
							rgEscSym +
							"]" +
							norm +
							")$";
		}
		return reg;
	}
	protected String shortTitle( String title ) {
		// Uses the same split as the keyword patterns without a keyword: it returns the text
		// before the first separator after the first two characters. A title with no such
		// separator comes back unchanged.
		String	title_normalized = title,
							reg = "^(..[^" +
							rgEscSym +
								"]*)([" +
								rgEscSym +
								"].*)$";
		Pattern reg_title = Pattern.compile( reg );
		Matcher mat_title = reg_title.matcher( title_normalized );
		if ( mat_title.matches() ) {
			return mat_title.replaceFirst( "$1" );
		}
		else {
			return title_normalized;
		}
	}
	/**
	 * Tries the patterns in index order and returns group 1 of the first one that matches the
	 * whole title, or null if none does; each pattern is compiled on every call.
	 */
	protected String normalizedShortKaraokeTitle( String title ) {
		String	title_normalized = title,
				reg;
		for ( int i = 0, c = numberOfRegExp(); i < c; i++ ) {
			reg = regExpAtIndex( i );
			Pattern reg_title = Pattern.compile( reg );
			Matcher mat_title = reg_title.matcher( title_normalized );
			if ( mat_title.matches() ) {
				return mat_title.replaceFirst( "$1" );
			}
		}
		return null;
	}
	protected void Log(String msg) {
		android.util.Log.d("SpMediaTrack", msg);
	}

}
