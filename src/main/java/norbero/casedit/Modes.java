/*
 * Integer codes for the editor's interaction states: none, idle, drag and select.
 */
package norbero.casedit;

public interface Modes{
	public final static int MODE_NONE = -1;
	public final static int MODE_IDLE = 0;
	public final static int MODE_DRAG = 1;
	public final static int MODE_SELECT = 2;
}
