/*
 * Shows one photo from the photo manager's list, chosen by the "number" intent extra, and lets the
 * user post its file to Twitter or Facebook. Pressing Share shows a menu overlay and disables
 * Share. Twitter, Facebook or Cancel hide the overlay and enable Share again, so the button and
 * the overlay stay in step. A Twitter manager is registered with ManagersService when none is set
 * yet.
 */
package com.mirono.kayaklog.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mirono.kayaklog.KKApplication;
import com.mirono.kayaklog.R;
import com.mirono.kayaklog.data.KKPhoto;
import com.mirono.kayaklog.service.ManagersService;
import com.mirono.kayaklog.social.twitter.KKTwitterManager;
import com.flurry.android.FlurryAgent;

import java.io.File;

public class KKCameraPhoto extends Activity implements View.OnClickListener{

	FrameLayout llMenu;
	Button btnShare;
	ImageView ivPhoto;
	
	KKPhoto photo;
			
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera_photo);
		initView();
		if (ManagersService.getTwitterManager() == null)
			ManagersService.setTwitterManager(new KKTwitterManager(this));
			
		// A missing extra falls back to 0, which opens the first photo in the list.
		int num = getIntent().getIntExtra("number", 0);
		
		// An index past the end or a failing bitmap load leaves the image empty; with no photo
		// there is nothing to share.
		try{
			photo = KKApplication.getPhotoManager().getPhotos().get(num);
			ivPhoto.setImageBitmap(photo.getBitmap());
		}catch(Exception e){
			// Share stays enabled only if the list lookup succeeded, even when the bitmap then
			// failed to load.
			btnShare.setEnabled(photo != null);
		}
		
		FlurryAgent.logEvent(this.getClass().getSimpleName());
	}
	
	private void initView(){
		btnShare = (Button) findViewById(R.id.btnShare);
		btnShare.setOnClickListener(this);
		
		llMenu = (FrameLayout) findViewById(R.id.llMenu);
		
		findViewById(R.id.btnTwitter).setOnClickListener(this);
		findViewById(R.id.btnFacebook).setOnClickListener(this);
		findViewById(R.id.btnCancel).setOnClickListener(this);
		
		ivPhoto = (ImageView) findViewById(R.id.ivPhoto);
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.btnCancel:
			llMenu.setVisibility(View.GONE);
			btnShare.setEnabled(true);
			break;
		case R.id.btnFacebook:
			// The post uses an empty caption and the photo's file path, so photo must have been
			// loaded in onCreate.
			KKApplication.getFacebookManager().postImage(this, "", new File(photo.filePath));
			llMenu.setVisibility(View.GONE);
			btnShare.setEnabled(true);
			break;
		case R.id.btnShare:
			// Share is disabled while the menu is open so it cannot be pressed again until a menu
			// choice hides the overlay.
			llMenu.setVisibility(View.VISIBLE);
			btnShare.setEnabled(false);
			break;
		case R.id.btnTwitter:
			KKApplication.getTwitterManager().postImage(this, "", new File(photo.filePath));
			llMenu.setVisibility(View.GONE);
			btnShare.setEnabled(true);
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

}
