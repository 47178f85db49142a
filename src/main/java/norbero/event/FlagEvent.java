/*
 * Event that either carries a boolean flag or carries none.
 */
package norbero.event;

public class FlagEvent extends BaseEvent {
	private boolean flagSet;
	private boolean flag;
	/**
	 * Sets flagSet to true and leaves flag false. The two-argument form stores flag and sets
	 * flagSet to false.
	 */
	public FlagEvent(Object source) {
		super(source);
		this.flagSet = true;
	}
	
	public FlagEvent(Object source, boolean flag) {
		super(source);
		this.flagSet = false;
		this.flag = flag;
	}
	
	public boolean isFlagSet() {
		return this.flagSet;
	}
	
	public boolean getFlag() {
		return this.flag;
	}

}
