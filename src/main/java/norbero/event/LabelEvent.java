/*
 * Event carrying a single label string, stored as given and returned unchanged.
 */
package norbero.event;

public class LabelEvent extends BaseEvent {
	private String label;

	public LabelEvent(Object source, String label) {
		super(source);
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

}
