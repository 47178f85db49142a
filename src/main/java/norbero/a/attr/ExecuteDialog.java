/*
 * Modal dialog that starts a batch run of a control flow on the active test terminal. Construction
 * builds the form and fills the flow combo with the .xls names found in the
 * ConfigLoader.serverAddress directory. On confirm, actionPerformed turns the entered run number
 * into a folder under ConfigLoader.logDir, creating that folder if it is absent. It then closes
 * the dialog, records the number and flow with ReportWriter and hands the flow name to the
 * selected TestRunner tab. The static currentPath keeps the last folder picked in the browse
 * chooser across dialog instances.
 */
package norbero.a.attr;

import norbero.ui.AppContext;
import norbero.ui.GlobalText;
import norbero.ui.MainPanel;
import norbero.ui.ProjectTreePanel;
import norbero.client.ConfigLoader;
import norbero.casedit.TestRunner;
import norbero.input.TerminalEmulator;
import norbero.grid.FontUtil;
import norbero.testdb.ReportWriter;
import norbero.project.MessageBox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ExecuteDialog extends JDialog implements ActionListener {

    private ProjectTreePanel flowController;
    private String flowName;
    // 执行日志存放目录
    private String caseFolder;
    private String reportPath;
    // 端口号
    private int port;


    private JComboBox flowCombo = new JComboBox();
    private JTextField caseInput = new JTextField();
    private JTextField pathField = new JTextField();
    private JTextField stepField = new JTextField();
    private JButton okButton = new JButton("确认");
    private JButton cancelButton = new JButton("取消");
    private JLabel messageLabel = new JLabel();
    // 上次访问过的目录（静态变量，用于记录用户上次选择过的路径）
    private static String defaultPath = "C:\\";
    /**
     * Static, so a folder approved in one dialog's chooser is where the next dialog's chooser
     * starts; it begins as defaultPath and changes only on an approved choice.
     */
    private static String currentPath = defaultPath;

    // 是否允许用户浏览文件系统
    private boolean browseEnabled = true;

    private String tempName;
    private String tempValue;
    private String tempLabel;
    private int tempCount;


    public ExecuteDialog(Frame parent, ProjectTreePanel flowController) {
        super(parent, "控制流执行向导", true);
        this.flowController = flowController;
        browseEnabled = true;
        initComponents();
        populateFlows();
    }

    /**
     * Adds each entry of ConfigLoader.serverAddress whose name ends in ".xls" (case-sensitive), in
     * the order File.list returns them; if the path is not a directory the combo stays empty.
     */
    private void populateFlows() {
        File file = new File(ConfigLoader.serverAddress);
        if (file.isDirectory()) {
            String files[] = file.list();
            for (int i = 0; i < files.length; i++) {
                if (files[i].endsWith(".xls"))
                    flowCombo.addItem(files[i]);
            }
        }
        caseInput.setEnabled(true);
    }

    private void initComponents() {
        JPanel centerWrapper = new JPanel(new GridLayout(4, 1));
        JPanel bottomWrapper = new JPanel(new BorderLayout());

        getContentPane().setLayout(new BorderLayout(5, 5));
        getContentPane().add(centerWrapper, BorderLayout.CENTER);
        getContentPane().add(bottomWrapper, BorderLayout.SOUTH);

        JPanel panel = new JPanel(new BorderLayout(2, 0));
        panel.add(new JLabel("  "), BorderLayout.WEST);
        centerWrapper.add(panel);

        panel = new JPanel(new BorderLayout(2, 0));
        panel.add(new JLabel("过程名称:"), BorderLayout.WEST);
        panel.add(flowCombo, BorderLayout.CENTER);
        centerWrapper.add(panel);

        panel = new JPanel(new BorderLayout(2, 0));
        panel.add(new JLabel("   "), BorderLayout.WEST);
        centerWrapper.add(panel);

        panel = new JPanel(new BorderLayout(2, 0));
        panel.add(new JLabel("执行编号:"), BorderLayout.WEST);
        panel.add(caseInput, BorderLayout.CENTER);
        centerWrapper.add(panel);

        panel = new JPanel();
        okButton.setFont(FontUtil.DEFAULT_FONT);
        cancelButton.setFont(FontUtil.DEFAULT_FONT);
        panel.add(okButton);
        panel.add(cancelButton);

        messageLabel.setForeground(Color.red);
        messageLabel.setText(" ");

        bottomWrapper.add(panel, BorderLayout.CENTER);
        bottomWrapper.add(messageLabel, BorderLayout.SOUTH);

        setSize(300, 180);
        setResizable(false);

        okButton.setActionCommand("ok");
        okButton.addActionListener(this);
        cancelButton.setActionCommand("cancel");
        cancelButton.addActionListener(this);

        FontUtil.applyDefaultFont(this);
        this.getRootPane().setDefaultButton(okButton);
    }

    public void actionPerformed(ActionEvent evt) {
        String event = evt.getActionCommand();

        if ("explore" == event) {
            if (!browseEnabled) {
                return;
            }
            JFileChooser chooser = new JFileChooser();
            chooser.setDialogTitle("请选择项目路径");
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

            // The chooser opens at the parent of currentPath when the path exists and has a
            // parent, otherwise at currentPath itself; for a root the parent is null, so it opens
            // at the root.
            File file = new File(currentPath);
            if (file.exists()) {
                File parent = file.getParentFile();
                if (parent != null) {
                    chooser.setCurrentDirectory(parent);
                } else {
                    chooser.setCurrentDirectory(new File(currentPath));
                }
            } else {
                chooser.setCurrentDirectory(new File(currentPath));
            }
            FontUtil.applyDefaultFont(chooser);

            // If showing the chooser throws, the catch points it at defaultPath and sets
            // fatalError so the loop shows it again from there; any normal return from the dialog,
            // approved or not, leaves through the break.
            boolean fatalError = false;
            boolean done = false;

            // 打开对话框出错时回到默认目录重试
            while ((fatalError == true) || (done == false)) {
                try {
                    if (fatalError == true) {
                        fatalError = false;
                        done = true;
                    }
                    // An approved folder becomes the new static currentPath and is also written
                    // into the run-number field.
                    if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                        file = chooser.getSelectedFile();
                        currentPath = file.getPath();
                        caseInput.setText(file.getPath());
                    }
                    break;
                } catch (Exception ex) {
                    chooser.setCurrentDirectory(new File(defaultPath));
                    fatalError = true;
                }
            }
            return;
        }

        if ("ok" == event) {
            // The trimmed text is the folder name; an empty entry shows a message and keeps the
            // dialog open.
            caseFolder = caseInput.getText().trim();
            if (caseFolder.trim().length() == 0) {
                MessageBox.showMessage(AppContext.getMainFrame(), "请先输入编号！");
                return;
            }

            // mkdir creates only the last level, so ConfigLoader.logDir must already exist; an
            // existing folder is reused, and a failed mkdir shows an error and keeps the dialog
            // open.
            caseFolder = ConfigLoader.logDir + File.separator + caseFolder;
            File file = new File(caseFolder);
            if (!file.exists()) {
                if (!file.mkdir()) {
                    MessageBox.showMessage(AppContext.getMainFrame(), "无法创建执行日志目录或者编号错误！");
                    return;
                }
            }

            // The dialog closes before the run starts; if the selected tab is not a TestRunner,
            // nothing runs and no message is shown.
            dispose();

            TerminalEmulator activeTab = MainPanel.getInstance().getSelectedTab();
            if (activeTab instanceof TestRunner == false)
                return;

            TestRunner terminal = (TestRunner) activeTab;
            // The id given here is the field text as typed, not the trimmed folder name: " 7 "
            // makes a folder named "7" but test id " 7 ".
            ReportWriter.setTestId(caseInput.getText());
            ReportWriter.replaceTestFlow((String) flowCombo.getSelectedItem());
            terminal.runBatchFile((String) flowCombo.getSelectedItem());

        } else if ("cancel" == event) {
            caseInput.setText("");
            dispose();
        }
    }


    /**
     * True only for an existing directory that is readable, writable and empty; a non-empty
     * directory also puts a message into GlobalText, while the other failures return false without
     * one.
     */
    private boolean validateProjectDir(String projectDir) {
        File file = new File(projectDir);
        if (!file.exists() || !file.isDirectory() || !file.canRead() || !file.canWrite()) {
            return false;
        } else {
            String files[] = file.list();
            if (files.length > 0) {
                GlobalText.setText("项目目录必须为空！");
                return false;
            }
        }
        return true;
    }

    private boolean isNotEmpty(String text) {
        if (text == null || text.length() == 0) {
            return false;
        }
        return true;
    }

    /**
     * Parses into the port field, which is set even when the range check then fails; accepts 1
     * through 65534, so "8080" gives true while "0", "65535" and "abc" give false.
     */
    private boolean isValidPort(String input) {
        try {
            port = Integer.parseInt(input);
        } catch (Exception ex) {
            return false;
        }
        if (port <= 0 || 65535 <= port) {
            return false;
        }
        return true;
    }
}
