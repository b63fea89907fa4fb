/*
 * Shows the names of the library items passed in by the caller and returns the tapped name, tagged
 * as a library source, with RESULT_OK. The cancel button returns RESULT_CANCELED with no data.
 * When the map is empty, a failure message becomes the only item and the list is disabled.
 */
package com.dradania.gmixapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Set;

public class SelectLibraryActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_library);
        
        //set button OnClickListener function
        Button btn_cancel = (Button)findViewById(R.id.btn_sounder_select_lib_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
        
        //get library map
        Intent get_intent = getIntent();
        // Unchecked cast; the caller must supply this map, since a missing extra makes keySet
        // below throw.
        HashMap<String, HashMap<String, String>> extra_file_uri = 
                (HashMap<String, HashMap<String, String>>) get_intent.getSerializableExtra(SounderUtil.KEY_SOUNDER_SELECT_SOURCE_LIBRARY_ID);
        
        //set library name in listview item
        Set<String> title_set = extra_file_uri.keySet();
        ListView listview = (ListView)findViewById(R.id.list_sounder_library_list);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.listitem_sounder_library);
        // HashMap keys come in no fixed order, so the listed order may vary between launches.
        for (String title : title_set){
            adapter.add(title);
        }
        // Disabling the list keeps the placeholder message from being returned as a name.
        if (adapter.getCount() == 0) {
            adapter.add(getString(R.string.music_player_fail_to_play_music));
            listview.setEnabled(false);
        }
        listview.setAdapter(adapter);
        
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> aParent, View aView, int aPosition, long aId) {
                ListView list = (ListView)aParent ;
                Intent put_intent = new Intent();
                // The returned name is the map key shown in the tapped row.
                put_intent.putExtra(SounderUtil.KEY_SOUNDER_SELECT_SOURCE_NAME, (String)list.getItemAtPosition(aPosition));
                put_intent.putExtra(SounderUtil.KEY_SOUNDER_SELECT_SOURCE_ID, SounderUtil.VALUE_SOUNDER_SOURCE_FROM_LIBRARY);
                setResult(Activity.RESULT_OK, put_intent);
                finish();
            }
        });
    }
}
