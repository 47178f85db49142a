package norbero.project;

import norbero.ui.ProjectTreePanel;

import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.ExpandVetoException;

public class TreeExpandGuard implements TreeWillExpandListener {
	private ProjectTreePanel caseManager;

	public TreeExpandGuard(ProjectTreePanel caseManager) {
		this.caseManager = caseManager;
	}

	public void treeWillExpand(TreeExpansionEvent evt) throws ExpandVetoException {
		boolean permit = false;
		Object obj = evt.getPath().getLastPathComponent();
		if (obj instanceof ProjectNode) {
			ProjectNode node = (ProjectNode) obj;

			// 按节点类型决定是否允许展开
			switch (node.getType()) {
			case 0:
				permit = caseManager.loadProject();
				break;
			case 10:
				permit = caseManager.openProject(node.getName());
				break;
			case 20:
				permit = true;
				break;
			case 21:
				permit = true;
				break;
			case 30:
				ProjectNode projectNode = (ProjectNode) node.getParent().getParent();
				permit = caseManager.canMove(projectNode.getName(), node.getName());
				break;
			case 31:
				projectNode = (ProjectNode) node.getParent().getParent();
				permit = caseManager.canCopy(projectNode.getName(), node.getName());
				break;
			default:
				break;
			}
		}
		if (permit == false)
			throw new ExpandVetoException(evt);
	}

	public void treeWillCollapse(TreeExpansionEvent evt) throws ExpandVetoException {
	}
}
