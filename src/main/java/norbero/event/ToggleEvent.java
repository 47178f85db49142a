/*
 * Event carrying one enabled flag, fixed when the event is built.
 */
package norbero.event;

public class ToggleEvent extends BaseEvent {
	private boolean enabled;

	public ToggleEvent(Object source, boolean enabled) {
		super(source);
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

}
