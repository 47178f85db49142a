/*
 * Event that either carries a byte value or marks itself as defaulted.
 */
package norbero.event;

public class ValueEvent extends BaseEvent {
	private boolean defaulted;
	private byte value;

	public ValueEvent(Object source, byte value) {
		super(source);
		defaulted = false;
		this.value = value;
	}

	/**
	 * The defaulted form leaves value at 0, so getValue returns 0.
	 */
	public ValueEvent(Object source) {
		super(source);
		defaulted = true;
	}

	public boolean isDefaulted() {
		return defaulted;
	}

	public byte getValue() {
		return value;
	}

}
