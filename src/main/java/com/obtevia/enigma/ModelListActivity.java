/*
 * Picks a vehicle model in two steps inside one ListView: the list first shows makers, and tapping
 * one swaps in that maker's models. The models field is the only state telling the levels apart:
 * null means makers are shown. Tapping a model stores its code in the application and finishes
 * with RESULT_SELECT_MODEL. Back at the model level returns to the maker list. A header view
 * occupies position 0, so every row index is the position minus one.
 */
package com.obtevia.enigma;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

public class ModelListActivity extends SherlockActivity
    implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private ListView listView;
	/**
	 * Zero-based row index of the last long-pressed entry, header excluded; null until a long
	 * press.
	 */
	private Integer selectedIndex = null;
	private static final String TAG_LOG = "ModelListActivity";
	private String maker;
	/**
	 * Model codes of the chosen maker, in the same order as the displayed names; null while makers
	 * are listed.
	 */
	private String[] models;
	ArrayAdapter<String> adapter;

	/**
	 * Result code handed back to the caller once a model has been chosen. It differs from
	 * RESULT_FIRST_USER, which AbstractActivity.onActivityResult takes as a chosen device.
	 */
	public static int RESULT_SELECT_MODEL = RESULT_FIRST_USER + 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.data_list);

		listView = (ListView) findViewById(R.id.listview);
		BaseApplication app = (BaseApplication) getApplication();

		String[] data = app.getMakers();
		adapter = new ArrayAdapter<String>
		(this, R.layout.parent_row, R.id.row_textview1, data);
		listView.addHeaderView(makeHeaderView());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		registerForContextMenu(listView);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
	                        long id) {
		// the header row has no entry behind it
		if (position == 0) {
			return;
		}
		// The header shifts positions by one: tapping position 3 selects list index 2.
		int listIndex = (position - 1);
		Logger.d("onItemClick", "position: " + String.valueOf(listIndex));

		BaseApplication app = (BaseApplication) getApplication();

		if (models == null) {
			String[] data = app.getMakers();
			maker = data[listIndex];
			models = app.getModels(maker);
			String[] modelNames = new String[models.length];

			for (int i = 0; i < models.length; ++i) {
				// Rows show display names, while models keeps the raw codes that setModel
				// receives.
				modelNames[i] = app.modelToModelName(models[i]);
			}

			adapter = new ArrayAdapter<String>(this,
			    R.layout.row, R.id.row_textview1, modelNames);
			listView.setAdapter(adapter);
		} else {
			app.setModel(models[listIndex]);

			Intent intent = new Intent();
			setResult(RESULT_SELECT_MODEL, intent);
			finish();
		}
	}

	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;

		// At the model level Back returns to the maker list instead of leaving the screen; at the
		// maker level the default key handling applies.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && models != null) {
			BaseApplication app = (BaseApplication) getApplication();
			String[] data = app.getMakers();
			adapter = new ArrayAdapter<String>
			(this, R.layout.row, R.id.row_textview1, data);
			listView.setAdapter(adapter);
			models = null;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position,
	                               long id) {

		// The header row sets no index.
		if (position != 0) {
			int listIndex = (position - 1);
			Logger.d("onItemLongClick", "position: " + String.valueOf(listIndex));
			selectedIndex = listIndex;
		}

		// Returning false leaves the long press unconsumed, so the context menu registered in
		// onCreate can still open.
		return false;
	}

	private View makeHeaderView() {
		LayoutInflater inflater = (LayoutInflater) this
		                          .getSystemService(LAYOUT_INFLATER_SERVICE);
		View header = inflater.inflate(R.layout.list_header, null);
		TextView titleView = (TextView) header
		                     .findViewById(R.id.listview_header_text);
		titleView.setText(getString(R.string.action_select_model));
		return header;
	}

}
