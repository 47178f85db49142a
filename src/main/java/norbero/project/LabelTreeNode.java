/*
 * Tree node that carries a text label fixed at construction and read back through getLabel.
 */
package norbero.project;

import javax.swing.tree.DefaultMutableTreeNode;

public class LabelTreeNode extends DefaultMutableTreeNode {
  private String label;
  
  public LabelTreeNode(String lbl) {
    this.label = lbl; 
  }
  
  public String getLabel() {
    return label;
  }
}
