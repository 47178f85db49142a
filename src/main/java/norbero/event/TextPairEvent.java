/*
 * Event carrying two strings, a first and a second name, stored as given and with no setters.
 */
package norbero.event;

public class TextPairEvent extends BaseEvent {
	private String firstName;
	private String secondName;

	public TextPairEvent(Object source, String firstName, String secondName) {
		super(source);
		this.firstName = firstName;
		this.secondName = secondName;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getSecondName() {
		return secondName;
	}

}
