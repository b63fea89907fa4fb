/*
 * Carries one search's tracks, their karaoke flag and any error from the background task to
 * onPostExecute.
 */
package jp.calrania.sdk.player;

import java.util.ArrayList;

class KaraokeSearchResult {
    ArrayList<CrMediaTrack> array;
    boolean isKaraoke;
    CrMediaError error;
    final CrMediaPlayUtility utility;

    KaraokeSearchResult(CrMediaPlayUtility utility) {
        this.utility = utility;
    }
}
