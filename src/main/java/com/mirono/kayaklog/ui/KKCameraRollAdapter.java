/*
 * Lays out photos two per list row, with the left cell at even indices and the right cell at odd
 * ones. Each row's ViewHolder records whether it was inflated in the plain or the editable layout,
 * and getView re-inflates a recycled row when the mode has changed. Clicks come back to the
 * adapter with the photo index in the view's tag. An image tap opens the photo through the owning
 * activity's showPhoto, and a delete button calls deletePhoto on the photo manager.
 */
package com.mirono.kayaklog.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;

import com.mirono.kayaklog.KKApplication;
import com.mirono.kayaklog.KKUtils;
import com.mirono.kayaklog.R;
import com.mirono.kayaklog.data.KKPhoto;

import java.util.Vector;

public class KKCameraRollAdapter extends BaseAdapter implements View.OnClickListener {
    Context ctx;
    LayoutInflater lInflater;
    Vector<KKPhoto> objects;
    boolean isEditable = false;
    KKCameraRollActivity activity;

    KKCameraRollAdapter(Context context, Vector<KKPhoto> objects) {
        ctx = context;
        this.objects = objects;
        lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The cast requires the context to be a KKCameraRollActivity; any other context throws
        // ClassCastException here.
        activity = (KKCameraRollActivity) context;
    }
    
    public void setObjects(Vector<KKPhoto> objects){
    	this.objects = objects;
    }
    
    public void addObject(KKPhoto photo){
    	objects.add(photo);
    }
    
    public void setEditable(boolean isEditable){
    	this.isEditable = isEditable;
    }

    // кол-во элементов
    @Override
    public int getCount() {
    	// The row count rounds up: 5 photos give (5-1)/2+1 = 3 rows and 4 photos give 3/2+1 = 2.
    	if (objects.size() == 0)
    		return 0;
    	else
    		return (objects.size()-1)/2 + 1;
    }

    // элемент по позиции
    @Override
    public KKPhoto getItem(int position) {
    	// position here is a photo index, not a row. Past the end it returns null, which leaves
    	// the last row's right cell empty when the photo count is odd.
    	if (objects.size() == 0)
    		return null;
    	else if (position < objects.size())
    		return objects.get(position);
    	else return null;
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        return position;
    }

    // пункт списка
    @SuppressLint("InflateParams") 
    @Override
    public View getView(int position, View view, ViewGroup parent) {
  
    	KKUtils.log("KAYAK KKCameraRollAdapter getView", "pos = " + String.valueOf(position));

        // используем созданные, но не используемые view
        if (view == null){
        	view = createView(parent);
        }else{
        	view.destroyDrawingCache();
        	// если смена режима
        	if(((ViewHolder) view.getTag()).editable != isEditable)
        		view = createView(parent);
        } 

    	// Row 2, for example, shows photos 4 and 5.
    	Integer pos1 = position * 2;
    	Integer pos2 = position * 2 + 1;
        KKPhoto photo1 = getItem(pos1);
        KKPhoto photo2 = getItem(pos2);

    	ViewHolder holder = (ViewHolder) view.getTag();
    	
    	// заполняем вью
    	if (photo1 != null)
	    	holder.iv1.setImageBitmap(photo1.getBitmapSmall());
    	else
    		holder.iv1.setImageResource(android.R.color.transparent);
    	
    	if (photo2 != null)
	    	holder.iv2.setImageBitmap(photo2.getBitmapSmall());
    	else
    		holder.iv2.setImageResource(android.R.color.transparent);
    	
    	// In delete mode the buttons carry the photo index, and a button is hidden when its cell
    	// has no photo.
    	if(isEditable){
    		if (photo1 != null){
    			holder.btn1.setTag(pos1);
    			holder.btn1.setOnClickListener(this);
    			holder.btn1.setVisibility(View.VISIBLE);
    		}else 
    		    holder.btn1.setVisibility(View.GONE);
    		
    		if (photo2 != null){
            	holder.btn2.setTag(pos2);
            	holder.btn2.setOnClickListener(this);
            	holder.btn2.setVisibility(View.VISIBLE);
    		}else 
    		    holder.btn2.setVisibility(View.GONE);
    	}else{
    		// A blank cell takes no listener, so a recycled image does not open the photo it held.
    		if (photo1 != null){
            	holder.iv1.setTag(pos1);
            	holder.iv1.setOnClickListener(this);
    		}
            if (photo2 != null){
            	holder.iv2.setTag(pos2);
            	holder.iv2.setOnClickListener(this);
            }else
            	holder.iv2.setOnClickListener(null);
    	}
        return view;
    }
    
    @SuppressLint("InflateParams") 
	private View createView(ViewGroup parent){
    	ViewHolder holder = new ViewHolder();
    	holder.editable = isEditable;
		View v;
    	
		if (isEditable){
    		// Inflating with a null parent is what the InflateParams suppression covers.
    		v = lInflater.inflate(R.layout.item_camera_editable, null);
    		holder.btn1 = (Button) v.findViewById(R.id.btn1);
    		holder.btn2 = (Button) v.findViewById(R.id.btn2);
    	}else
    		v = lInflater.inflate(R.layout.item_camera, null);
		
		holder.iv1 = (ImageView) v.findViewById(R.id.iv1);
    	holder.iv2 = (ImageView) v.findViewById(R.id.iv2);
    	    		
		v.setTag(holder);
		
    	return v;
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv1:
			// The tag is the Integer photo index set in getView.
			int pos1 = (Integer) v.getTag();
			activity.showPhoto(pos1);
    		break;
		case R.id.iv2:
			int pos2 = (Integer) v.getTag();
			activity.showPhoto(pos2);
    		break;
		case R.id.btn1:
			int btnPos = (Integer) v.getTag();
			// The index is a position in the photo manager's vector, the same one getItem reads.
			KKApplication.getPhotoManager().deletePhoto(btnPos);
    		break;
		case R.id.btn2:
			btnPos = (Integer) v.getTag();
			KKApplication.getPhotoManager().deletePhoto(btnPos);
    		break;
		}
	}
	
	/**
	 * The editable flag records the mode the row was inflated in. btn1 and btn2 stay null in rows
	 * built from the plain layout.
	 */
	static class ViewHolder {
	    public ImageView iv1;
	    public ImageView iv2;
	    public Button btn1;
	    public Button btn2;
	    public boolean editable;
	}
}
