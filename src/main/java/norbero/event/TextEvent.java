/*
 * Event that is either simple or carries a text, a number and a count.
 */
package norbero.event;

public class TextEvent extends BaseEvent {
	private boolean simple = false;
	private String text;
	private int number;
	private int count;

	public TextEvent(Object source, String text, int number, int count) {
		super(source);
		simple = false;
		this.text = text;
		this.number = number;
		this.count = count;
	}

	/**
	 * The simple form leaves text null and leaves number and count at 0.
	 */
	public TextEvent(Object source) {
		super(source);
		simple = true;
	}

	public boolean isSimple() {
		return simple;
	}

	public String getText() {
		return text;
	}

	public int getNumber() {
		return number;
	}

	public int getCount() {
		return count;
	}
}
