/*
 * A named data entry whose identity is its name alone. The entry named DEFAULT_DATA shows a
 * localized label and cannot be deleted.
 */
package com.obtevia.enigma.io;

import android.content.Context;

import com.obtevia.enigma.R;

public abstract class DataFile {

	private String name;

	Context context;
	public DataFile(String name,Context context){
		this.name = name;
		this.context = context;
	}

	public String getName(){
		return name;
	}

	public String getDisplayName(){
		// The default entry shows the R.string.data_default text instead of its internal name.
		return name.equals(DataManager.DEFAULT_DATA)? context.getResources().getString(R.string.data_default): getName();
	}

	@Override
	public String toString() {
		return getDisplayName();
	}

	public boolean canDelete(){
		return !name.equals(DataManager.DEFAULT_DATA);
	}

	@Override
	public boolean equals(Object o) {
		// Any two DataFile instances, including different subclasses, are equal when their names
		// match, which keeps equals consistent with hashCode.
		if(!(o instanceof DataFile))
			return false;
		DataFile other=(DataFile)o;
		return name.equals(other.name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

}
