/*
 * Passes each dispatched key code and character to the shared ScreenController instance.
 */
package norbero.input;

import norbero.casedit.ScreenController;

import java.util.EventListener;

public class KeyHandler implements EventListener {

	public void dispatchKey(int vk,char displayChar){
		ScreenController.getInstance().setKeyInput(vk,displayChar);
	}
}
