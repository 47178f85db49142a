/*
 * The application's main window. It builds the menu bar, tool bar, main panel and status bar, and
 * keeps itself in a static field for global lookup. Menu and tool bar commands arrive as
 * action-command strings in actionPerformed. Most commands are routed by the selection level of
 * the project tree (30 test case, 31 batch) to dialogs, the project tree, the test runner or the
 * screen controller. Page and state events from other components are passed on to the tool bar,
 * status bar, main panel or runner.
 */
package norbero.ui;

import norbero.Main;
import norbero.a.attr.ExecuteDialog;
import norbero.a.attr.TestCaseDialog;
import norbero.casedit.ScreenController;
import norbero.casedit.TestCaseEditor;
import norbero.casedit.TestRunner;
import norbero.client.ConfigLoader;
import norbero.event.BaseEvent;
import norbero.event.FlagEvent;
import norbero.event.GridEvent;
import norbero.event.LabelEvent;
import norbero.event.PageListener;
import norbero.event.RangeEvent;
import norbero.event.SizeEvent;
import norbero.event.SpanEvent;
import norbero.event.StateEvent;
import norbero.event.StateListener;
import norbero.event.TextEvent;
import norbero.event.ValueEvent;
import norbero.grid.FontUtil;
import norbero.input.TerminalEmulator;
import norbero.project.MessageBox;
import norbero.project.NewCaseBatchDialog;
import norbero.project.NewCaseDialog;
import norbero.project.ProjectDialog;
import norbero.project.ProjectNode;
import norbero.window.WindowUtils;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.InputStream;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

/**
 * 主窗口
 *
 */
public class AppContext extends javax.swing.JFrame implements WindowListener,
        ActionListener, PageListener, StateListener {

    /**
     * Set by each constructor call, so the static getters return the last frame built and null
     * before any is built.
     */
    private static AppContext instance = null;

    private MainMenuBar menuBar;
    private CaseToolBar toolBar;
    private MainPanel mainPanel;
    /**
     * Receives both the menu's exit command and real window-close requests, so both take the same
     * path.
     */
    private WindowCloseListener closeListener = new WindowCloseListener(this);

    public AppContext() {
        super(AppInfo.TITLE);
        // Assigned before the children are built, so static lookups such as getInstance already
        // return this frame while they are constructed; getMainPanel only works once mainPanel is
        // set below.
        instance = this;
        menuBar = new MainMenuBar(this);
        // Frame.setMenuBar installs an AWT menu bar rather than a Swing JMenuBar.
        setMenuBar(menuBar);
        toolBar = new CaseToolBar(this, this);
        JPanel container = new JPanel();
        mainPanel = new MainPanel(this, container);
        // The main panel fills the container before the container is put in the centre of the
        // content pane.
        mainPanel.buildUi();
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(toolBar, BorderLayout.NORTH);
        getContentPane().add(container, BorderLayout.CENTER);
        getContentPane().add(StatusBar.getInstance(), BorderLayout.SOUTH);
        // The close button then does nothing by itself; the frame must also be added as its own
        // WindowListener, as TestApp does, for windowClosing to reach closeListener.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    }

    public static AppContext getInstance() {
        return instance;
    }

    public static Frame getMainFrame() {
        return instance;
    }

    public static Frame getFrame() {
        return instance;
    }

    /**
     * Needs a constructed AppContext, because it reads a field of instance.
     */
    public static MainPanel getMainPanel() {
        return instance.mainPanel;
    }

    /**
     * 询问是否保存修改
     * @return 1 保存, 0 不保存, -1 取消
     */
    public static int askSaveChanges(String msg) {
        // The dialog is centred on the main window, or on the screen when no frame exists yet.
        int ret = JOptionPane.showConfirmDialog(instance, msg, "TAR",
                JOptionPane.YES_NO_CANCEL_OPTION);
        if (ret == JOptionPane.YES_OPTION) {
            return 1;
        }
        // Cancel and closing the dialog without choosing (CLOSED_OPTION) both give -1. For
        // example, pressing No returns 0.
        return ret == JOptionPane.NO_OPTION ? 0 : -1;
    }

    /**
     * 显示主窗口并加载项目树
     */
    public void display() {
        setSize(1024, 768);
        WindowUtils.center(this);
        setVisible(true);
        // The project tree is loaded only after the window is visible.
        ProjectTreePanel.getInstance().loadProject();
        ProjectTreePanel.getInstance().expandRoot();
    }

    public void shutdown() {
        dispose();
        // Ends the whole JVM right after disposing, whatever other threads are still running.
        System.exit(0);
    }

    public MainMenuBar getMenuBar() {
        return menuBar;
    }

    public CaseToolBar getToolBar() {
        return toolBar;
    }

    /**
     * 项目树的选中级别(30:测试案例, 31:批测试案例)
     */
    public int getState() {
        // Overrides Frame.getState. Before mainPanel is assigned it returns the window state;
        // after that it returns the tree's selection level, so callers compare it with 30 and 31.
        if (mainPanel == null) {
            return super.getState();
        }
        return mainPanel.getNavigator().getSelectedLevel();
    }

    public void print(String text) {
        // Appends with no line break; log and report below add one.
        mainPanel.appendInfo(text);
    }

    public void clear() {
        mainPanel.clearInfo();
    }

    public void log(String text) {
        mainPanel.appendInfo(text + "\n");
    }

    public void report(String text) {
        mainPanel.appendInfo(text + "\n");
    }

    public void showError(String msg) {
        MessageBox.showMessage(this, msg);
    }

    public void showMessage(String msg) {
        MessageBox.showMessage(this, msg);
    }

    public void setBusy(boolean busy) {
        setCursor(java.awt.Cursor.getPredefinedCursor(busy ? java.awt.Cursor.WAIT_CURSOR
                : java.awt.Cursor.DEFAULT_CURSOR));
    }

    /**
     * Command strings come from the menu bar and tool bar; a string matching no branch is ignored.
     */
    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        if ("exit".equals(cmd)) {
            // A synthetic WINDOW_CLOSING event makes the menu's exit follow the same path as the
            // window's close button.
            closeListener.windowClosing(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
        } else if ("helpabout".equals(cmd)) {
            TitledDialog dialog = new TitledDialog(this);
            JLabel label = new JLabel(AppInfo.TITLE, SwingConstants.CENTER);
            label.setFont(FontUtil.DEFAULT_FONT);
            dialog.getContentPane().add(label);
            showDialog(dialog);
        } else if ("helpindex".equals(cmd) || "helpcontent".equals(cmd)) {
            showHelp();
        } else if ("connect".equals(cmd)) {
            connectHost();
        } else if ("disconnect".equals(cmd)) {
            // Shuts down the recorder when tab 0 is selected, and otherwise the player (see
            // getTerminalTab).
            getTerminalTab().shutdown();
        } else if ("run".equals(cmd)) {
            runSelected();
        } else if ("stop".equals(cmd)) {
            TestRunner.getInstance().abort();
        } else if ("executeflow".equals(cmd)) {
            // Tab 2 is selected before the dialog is shown, so it is already in front behind the
            // dialog.
            mainPanel.selectTab(2);
            showDialog(new ExecuteDialog(this, mainPanel.getNavigator()));
        } else if ("newproject".equals(cmd)) {
            showDialog(new ProjectDialog(this, mainPanel.getNavigator()));
        } else if ("openproject".equals(cmd)) {
            openProject();
        } else if ("closeproject".equals(cmd)) {
            mainPanel.getNavigator().removeSelected();
        } else if ("delproject".equals(cmd)) {
            deleteProject();
        } else if ("projectproperty".equals(cmd)) {
            showProjectProperty();
        } else if ("newtestcase".equals(cmd)) {
            newTestcase();
        } else if ("deltestcase".equals(cmd)) {
            deleteTestcase();
        } else if ("add".equals(cmd) || "delete".equals(cmd) || "property".equals(cmd)) {
            treeCommand(cmd);
        } else if ("load".equals(cmd) || "loadtestcase".equals(cmd)) {
            loadTestcase();
        } else if ("save".equals(cmd)) {
            saveTestcase();
        } else if ("start_record".equals(cmd)) {
            mainPanel.selectTab(0);
            // Recording needs a connected telnet session in ScreenController; without one only the
            // message appears and the tool bar stays as it was.
            if (ScreenController.getInstance().getTelnet() == null || !ScreenController.getInstance().getTelnet().isConnected()) {
                showMessage("请先连接主机！");
                return;
            }
            // start_record suspends the controller and end_record resumes it, so the two commands
            // are used as a pair.
            ScreenController.getInstance().suspend();
            toolBar.setRecording(true);
        } else if ("end_record".equals(cmd)) {
            ScreenController.getInstance().resume();
            toolBar.setRecording(false);
        } else if ("screen".equals(cmd)) {
            // Nothing happens when the controller is not ready.
            if (ScreenController.getInstance().isReady()) {
                CaseTreePanel.getInstance().refreshView();
            }
        } else if ("cut".equals(cmd) || "copy".equals(cmd) || "paste".equals(cmd)) {
            // The same command string is passed unchanged to the case tree's popup menu.
            CaseTreePanel.getInstance().getPopupMenu().doAction(cmd);
        }
    }

    /**
     * 加载项目树中选中的测试案例；当前案例已修改时先询问是否保存
     */
    private void loadTestcase() {
        // Only a single test case (level 30) can be loaded; a project, folder or batch gets a
        // message instead.
        if (mainPanel.getNavigator().getSelectedLevel() != 30) {
            showMessage("请选择具体的测试案例");
            return;
        }
        // Yes saves then clears both modified flags; No clears them without saving; Cancel returns
        // before reloadView and keeps the current case.
        if (TestCaseEditor.getInstance().isModified()) {
            int ret = askSaveChanges("案例已修改，是否保存?");
            if (ret == -1) {
                return;
            }
            if (ret == 1) {
                saveTestcase();
            }
            TestCaseEditor.getInstance().clearModified();
            ScriptArea.getInstance().setModified(false);
        }
        // Loads the case now selected in the project tree into the views.
        mainPanel.reloadView();
    }

    /**
     * 保存当前案例：XML、CSV、数据表和脚本
     */
    private void saveTestcase() {
        // The CSV export runs even when no case is loaded; the script is saved only when a test
        // case is present.
        TestCaseEditor.getInstance().exportCsv();
        if (TestCaseEditor.getInstance().getTestCase() != null) {
            ScriptArea.getInstance().saveScript();
        }
    }

    /**
     * 工具条的新建、删除、属性：按项目树选中节点的类型
     * (0:所有项目, 10:项目, 20:测试案例文件夹, 21:批测试案例文件夹, 30:测试案例, 31:批测试案例)
     */
    private void treeCommand(String cmd) {
        // Level codes: 0 all projects, 10 project, 20 case folder, 21 batch folder, 30 case, 31
        // batch. Any command other than add or delete is treated as property. A level with no
        // matching branch does nothing; for example, delete on level 20 is ignored.
        ProjectTreePanel tree = mainPanel.getNavigator();
        int level = tree.getSelectedLevel();
        if ("add".equals(cmd)) {
            if (level == 0 || level == 10) {
                showDialog(new ProjectDialog(this, tree));
            } else if (level == 20 || level == 30) {
                newTestcase();
            } else if (level == 21 || level == 31) {
                showDialog(new NewCaseBatchDialog(this, tree, tree.getSelectedProjectName()));
            }
        } else if ("delete".equals(cmd)) {
            if (level == 10) {
                deleteProject();
            } else if (level == 30) {
                deleteTestcase();
            } else if (level == 31) {
                tree.removeBatch(tree.getSelectedProjectName(), tree.getSelectedBatchName());
            }
        } else if (level == 10) {
            showProjectProperty();
        } else if (level == 31) {
            String batch = tree.getSelectedBatchName();
            // The selected batch name is passed as both the fourth and the fifth argument.
            TestCaseDialog dialog = new TestCaseDialog(this, "测试案例批属性", tree.getSelectedProjectName(), batch, batch);
            dialog.setSize(700, 400);
            showDialog(dialog);
        }
    }

    private void showDialog(JDialog dialog) {
        // If the dialog is modal, setVisible returns only after it closes, so showDialog blocks
        // until then.
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
    }

    /**
     * 打开项目：选择工作目录下已有的项目文件夹
     */
    private void openProject() {
        // The chooser starts in the directory named by ConfigLoader.serverAddress, and only
        // directories can be picked.
        JFileChooser chooser = new JFileChooser(ConfigLoader.serverAddress);
        chooser.setDialogTitle("请选择项目路径");
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        FontUtil.applyDefaultFont(chooser);
        // Cancelling adds nothing. On approval the folder is added with its full path and its last
        // path part as the name.
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File dir = chooser.getSelectedFile();
            mainPanel.getNavigator().addFolder(dir.getPath(), dir.getName());
        }
    }

    private void deleteProject() {
        // Null when no project is selected.
        String project = mainPanel.getNavigator().getSelectedProjectName();
        if (project == null) {
            showMessage("请选择具体项目");
        } else if (JOptionPane.showConfirmDialog(this, "是否确认删除项目[" + project + "]?", "TAR",
                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            mainPanel.getNavigator().removeProject(project);
        }
    }

    private void showProjectProperty() {
        ProjectNode node = mainPanel.getNavigator().getSelectedProject();
        if (node == null) {
            showMessage("请选择具体项目");
            return;
        }
        showDialog(new ProjectDialog(this, mainPanel.getNavigator(), node.getDescription(), node.getName()));
    }

    /**
     * Shows the new-case dialog for the project of the selected node; with no project selected it
     * only shows a message.
     */
    private void newTestcase() {
        ProjectTreePanel tree = mainPanel.getNavigator();
        String project = tree.getSelectedProjectName();
        if (project == null) {
            showMessage("请选择具体项目");
            return;
        }
        if (tree.getSelectedLevel() == 10) {
            tree.openProject(project); // 项目未展开时先载入案例，供重名检查
        }
        showDialog(new NewCaseDialog(this, tree, project));
    }

    private void deleteTestcase() {
        ProjectTreePanel tree = mainPanel.getNavigator();
        if (tree.getSelectedLevel() != 30) {
            showMessage("请选择具体的测试案例");
            return;
        }
        tree.removeTestcase(tree.getSelectedProjectName(), tree.getSelectedTestcaseName());
    }

    /**
     * 在播放器中运行项目树中选中的测试案例(30)或批测试案例(31)
     */
    private void runSelected() {
        // Switches to tab 2 whatever is selected; only levels 30 and 31 start a run.
        ProjectTreePanel tree = mainPanel.getNavigator();
        String project = tree.getSelectedProjectName();
        mainPanel.selectTab(2);
        if (getState() == 30) {
            // A case runs by project and case name, with an empty string as the third argument; a
            // batch runs by project and batch name.
            TestRunner.getInstance().runCase(project, tree.getSelectedTestcaseName(), "");
        } else if (getState() == 31) {
            TestRunner.getInstance().runCaseByName(project, tree.getSelectedBatchName());
        }
    }

    /**
     * 记录器/播放器中选中的一个连接到选中项目的主机和端口
     */
    private void connectHost() {
        // Connects the terminal tab chosen by getTerminalTab, using the selected project's
        // getComment() value and its port.
        ProjectNode node = mainPanel.getNavigator().getSelectedProject();
        if (node == null) {
            showMessage("请选择具体项目");
            return;
        }
        getTerminalTab().connect(node.getComment(), node.getPort());
    }

    /**
     * 选中的记录器，否则播放器
     */
    private TerminalEmulator getTerminalTab() {
        // Any selection other than tab 0, including null, falls back to tab 2.
        TerminalEmulator tab = mainPanel.getSelectedTab();
        if (tab != mainPanel.getTab(0)) {
            tab = mainPanel.getTab(2);
        }
        return tab;
    }

    /**
     * 显示帮助页
     */
    private void showHelp() {
        // Collects the whole help resource as bytes before decoding it as UTF-8. Decoding once at
        // the end keeps a multi-byte character split across two 4 KB reads intact.
        StringBuffer text = new StringBuffer();
        try {
            // getResourceAsStream returns null for a missing resource; the read below then throws,
            // and the catch puts the not-found text in the dialog.
            InputStream in = AppContext.class.getResourceAsStream("/norbero/resource/help.txt");
            byte[] buf = new byte[4096];
            int n;
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            // read returns -1 at end of stream, which ends the loop.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            text.append(out.toString("UTF-8"));
        } catch (Exception ex) {
            text.append("帮助文件不存在！");
        }
        JTextArea area = new JTextArea(text.toString(), 20, 50);
        area.setEditable(false);
        area.setFont(FontUtil.DEFAULT_FONT);
        // JOptionPane.createDialog builds a modal dialog, so setVisible below blocks until it is
        // closed.
        javax.swing.JDialog dialog = new JOptionPane(new JScrollPane(area),
                JOptionPane.PLAIN_MESSAGE).createDialog(this, "帮助");
        dialog.setVisible(true);
    }

    /**
     * The first matching instanceof branch wins. Each status branch clears its part of the status
     * bar when the event carries its default, simple or grouped flag, and fills it in otherwise.
     * RangeEvent goes to the main panel and LabelEvent to the runner; other event types are
     * ignored.
     */
    public void onPage(BaseEvent event) {
        StatusBar bar = StatusBar.getInstance();
        if (event instanceof ValueEvent) {
            ValueEvent evt = (ValueEvent) event;
            if (evt.isDefaulted()) {
                toolBar.resetButtons();
            } else {
                toolBar.applyStatus(evt.getValue());
            }
        } else if (event instanceof FlagEvent) {
            FlagEvent evt = (FlagEvent) event;
            // A set flag clears the online state; an unset flag shows its flag value.
            if (evt.isFlagSet()) {
                bar.clearOnlineState();
            } else {
                bar.setOnlineState(evt.getFlag());
            }
        } else if (event instanceof SizeEvent) {
            SizeEvent evt = (SizeEvent) event;
            if (evt.isDefaulted()) {
                bar.resetProgress();
            } else {
                // Width and height set the progress bar's range; depth becomes its current value.
                bar.setProgressRange(evt.getWidth(), evt.getHeight());
                bar.setProgress(evt.getDepth());
            }
        } else if (event instanceof TextEvent) {
            TextEvent evt = (TextEvent) event;
            if (evt.isSimple()) {
                bar.clearScreenInfo();
            } else {
                bar.setScreenInfo(evt.getText(), evt.getNumber(), evt.getCount());
            }
        } else if (event instanceof SpanEvent) {
            SpanEvent evt = (SpanEvent) event;
            if (evt.isSimple()) {
                bar.clearPositionInfo();
            } else {
                bar.setPositionInfo(evt.getStart(), evt.getEnd());
            }
        } else if (event instanceof GridEvent) {
            GridEvent evt = (GridEvent) event;
            if (evt.isGrouped()) {
                bar.clearSelectionInfo();
            } else {
                bar.setSelectionInfo(evt.getRow(), evt.getColumn(), evt.getCount());
            }
        } else if (event instanceof RangeEvent) {
            mainPanel.onPage(event);
        } else if (event instanceof LabelEvent) {
            TestRunner.getInstance().onPage(event);
        }
    }

    /**
     * The tool bar's keyboard always follows the event. The selected terminal's input is switched
     * only when it has a telnet session and the event did not come from TestRunner, so runner
     * events leave typing as it was.
     */
    public void onState(StateEvent event) {
        toolBar.setKeyboardEnabled(event.isActive());
        TerminalEmulator tab = mainPanel.getSelectedTab();
        if (tab != null && tab.getTelnet() != null && !(event.getSource() instanceof TestRunner)) {
            tab.setInputEnabled(event.isActive());
        }
    }

    public void windowClosing(WindowEvent e) {
        // The only window callback with work; the remaining ones below are empty.
        closeListener.windowClosing(e);
    }

    public void windowOpened(WindowEvent e) {
    }

    public void windowClosed(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowDeactivated(WindowEvent e) {
    }
}
