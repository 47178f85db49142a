/*
 * Event that is either simple, with no span, or carries start and end positions.
 */
package norbero.event;

public class SpanEvent extends BaseEvent {
	private boolean simple;
	private int start;
	private int end;


	/**
	 * The simple form leaves start and end at 0.
	 */
	public SpanEvent(Object source) {
		super(source);
		simple = true;
	}

	public SpanEvent(Object source, int start, int end) {
		super(source);
		this.simple = false;
		this.start = start;
		this.end = end;
	}

	public boolean isSimple() {
		return simple;
	}
	
	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}
}
