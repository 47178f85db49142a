/*
 * Declares a listener callback, onAction, which takes no arguments and returns nothing.
 */
package norbero.event;

import java.util.EventListener;

public interface ActionHandler extends EventListener {
	public void onAction();
}
