/*
 * A DataFile subtype that adds nothing, so naming, display and equality all come from DataFile.
 */
package com.obtevia.enigma.io;

import android.content.Context;

public class InjectionDataFile extends DataFile{
	public InjectionDataFile(String name,Context context){
		super(name,context);
	}
}
