/*
 * Event carrying an x and y integer pair, fixed at construction and with no setters.
 */
package norbero.event;

public class PointEvent extends BaseEvent {
	private int x;
	private int y;

	public PointEvent(Object source, int x, int y) {
		super(source);
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

}
