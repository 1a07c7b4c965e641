/*
 * Describes one document: an id, title and root directory, plus its ordered chapter list. Full
 * chapter paths are built as root + "/" + chapter path. Lookups return the list index, or -1 when
 * nothing matches, and getPath returns "" for an index out of range. An initial index, 0 by
 * default, picks the chapter whose filename getInitialFilename reports.
 */
package com.solbelix.vex2014.manual;

import java.io.Serializable;
import java.util.ArrayList;

public class DocumentDataContainer implements Serializable {
	
	private int mId;
	private String mTitle; 
	private String mDocRoot;
	private ArrayList<ChapterDataContainer> mFileList;
	private int mInitialIndex = 0;

	// Constructor - stores a copy of the file list
	public DocumentDataContainer(int id, String title, String documentRoot, ArrayList<ChapterDataContainer> files) {
		mId = id;
		mTitle = title;
		mDocRoot = documentRoot;
		// ArrayList.clone is shallow: the list is new, but its ChapterDataContainer entries are
		// shared with the caller.
		mFileList = (ArrayList<ChapterDataContainer>) files.clone();
	}

	public int getId() {
		return mId;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public String getDocRoot() {
		return mDocRoot;
	}
	
	public ArrayList<ChapterDataContainer> getFiles() {
		return mFileList;
	}
	
	public String getPath(int index) {
		String path = "";
		try {
			ChapterDataContainer cdc = mFileList.get(index);
			path = mDocRoot + "/" + cdc.getPath();
		} catch (IndexOutOfBoundsException e) {
			path = "";
		}
		return path;
	}
	
	/**
	 * Matches the relative chapter path exactly; with duplicate paths the lowest index wins.
	 */
	public int findFileByName(String filename) {
		int index = -1;
		ChapterDataContainer chapter;
		for (int i = 0; i < mFileList.size(); i++) {
			try {
				chapter = mFileList.get(i);
				if (chapter.getPath().equals(filename)) {
					index = i;
					// found - return the index
					return index;
				}
			} catch (Exception e) {
				// something went wrong, skip this entry
			}
		}
		return index;
	}
	
	public int findFileByFullPath(String fullPath) {
		int index = -1;
		ChapterDataContainer chapter;
		for (int i = 0; i < mFileList.size(); i++) {
			try {
				chapter = mFileList.get(i);
				String searchPath = mDocRoot + "/" + chapter.getPath();
				if (searchPath.equals(fullPath)) {
					index = i;
					// found - return the index
					return index;
				}
			} catch (Exception e) {
				// something went wrong, skip this entry
			}
		}
		return index;
	}
	
	public void setInitialIndex(int index) {
		mInitialIndex = index;
	}
	
	public int getInitialIndex() {
		return mInitialIndex;
	}
	
	/**
	 * Throws IndexOutOfBoundsException if the initial index is outside the list, including when
	 * the list is empty.
	 */
	public String getInitialFilename() {
		ChapterDataContainer chapter = mFileList.get(mInitialIndex);
		return chapter.getFilename();
	}
	
}
