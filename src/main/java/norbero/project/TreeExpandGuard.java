/*
 * Decides whether a node of the project tree may expand by asking ProjectTreePanel, and cancels
 * the expansion with a veto when the answer is no. The root node triggers loadProject, and a
 * project node triggers openProject with its name. Folder nodes always expand. Test case and batch
 * nodes consult canMove or canCopy with the name of their grandparent project node. Nodes that are
 * not ProjectNode, or have an unlisted type, are refused. Collapsing is never vetoed.
 */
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
			case ProjectNode.TYPE_ROOT:
				permit = caseManager.loadProject();
				break;
			case ProjectNode.TYPE_PROJECT:
				permit = caseManager.openProject(node.getName());
				break;
			case ProjectNode.TYPE_TESTCASE_FOLDER:
				permit = true;
				break;
			case ProjectNode.TYPE_BATCH_FOLDER:
				permit = true;
				break;
			case ProjectNode.TYPE_TESTCASE:
				// Relies on a case or batch node sitting two levels below its project node, under
				// a folder node, so the grandparent is the project.
				ProjectNode projectNode = (ProjectNode) node.getParent().getParent();
				permit = caseManager.canMove(projectNode.getName(), node.getName());
				break;
			case ProjectNode.TYPE_BATCH:
				projectNode = (ProjectNode) node.getParent().getParent();
				permit = caseManager.canCopy(projectNode.getName(), node.getName());
				break;
			default:
				break;
			}
		}
		// Because permit starts false, any node not matched above is refused; the thrown veto
		// cancels the expansion.
		if (permit == false)
			throw new ExpandVetoException(evt);
	}

	public void treeWillCollapse(TreeExpansionEvent evt) throws ExpandVetoException {
	}
}
