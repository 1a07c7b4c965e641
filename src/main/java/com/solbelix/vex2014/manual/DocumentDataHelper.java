/*
 * Lazily created process-wide holder for one current DocumentDataContainer, which stays null until
 * setDocument is called.
 */
package com.solbelix.vex2014.manual;

public class DocumentDataHelper {
	private DocumentDataContainer mDocument;
	private static DocumentDataHelper instance = null;
	
	protected DocumentDataHelper() {
		mDocument = null;
	}
	
	public static DocumentDataHelper getInstance() {
		if (instance == null) {
			instance = new DocumentDataHelper();
		}
		return instance;
	}
	
	public void setDocument(DocumentDataContainer document) {
		mDocument = document;
	}
	
	public DocumentDataContainer getDocument() {
		return mDocument;
	}
	
}
