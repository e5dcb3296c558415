/*
 * Shows a sliding panel where the user picks how often the widget refreshes. The list rows come
 * from the update_frequency array; onCreate converts the stored minute value in the "WIDGET_DROID"
 * preferences back to a row index, and a row click converts the index back to minutes and saves it
 * under the same key. Closing, by button or Back, slides the panel down and finishes only when
 * that animation ends.
 */
package com.obsadex.android.bw;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

public class SettingsActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener{
    
    SharedPreferences mSettings;
    
    /**
     * Stored as -1 minutes to mean automatic refresh is off; it maps to list row 0.
     */
    public static int UPDATE_PERIOD_NEVER = -1;
    public static int DEFAULT_UPDATE_PERIOD_MINS = 30;
    
    private ImageView mBtnClose;
    private ListView mListView;
    private RelativeLayout mSettingsLayout;
    
    /**
     * Row index 0 to 8 in the same order as the switch in onItemSelected.
     */
    private int selectedInterval = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        this.mSettingsLayout = (RelativeLayout)this.findViewById(R.id.set_layout);
        this.mBtnClose = (ImageView)this.findViewById(R.id.set_close);
        this.mBtnClose.setOnClickListener(this);
        
        if(this.mSettings == null) {
        	mSettings = getSharedPreferences("WIDGET_DROID", Context.MODE_PRIVATE);
        }
        
        this.mListView = (ListView)this.findViewById(R.id.set_refresh_list);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
        		this, R.array.update_frequency, R.layout.list_item);
        
        
        this.mListView.setAdapter(adapter);
        
        this.mListView.setOnItemClickListener(this);
        this.mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        
        if(mSettings != null) {
        	
        	// With no saved value the default of 30 minutes gives row 4.
        	int refreshPeriod = mSettings.getInt("WD_UPDATEFREQ_MINS", DEFAULT_UPDATE_PERIOD_MINS);
        	
        	// A stored value not in this table leaves row 0 (never) checked.
        	if(refreshPeriod == UPDATE_PERIOD_NEVER) {
        		selectedInterval = 0;
        	} else if(refreshPeriod == 5) {
        		selectedInterval = 1;
        	} else if(refreshPeriod == 10) {
        		selectedInterval = 2;
        	} else if(refreshPeriod == 15) {
        		selectedInterval = 3;
        	} else if(refreshPeriod == 30) {
        		selectedInterval = 4;
        	} else if(refreshPeriod == 60) {
        		selectedInterval = 5;
        	} else if(refreshPeriod == 180) {
        		selectedInterval = 6;
        	} else if(refreshPeriod == 360) {
             	selectedInterval = 7;
        	} else if(refreshPeriod == 1440) {
        		selectedInterval = 8;
        	}
        	
        	// Scrolls so the checked row is not at the top: a stored 60 gives row 5, and the list
        	// scrolls to row 4.
        	if(selectedInterval > 2) {
        		mListView.setSelection(selectedInterval - 1);
        	}
        	
        	mListView.setItemChecked(selectedInterval, true);
        }
        
        // Slide the screen up from the bottom
        TranslateAnimation ta = new TranslateAnimation(0, 0, 800, 0);
        ta.setDuration(300);
        mSettingsLayout.startAnimation(ta);
    }

    public void onClick(View v) {
        if(v == mBtnClose) {
            this.close();
        }
    }
    
    /**
     * finish is delayed to onAnimationEnd so the slide-down plays before the activity goes away.
     */
    private void close() {
        TranslateAnimation ta = new TranslateAnimation(0, 0, 0, 800);
        ta.setDuration(300);
        ta.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                SettingsActivity.this.finish();
                
            }});
        mSettingsLayout.startAnimation(ta);
    }

	/**
	 * A tap is handled the same way as a selection, so every tap saves and shows the toast, even
	 * on the row already checked.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		onItemSelected(parent, view, position, id);
	}

	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		
		// Positions outside 0 to 8 fall through the switch and save 5 minutes.
		int refreshPeriod = 5;
        
        switch(position) {
        case 0: // disable auto refresh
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
        }
        
        // Same file and key that onCreate reads, so the next opening shows this choice.
        SharedPreferences settings = getSharedPreferences("WIDGET_DROID", Context.MODE_PRIVATE);

        if(settings != null) {
        	SharedPreferences.Editor editor = settings.edit();

        	editor.putInt("WD_UPDATEFREQ_MINS", refreshPeriod);

        	// Commit the edits!
        	editor.commit();
        }
        
        // display a quick message
        Toast.makeText(this, this.getString(R.string.settings_updated), Toast.LENGTH_SHORT).show();
	}

    /**
     * Back is consumed and routed to the animated close; returning true stops the default Back
     * from finishing at once.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean b = false;
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            close();
            b = true;
        } else {
            b = super.onKeyDown(keyCode, event);
        }
        return b;
    }
}
