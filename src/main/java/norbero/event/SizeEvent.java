/*
 * Event that either marks a default size or carries an explicit width, height and depth.
 */
package norbero.event;

public class SizeEvent extends BaseEvent {
	private boolean defaulted;
	private int width;
	private int height;
	private int depth;

	/**
	 * The defaulted form leaves width, height and depth at 0, so every getter returns 0 when
	 * isDefaulted is true.
	 */
	public SizeEvent(Object source) {
		super(source);
		defaulted = true;
	}

	public SizeEvent(Object source, int width, int height, int depth) {
		// 如果不是默认的,需要设置width,height,depth
		super(source);
		defaulted = false;
		this.width = width;
		this.height = height;
		this.depth = depth;
	}

	public boolean isDefaulted() {
		return defaulted;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getDepth() {
		return depth;
	}

}
