/*
 * Holds a string value along with a label, a description and a default. getValue falls back to the
 * default when the value is empty. An empty or null default is replaced on first read by
 * UuidFactory.newUuid(1) and kept from then on.
 */
package norbero.client;

import norbero.util.uuid.UuidFactory;

public class DescribedValue {
	protected String value="";
	
	protected String label="";
	
	protected String description=""; //描述
	
	protected String defaultValue=""; //缺省值
	
	public DescribedValue() {
		
	}
	
	public DescribedValue(String value) {
		this.value=value;
	}
	
	public void setDescription(String s) {
		description=s;
	}
	
	public void setValue(String s) {
		value=s;
	}
	
	public void setDefaultValue(String s) {
		defaultValue=s;
	}
	
	public String getValue() {
		// The value must be non-null here; an empty value returns getDefaultValue() instead.
		if(value.length()==0) {
			return getDefaultValue();
		}
		return value;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getDefaultValue() {
		if(defaultValue==null || defaultValue.length()==0) {
			// The generated value is stored in the field, so repeated calls return the same
			// default.
			defaultValue=UuidFactory.newUuid(1);
		}
		return defaultValue;
	}
	
	public void setLabel(String s) {
		label=s;
	}
	
	public String getLabel() {
		return label;
	}
}
