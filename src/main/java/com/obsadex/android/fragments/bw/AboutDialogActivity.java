/*
 * Hosts a single alert dialog built from string resources, so the activity shows nothing else and
 * closes once either button is pressed. onCreate requests the dialog and onCreateDialog builds it:
 * a title, a two-part message separated by a blank line, a learn-more button and a close button.
 */
package com.obsadex.android.fragments.bw;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.obsadex.android.bw.R;

/**
 * Displays a slightly customizable 'About' dialog.
 * Use strings.xml to put the data you want.
 *
 */
public class AboutDialogActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The id is not checked by onCreateDialog, so any value yields the same dialog.
		showDialog(0);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog alert = new AlertDialog.Builder(this).create();  
        alert.setCancelable(false);
        
        // Set the dialog title
        alert.setTitle(getString(R.string.about_1));
                
        // Set the dialog content
        alert.setMessage(getString(R.string.about_2) + "\n\n" + getString(R.string.about_3));
        
        alert.setButton(getString(R.string.learn_more), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				
				String clickDest = getString(R.string.about_button_action);
				if (clickDest.startsWith("http://")) {
					Intent defineIntent = new Intent(android.content.Intent.ACTION_VIEW,  Uri.parse(clickDest)); 
					startActivity(defineIntent);
				} else {
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.setType("plain/text");			
					
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL
							, new String[] { clickDest });
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT
							, "");	
					startActivity(Intent.createChooser(emailIntent, ""));
				}
				
				finish();
            }
        });
        
        alert.setButton2(getString(R.string.btnclose), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				finish();
            }
        });
        
		alert.setCancelable(true);
        return alert; 
	}
}
