/*
 * Lets the user pick how often content refreshes, storing the choice in minutes under
 * WD_UPDATEFREQ_MINS in the private WIDGET_DROID preferences. onCreate fills a single-choice list
 * from the update_frequency array, reads the stored minutes and checks the matching row; a click
 * maps the row back to minutes, saves it and shows a toast. Both directions use the same table:
 * row 0 is never (-1), and rows 1 to 8 are 5, 10, 15, 30, 60, 180, 360 and 1440 minutes.
 */
package com.obsadex.android.fragments.bw;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obsadex.android.bw.R;

public class SettingsDialogActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	/**
	 * Used when no interval has been saved yet; it maps to row 4.
	 */
	public static int DEFAULT_UPDATE_PERIOD_MINS = 30;
	public static int UPDATE_PERIOD_NEVER = -1;
	SharedPreferences mSettings;

	private RelativeLayout mSettingsLayout;
	private ImageView mBtnClose;
	private ListView mListView;
    /**
     * Row index checked in the list; stays 0, the never row, when the stored minutes match no
     * entry in the table.
     */
    private int selectedInterval = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		
		// link up all views
		mSettingsLayout = (RelativeLayout)findViewById(R.id.set_layout);
		
		mBtnClose = (ImageView)findViewById(R.id.set_close);
    	mBtnClose.setOnClickListener(this);
    	
    	// open the right preferences file
        if (mSettings == null) {
    		mSettings = getSharedPreferences("WIDGET_DROID", Context.MODE_PRIVATE);
    	}
        
        // set up the listview
        mListView = (ListView) findViewById(R.id.set_refresh_list);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
             R.array.update_frequency, R.layout.list_item);
        mListView.setAdapter(adapter);
        // Single-choice mode is what lets setItemChecked below mark one row as selected.
        mListView.setOnItemClickListener(this);
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        
        // select the right list option
        
        // first read the saved refresh rate
        if (mSettings != null) {
        	int refreshPeriod = mSettings.getInt("WD_UPDATEFREQ_MINS", DEFAULT_UPDATE_PERIOD_MINS);
        	
        	if (refreshPeriod == UPDATE_PERIOD_NEVER) {
        		selectedInterval = 0;
        	} else if (refreshPeriod == 5) {
        		selectedInterval = 1;
        	} else if (refreshPeriod == 10) {
        		selectedInterval = 2;
        	} else if (refreshPeriod == 15) {
        		selectedInterval = 3;
        	} else if (refreshPeriod == 30) {
        		selectedInterval = 4;
        	} else if (refreshPeriod == 60) {
        		selectedInterval = 5;
        	} else if (refreshPeriod == 180) {
        		selectedInterval = 6;
        	} else if (refreshPeriod == 360) {
        		selectedInterval = 7;
        	} else if (refreshPeriod == 1440) {
        		selectedInterval = 8;
        	}
   	
        	// scroll the list so that a selected item further down is displayed
        	if (selectedInterval > 2) {
        		// Scrolls so the row above the selection is at the top, keeping the checked row in
        		// view; e.g. 180 minutes is row 6, so the list starts at row 5.
        		mListView.setSelection(selectedInterval - 1);	
        	}

        	// Show the select check box
        	mListView.setItemChecked(selectedInterval, true);
        }
	}
	
	public void onClick(View v) {
		if(v == mBtnClose){
			finish();
		}
	}
		
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	onItemSelected(parent, view, position, id);
     }
	
	public void onItemSelected(AdapterView<?> parent, View view, int position,
	        long id) {
	    // Positions outside 0 to 8 fall through the default case and save this 5-minute value.
	    int refreshPeriod = 5;
	  switch (position) {
	  case 0:
	      refreshPeriod = UPDATE_PERIOD_NEVER;
	      break;
	  case 1:
	      refreshPeriod = 5;
	      break;
	  case 2:
	      refreshPeriod = 10;
	      break;
	  case 3:
	      refreshPeriod = 15;
	      break;
	  case 4:
	      refreshPeriod = 30;
	      break;
	  case 5:
	      refreshPeriod = 60;
	      break;
	  case 6:
	      refreshPeriod = 180;
	      break;
	  case 7:
	      refreshPeriod = 360;
	      break;
	  case 8:
	      refreshPeriod = 1440;
	      break;
	  default:
	      break;
		}
	
	  // Update the shared preference
	  SharedPreferences settings = getSharedPreferences("WIDGET_DROID", Context.MODE_PRIVATE);
	  if (settings != null) {
	  	SharedPreferences.Editor editor = settings.edit();
	  	editor.putInt("WD_UPDATEFREQ_MINS", refreshPeriod);
	  	// commit writes synchronously, so the new value is stored before the toast appears.
	  	editor.commit();
	  }
	
	  int duration = Toast.LENGTH_SHORT;
	  Toast toast = Toast.makeText(this, getString(R.string.settings_updated), duration);
	  toast.show(); 
	}
}
