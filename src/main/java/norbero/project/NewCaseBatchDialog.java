/*
 * Modal dialog that asks for the name of a new test case batch inside one project and hands the
 * creation to ProjectTreePanel. On confirm the typed name is trimmed and first checked with
 * isBatchNameAvailable for the project given at construction. If that check fails, a red status
 * line explains why and focus returns to the name field. Otherwise createBatch is called, and the
 * dialog closes only when it returns true. Cancel closes the dialog without any call.
 */
package norbero.project;

import norbero.grid.FontUtil;
import norbero.ui.ProjectTreePanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * 新建测试案例批
 * 
 */
public class NewCaseBatchDialog extends JDialog implements ActionListener {
	private JTextField nameField = new JTextField();

	private JButton okButton = new JButton("确认");

	private JButton cancelButton = new JButton("取消");

	private JLabel statusLabel = new JLabel();

	private ProjectTreePanel caseManager;

	/**
	 * Project the batch is checked against and created in, fixed for the life of the dialog.
	 */
	private String projectName;
	
	/**
	 * Holds the last trimmed name submitted with the confirm button.
	 */
	private String batchName;

	/**
	 * 新建案例对话框
	 */
	public NewCaseBatchDialog(Frame frame, ProjectTreePanel caseManager, String projectName) {
		super(frame, "新建测试案例批属性", true);
		this.caseManager = caseManager;
		this.projectName = projectName;

		getContentPane().setLayout(new BorderLayout(5, 5));
		
		JPanel topPanel = new JPanel(new BorderLayout(5, 0));
		topPanel.add(new JLabel("名称:"), BorderLayout.WEST);
		topPanel.add(nameField, BorderLayout.CENTER);
		getContentPane().add(topPanel, BorderLayout.NORTH);
		
		JPanel buttonsPanel = new JPanel();
		buttonsPanel.add(okButton);
		buttonsPanel.add(cancelButton);
		getContentPane().add(buttonsPanel, BorderLayout.CENTER);

		statusLabel.setForeground(Color.red);
		getContentPane().add(statusLabel, BorderLayout.SOUTH);

		setSize(300, 120);
		setResizable(false);

		// 监听设置
		okButton.setActionCommand("ok");
		cancelButton.setActionCommand("cancel");
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		// Lets Enter in the name field trigger the confirm button.
		getRootPane().setDefaultButton(okButton);

		FontUtil.applyDefaultFont(this);
	}

	/**
	 * 动作事件
	 */
	public void actionPerformed(ActionEvent e) {
		String action = e.getActionCommand();
		// The commands compared here are the ones set on the two buttons in the constructor.
		if ("ok" == action) {
			batchName = nameField.getText().trim();

			if (false == caseManager.isBatchNameAvailable(projectName, batchName)) {
				statusLabel.setText("测试案例批名称无效");
				nameField.requestFocus();
				return;
			} else {
				// A false result keeps the dialog open with no status text, so the user can edit
				// the name and confirm again.
				if (caseManager.createBatch(projectName, batchName)) {
					this.dispose();
				}
			}
		} else if ("cancel" == action) {
			this.dispose();
		}
	}
}
