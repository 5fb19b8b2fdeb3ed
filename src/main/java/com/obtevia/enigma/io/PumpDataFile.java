/*
 * A DataFile subtype that only forwards the name and context.
 */
package com.obtevia.enigma.io;

import android.content.Context;

public class PumpDataFile extends DataFile {

	public PumpDataFile(String fileName, Context context){
		super(fileName, context);
	}
}
