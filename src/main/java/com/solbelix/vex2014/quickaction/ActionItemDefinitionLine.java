package com.solbelix.vex2014.quickaction;

/**
 * One QuickAction entry: a definition (title and text) shown above an action with its own title.
 */
public class ActionItemDefinitionLine {
	private int mActionId;
	private String mDefinitionTitle;
	private String mDefinition;
	private String mActionTitle;
	private int mDefinitionWidth = 0;

	public ActionItemDefinitionLine(int actionId, String definitionTitle, String definition, String actionTitle) {
		mActionId = actionId;
		mDefinitionTitle = definitionTitle;
		mDefinition = definition;
		mActionTitle = actionTitle;
	}

	public int getActionId() {
		return mActionId;
	}

	public String getDefinitionTitle() {
		return mDefinitionTitle;
	}

	public void setDefinitionTitle(String title) {
		mDefinitionTitle = title;
	}

	public String getDefinition() {
		return mDefinition;
	}

	public void setDefinition(String definition) {
		mDefinition = definition;
	}

	public String getActionTitle() {
		return mActionTitle;
	}

	/**
	 * Width in pixels of the definition text; 0 lets it wrap its content.
	 */
	public int getDefinitionWidth() {
		return mDefinitionWidth;
	}

	public void setDefinitionWidth(int width) {
		mDefinitionWidth = width;
	}
}
