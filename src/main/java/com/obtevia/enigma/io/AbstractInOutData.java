/*
 * Header state shared by data models. Values read from a file (version, data type) are kept apart
 * from the values the model reports, so the validity checks can compare the two. Null title and
 * comment come back as empty strings when written.
 */
package com.obtevia.enigma.io;

public abstract class AbstractInOutData implements InOutData {

	private static final String APPLICATION_NAME = "andriod-enigma";
	/**
	 * These in-prefixed fields hold what a file declared, and the isValid checks compare them with
	 * this class's own values.
	 */
	private String inVersion;
	private String inModelName;
	private String modelName = "";
    private String model = "";
	private String inDataType;
	private String title;
	private String comment;
	private String savedTime;

	@Override
	public String getModelName() {
		return modelName;
	}

    @Override
    public String getModel() {
        return model;
    }
	@Override
	public String getVersion() {
		// Always "1.0", whatever setVersion received; a file's version only reaches inVersion.
		return "1.0";
	}

	@Override
	public String getComment() {
		// Returns "" for null so the CSV header row always gets a string.
		return comment != null ? comment : "";
	}

	@Override
	public String getTitle() {
		return title != null ? title : "";
	}

	@Override
	public void setVersion(String version) {
		inVersion = version;
	}

	@Override
	public void setModelName(String name) {
		// A model name read from a file also becomes the model name this object reports.
		inModelName = name;
		modelName = name;
	}

    @Override
    public void setModel(String model) {
        this.model = model;
    }

	@Override
	public void setDataType(String dataType) {
		inDataType = dataType;
	}

	@Override
	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public void setComment(String comment) {
		this.comment = comment;
	}

	@Override
	public boolean isValidVersion() {
		// True only if a version was read and it equals "1.0"; a file with no Version row fails.
		return inVersion != null && inVersion.equals(getVersion());
	}

	@Override
	public boolean isValidModelName() {
        // Accepts every model name, whatever was read.
        return true;
	}

	@Override
	public boolean isValidDataType() {
		// getDataType is left to subclasses; a file with no DataType row fails this check.
		return inDataType != null && inDataType.equals(getDataType());
	}

	@Override
	public String getApplicationName() {
		return APPLICATION_NAME;
	}

	@Override
	public String getSavedTime() {
		return savedTime;
	}

	@Override
	public void setSavedTime(String time) {
		savedTime = time;
	}

}
