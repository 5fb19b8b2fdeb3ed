/*
 * Gets and sets the header fields of saved data: application name (read only), version, title,
 * comment, model name, model, data type and saved time. It also reports whether the version, model
 * name and data type are acceptable.
 */
package com.obtevia.enigma.io;

/**
 * Header fields of saved data.
 */
public interface InOutData {
	public String getApplicationName();

	public String getVersion();

	public void setVersion(String version);

	public String getTitle();

	public void setTitle(String title);

	public String getComment();

	public void setComment(String comment);

	public String getModelName();

	public void setModelName(String name);

	public String getModel();

	public void setModel(String model);

	public String getDataType();

	public void setDataType(String dataType);

	public String getSavedTime();

	public void setSavedTime(String time);

	public boolean isValidVersion();

	public boolean isValidModelName();

	public boolean isValidDataType();
}
