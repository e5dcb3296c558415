package com.obsadex.android.bw;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Map;
import java.util.Set;

/**
 * When this activity is called like an action (pick or view)
 * it will kill everything it can
 */
public class KillSwitchActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The order matters: clear files and settings first, show the notice, then restart the
    // rotation service against the emptied state.
    super.onCreate(savedInstanceState);
    // Kill everything possible, keeping only the kill switch flag
    killAll();
    // Alert the user what just occurred
    showDialog(0);
    Intent forceUpIntent = new Intent(this, WidgetDroid.RotationService.class);
    startService(forceUpIntent);
  }
  
  public void killAll() {
    try {
      // Need to clear all data
      String[] filesList = fileList();
      // Deletes every private file, including all cached images.
      for(String thisFile : filesList) this.deleteFile(thisFile);
    } catch (Exception e) {
      // we won't care
    }
    try {
      SharedPreferences settings = getSharedPreferences("WIDGET_DROID", Context.MODE_PRIVATE);
      // Set up the settings to be edited
      SharedPreferences.Editor settingsEditor = settings.edit();
      // Keys come from a snapshot map. Removal goes through the editor, so the map is never
      // modified while iterating.
      Map<String,?> allSettings = settings.getAll();
      Set<String> keys = allSettings.keySet();
    for (String thisKey : keys) {
      // WD_KILLSWITCH survives so the killed state persists after the wipe.
      if (!thisKey.equals("WD_KILLSWITCH")) settingsEditor.remove(thisKey);
    }
      // Commit the changes
      settingsEditor.commit();
    } catch (Exception e) {
      // Again, we don't care
    }
  }
  
  @Override
  protected Dialog onCreateDialog(int id) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    AlertDialog alert = builder.create();
    alert.setCancelable(false);
    alert.setTitle(getString(R.string.app_name));
    alert.setMessage(getString(R.string.kill_dialog_title) +"\n\n" + getString(R.string.kill_dialog_body));
    
    alert.setButton(getString(R.string.btnclose), new DialogInterface.OnClickListener()
         {
             public void onClick(DialogInterface dialog, int whichButton)
             {
                 // The activity only finishes through this button.
                 finish();
             }
         });
    
    alert.setCancelable(false);
    return alert;
  }
  
}
