/*
 * Shows an about screen that slides up into view when created and slides back down before
 * finishing, whether dismissed by the close image or the Back key. Tapping the contact text opens
 * either a web page or an email chooser, depending on the string resource's value.
 */
package com.obsadex.android.bw;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AboutActivity extends Activity implements View.OnClickListener {

	private RelativeLayout mAboutLayout;
	private ImageView mBtnClose;
	private TextView mAction;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		mAboutLayout = (RelativeLayout)findViewById(R.id.about_layout);
		mBtnClose = (ImageView)findViewById(R.id.about_close);
		mBtnClose.setOnClickListener(this);
		mAction = (TextView)findViewById(R.id.about_email);
		mAction.setOnClickListener(this);
		
		// Starts the layout 800 pixels below its resting position and moves it up to 0 over 300
		// ms; close() plays the mirror movement.
		TranslateAnimation ta = new TranslateAnimation(0, 0, 800, 0);
		ta.setDuration(300);
		mAboutLayout.startAnimation(ta);
	}

	@Override
	public void onClick(View v) {
		if (v==mBtnClose) {
			close();
		} else if (v==mAction) {
			String clickDest = getString(R.string.about_button_action);
			if (clickDest.startsWith("http://")) {
				Intent defineIntent = new Intent(Intent.ACTION_VIEW,
					      Uri.parse(clickDest));
				startActivity(defineIntent);
			}
			else {
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("plain/text");
				emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {clickDest});
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
				startActivity(Intent.createChooser(emailIntent, ""));
			}
		}
	}
	
	/**
	 * finish() is called from onAnimationEnd, so the activity stays alive until the slide-out has
	 * played.
	 */
	private void close() {
		TranslateAnimation ta = new TranslateAnimation(0, 0, 0, 800);
		ta.setDuration(300);
		ta.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				finish();		
			}
		});
		mAboutLayout.startAnimation(ta);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isKeySet = false;
		
		// Back is consumed and routed through close() so it gets the same slide-out; returning
		// true keeps the default handling from finishing the activity at once.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			close();
			isKeySet = true;
		}
		else {
			isKeySet = super.onKeyDown(keyCode, event);
		}
		
		return isKeySet;
	}

}
