/*
 * Shows a dialog that lists every playlist by name and adds one audio item to the playlist the
 * user picks. The audio id travels in the fragment arguments, so a dialog re-created through the
 * no-argument constructor still knows it. Names and ids come from two separate queries with the
 * same name ordering, so a list position maps to the same playlist in both.
 */
package com.dradania.gmixapp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

@SuppressLint("ValidFragment")
public class MusicPickerPlaylistDialogFragment  extends DialogFragment{
    /**
     * Default 0; onCreateDialog always reloads it from the arguments.
     */
    int mAudioId = 0;

    /** For the platform, which re-creates the dialog (from its arguments) after a restart. */
    public MusicPickerPlaylistDialogFragment()
    {
    }

    /**
     * The value is stored in the arguments as well as the field, because only the arguments
     * survive re-creation.
     */
    public MusicPickerPlaylistDialogFragment(int audioId)
    {
        mAudioId = audioId;
        Bundle args = new Bundle();
        args.putInt("audio_id", audioId);
        setArguments(args);
    }

    public Dialog onCreateDialog(Bundle savedInstanceState){
        mAudioId = getArguments().getInt("audio_id");
        AlertDialog.Builder builder
        = new AlertDialog.Builder(getActivity())
        .setTitle("追加するプレイリストの選択")
        .setItems(
            getPlaylists(),
            new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int item){
                    MusicFragment f = (MusicFragment) getActivity().getFragmentManager().findFragmentByTag("mMusicFragmentKey");
                    // The clicked index is turned into a playlist id by a second query and passed
                    // on to the tagged fragment.
                    f.addPlaylist(getPlaylistId(item), mAudioId, "", 0);
                }
            }
        );
        return builder.create();
    }
    /**
     * Returns the names sorted by name. The array is empty when there are no playlists, and null
     * when the query returns no cursor.
     */
    private String[] getPlaylists(){
        String[] result = null;
        // プレイリスト取得
        Cursor c = getActivity().getContentResolver().query(
                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists.NAME},
                null, null,
                MediaStore.Audio.Playlists.NAME);
        if(c != null){
            result = new String[c.getCount()];
            if(c.getCount()>0){
                c.moveToFirst();
                for(int i = 0;i < c.getCount();i++){
                    result[i] = c.getString(0);
                    c.moveToNext();
                }
            }
            c.close();
        }
        return result;
    }
    /**
     * This relies on the same NAME ordering as getPlaylists, so a position gives the id of the
     * name shown there. It returns 0 when the cursor is null or empty.
     */
    private int getPlaylistId(int position){
        int result = 0;
        // プレイリスト取得
        Cursor c = getActivity().getContentResolver().query(
                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID},
                null, null,
                MediaStore.Audio.Playlists.NAME);
        if(c != null){
            if(c.getCount()>0){
                c.moveToPosition(position);
                result = c.getInt(0);
            }
            c.close();
        }
        return result;
    }
}
