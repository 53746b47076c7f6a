/*
 * Lists the photos held by the shared photo manager and starts the system camera to add new ones.
 * The activity registers as a photo listener in onCreate and unregisters in onDestroy. Change
 * notices arrive through photosUpdate and are posted to the UI-thread handler before the adapter
 * refreshes. Before the camera starts, the manager generates a file path that the camera writes
 * into. A successful result calls addPhoto, and the Edit toggle switches the adapter between
 * viewing and delete mode.
 */
package com.mirono.kayaklog.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ToggleButton;

import com.mirono.kayaklog.KKApplication;
import com.mirono.kayaklog.KKUtils;
import com.mirono.kayaklog.LoquellaSDK;
import com.mirono.kayaklog.R;
import com.mirono.kayaklog.data.KKPhotoListener;
import com.mirono.kayaklog.data.KKPhotoManager;
import com.flurry.android.FlurryAgent;

import java.io.File;

public class KKCameraRollActivity extends ListActivity implements View.OnClickListener, KKPhotoListener{
    
	/**
	 * The request code is matched in onActivityResult to recognise the camera's reply.
	 */
	private final static int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	 
	/**
	 * The handler is created with the activity on the UI thread, so photosUpdate can refresh the
	 * adapter even when it is called from another thread.
	 */
	Handler handler = new Handler();
		
    KKCameraRollAdapter adapter;
    
    KKPhotoManager photoManager;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_camera_roll);
        initView();

        photoManager = KKApplication.getPhotoManager();
        photoManager.addListener(this);
        photoManager.setRouteId();
       
        // адаптер
        adapter = new KKCameraRollAdapter(this, photoManager.getPhotos());
        
        // присваиваем адаптер списку
        setListAdapter(adapter);
        FlurryAgent.logEvent(this.getClass().getSimpleName());
    }
    
    private void initView(){
    	findViewById(R.id.btnCamera).setOnClickListener(this);
    	findViewById(R.id.btnEdit).setOnClickListener(this);
    	LoquellaSDK.translate(this, R.id.textView1, "Camera Roll");
    	LoquellaSDK.translate(this, R.id.empty, "Empty");
    	
    	((ToggleButton) findViewById(R.id.btnEdit)).setText(LoquellaSDK.sharedInstance.translate("Edit"));
    	((ToggleButton) findViewById(R.id.btnEdit)).setTextOff(LoquellaSDK.sharedInstance.translate("Edit"));
    	((ToggleButton) findViewById(R.id.btnEdit)).setTextOn(LoquellaSDK.sharedInstance.translate("Done"));
    }

    @Override
    protected void onStart() {
    	super.onStart();
    }
    
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnCamera:
			// When the manager reports itself disabled, a dialog says at least one log is needed
			// and no camera is started.
			if(photoManager.getEnabled()){
			    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			    // Create the File where the photo should go
			    photoManager.genFileName();
			    File file = new File(photoManager.getFilePath());
			    
			    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
			    startActivityForResult(takePictureIntent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);    
			}else{
				KKUtils.makeDialog(this, LoquellaSDK.sharedInstance.translate("You need to have at least one log available to make photos"));
			}
	    break;
		case R.id.btnEdit:
			boolean editable = ((ToggleButton) v).isChecked();
			adapter.setEditable(editable);
			// Invalidating, not just notifying a change, makes the list rebuild its rows, and the
			// adapter then re-inflates each row in the new mode's layout.
			adapter.notifyDataSetInvalidated();
			break;
		}
	}
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // A cancelled capture is ignored silently, RESULT_OK stores the photo, and any other
	    // result code shows a failure dialog.
	    if (resultCode != RESULT_CANCELED)
	    	if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
	    		if (resultCode == RESULT_OK) {
	    			photoManager.addPhoto();
	    			
	    		} else if (resultCode != RESULT_CANCELED){
	    			KKUtils.makeDialog(this, LoquellaSDK.sharedInstance.translate("Image capture failed..."));
	    		}
	    	}
	}
 
	/**
	 * number is an index into the photo manager's vector; the adapter calls this method when a
	 * thumbnail is tapped.
	 */
	public void showPhoto(int number){
		Intent intent = new Intent(this, KKCameraPhoto.class);
		intent.putExtra("number", number);
		startActivity(intent);
	}

	@Override
	public void photosUpdate() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The adapter reads the shared vector directly, so a change notice is all it needs
				// to redraw.
				adapter.notifyDataSetChanged();
			}
		});
	}
	
    @Override
    protected void onDestroy() { 
    	super.onDestroy(); 
    	
    	// Unregistering stops the manager from calling photosUpdate on a destroyed activity.
    	photoManager.removeListener(this);
    	adapter = null;
    }
}
