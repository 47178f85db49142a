/*
 * Holds a label together with enabled and duplicate flags, all set by the constructor, and offers
 * accessors only for the label.
 */
package norbero.ui;

public class Option {
	public boolean enabled;
	public boolean duplicate;

	public String label;

	public Option(String label, boolean dup, boolean active) {
		super();
		this.label = label;
		this.duplicate = dup;
		this.enabled = active;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
}
