/*
 * Declares a listener callback, onPage, which receives any BaseEvent subclass.
 */
package norbero.event;

import java.util.EventListener;

public interface PageListener extends EventListener {
	public void onPage(BaseEvent event);
}
