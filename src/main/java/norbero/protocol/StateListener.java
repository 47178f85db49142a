/*
 * Callbacks for step over, step out, step into, skip and step reset, plus an ENABLED constant set
 * to true.
 */
package norbero.protocol;

public interface StateListener
{
	public static final boolean ENABLED = true;

	void onStepOver();

	void onStepOut();

	void onStepInto();

	void onSkip();

	void onStepReset();
}
