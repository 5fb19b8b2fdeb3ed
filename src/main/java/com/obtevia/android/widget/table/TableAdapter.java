/*
 * Exposes a TableModel as a flat, row-major list of cells, plus column and row header adapters
 * built in the constructor over the same model and text size. A position maps to a cell as row ×
 * columnCount + column, and back by division and remainder. Counts and values are read from the
 * model on every call. Edits go through setItemAt, and validate runs the registered Validators
 * until one returns a message.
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
import com.obtevia.android.model.Validator;
import com.obtevia.enigma.R;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class TableAdapter extends BaseAdapter {
	
	private BaseAdapter columnHeaderAdapter;
	private BaseAdapter rowHeaderAdapter;
	
	private Context mContext;
	private TableModel mModel;
	
	/**
	 * A HashSet, so validators run in no fixed order and an equal validator added twice is kept
	 * once.
	 */
	private Set<Validator> validators = new HashSet<Validator>();
	
	/**
	 * Applied in pixels to every cell and passed to both header adapters.
	 */
	private Integer textSize;

	public TableAdapter(final Context context, final TableModel model,Integer textSize) {
		mContext = context;
		mModel = model;
		this.textSize = textSize;
		setColumnHeaderAdapter(new ColumnHeaderAdapter(mContext, mModel,textSize));
		setRowHeaderAdapter(new RowHeaderAdapter(mContext, mModel,textSize));
	}
	
	protected TableAdapter(final Context context,  final TableModel model) {
		// The 14 ends up as a pixel size, since every adapter applies it with COMPLEX_UNIT_PX.
		this(context,model,14);
	}
	
	public BaseAdapter getColumnHeaderAdapter() {
		return columnHeaderAdapter;
	}

	public void setColumnHeaderAdapter(final BaseAdapter columnHeaderAdapter) {
		this.columnHeaderAdapter = columnHeaderAdapter;
	}

	public BaseAdapter getRowHeaderAdapter() {
		return rowHeaderAdapter;
	}

	public void setRowHeaderAdapter(final BaseAdapter rowHeaderAdapter) {
		this.rowHeaderAdapter = rowHeaderAdapter;
	}
	
	public int getCount() {
		// Every cell of the grid counts, e.g. 4 rows by 3 columns gives 12 positions.
		return mModel.getRowCount() * mModel.getColumnCount();
	}

	public long getItemId(int position) {
		return position;
	}

	public Object getItem(int position) {
		int row = getRowIndexFromPosition(position);
		int column = getColumnIndexFromPosition(position);
		return mModel.getValueAt(row, column);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		TextView textView;
		if (convertView != null) {
			textView = (TextView) convertView;
		} else {
			textView = new TextView(mContext);
			textView.setBackgroundColor(Color.WHITE);
			textView.setTextColor(Color.BLACK);
			textView.setPadding(1, 0, 1, 1); 
			textView.setGravity(Gravity.TOP);
			textView.setBackgroundResource(R.drawable.cell);
			textView.setTextSize(textSize);
			// This pixel setting replaces the one on the line above.
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
		}

		textView.setText(getItem(position).toString());
		return textView;
	}

	public int getRowCount(){
		return mModel.getRowCount();
	}
	
	public int getColumnCount(){
		return mModel.getColumnCount();
	}

	public Object getColumnHeaderName(){
		return mModel.getColumnHeaderName();
	}
	
	public Object getRowHeaderName(){
		return mModel.getRowHeaderName();
	}
	
	public boolean hasRowHeader(){
		return mModel.hasRowHeader();
	}
	
	public int getRowIndexFromPosition(int position){
		// With 3 columns, position 7 is row 7 / 3 = 2 and column 7 % 3 = 1; a model with no
		// columns makes both methods throw ArithmeticException.
		return position / mModel.getColumnCount();
	}
	
	public int getColumnIndexFromPosition(int position){
		return position % mModel.getColumnCount();
	}
	
	public int getPositionFromRowColumn(int row,int column){
		// Inverse of the two methods above: row 2, column 1 with 3 columns gives 3 × 2 + 1 = 7.
		return getColumnCount() * row + column;
	}

	public Object getItemAt(int row,int column){
		return mModel.getValueAt(row,column);
	}
	
	public void setItemAt(Object value, int row, int column){
		// Compares references, so the model is written unless the very same object is already
		// stored; an equal but distinct object is still written.
		if (value != mModel.getValueAt(row, column)) {
			mModel.setValueAt(value, row, column);
		}
	}

	public TableModel getModel() {
		return mModel;
	}
	
	public String validate(Object value){
		String msg = null;
		Iterator<Validator> iter = this.validators.iterator();
		while(iter.hasNext()){
			Validator validator = iter.next();
			// Returns the first non-null message, or null when no validator objects or none are
			// registered.
			msg = validator.validate(value);
			if(msg != null){
				break;
			}
		}
		return msg;
	}
	
	public void addValidator(Validator validator){
		this.validators.add(validator);
	}
	
	public void removeValidator(Validator validator){
		this.validators.remove(validator);
	}
	
	public int validatorCount(){
		return this.validators.size();
	}
	
	public Iterator<Validator> validatorIterator(){
		return this.validators.iterator();
	}
}
