/*
 * Builds a short description snippet for one search hit. When the title, with spaces removed,
 * contains the query, also without spaces, the whole description is kept and the hit is flagged as
 * a definition. Otherwise the description words are scanned for the query words in sequence, and a
 * window around the last matched word is returned, with "..." marking trimmed ends. No match
 * yields an empty snippet.
 */
package com.solbelix.vex2014.manual;

import android.util.Log;

public class SnippetHelper {

	public SnippetHelper() {

	}

	public SnippetData createDescriptionSnippet(String mQuery, String mTitle,
			String mDescription, int iSnippetLen) {
		Boolean isDefinition = false;
		String mDescResult = "";
		
		// Quick hack - make a version of mQuery without spaces
		mQuery = mQuery.toLowerCase();
		// For example, the title "Drive Train" and the query "drive train" both reduce to
		// "drivetrain" and match.
		String mQueryJoined = mQuery.replace(" ", "");
		String[] titleParts = mTitle.toLowerCase().split(" ");
		StringBuilder mTitleJoined = new StringBuilder();
		for (int i = 0; i < titleParts.length; i++) {
			mTitleJoined.append(titleParts[i]);
		}

		if (mTitleJoined.toString().contains(mQueryJoined)) {
			mDescResult = mDescription;
			isDefinition = true;
		} else {
			String[] mParts = mDescription.split(" ");

			// Stays at mParts.length when the query is not found
			int mCoincidence = mParts.length;
			int mPreProcess = 0;
			int mPosProcess = 0;
			int iTSnippet = iSnippetLen / 2;
			String[] nQuery = mQuery.split(" ");
			int j = 0;

			for (int i = 0; i < mParts.length; i++) {
				// This is a containment test, so "lift" matches "lifting"; a word that fails
				// resets progress to the first query word.
				if (mParts[i].toLowerCase().contains(nQuery[j])) {
					j++;
					
					// Stop once every query word has matched in sequence
					if (j == nQuery.length) {
						mCoincidence = i;
						break;
					}
				} else {
					j = 0;
				}
			}

			// With iSnippetLen 10 the half window is 5. A match at word 12 of 30 takes words 7 to
			// 17, a match at word 2 takes words 0 to 10, and a match at word 27 takes words 19 to
			// 29.
			if (mCoincidence < mParts.length) {
				if ((mCoincidence - iTSnippet) < 0) {
					mPreProcess = 0;
					mPosProcess = iSnippetLen + 1;
				} else if ((mCoincidence + iTSnippet) >= mParts.length) {
					mPosProcess = mParts.length;
					mPreProcess = mPosProcess - iSnippetLen - 1;
				} else if ((mCoincidence - iTSnippet) >= 0) {
					mPreProcess = (mCoincidence - iTSnippet);
					mPosProcess = (mCoincidence + iTSnippet) + 1;
				} else {
					Log.e("PARTS","Couldn't resolve (" + mCoincidence + ", " + iTSnippet + ") - " + mParts.toString());
				}
				
				// These clamps handle descriptions shorter than the window; for example, a 6-word
				// text matched at word 1 has its end of 11 cut to 6.
				if (mPreProcess < 0) {
					mPreProcess = 0;
				}
				
				if (mPosProcess > mParts.length) {
					mPosProcess = mParts.length;
				}
				
				if (mPreProcess > 0) {
					mDescResult += "...";
				}

				for (int i = mPreProcess; i < mPosProcess; i++) {
					mDescResult += mParts[i] + " ";
				}

				if (mPosProcess < mParts.length) {
					mDescResult += "...";
				}
			}
		}

		return new SnippetData(isDefinition, mDescResult);
	}

	public class SnippetData {
		public Boolean mIsDefinition;
		public String mSnippet;

		public SnippetData(Boolean isDefinition, String snippet) {
			mIsDefinition = isDefinition;
			mSnippet = snippet;
		}

		public Boolean getIsDefinition() {
			return mIsDefinition;
		}

		public String getSnippet() {
			return mSnippet;
		}
	}
}
