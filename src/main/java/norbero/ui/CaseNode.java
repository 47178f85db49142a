package norbero.ui;

import javax.swing.tree.DefaultMutableTreeNode;

class CaseNode extends DefaultMutableTreeNode {
	private String name;

	private int type;

	Option data = null;

	public CaseNode(int type, String name, boolean enabled, boolean duplicate) {
		this.name = name;
		this.type = type;
		Option data = new Option(name, enabled, duplicate);
		setUserObject(data);
		this.data = data;
	}

	public Option getData() {
		return data;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public boolean getAllowsChildren() {
		if (type == 0)
			return true;
		return false;
	}

	public boolean isLeaf() {
		if (type == 1)
			return true;
		return false;
	}

	public String toString() {
		return name;
	}

	public Object getUserObject() {
		return data;
	}

	public void setUserObject(Object option) {
		// the user object is fixed by the constructor; only the type is checked here
		if (data == null) {
			Option checked = (Option) option;
		}
	}

	public boolean isGroup() {
		return ((Option) getUserObject()).duplicate;
	}

	public boolean isEnabled() {
		return ((Option) getUserObject()).enabled;
	}

}
