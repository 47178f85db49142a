/*
 * Event carrying an integer code and an active flag. It extends EventObject directly rather than
 * BaseEvent.
 */
package norbero.event;

import java.util.EventObject;

public class StateEvent extends EventObject {
	public static final int STATE_DEFAULT = 0;
	private int code;
	/**
	 * The constructor always overwrites this initial true with its argument.
	 */
	private boolean active = true;

	public StateEvent(Object source, int code, boolean active) {
		super(source);
		this.code = code;
		this.active = active;
	}

	public int getCode() {
		return code;
	}

	public boolean isActive() {
		return active;
	}

}
