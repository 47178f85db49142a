/*
 * Builds a right-click menu for copy, cut, paste and delete, and applies the chosen command to the
 * screens selected in the case tree through the tree's current TestCaseEditor session. All four
 * items share one inner listener, which tells them apart by action command string. show() sets
 * whether paste is enabled from the shared ResultHolder before displaying the menu. doAction()
 * runs the same listener with a built event, so code other than the menu can trigger these
 * commands. After a command runs, the case tree and the field editor are reloaded.
 */
package norbero.ui;

import norbero.grid.FontUtil;
import norbero.util.result.ResultHolder;
import norbero.casedit.TestCaseEditor;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * 编辑器的弹出菜单
 */
public class EditPopupMenu {

    private JPopupMenu popupMenu;  // 弹出式菜单
    private JMenuItem copyItem;    // 复制项
    private JMenuItem cutItem;     // 剪切项
    private JMenuItem pasteItem;   // 粘贴项
    private JMenuItem deleteItem;
    /**
     * Shared ResultHolder instance; it is read only in show(), to decide whether paste is offered.
     */
    private ResultHolder clipboardState;

    public EditPopupMenu() {

        clipboardState = ResultHolder.getInstance();
        // One listener serves all four items and branches on the action command, so the strings
        // set below must match the ones compared in actionPerformed.
        PopupActionListener listener = new PopupActionListener();
        popupMenu = new JPopupMenu();
        copyItem = new JMenuItem("复制");
        cutItem = new JMenuItem("剪切");
        pasteItem = new JMenuItem("粘贴");
        deleteItem = new JMenuItem("删除");
        copyItem.setActionCommand("copy");
        copyItem.addActionListener(listener);
        copyItem.setFont(FontUtil.DEFAULT_FONT);
        cutItem.setActionCommand("cut");
        cutItem.addActionListener(listener);
        cutItem.setFont(FontUtil.DEFAULT_FONT);
        pasteItem.setActionCommand("paste");
        pasteItem.addActionListener(listener);
        pasteItem.setFont(FontUtil.DEFAULT_FONT);
        deleteItem.setActionCommand("delete");
        deleteItem.addActionListener(listener);
        deleteItem.setFont(FontUtil.DEFAULT_FONT);
        popupMenu.add(copyItem);
        popupMenu.add(cutItem);
        popupMenu.add(pasteItem);
        popupMenu.add(deleteItem);
        popupMenu.setFont(FontUtil.DEFAULT_FONT);
    }

    /***************************************************************************
     * 显示弹出菜单
     *
     * @param invoker 调用者
     * @param x 坐标X
     * @param y 坐标Y
     */
    public void show(Component invoker, int x, int y) {

        // Checked again on every show: paste is enabled only when the holder is not empty and its
        // code is 0 or 1. An empty holder or any other code greys the item out.
        pasteItem.setEnabled(!clipboardState.isEmpty()
                && (clipboardState.getCode() == 0
                || clipboardState.getCode() == 1));
        popupMenu.show(invoker, x, y);
    }

    /***************************************************************************
     * 对选中的屏幕执行菜单命令(copy, cut, paste, delete)
     *
     * @param command 命令
     */
    public void doAction(String command) {

        // The built event uses popupMenu as source and id 0, and the listener reads only its
        // command. A command matching none of the four branches still reaches the reload at the
        // end of actionPerformed.
        new PopupActionListener().actionPerformed(new ActionEvent(popupMenu, 0, command));
    }

    /**
     * Looks up the CaseTreePanel singleton on every event instead of keeping a reference, so it
     * always acts on the tree's current mode, selection and session.
     */
    private class PopupActionListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent event) {

            CaseTreePanel tree = CaseTreePanel.getInstance();
            // In MODE_NONE every command returns at once, with no status text and no reload.
            if(tree.getMode() == CaseTreePanel.MODE_NONE){
            	return ;
            }
            CaseNode node = tree.getSelectedNode();
            // With no selected node, only the status message is set; the command branches and the
            // reload are skipped.
            if ((null == tree) || (null == node)) {
                StatusBar.getInstance().setStatusText("请选择屏幕后再删除！");
                return;
            }
            // 获取当前会话
            TestCaseEditor session = tree.getCurrentSession();

            // compareTo(...) == 0 is an exact, case-sensitive match on the command string.
            if (event.getActionCommand().compareTo("copy") == 0) // 复制
            {
                
                int[] selectedRows = tree.getSelectedRows();
                
                // With several rows selected, each screen is cloned into a Vector handed to
                // session.setClipboard, and no status text is set. A single row goes through
                // copyRow, whose boolean picks the success or failure message.
                if(! tree.hasSingleSelection()) {
                	Vector rows = new Vector();
                	for(int i=0;i<selectedRows.length;i++){
                		rows.add(session.getTestCase().getScreen(selectedRows[i]).clone());
                	}
                    session.setClipboard(rows);
                }else {
                    session.selectRow(selectedRows[0]);
                    if (session.copyRow(selectedRows[0])) {
                        StatusBar.getInstance().setStatusText("复制成功");
                    } else {
                        StatusBar.getInstance().setStatusText("复制失败！");
                    }
                }
            } else if (event.getActionCommand().compareTo("cut") == 0) { // 剪切
                
                int[] selectedRows = tree.getSelectedRows();
            	// Clones are taken before any row is deleted, so every index still refers to its
            	// original screen when it is copied.
            	if(! tree.hasSingleSelection()) {
            		Vector rows = new Vector();
                	for(int i=0;i<selectedRows.length;i++){
                		rows.add(session.getTestCase().getScreen(selectedRows[i]).clone());
                	}
                	// Deletes from the highest index down so lower indices stay valid; for rows
                	// {2,5}, row 5 goes first, then row 2.
                	for(int i=selectedRows.length-1; i>=0; i--){
                		session.deleteRow(selectedRows[i]);
                	}
                	session.setClipboard(rows);
                }else {
                	tree.getCurrentSession().selectRow(selectedRows[0]);
                	// && short-circuits: the row is deleted only if copyRow succeeded, and a
                	// failure leaves the status text unchanged.
                	if ((session.copyRow(selectedRows[0])) && (session.deleteRow(selectedRows[0]))) {
                		StatusBar.getInstance().setStatusText("剪切完成");
                	}                   
                
                }
               
            } else if (event.getActionCommand().compareTo("paste") == 0) // 粘贴
            {
                                                
                // Paste takes no row index; where and what it pastes is decided inside the
                // session.
                if (session.pasteRow()) {
                	StatusBar.getInstance().setStatusText("粘贴成功");
                } else {
                	StatusBar.getInstance().setStatusText("粘贴失败");
                }
                
            } else if (event.getActionCommand().compareTo("delete") == 0) // 删除
            {
                
                int[] selectedRows = tree.getSelectedRows();
                // Same high-to-low order as cut; the completion message is shown whatever
                // deleteRow returns.
                for(int i=selectedRows.length-1; i>=0; i--){
                	session.deleteRow(selectedRows[i]);
            	}
            	StatusBar.getInstance().setStatusText("删除完成");
            }
            // Every command that reaches here reloads the tree with the session's test case,
            // reselecting the first of the tree's selected rows, then reloads the field editor.
            tree.loadCase(session.getTestCase(), tree.getSelectedRows()[0]);
            System.out.println("TCVPopupMenu reload()");
            FieldEditor.getInstance().reload();
        }
    }
}
