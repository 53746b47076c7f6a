/*
 * Backs a list that mixes ordinary rows and separator rows, each an Item holding an id and two
 * strings. Rows are only appended; when a separator is added, its index is recorded in a sorted
 * set, and getItemViewType checks that set so getView inflates either the item or the section
 * layout. Every add call notifies the list to refresh.
 */
package com.mirono.kayaklog.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mirono.kayaklog.R;

import java.util.ArrayList;
import java.util.TreeSet;

public class KKLogAdapter extends BaseAdapter {
	private final ArrayList<Item> data = new ArrayList<Item>();
	/**
	 * Indexes into data of separator rows; they stay aligned because the shown methods only ever
	 * append to data.
	 */
	private final TreeSet<Integer> mSeparatorsSet = new TreeSet<Integer>();
	private final LayoutInflater lInflater;

	private static final int TYPE_ITEM = 0;
	private static final int TYPE_SEPARATOR = 1;
	/**
	 * Reporting two view types makes the list recycle item and section views separately.
	 */
	private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;

	public KKLogAdapter(Context context) {
		lInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void addItem(int id, final String item1, final String item2) {
		data.add(new Item(id, item1, item2));
		notifyDataSetChanged();
	}
	public void addItem(Item item) {
		data.add(item);
		notifyDataSetChanged();
	}
	public void addItems(ArrayList<Item> items) {
		data.addAll(items);
		notifyDataSetChanged();
	}

	public void addSeparatorItem(int id, final String item1, final String item2) {
		data.add(new Item(id, item1, item2));
		// save separator position
		mSeparatorsSet.add(data.size() - 1);
		notifyDataSetChanged();
	}
	public void addSeparatorItem(Item item) {
		data.add(item);
		// save separator position
		mSeparatorsSet.add(data.size() - 1);
		notifyDataSetChanged();
	}
	@Override
	public int getItemViewType(int position) {
		return mSeparatorsSet.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just its position, not the Item's id.
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		// A recycled convertView already has the right layout because the list keeps the two types
		// apart, so only a null view is inflated; both layouts must contain tvText1 and tvText2.
		if (convertView == null) {
			switch (type) {
			case TYPE_ITEM:
				convertView = lInflater.inflate(R.layout.item, null);
				break;
			case TYPE_SEPARATOR:
				convertView = lInflater.inflate(R.layout.section, null);
				break;
			}
		}

		Item item = (Item)getItem(position);
		TextView textView = (TextView) convertView.findViewById(R.id.tvText1);
		textView.setText(item.text1);
		TextView textView2 = (TextView) convertView.findViewById(R.id.tvText2);
		textView2.setText(item.text2);
		// The Item's id is stored as the view's tag, boxed as an Integer.
		convertView.setTag(item.id);
		return convertView;
	}

	public static class ViewHolder{
		public int id;
		public TextView textView1;
		public TextView textView2;
	}
	public static class Item{
		public int id;
		public String text1;
		public String text2;
		public Item(int _id, String txt1, String txt2){
			id = _id;
			text1 = txt1;
			text2 = txt2;
		}
	}
}
