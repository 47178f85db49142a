/*
 * Handles an action by asking the ScreenController singleton to identify the screen.
 */
package norbero.event;

import norbero.casedit.ScreenController;

public class ActionHandlerImpl implements ActionHandler {
	private static ActionHandlerImpl instance;

	/**
	 * Each new instance replaces the static one, so getInstance returns the last one built, or
	 * null before any.
	 */
	public ActionHandlerImpl() {
		instance = this;
	}
	@Override
	public void onAction() {
		ScreenController.getInstance().identifyScreen();
	}
	public static ActionHandlerImpl getInstance() {
		return instance;
	}
}
