/*
 * Dialog for changing the selected table cell: the user types or builds up a number, then either
 * sets it outright or adds it to or subtracts it from the cell's current value, through
 * TableView.setValue with a CellValueConverter. It must be made with getDilog, which attaches the
 * TableView. An optional ValueFilter, assigned before the dialog is first shown, converts between
 * stored ints and displayed text and relabels the buttons and title. Quick buttons add 1 to 1000
 * to the field, and a DecimalInputFilter limits typed input.
 */
package com.obtevia.android.widget.table;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.obtevia.android.widget.TableView;
import com.obtevia.enigma.Logger;
import com.obtevia.enigma.R;

import java.math.BigDecimal;

@SuppressWarnings({ "deprecation" })
public class IncOrDecCellDialog extends Dialog {
	
	TableView tableView;
	Activity activity;

	// Maps between the int values behind the field and the text shown. An empty title string keeps
	// the layout's own label, and getMaxValue decides whether the 500 and 1000 buttons stay
	// visible.
	public interface ValueFilter {
		public String getIncOrDecTitle();
		public String getIncTitle();
		public String getDecTitle();
		public String getInputTitle();
		public String toDisplayValue(int value);
		public int  fromDisplayValue(String value);
		public int  getMaxValue();
	}

	public ValueFilter valueFilter;
	
	private IncOrDecCellDialog(final Activity context) {
		super(context);
		this.activity = context;
	}
	
	// Sets the content view at creation, so setValue and getValue can find the field even before
	// the dialog is shown.
	public static IncOrDecCellDialog getDilog(final Activity context, final TableView tableView){
		IncOrDecCellDialog dialog = new IncOrDecCellDialog(context);
		dialog.setTitle(R.string.title_inc_or_dec);
		dialog.setContentView(R.layout.inc_or_dec_cell);
		dialog.tableView = tableView;
		return dialog;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
        EditText editText = (EditText) findViewById(R.id.input_inc_or_dec);
        // Limits input to an optional minus, up to four integer digits and one decimal digit (see
        // getInputFilters).
        editText.setFilters(this.getInputFilters());
        editText.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_NUMBER_FLAG_DECIMAL);
		findViewById(R.id.action_input_value).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				applyValue();
				// Dismisses whatever setValue returned, while the increment and decrement buttons
				// below close only when their apply call returns true.
				dismiss();
			}
		});
		findViewById(R.id.action_inc).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				if (applyIncValue(true)){
					dismiss();
				}
			}
		});
		findViewById(R.id.action_dec).setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
				if (applyIncValue(false)){
					dismiss();
				}
			}
		});
		findViewById(R.id.action_clear_inc_or_dec).setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
				EditText editText = (EditText) findViewById(R.id.input_inc_or_dec);
				editText.setText("");
			}
		});
		findViewById(R.id.action_one).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				IncOrDecCellDialog.this.addValue(1);
			}
		});
		findViewById(R.id.action_ten).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				IncOrDecCellDialog.this.addValue(10);
			}
		});
		findViewById(R.id.action_fifty).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				IncOrDecCellDialog.this.addValue(50);
			}
		});
		findViewById(R.id.action_hundred).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				IncOrDecCellDialog.this.addValue(100);
			}
		});
		findViewById(R.id.action_five_hundred).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				IncOrDecCellDialog.this.addValue(500);
			}
		});
		findViewById(R.id.action_thousand).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				IncOrDecCellDialog.this.addValue(1000);
			}
		});
		// onCreate runs on first show, so valueFilter has to be set before then for these labels
		// to apply.
		if (valueFilter != null){
			Button btn = (Button) findViewById(R.id.action_one);
			btn.setText(valueFilter.toDisplayValue(1));
			Button btn1 = (Button) findViewById(R.id.action_ten);
			btn1.setText(valueFilter.toDisplayValue(10));
			Button btn2 = (Button) findViewById(R.id.action_fifty);
			btn2.setText(valueFilter.toDisplayValue(50));
			Button btn3 = (Button) findViewById(R.id.action_hundred);
			btn3.setText(valueFilter.toDisplayValue(100));
			Button btn4 = (Button) findViewById(R.id.action_five_hundred);
			// With a maximum of 500 or less the 500 button is hidden; INVISIBLE keeps its space in
			// the layout.
			if(valueFilter.getMaxValue() > 500){
				btn4.setText(valueFilter.toDisplayValue(500));
			}else{
				btn4.setVisibility(View.INVISIBLE);
			}
			btn4 = (Button) findViewById(R.id.action_thousand);
			if(valueFilter.getMaxValue() > 1000){
				btn4.setText(valueFilter.toDisplayValue(1000));
			}else{
				btn4.setVisibility(View.INVISIBLE);
			}
			
			if (!valueFilter.getIncOrDecTitle().equals("")) {
				setTitle(valueFilter.getIncOrDecTitle());
			}
			if (!valueFilter.getIncTitle().equals("")) {
				((Button)findViewById(R.id.action_inc)).setText(valueFilter.getIncTitle());
			}
			if (!valueFilter.getDecTitle().equals("")) {
				((Button)findViewById(R.id.action_dec)).setText(valueFilter.getDecTitle());
			}
			if (!valueFilter.getInputTitle().equals("")){
				((Button)findViewById(R.id.action_input_value)).setText(valueFilter.getInputTitle());
			}
		}
			
		
		findViewById(R.id.action_clipboard).setOnClickListener(new View.OnClickListener() {
		    public void onClick(View view) {
		    	Logger.v("IncOrDecCellDialog", "open contextMenu");
		    	tableView.openContextMenu();
		    	dismiss();
		    }
		});
		setOnShowListener(new DialogInterface.OnShowListener(){
			public void onShow(DialogInterface dialog){
				// Focus goes to the first quick button rather than to the text field.
				findViewById(R.id.action_one).requestFocus();
			}
		});
		setOnDismissListener(new DialogInterface.OnDismissListener(){
			public void onDismiss(DialogInterface dialog){
		        InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		        EditText editText = (EditText) findViewById(R.id.input_inc_or_dec);
		        // Hides the soft keyboard on every dismissal, whichever button closed the dialog.
		        mgr.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			}
		});
	}
	   
	@Override
	public void onStart() {
		super.onStart();
	}
	@Override
	public void onStop() {
		super.onStop();
	}
	public void setValue(Integer v){
		EditText editText = (EditText) findViewById(R.id.input_inc_or_dec);
		if(v != null){
			// A null value leaves the field as it is; otherwise the cursor moves to the end of the
			// new text.
			String s = valueFilter != null ? valueFilter.toDisplayValue(v) : v.toString();
			editText.setText(s);
			editText.setSelection(s.toString().length());		
		}
	}
	
	public Integer getValue(){
		EditText editText = (EditText) findViewById(R.id.input_inc_or_dec);
		String s = editText.getText().toString();
		// Unparseable text yields 0: without a filter, Integer.valueOf rejects "2.5" or "", so
		// both read as 0.
		Integer v = 0;
		try{
   			if (valueFilter != null){
    			v = valueFilter.fromDisplayValue(s);
    		}else{
    			v = Integer.valueOf(s);
    		}
    	}catch(Exception e){}
		return v;
	}
	
	private void addValue(int incrementValue){
		EditText editText = (EditText) findViewById(R.id.input_inc_or_dec);
		String s = editText.getText().toString();
    	int value = 0;
    	if (valueFilter != null){
    		// The filter call has no exception handling here, so an exception from
    		// fromDisplayValue propagates out of the click handler.
    		value = valueFilter.fromDisplayValue(s);
    	}else{
	    	try{
	    		// Without a filter, fractional text is truncated: "12.7" becomes 12, so the 10
	    		// button gives 22; unparseable text starts from 0.
	    		value = Float.valueOf(s).intValue();
	    	}catch(Exception e){}
    	}
		value += incrementValue;
		
		if (valueFilter != null){
			String str = valueFilter.toDisplayValue(value);
			editText.setText(str);
		}else{
			editText.setText(String.valueOf(value));
		}
		editText.setSelection(editText.getText().toString().length());		

	}
	private boolean applyIncValue(final boolean isInc){
		// Passes the delta read by getValue to the table before the text is normalised.
		tableView.setIncOrDec(getValue());
		EditText editText = (EditText) findViewById(R.id.input_inc_or_dec);
		String s = editText.getText().toString();
	    // Empty or non-numeric text becomes "0", so the converter gets either text that Float
	    // accepts or "0".
	    if (s.length() == 0){ s = "0";  }
		try{
		   	Float.valueOf(s);
		}catch(Exception e){ s = "0"; }
		
		return this.tableView.setValue(s,new CellValueConverter() {
			public Object convert(Object currentValue,Object with){
				Number number;
			    try{
			    	// Adds to or subtracts from the cell's current value with BigDecimal, e.g.
			    	// current "10", with "2.5", decrement gives 7.5. Any parse failure makes the
			    	// result Integer 0.
			    	BigDecimal curVal = new BigDecimal(currentValue.toString());
			    	BigDecimal changeValue = new BigDecimal(with.toString());
			    	if(isInc){
			    		number = curVal.add(changeValue);
			    	}else{
			    		number = curVal.subtract(changeValue);
			    	}
			    	
			    }catch(Exception e){ number = new Integer(0);
			    }
			    return number;
			}
		});
	}
	private boolean applyValue(){
		EditText editText = (EditText) findViewById(R.id.input_inc_or_dec);
		String s = editText.getText().toString();
	    if (s.length() == 0){ s = "0"; }
		try{
		   	Float.valueOf(s);
		}catch(Exception e){ s = "0"; }
		
		return this.tableView.setValue(s,new CellValueConverter() {
			public Object convert(Object currentValue,Object with){
				Number number;
			    try{
			    	// The cell's current value is ignored: the typed text becomes the new value,
			    	// or 0 if BigDecimal cannot parse it.
			    	number  = new BigDecimal(with.toString());
			    }catch(Exception e){ number = new Integer(0);
			    }
			    return number;
			}
		});
	}
	private InputFilter[] getInputFilters(){
		InputFilter[] inputFilters = new InputFilter[1];
		inputFilters[0] = new DecimalInputFilter(4,1);
		return inputFilters;
	}	
}
