/*
 * Event carrying a start and an end integer, both fixed at construction. It also exposes two kind
 * constants, 0 and 1.
 */
package norbero.event;

public class RangeEvent extends BaseEvent {
	public static final int KIND_FIRST = 0;
	public static final int KIND_SECOND = 1;
	private int start;
	private int end;
	public RangeEvent(Object source, int start, int end) {
		super(source);
		this.start = start;
		this.end = end;
	}
	public int getStart() {
		return this.start;
	}
	public int getEnd() {
		return this.end;
	}
}
