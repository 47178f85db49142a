/*
 * A single query reporting whether the implementer is ready.
 */
package norbero.protocol;

public interface Readiness
{
	boolean isReady();
}
