/*
 * Supplies one header cell per table column, labelled with the name the shared TableModel gives
 * for that index. The count and labels are read from the model on each call, so they follow its
 * current column count. Styling is applied only when a new TextView is built, while the text is
 * reset on every call, for new and recycled views alike.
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

public class ColumnHeaderAdapter extends BaseAdapter {
	private Context mContext;;
	private TableModel mModel;
	private int textSize;
	
	public ColumnHeaderAdapter(final Context context,final TableModel model,final int textSize){
		mContext = context;
		mModel = model;
		this.textSize = textSize;
	}
	
	public int getCount(){
		return mModel.getColumnCount();
	}
	
	public long getItemId(int position){
		return position;
	}
	
	public Object getItem(int position){
		return mModel.getColumnName(position);
	}
	
	public View getView(int position, View convertView, ViewGroup parent){
		TextView textView;
		// A recycled view is cast to TextView and keeps the styling it got when this method first
		// built it.
		if (convertView != null) { 
		textView = (TextView) convertView; 
		} else {  
		textView = new TextView(mContext); 
		textView.setBackgroundColor(Color.GRAY);
		textView.setTextColor(Color.BLACK);
		textView.setPadding(1, 0, 1, 1); 
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSize);
		textView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
		// Set after the gray color, this drawable becomes the view's background.
		textView.setBackgroundResource(R.drawable.header_cell);
		}
		textView.setText(getItem(position).toString());
		return textView;
	}
}
