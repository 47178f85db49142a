/*
 * Event that describes a grid position and count, or a grouped event with no position.
 */
package norbero.event;

public class GridEvent extends BaseEvent {
	private boolean grouped;
	private int row;
	private int column;
	private int scale;
	private int count;

	/**
	 * Scale is fixed at 1 here, and getTotal returns the same value as count.
	 */
	public GridEvent(Object source, int row, int column, int count) {
		super(source);
		this.grouped = false;
		this.row = row;
		this.column = column;
		this.scale = 1;
		this.count = count;
	}

	/**
	 * The grouped form leaves row, column, scale and count at 0.
	 */
	public GridEvent(Object source) {
		super(source);
		this.grouped = true;
	}

	public boolean isGrouped() {
		return this.grouped;
	}

	public int getRow() {
		return this.row;
	}

	public int getColumn() {
		return this.column;
	}

	public int getScale() {
		return this.scale;
	}

	public int getCount() {
		return this.count;
	}

	public int getTotal() {
		return this.getCount();
	}

}
