/*
 * Collects a project's name, server and port in a modal dialog, either to create a project or to
 * change an existing one. In creation mode it checks the name with the tree panel, requires a
 * non-empty server and a port from 1 to 65534, and creates an empty directory named after the
 * project under the configured base path. It then asks the panel to create the project. In edit
 * mode it first loads the saved project and locks the name and path widgets. On OK it passes only
 * changed values to the panel, using null for an unchanged name or server. A failed check shows
 * its message in the red line and leaves the dialog open.
 */
package norbero.project;

import norbero.client.ConfigLoader;
import norbero.grid.FontUtil;
import norbero.project2.Project;
import norbero.ui.AppContext;
import norbero.ui.GlobalText;
import norbero.ui.ProjectTreePanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * 项目属性对话框
 * 新建或编辑项目属性
 */
public class ProjectDialog extends JDialog implements ActionListener {

    /**
     * Tree panel that checks whether a name is available and performs the create or the update.
     */
    private ProjectTreePanel manager;

    private String projectName;         //项目名称
    private String projectPath;         //项目测试集目录

    private String serverAddress;       //服务器名
    /**
     * Written by parsePort, which must succeed before createProject or updateProject reads this
     * value.
     */
    private int port;                   //服务器端口

    private JTextField nameField = new JTextField();
    private JTextField pathField = new JTextField();
    private JTextField serverField = new JTextField();
    private JTextField portField = new JTextField();

    private JButton browseButton = new JButton("...");
    private JButton okButton = new JButton("确认");
    private JButton cancelButton = new JButton("取消");

    private JLabel messageLabel = new JLabel();

    /**
     * Static, so it is read once when the class loads; the chooser falls back to this folder when
     * it fails to open.
     */
    private static String defaultDir = ConfigLoader.serverAddress; //项目路径的初始路径
    /**
     * Shared by every dialog, so the chooser reopens near the last folder picked in any of them.
     */
    private static String lastDir = defaultDir;      //上次选择的目录

    /**
     * True for a new project. The editing constructor clears it before calling loadSettings, so
     * the widgets get locked.
     */
    private boolean creating = true;
    /**
     * Values as loaded, compared on OK to decide what changed; they stay null or 0 if loading
     * fails.
     */
    private String originalId;          //项目标识
    private String originalName;        //项目名称
    private String originalServer;      //服务器名称
    private int originalPort;           //服务器端口号

    /**
     * 构造用于新建项目的对话框
     *
     * @param owner   父窗口
     * @param manager 项目管理器
     */
    public ProjectDialog(Frame owner, ProjectTreePanel manager) {
        super(owner, "新建项目属性", true);
        this.manager = manager;
        this.creating = true;

        buildUi();
    }

    /**
     * 构建修改项目的属性窗口
     *
     * @param owner      父窗口
     * @param manager    项目管理器
     * @param projectDir 待修改属性的项目文件夹路径
     * @param name       待修改属性的项目名称
     */
    public ProjectDialog(Frame owner, ProjectTreePanel manager,
                         String projectDir, String name) {
        // Builds the UI through the creating constructor first and then switches mode. creating
        // must be false before loadSettings runs.
        this(owner, manager);
        this.setTitle("项目属性");
        this.creating = false;

        loadSettings(projectDir, name);                 //载入参数
    }

    /**
     * 载入项目的属性参数至对话框内
     *
     * @param projectDir 待修改属性的项目文件夹路径
     * @param name       待修改属性的项目名称
     */
    private void loadSettings(String projectDir, String name) {
        // If the project cannot be loaded, the method returns early and leaves the empty fields
        // and the default port 23 in place.
        Project project = new Project(projectDir, name);

        //从项目中载入属性信息
        if (!project.load())
            return;

        originalId = project.getId();
        originalName = project.getName();
        originalServer = project.getHost();

        originalPort = project.getPort();

        //记录属性信息
        nameField.setText(originalName);
        pathField.setText(project.getProjectDir());
        serverField.setText(originalServer);
        portField.setText("" + originalPort);

        //针对修改属性时的保护措施
        if (!creating) {
            nameField.setEnabled(false);
            pathField.setEnabled(false);
            browseButton.setEnabled(false);
        }
    }

    /**
     * 构建用户界面
     */
    private void buildUi() {
        JPanel paramPanel = new JPanel(new GridLayout(4, 1));
        JPanel buttonPanel = new JPanel(new BorderLayout());

        getContentPane().setLayout(new BorderLayout(5, 5));
        getContentPane().add(paramPanel, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        //项目名称
        JPanel namePanel = new JPanel(new BorderLayout(2, 0));
        namePanel.add(new JLabel("名称:"), BorderLayout.WEST);
        namePanel.add(nameField, BorderLayout.CENTER);
        paramPanel.add(namePanel);

        //服务器地址
        JPanel serverPanel = new JPanel(new BorderLayout(2, 0));
        serverPanel.add(new JLabel("服务器:"), BorderLayout.WEST);
        serverPanel.add(serverField, BorderLayout.CENTER);
        paramPanel.add(serverPanel);

        //端口号
        JPanel portPanel = new JPanel(new BorderLayout(2, 0));
        portPanel.add(new JLabel("端口:"), BorderLayout.WEST);
        // New projects start with port 23.
        portField.setText("23");
        portPanel.add(portField, BorderLayout.CENTER);
        paramPanel.add(portPanel);

        //确认和取消按钮
        JPanel promotePanel = new JPanel();
        okButton.setFont(FontUtil.DEFAULT_FONT);
        cancelButton.setFont(FontUtil.DEFAULT_FONT);
        promotePanel.add(okButton);
        promotePanel.add(cancelButton);

        messageLabel.setForeground(Color.red);
        messageLabel.setText(" ");

        buttonPanel.add(promotePanel, BorderLayout.CENTER);
        buttonPanel.add(messageLabel, BorderLayout.SOUTH);

        this.setSize(300, 180);
        this.setResizable(false);

        browseButton.setActionCommand("explore");
        browseButton.addActionListener(this);
        okButton.setActionCommand("ok");
        okButton.addActionListener(this);
        cancelButton.setActionCommand("cancel");
        cancelButton.addActionListener(this);

        //应用默认字体
        FontUtil.applyDefaultFont(this);

        // Pressing Enter in any field triggers OK.
        getRootPane().setDefaultButton(okButton);
    }

    //响应用户操作
    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();

        if ("explore" == cmd) { //资源管理器

            // Browsing works only while creating; edit mode also disables the button.
            if (!creating)
                return;

            JFileChooser chooser = new JFileChooser();
            chooser.setDialogTitle("请选择项目路径");
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

            File f = new File(lastDir);

            // Starts in the parent of the last folder when that folder exists, so the folder
            // itself shows up as a choice; otherwise the stored path itself is tried.
            if (f.exists()) {
                f = f.getParentFile();
                if (f != null)
                    chooser.setCurrentDirectory(f);
                else
                    chooser.setCurrentDirectory(new File(lastDir));
            }
            else
                chooser.setCurrentDirectory(new File(lastDir));

            FontUtil.applyDefaultFont(chooser);

            //打开对话框出错时改用默认目录重试
            boolean error = false;
            boolean retried = false;
            // Runs at most twice. A first failure switches to the default folder and sets error,
            // and the second pass sets retried. If that pass also fails, the loop ends with both
            // flags true. Any pass that shows the chooser returns.
            while (!error || !retried) {
                try {
                    if (error)
                        retried = true;
                    if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                        File selectedDir = chooser.getSelectedFile();
                        // Remembers the pick for the next browse, in this dialog or any other.
                        lastDir = selectedDir.getPath();

                        pathField.setText(selectedDir.getPath());
                    }

                    return;
                }
                catch (Exception ex) {
                    chooser.setCurrentDirectory(new File(defaultDir));
                    error = true;
                }
            }
        }
        else if ("ok" == cmd) { //确认
            projectName = nameField.getText().trim();    //取得用户输入的项目名称

            //得到项目路径
            projectPath = ConfigLoader.serverAddress + File.separator + projectName;

            serverAddress = serverField.getText().trim();

            //取得端口号
            String portText = portField.getText().trim();

            if (creating) {

                // Checks run in the order name, server, port. The first failure shows its message,
                // focuses its field and keeps the dialog open.
                if (!manager.isProjectNameAvailable(projectName)) {
                    messageLabel.setText("项目名称无效");
                    nameField.requestFocus();
                    return;
                }

                if (!validateServer(serverAddress)) {
                    messageLabel.setText("服务器无效");
                    serverField.requestFocus();
                    return;
                }

                if (!parsePort(portText)) {

                    messageLabel.setText("端口无效");
                    portField.requestFocus();
                    return;
                }

                //新建项目文件夹
                File projectDirFile = new File(projectPath);
                // An existing directory is refused rather than reused. mkdir creates only the last
                // path element, so the base folder must already exist.
                if (projectDirFile.isDirectory()) {
                    MessageBox.showMessage(AppContext.getMainFrame(), "此目录已经存在！");
                    return;
                }
                else if (!projectDirFile.mkdir()) {
                    MessageBox.showMessage(AppContext.getMainFrame(), "无法创建项目目录，请检查权限！");
                    return;
                }

                // Runs after the folder is made and checks that it is readable, writable and
                // empty. A message left in GlobalText by the check takes priority over the generic
                // text, and GlobalText is then cleared.
                if (creating && !validateProjectDir(projectPath)) {
                    if (GlobalText.getText() != null && GlobalText.getText().length() != 0)
                        messageLabel.setText(GlobalText.getText());
                    else

                        messageLabel.setText("项目路径无效或不存在");
                    GlobalText.clearText();
                    nameField.requestFocus();
                    return;
                }

                manager.createProject(projectName, projectPath, serverAddress, port);
                dispose();
            }
            else { //修改属性时判断

                // Names are compared ignoring case, so renaming Demo to demo counts as unchanged
                // and passes null.
                if (projectName.equalsIgnoreCase(originalName))
                    projectName = null;
                else if (!manager.isProjectNameAvailable(projectName)) {
                    messageLabel.setText("项目名称无效");
                    nameField.requestFocus();
                    return;
                }

                // A server equal to the loaded one, ignoring case, is also sent as null and skips
                // validation.
                if (serverAddress.equalsIgnoreCase(originalServer))
                    serverAddress = null;
                else if (!validateServer(serverAddress)) {
                    messageLabel.setText("服务器无效");
                    serverField.requestFocus();
                    return;
                }

                // The port is always reparsed, even when unchanged, so an invalid port field
                // blocks saving.
                if (!parsePort(portText)) {
                    messageLabel.setText("端口无效");
                    portField.requestFocus();
                    return;
                }

                //修改属性
                if (port != originalPort || projectName != null || serverAddress != null) {
                    // Called only when something differs; a null argument means keep the current
                    // name or server.
                    manager.updateProject(projectName, serverAddress, port);
                }

                dispose();
            }
        }
        else if ("cancel" == cmd) { //取消
            dispose();
        }
    }

    //判断项目目录是否有效
    private boolean validateProjectDir(String testDir) {
        File f = new File(testDir);

        // Fails when the path is missing, is not a directory, or lacks read or write access.
        if (!f.exists() ||
                !f.isDirectory() ||
                !f.canRead() ||
                !f.canWrite())
            return false;

        // A non-empty directory is rejected, and the reason is left in GlobalText for the caller
        // to display.
        if (f.list().length > 0) {
            GlobalText.setText("项目目录必须为空！");
            return false;
        }

        return true;
    }

    private boolean validateServer(String servers) {
        // Only checks that some server text was entered; no format or reachability test is made.
        if (servers == null ||
                servers.length() == 0)
            return false;
        else
            return true;
    }

    //解析端口号
    private boolean parsePort(String portText) {
        try {
            // Stores into the port field even when the range check below rejects the value.
            port = Integer.parseInt(portText);
        }
        catch (Exception ex) {
            return false;
        }

        // Accepts 1 to 65534. Zero, negative values and 65535 or more fail, as does text that is
        // not an integer, such as abc.
        if (port <= 0 || 65535 <= port)
            return false;
        else
            return true;
    }
}
