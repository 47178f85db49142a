/*
 * A single-method handler that receives a BaseEvent.
 */
package norbero.protocol;

import norbero.event.BaseEvent;

public interface PacketHandler
{
	void handle(BaseEvent event);
}
