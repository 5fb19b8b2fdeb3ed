/*
 * Base for the pump list adapters: it keeps the LayoutInflater and the layout id that subclasses
 * inflate in getView, and it records a row's layout width and height whenever a subclass calls
 * setLayoutSize.
 */
package com.obtevia.enigma.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.obtevia.enigma.Logger;

public abstract class PumpAdapter<T> extends ArrayAdapter<T> {

	/**
	 * ログ用タグ
	 */
	private final static String LOG_TAG = "PumpAdapter";

	/**
	 * インフレータ
	 */
	LayoutInflater inflater;

	/**
	 * レイアウトID
	 */
	int layoutId;

	/**
	 * 幅
	 */
	int width;
	
	/**
	 * 幅
	 */
	public int getWidth() {
		return this.width;
	}

	/**
	 * 高さ
	 */
	int height;
	
	/**
	 * 高さ
	 */
	public int getHeight() {
		return this.height;
	}

	public PumpAdapter(Context context, int layoutId, T[] objects) {
		// Resource 0 is passed because subclasses inflate layoutId themselves in getView.
		super(context, 0, objects);
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.layoutId = layoutId;
	}

	/**
	 * レイアウトサイズ設定
	 * 
	 * @param convertView
	 *            サイズを取得するビュー
	 */
	protected void setLayoutSize(View convertView) {

		// ビューのサイズ
		ViewGroup.LayoutParams param = convertView.getLayoutParams();
		// These are LayoutParams values, so they may be the MATCH_PARENT or WRAP_CONTENT constants
		// rather than pixels; both stay 0 until this method is called.
		this.width = param.width;
		this.height = param.height;
		
        // debug
        Logger.v(LOG_TAG, "pump edit-width/height = " + param.width + "/" + param.height);

	}
}
