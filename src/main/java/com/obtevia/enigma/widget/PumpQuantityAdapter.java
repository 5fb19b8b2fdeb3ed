/*
 * Binds an array of pump quantity records to list rows, each showing a throttle position and an
 * editable quantity. getView inflates or reuses a row, wires its quantity field through
 * ViewHolder, then writes the record's values into the views. Each quantity field carries its row
 * position as a tag. On every text change a Watcher reads that tag and reports the parsed quantity
 * and position to the listener set with setOnValueChanged.
 */
package com.obtevia.enigma.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obtevia.android.text.IntRangeInputFilter;
import com.obtevia.enigma.R;
import com.obtevia.enigma.entity.PumpQuantityData;
import com.obtevia.enigma.model.PumpQuantityModel;

public class PumpQuantityAdapter extends PumpAdapter<PumpQuantityData> {

	private static final String LOG_TAG = "PumpQuantityAdapter";
	private OnValueChanged onValueChanged;
	private OnFocusChangedListener onFocusChangedListener;


	public PumpQuantityAdapter(Context context, int resource,
			PumpQuantityData[] objects) {
		super(context, resource, objects);
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A null convertView means a fresh row is inflated with a new holder; otherwise the holder
		// stored on the reused row by setTag below is fetched.
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = inflater.inflate(layoutId, parent, false);
			viewHolder = new ViewHolder();
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		PumpQuantityData data = getItem(position);
		
		viewHolder.throttlePositionTextView = (TextView) convertView
				.findViewById(R.id.pumpThrottlePositionTextView);
		// This runs before setText, so the value written below already passes through the new
		// watcher and the updated position tag.
		viewHolder.setQuentityEditText((EditText) convertView.findViewById(R.id.pumpQuantityEditText), position);
		viewHolder.quantityEditText.setFilters(getInputFilters());
		viewHolder.unitTextView = (TextView) convertView
				.findViewById(R.id.pumpQuantityUnitTextView);
		setListeners(viewHolder);
		
		//Data
		viewHolder.quantityEditText.setText(String.valueOf(data.quantity));
		viewHolder.throttlePositionTextView
				.setText(String.valueOf(data.throttlePosition) + "%");
		
		convertView.setTag(viewHolder);

		// Only the first row is passed to setLayoutSize.
		if (position == 0) {
			setLayoutSize(convertView);
		}
		return convertView;
	}


	public void setOnValueChanged(OnValueChanged l) {
		this.onValueChanged = l;
	}
	
	public void setOnFocusChangedListener(OnFocusChangedListener l) {
		this.onFocusChangedListener = l;
	}

	private InputFilter[] getInputFilters() {
		return new InputFilter[] { new IntRangeInputFilter(
				PumpQuantityModel.getYMax()) };
	}

	private void setListeners(ViewHolder viewHolder) {
	}

	public class ViewHolder {
		TextView throttlePositionTextView;
		EditText quantityEditText;
		TextView unitTextView;
		Watcher watcher;
		
		//set editText and position of this
		public void setQuentityEditText(EditText quentityEditText, int position) {
			this.quantityEditText = quentityEditText;
			this.quantityEditText.setTag(position);
			// A recycled EditText drops the watcher it got before, so it keeps just one.
			this.quantityEditText.removeTextChangedListener(watcher);
			watcher = new Watcher(quentityEditText);
			this.quantityEditText.addTextChangedListener(watcher);
		};
	}

	public interface OnValueChanged {
		void pumpQuentityChanged(Integer value, int position);
	}

	public interface OnFocusChangedListener {
		void pumpQuentityEditorFucusChanged(boolean hasFocus);
	}

	class Watcher implements TextWatcher {

		public EditText editText;

		public Watcher(EditText editText) {
			this.editText = editText;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// The position comes from the tag set in setQuentityEditText, so a reused field
			// reports the row it was last bound to.
			int position = (Integer) editText.getTag();
			// Text that is not a whole number, such as an empty field, leaves null for the
			// listener, while "42" gives 42.
			Integer intValue = null;
			try {
				intValue = Integer.valueOf(editText.getText().toString());
			} catch (NumberFormatException e) {
			}
			if (onValueChanged != null) {
				onValueChanged.pumpQuentityChanged(intValue, position);
			}

		}

	}
}
