/*
 * Supplies list rows for a set of string options and marks the one equal to the selected string
 * with a check image. Each row is inflated fresh from the menu_item layout, its text set to the
 * item, and the check image hidden whenever the text differs from the selected value, so every
 * duplicate of the selected string shows the check.
 */
package com.garretra.camera;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garretra.timestampcamera.trial.R;

import java.util.List;

public class MenuAdapter extends BaseAdapter {

	private List<String> items;
	private String selected;
	private LayoutInflater inflater;
	
	public MenuAdapter(Context context, List<String> items, String selected){
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = items;
		this.selected = selected;		
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// The item object is the boxed position, not the string at that position.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View v = inflater.inflate(R.layout.menu_item, null);
		
		ImageView imageView = (ImageView)v.findViewById(R.id.imageViewCheck);
		// Compared with equals, so a null selected value hides the check on every row.
		if (!items.get(position).equals(selected)){
			imageView.setVisibility(View.INVISIBLE);
		}
		
		TextView textView = (TextView)v.findViewById(R.id.textViewTitle);
		textView.setText(items.get(position));		
		
		return v;
	}

}
