/*
 * Event that wraps a label in a new LabelTreeNode, which is built after the private constructor
 * has set the source.
 */
package norbero.event;

import norbero.project.LabelTreeNode;

public class ModelEvent extends BaseEvent {
	private LabelTreeNode model;

	public ModelEvent(Object source, String label) {
		this(source);
		model = new LabelTreeNode(label);
	}
	
	private ModelEvent(Object source) {
		super(source);
	}
	
	public LabelTreeNode getModel() {
		return model;
	}
}
