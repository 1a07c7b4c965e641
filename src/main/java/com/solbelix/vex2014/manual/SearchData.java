/*
 * Holds one search hit: its title, the snippet shown as its description, and the file name and id
 * that together locate the match in the manual.
 */
package com.solbelix.vex2014.manual;

class SearchData {
	private String mTitle;
	private String mDescription;
	private String mFilename;
	private String mId;
	
	public SearchData(String title, String description, String filename, String id) {
		mTitle = title;
		mDescription = description;
		mFilename = filename;
		mId = id;
	}
	
	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getFilename() {
		return mFilename;
	}

	public String getId() {
		return mId;
	}
}
