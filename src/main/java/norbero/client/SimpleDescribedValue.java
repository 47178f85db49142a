/*
 * A DescribedValue subclass whose two constructors only delegate to the parent.
 */
package norbero.client;

public class SimpleDescribedValue extends DescribedValue {

	public SimpleDescribedValue() {
		
	}
	
	public SimpleDescribedValue(String value) {
		super(value);
	}
}
