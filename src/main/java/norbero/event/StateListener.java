/*
 * Declares a listener callback, onState, which receives a StateEvent.
 */
package norbero.event;

import java.util.EventListener;

public interface StateListener extends EventListener {
	public void onState(StateEvent event);
}
