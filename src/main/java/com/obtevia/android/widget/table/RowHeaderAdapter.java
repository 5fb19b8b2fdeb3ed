/*
 * Supplies one header cell per table row, labelled with the model's row name, which is read fresh
 * on each call. New TextViews get gray, pixel-sized, right-aligned styling that recycled views
 * keep, and only the text is reset.
 */
package com.obtevia.android.widget.table;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtevia.android.model.TableModel;
import com.obtevia.enigma.R;

public class RowHeaderAdapter extends BaseAdapter {
	private Context mContext;;
	private TableModel mModel;
	private int textSize;
	
	public RowHeaderAdapter(Context context,TableModel model,int textSize){
		mContext = context;
		mModel = model;
		this.textSize = textSize;
	}
	
	public int getCount(){
		return mModel.getRowCount();
	}
	
	public long getItemId(int position){
		return position;
	}
	
	public Object getItem(int position){
		return mModel.getRowName(position);
	}
	
	public View getView(int position, View convertView, ViewGroup parent){
		TextView textView;
		// Recycled views are cast to TextView, so the list must hand back only views built here.
		if (convertView != null) {
			textView = (TextView) convertView; 
		} else {  
			textView = new TextView(mContext); 
			textView.setBackgroundColor(Color.GRAY);
			textView.setTextColor(Color.BLACK);
			textView.setPadding(1, 0, 1, 1); 
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSize);
			// Right alignment, together with the space appended to the name, keeps labels off the
			// cell's right edge.
			textView.setGravity(Gravity.RIGHT);
			textView.setBackgroundResource(R.drawable.header_cell);
		}
		textView.setText(getItem(position).toString() + " ");
		return textView;
	}
}
