/*
 * Modal dialog for creating a test case in a project or, after setOriginalName has been called,
 * renaming an existing one. On confirm the trimmed name is checked with isNameAvailable, but only
 * in create mode. A failed check shows a message box and keeps the dialog open. Otherwise, in
 * rename mode the original case is removed first, and then createTestcase is called with the new
 * name and an empty third argument. The dialog closes only when creation succeeds; a failure shows
 * a message and leaves it open.
 */
package norbero.project;

import norbero.grid.FontUtil;
import norbero.ui.AppContext;
import norbero.ui.ProjectTreePanel;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * 新建或修改测试案例
 *
 */
public class NewCaseDialog extends JDialog implements ActionListener {
	/**
	 * 名称文本框，输入测试案例名
	 */
	private JTextField nameField = new JTextField();

	private JButton okButton = new JButton("确认");

	private JButton cancelButton = new JButton("取消");

	/**
	 * 信息提示标签
	 */
	private JLabel infoLabel = new JLabel();

	/**
	 * 属性复选框
	 */
	private JCheckBox attrCheckBox = new JCheckBox();

	/**
	 * 属性文本框
	 */
	private JTextField attrField = new JTextField();

	/**
	 * 是否为新做作业
	 */
	private boolean isNew = true;

	private ProjectTreePanel caseManager;

	/**
	 * 案例所在项目名称
	 */
	private String projectName;

	/**
	 * 填入的新名称
	 */
	private String newName;

	/**
	 * Name of the case being renamed, set only through setOriginalName; it is the case removed
	 * before the new name is created.
	 */
	String originalName;

	String initialAttr;

	/**
	 * 新建案例对话框
	 */
	public NewCaseDialog(Frame frame, ProjectTreePanel caseManager, String projectName) {
		super(frame, "新建测试案例属性", true);
		this.caseManager = caseManager;
		this.projectName = projectName;

		// 布局
		getContentPane().setLayout(new BorderLayout(0, 3));
		JPanel northPanel = new JPanel(new BorderLayout(2, 2));
		northPanel.add(new JLabel(" 名称:      "), BorderLayout.WEST);
		northPanel.add(nameField, BorderLayout.CENTER);
		getContentPane().add(northPanel, BorderLayout.NORTH);
		JPanel southPanel = new JPanel();
		southPanel.add(okButton);
		southPanel.add(cancelButton);
		getContentPane().add(southPanel, BorderLayout.SOUTH);
		setSize(350, 125);
		setResizable(false);

		// 监听设置
		okButton.setActionCommand("ok");
		cancelButton.setActionCommand("cancel");
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		// Enter in the name field acts as the confirm button.
		getRootPane().setDefaultButton(okButton);

		FontUtil.applyDefaultFont(this);

	}

	public void actionPerformed(ActionEvent e) {
		String action = e.getActionCommand();
		if ("ok" == action) {
			// 用户输入的新名称
			newName = nameField.getText().trim();

			// Because the check is skipped in rename mode, keeping the same name passes. For
			// example, renaming "a" to "a" removes "a" and then creates "a" again.
			if (!caseManager.isNameAvailable(projectName, newName) && isNew) {
				MessageBox.showMessage(AppContext.getMainFrame(), "案例名已经存在或者名称格式错误！");
				nameField.requestFocus();
			} else {
				// Removal comes before creation. If createTestcase then returns false, the dialog
				// stays open and the original case has already been removed.
				if (isNew == false)
					caseManager.removeTestcase(projectName, originalName);
				if (caseManager.createTestcase(projectName, newName, "") == false) {
					MessageBox.showMessage(AppContext.getMainFrame(), "案例名错误！");
				} else {
					this.dispose();
				}
			}
		} else if ("cancel" == action) {
			this.dispose();
		}
	}

	/**
	 * 设置原始案例名，用于重命名案例使用
	 * 
	 * @param originalName
	 *            测试案例名
	 */
	public void setOriginalName(String originalName) {
		// Switches the dialog into rename mode and pre-fills the name field. Call it before
		// showing the dialog, because actionPerformed reads isNew and originalName when the user
		// confirms.
		isNew = false;
		this.originalName = originalName;
		this.nameField.setText(originalName);
	}

	/**
	 * 设置属性，如果原始属性为空，则不允许修改属性
	 * 
	 * @param initialAttr
	 *            初始化属性
	 */
	public void setAttrValue(String initialAttr) {
		// A null or empty value unchecks the box and locks the field; any other value is shown in
		// the field and left editable.
		if (initialAttr == null || initialAttr.length() == 0) {
			attrCheckBox.setSelected(false);
			attrField.setText("");
			attrField.setEditable(false);
		} else {
			attrCheckBox.setSelected(true);
			attrField.setText(initialAttr);
			attrField.setEditable(true);
		}

	}
}
