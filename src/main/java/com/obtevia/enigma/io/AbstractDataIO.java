/*
 * Shared CSV header handling for InOutDataIO implementations. writeHeader writes eight "key,
 * value" rows that describe an InOutData, and readHeaderLine maps a single parsed row back onto
 * one. getSavedTime supplies the timestamp string to store.
 */
package com.obtevia.enigma.io;

import au.com.bytecode.opencsv.CSVWriter;

import com.obtevia.enigma.Logger;

import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class AbstractDataIO implements InOutDataIO {

	private static final String LOG_TAG = "AbstractDataIO";

	private static final String APPLICATION_NAME = "andriod-injecton";
	private static final String VERSION = "1.0";
	private static final String DATE_FORMAT = "yyyy/MM/dd H:m:s";

	/**
	 * Uses the pattern "yyyy/MM/dd H:m:s", so single-digit hours, minutes and seconds are written
	 * without zero padding.
	 */
	protected String getSavedTime(){
		return formatDate(new Date());
	}

	private String formatDate(Date date){
		final DateFormat format = new SimpleDateFormat(DATE_FORMAT);
		return format.format(date);
	}


	/**
	 * Writes the rows in a fixed order through a CSVWriter that wraps the caller's writer; this
	 * method does not close it, so the caller still owns the writer.
	 */
	protected void writeHeader(InOutData dataIF,Writer writer){
		CSVWriter csvWriter = new CSVWriter(writer);
		csvWriter.writeNext(new String[] { "Application", dataIF.getApplicationName()});
		csvWriter.writeNext(new String[] { "Version", dataIF.getVersion()});
		csvWriter.writeNext(new String[] { "Title", dataIF.getTitle()});
		csvWriter.writeNext(new String[] { "Comment", dataIF.getComment()});
		csvWriter.writeNext(new String[] { "ModelName", dataIF.getModelName()});
		csvWriter.writeNext(new String[] { "Model", dataIF.getModel()});
		csvWriter.writeNext(new String[] { "DataType", dataIF.getDataType()});
		csvWriter.writeNext(new String[] { "SavedTime", dataIF.getSavedTime()});
	}

	protected void readHeaderLine(InOutData dataIF,String[] csv){
		// Rows with fewer than two cells carry no value and are skipped.
		if(csv.length < 2){
			return;
		}
		Logger.v(LOG_TAG, "read " + csv[0] + " = " + csv[1]);
		// The "Application" key and unknown keys are ignored, so the application name written by
		// writeHeader is never read back.
		if("Title".equals(csv[0])){
			dataIF.setTitle(csv[1]);
		}else if("Comment".equals(csv[0])){
			dataIF.setComment(csv[1]);
		}else if("ModelName".equals(csv[0])){
			dataIF.setModelName(csv[1]);
		}else if("Model".equals(csv[0])){
			dataIF.setModel(csv[1]);
		}else if("DataType".equals(csv[0])){
			dataIF.setDataType(csv[1]);
		}else if("Version".equals(csv[0])){
			dataIF.setVersion(csv[1]);
		}else if("SavedTime".equals(csv[0])){
			dataIF.setSavedTime(csv[1]);
		}
	}
}
