/*
 * Abstract base for this package's events, which keeps only the source through EventObject.
 */
package norbero.event;

public abstract class BaseEvent extends java.util.EventObject {

	public BaseEvent(Object source) {
		super(source);
	}

}
