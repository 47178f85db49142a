/*
 * Plain holder of public start and end indices and a label.
 */
package norbero.client;

public class ValueBox {
	public int startIndex;
	public int endIndex;
	public String label ;
}
