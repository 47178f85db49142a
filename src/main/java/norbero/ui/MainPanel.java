/*
 * Assembles the main window in a GridBagLayout container. A vertical split pane in the left column
 * holds the project navigator above the case tree. The project tab pane sits top right, and the
 * info tabs (a read-only text area and the field editor) sit bottom right. One ProjectSession
 * creates the recorder, editor and player tab objects and puts them, with a script tab, into the
 * project tab pane. The panel listens to that pane so each tab switch turns the caret off in the
 * tab being left and on in the tab being entered. The constructor must run before buildUi, which
 * creates the components that layoutComponents places.
 */
package norbero.ui;

import norbero.event.BaseEvent;
import norbero.event.PageListener;
import norbero.event.RangeEvent;
import norbero.casedit.ScreenController;
import norbero.casedit.TestCaseEditor;
import norbero.casedit.TestRunner;
import norbero.grid.FontUtil;
import norbero.input.TerminalEmulator;
import norbero.ui.tabs.TabChangeListener;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.TextArea;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

/**
 * 主面板
 *
 */
public class MainPanel implements PageListener {

    /**
     * Holds three TerminalEmulator tabs at fixed indexes: 0 ScreenController, 1 TestCaseEditor, 2
     * TestRunner. getTab and showTabs rely on this order.
     */
    class ProjectSession {

        private String name;
        private Vector tabs;
        private boolean active = false;

        public ProjectSession(String name) {

            this.name = name;
            tabs = new Vector(3);
            tabs.add(new ScreenController(host, name));
            tabs.add(new TestCaseEditor(host, name));
            TestRunner runner = new TestRunner(host, name);
            // The runner reports to the host context, which is registered here as its listener.
            runner.addListener(host);
            tabs.add(runner);
        }

        /**
         * A null name never matches; otherwise the comparison ignores case, so "Demo" matches
         * "demo".
         */
        public boolean matchesName(String name) {
            if (name == null) {
                return false;
            }
            return this.name.equalsIgnoreCase(name);
        }

        /**
         * Clears the pane, marks this session active, adds the three emulator views plus a scroll
         * pane around the shared ScriptArea, then selects the player tab.
         */
        public void showTabs(ObservableTabPane pane) {
            pane.removeAll();
            setActive(true);
            pane.addTab("记录器", ((TerminalEmulator) tabs.get(0))
                    .getViewComponent());
            pane.addTab("编辑器", ((TerminalEmulator) tabs.get(1))
                    .getViewComponent());
            pane.addTab("播放器", ((TerminalEmulator) tabs.get(2))
                    .getViewComponent());
            pane.addTab("脚本", new JScrollPane(ScriptArea.getInstance()));
            pane.setSelectedIndex(2);
        }

        /**
         * Leaves the pane holding only the placeholder tab built by addNewTab, and marks the
         * session inactive.
         */
        public void detachTabs(ObservableTabPane pane) {

            pane.removeAll();
            setActive(false);
            addNewTab();
        }

        public boolean isActive() {
            return active;
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        public void clearLogs() {
        }

        public void appendLog(int index) {
        }

        /**
         * Only 0 to 2 map to emulators, so the script tab (index 3) or no selection (-1) yields
         * null.
         */
        public TerminalEmulator getTab(int index) {
            if (index < 0 || index > 2) {
                return null;
            }
            return (TerminalEmulator) tabs.get(index);
        }
    }
    JSplitPane splitPane;
    JPanel topPanel;
    JPanel bottomPanel;
    private AppContext host; // 主机
    private Container container;
    /**
     * Assigned by the constructor, so getInstance returns the most recently built panel, or null
     * before any is built.
     */
    private static MainPanel instance = null;
    private JPanel statusPanel;
    private JPanel sidePanel;
    public Applet navApplet;
    public Applet tabApplet;
    public ObservableTabPane projectTabs = new ObservableTabPane();
    public ObservableTabPane infoTabs = new ObservableTabPane();
    private ProjectTreePanel navigator;
    private ProjectSession session;
    private JList logList = new JList();
    /**
     * Model behind logList; appendLog and clearLog change it, and the list shows it.
     */
    private DefaultListModel logModel = new DefaultListModel();
    private TextArea infoArea = new TextArea();

    /***************************************************************************
     * 创建主面板
     */
    public MainPanel(AppContext host, JPanel container) {

        this.host = host;
        navigator = new ProjectTreePanel(this, host);
        this.container = container;
        logList.setModel(logModel);
        instance = this;
        GlobalText.clearText();
    }

    public synchronized static MainPanel getInstance() {
        return instance;
    }

    /***************************************************************************
     * 创建用户界面
     */
    public void buildUi() {

        navApplet = new Applet();
        // A 1x1 GridLayout makes the single child fill the applet.
        navApplet.setLayout(new GridLayout(1, 1));
        tabApplet = new Applet();
        tabApplet.setLayout(new GridLayout(1, 1));
        statusPanel = new JPanel();
        statusPanel.setLayout(new GridLayout(1, 1));
        sidePanel = new JPanel();
        sidePanel.setLayout(new GridLayout(1, 1));

        navApplet.add(navigator);
        projectTabs.setTabPlacement(JTabbedPane.BOTTOM);
        projectTabs.setFont(FontUtil.DEFAULT_FONT);
        projectTabs.setSize(644, 388);
        // Creates the first session, named by the empty string, before this panel is registered as
        // a page listener, so its initial tab selection does not reach onPage.
        openSession("");
        tabApplet.add(projectTabs);
        projectTabs.addChangeListener(new TabChangeListener(host, projectTabs));
        projectTabs.addListener(this);
        CaseTreePanel caseTree = CaseTreePanel.getInstance();
        statusPanel.add(caseTree);
        // The background is read before setEditable(false) and written back afterwards, so the
        // read-only area keeps its original colour.
        Color background = infoArea.getBackground();
        infoArea.setEditable(false);
        infoArea.setBackground(background);
        infoArea.setFont(FontUtil.DEFAULT_FONT);
        infoTabs.addTab("信息提示", infoArea);
        FieldEditor fieldEditor = new FieldEditor();
        infoTabs.addTab("栏位编辑器", fieldEditor);
        infoTabs.setTabPlacement(JTabbedPane.BOTTOM);
        sidePanel.add(infoTabs);

        splitPane = new JSplitPane();
        splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
        splitPane.setDividerSize(4);
        topPanel = new JPanel();
        topPanel.setLayout(new BorderLayout());
        bottomPanel = new JPanel();
        bottomPanel.setLayout(new BorderLayout());

        // Must come last: it adds splitPane, the panels and both applets, all created above.
        layoutComponents();
    }

    /***************************************************************************
     * 显示项目会话
     *
     * @param projectId 项目ID
     */
    public boolean openSession(String projectId) {

        // Three cases: an active session is left as is; an inactive one is shown again; with none,
        // a session named projectId is created and shown. The id is ignored once a session exists,
        // and the method always returns true.
        if (session != null) {
            if (!session.isActive()) {
                suspendSession();
                session.showTabs(projectTabs);
            }
        } else {
            session = new ProjectSession(projectId);
            suspendSession();
            session.showTabs(projectTabs);
        }
        return true;

    }
    /***************************************************************************
     * 会话挂起
     */

    private void suspendSession() {
        if (session != null) {
            session.setActive(false);
        }
    }

    /***************************************************************************
     * 清除输出
     *
     * @param projectId 项目ID
     */
    public void clearOutputs(String projectId) {

        // projectId is not used; the call goes to the single session when one exists.
        if (session != null) {
            session.clearLogs();
        }
    }

    /***************************************************************************
     * 输出日志
     *
     * @param log 日志内容
     */
    public void appendLog(String log) {

        // Appends the entry, then selects and scrolls to it at index size - 1, so the newest log
        // stays visible.
        logModel.addElement(log);
        logList.setSelectedIndex(logModel.getSize() - 1);
        logList.ensureIndexIsVisible(logModel.getSize() - 1);
    }

    /***************************************************************************
     * 清空日志
     */
    public void clearLog() {

        logModel.clear();
    }

    /***************************************************************************
     * 清空信息
     */
    public void clearInfo() {

        infoArea.setText(null);
    }

    /***************************************************************************
     * 输出信息
     *
     * @param info 信息内容
     */
    public void appendInfo(String info) {

        infoArea.append(info);
    }

    /***************************************************************************
     * 更新Tab标题
     */
    public void updateTabTitle() {

        // Acts only when exactly one tab is present, the placeholder state. It shows "请新建项目或选择项目"
        // if the navigator has any project, else "请新建项目".
        if (projectTabs.getTabCount() != 1) {
            return;
        }
        String title = (navigator.getProjectCount() > 0 ? "请新建项目或选择项目"
                : "请新建项目");
        projectTabs.setTitleAt(0, title);
    }

    /***************************************************************************
     * 添加新的Tab
     */
    public int addNewTab() {

        // The placeholder view comes from a fresh ScreenController with an empty name; the method
        // returns the new tab count, not the index of the added tab.
        TerminalEmulator emulator = new ScreenController(this.host, "");
        projectTabs.addTab("请新建项目或选择项目", emulator.getViewComponent());
        return projectTabs.getTabCount();

    }

    /***************************************************************************
     * 选择工程Tab
     *
     * @return the right tab
     */
    public int selectTab(int tab) {

        // Out-of-range values return -1; the current index is returned without reselecting;
        // otherwise the pane's resulting index is returned after selection.
        if (tab < 0 || tab >= projectTabs.getTabCount()) {
            // Invalid tab ID specified.
            return -1;
        } else if (tab == projectTabs.getSelectedIndex()) {
            // Nothing to do.
            return tab;
        }
        projectTabs.setSelectedIndex(tab);
        return projectTabs.getSelectedIndex();
    }

    /**
     * 获取选中项目ID
     */
    public int getSelectedProjectId() {

        TerminalEmulator tab = getSelectedTab();
        if (tab == null) {
            return -1;
        }
        // The selected emulator's getDefaultLimit value is returned as the project id; -1 when
        // there is no session or the selected tab is not one of indexes 0 to 2.
        return tab.getDefaultLimit();
    }

    /**
     * 获取选中Tab索引
     */
    private int getSelectedTabIndex() {

        return projectTabs.getSelectedIndex();
    }

    /**
     * 获取当前会话
     */
    public ProjectSession getActiveSession() {

        // Returns the session only while it is marked active, otherwise null.
        if (session.isActive()) {
            return session;
        }
        return null;
    }

    /**
     * 获取选中的Tab
     */
    public TerminalEmulator getSelectedTab() {

        if (session == null) {
            return null;
        }
        return getTab(getSelectedTabIndex());
    }

    /**
     * 获取指定的Tab
     */
    public TerminalEmulator getTab(int index) {

        if (session == null) {
            return null;
        }
        return session.getTab(index);
    }

    /***************************************************************************
     * 加载项目树中选中的测试案例
     */
    public void reloadView() {

        // openCase must run first so the getTestCase calls below return the newly opened case to
        // the ScreenController and TestRunner singletons. The case tree and field editor refresh
        // last.
        String project = navigator.getSelectedProjectName();
        TestCaseEditor editor = TestCaseEditor.getInstance();
        editor.openCase(project, navigator.getProjectPath(project),
                navigator.getSelectedTestcaseName());
        ScreenController.getInstance().setTestCase(editor.getTestCase());
        TestRunner.getInstance().setTestCase(editor.getTestCase());
        CaseTreePanel.getInstance().refreshView();
        FieldEditor.getInstance().reload();
    }

    /***************************************************************************
     * 获取导航面板
     */
    public ProjectTreePanel getNavigator() {

        return navigator;
    }

    /**
     * ObservableTabPane sends two RangeEvents per switch: the previous index with end 0, then the
     * new index with end 1. Switching from tab 0 to tab 2 therefore calls onCaretToggle(false) on
     * tab 0 and onCaretToggle(true) on tab 2. Indexes without an emulator give null and are
     * skipped.
     */
    public void onPage(BaseEvent event) {
        if (event instanceof RangeEvent) {
            RangeEvent rangeEvent = (RangeEvent) event;
            TerminalEmulator tab = getTab(rangeEvent.getStart());
            if (tab != null) {
                tab.onCaretToggle(rangeEvent.getEnd() == 1);
            }
        }
    }

    /**
     * 清空所有输出
     */
    public void clearAllOutputs() {

        if (session != null) {
            session.clearLogs();
        }
    }

    /**
     * 输出选中的日志
     */
    public void appendSelectedLog() {
        int index = projectTabs.getSelectedIndex();
        if (session == null) {
            return;
        }
        session.appendLog(index);
    }

    /**
     * 布置面板构件，方便重置布局
     */
    public void layoutComponents() {
        // The split pane spans column 0 across both rows with weights 1, so it takes all extra
        // space. The right column's two cells have weight 0.
        container.setLayout(new GridBagLayout());
        GridBagHelper.addToGrid(container, splitPane, 0, 0, 1, 2, 1, 1,
                GridBagConstraints.BOTH, GridBagConstraints.CENTER);

        splitPane.add(topPanel, JSplitPane.TOP);
        topPanel.add(navApplet, BorderLayout.CENTER);
        splitPane.add(bottomPanel, JSplitPane.BOTTOM);

        bottomPanel.add(statusPanel, BorderLayout.CENTER);
        // Places the divider 300 pixels from the top of the split pane.
        splitPane.setDividerLocation(300);


        GridBagHelper.addToGrid(container, tabApplet, 1, 0, 1, 1, 0, 0,
                GridBagConstraints.BOTH, GridBagConstraints.CENTER);
        GridBagHelper.addToGrid(container, sidePanel, 1, 1, 1, 1, 0, 0,
                GridBagConstraints.BOTH, GridBagConstraints.CENTER);

    }

    /**
     * 对添加面板作网格面板装配处理
     */
    static class GridBagHelper {

        /**
         * One static constraints object serves every call. Each call overwrites the eight fields
         * it sets, while fields such as insets keep their defaults. GridBagLayout copies the
         * constraints on add, so reusing the object does not change components added earlier.
         */
        static GridBagConstraints constraints = new GridBagConstraints();

        public static void addToGrid(Container container, Component component,
                int col, int row, int width, int height, int xWeight, int yWeight,
                int fill, int itemAlign) {

            constraints.gridx = col;
            constraints.gridy = row;
            constraints.gridwidth = width;
            constraints.gridheight = height;
            constraints.weightx = xWeight;
            constraints.weighty = yWeight;
            constraints.fill = fill;
            constraints.anchor = itemAlign;
            container.add(component, constraints);
        }
    }
}
