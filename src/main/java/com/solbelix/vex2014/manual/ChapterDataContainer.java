/*
 * Holds a chapter's title and relative path, plus its filename, taken as the path from its first
 * "/" onward.
 */
package com.solbelix.vex2014.manual;

import java.io.Serializable;

public class ChapterDataContainer implements Serializable {
	
	private String mTitle;
	private String mPath;
	private String mFilename;

	public ChapterDataContainer(String title, String path) {
		mTitle = title;
		mPath = path;
		try {
			// For "ch1/intro.html" this gives "/intro.html", keeping the slash.
			mFilename = mPath.substring(path.indexOf("/"));
		} catch (StringIndexOutOfBoundsException e) {
			// If path does not have a "/" just use the whole string
			mFilename = mPath;
		}
	}

	public String getTitle() {
		return mTitle;
	}
	
	public String getPath() {
		return mPath;
	}
	
	public String getFilename() {
		return mFilename;
	}

}
