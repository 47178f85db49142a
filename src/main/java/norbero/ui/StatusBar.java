/*
 * Builds a one-row status bar: a stretching status text field, then a fixed-size progress bar,
 * screen, position and selection fields, and an online-state icon button. initComponents creates
 * and styles each part, and layoutComponents then places them with GridBagLayout. Public set and
 * clear methods each update one field's text or tool tip, or the progress bar's range and value. A
 * static instance is kept, set by the constructor or created lazily by getInstance. The inner
 * subclasses make every tool tip use the default font.
 */
package norbero.ui;

import norbero.grid.FontUtil;
import norbero.resource.Bundle;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.SystemColor;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.JToolTip;

/***
 * 状态栏
 *
 */
public class StatusBar extends JPanel {

    /**
     * Every constructor call overwrites this, so the last bar built wins; getInstance creates one
     * only when none exists.
     */
    private static StatusBar instance;
    // 状态文本
    private JTextField statusText = new ToolTipTextField();
    // 进度条
    private JProgressBar progressBar = new ToolTipProgressBar();
    // 屏幕信息
    private JTextField screenField = new ToolTipTextField();
    // 屏幕位置信息
    private JTextField positionField = new ToolTipTextField();
    // 选中区域信息
    private JTextField selectionField = new ToolTipTextField();
    // 在线信息
    private JButton onlineButton = new ToolTipButton();
    /**
     * Each icon stays null if its image resource is missing, which turns setOnlineState into a
     * no-op.
     */
    private ImageIcon onlineIcon = null;
    private ImageIcon offlineIcon = null;

    /***************************************************************************
     * 构造函数
     *
     */
    public StatusBar() {

        instance = this;

        initComponents();
        layoutComponents();
    }

    /**
     * Synchronized on the class, so concurrent getInstance calls create at most one bar between
     * them.
     */
    public synchronized static StatusBar getInstance() {
        if (instance == null) {
            instance = new StatusBar();
        } return instance;
    }

    /***************************************************************************
     * 构造状态栏构件
     */
    private void initComponents() {

        // The leading slash resolves the path from the classpath root; getResource returns null
        // when the image is absent.
        URL url = StatusBar.class.getResource("/icons/info/online.gif");

        if (null != url) {
            onlineIcon = new ImageIcon(url, Bundle.getString("ie.Online"));
        }

        url = StatusBar.class.getResource("/icons/info/offline.gif");
        if (null != url) {
            offlineIcon = new ImageIcon(url, Bundle.getString("ie.Offline"));
        }

        statusText.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        statusText.setMinimumSize(new Dimension(60, 20));
        statusText.setEditable(false);
        statusText.setBackground(SystemColor.control);
        statusText.setFont(FontUtil.DEFAULT_FONT);

        progressBar.setBorder(BorderFactory.createLineBorder(
                SystemColor.controlShadow, 1));
        progressBar.setStringPainted(false);
        // Equal minimum, preferred and maximum sizes fix the progress bar at 120x18 whatever the
        // bar's width.
        progressBar.setMaximumSize(new Dimension(120, 18));
        progressBar.setPreferredSize(new Dimension(120, 18));
        progressBar.setMinimumSize(new Dimension(120, 18));
        progressBar.setToolTipText(Bundle.getString("ie.TaskProgressInfo"));
        screenField.setBorder(BorderFactory.createLineBorder(
                SystemColor.controlShadow, 1));
        screenField.setMaximumSize(new Dimension(100, 20));
        screenField.setPreferredSize(new Dimension(100, 20));
        screenField.setMinimumSize(new Dimension(100, 20));
        screenField.setEditable(false);
        screenField.setBackground(SystemColor.control);
        screenField.setFont(FontUtil.DEFAULT_FONT);
        // Each info field starts cleared, with the screen field getting its no-screen tool tip
        // from the bundle.
        clearScreenInfo();

        positionField.setBorder(BorderFactory.createLineBorder(
                SystemColor.controlShadow, 1));
        positionField.setMaximumSize(new Dimension(50, 20));
        positionField.setPreferredSize(new Dimension(50, 20));
        positionField.setMinimumSize(new Dimension(50, 20));
        positionField.setEditable(false);
        positionField.setBackground(SystemColor.control);
        positionField.setFont(FontUtil.DEFAULT_FONT);
        clearPositionInfo();

        selectionField.setBorder(BorderFactory.createLineBorder(
                SystemColor.controlShadow, 1));
        selectionField.setMaximumSize(new Dimension(80, 20));
        selectionField.setPreferredSize(new Dimension(80, 20));
        selectionField.setMinimumSize(new Dimension(80, 20));
        selectionField.setEditable(false);
        selectionField.setBackground(SystemColor.control);
        selectionField.setFont(FontUtil.DEFAULT_FONT);
        clearSelectionInfo();

        onlineButton.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        onlineButton.setMaximumSize(new Dimension(20, 20));
        onlineButton.setPreferredSize(new Dimension(20, 20));
        onlineButton.setMinimumSize(new Dimension(20, 20));
        onlineButton.setFocusable(false);
        onlineButton.setFocusPainted(false);
        // The button is never enabled here, which is why setOnlineState also sets the disabled
        // icon.
        onlineButton.setEnabled(false);
        // clearOnlineState then removes the icon and tool tip set just before, so the button
        // starts blank.
        setOnlineState(false);
        clearOnlineState();
    }

    /***************************************************************************
     * 布局构件
     */
    private void layoutComponents() {
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();

        setLayout(layout);
        // 设置第一列为弹性列
        constraints.fill = GridBagConstraints.BOTH;
        // Only the status text gets weightx 1 and absorbs extra width; the weight is reset to 0
        // before the fixed fields. Default RELATIVE grid positions put each component after the
        // previous one in the same row.
        constraints.weightx = 1;
        addConstrained(statusText, layout, constraints);
        constraints.weightx = 0;
        addConstrained(progressBar, layout, constraints);
        addConstrained(screenField, layout, constraints);
        addConstrained(positionField, layout, constraints);
        addConstrained(selectionField, layout, constraints);
        addConstrained(onlineButton, layout, constraints);
    }

    /***************************************************************************
     * 显示缺省信息
     */
    private void showDefaultMessage() {
        // Reads the default message text from the resource bundle and shows it in the status text
        // field.
        String msg = Bundle.getString("ie.DefaultMessage");
        setStatusText(msg);
    }

    /***************************************************************************
     * 
     * 设置状态文本内容
     */
    public void setStatusText(String txt) {

        statusText.setText(txt);
    }

    /***************************************************************************
     * 设置进度范围
     *
     * @param min 最小值
     * @param max 最大值
     */
    public void setProgressRange(int min, int max) {

        progressBar.setMinimum(min);
        progressBar.setMaximum(max);
    }

    /***************************************************************************
     * 设置进度
     *
     * @param cur 当前进度
     */
    public void setProgress(int cur) {
        progressBar.setValue(cur);
        // Turns the percentage string on once a value is set; resetProgress turns it off again.
        progressBar.setStringPainted(true);
    }

    /***************************************************************************
     * 是否进度不确定
     */
    public void setProgressIndeterminate(boolean indeter) {
        progressBar.setIndeterminate(indeter);
    }

    /***************************************************************************
     * 重置进度条
     */
    public void resetProgress() {
        // Returns the bar to its minimum rather than to 0, so a range such as 10 to 50 resets to
        // 10.
        progressBar.setValue(progressBar.getMinimum());
        progressBar.setStringPainted(false);
    }

    /***************************************************************************
     * 设置屏幕信息
     *
     * @param sname 屏幕名
     * @param cur 当前进度
     * @param total 总进度
     */
    public void setScreenInfo(String sname, int cur, int total) {

        String info;
        // A total of 0 shows the name alone; otherwise the position is 1-based, so cur 0 and total
        // 5 give "name 1 / 5".
        if (total == 0) {
            info = sname;
        } else {
            info = sname + " " + (cur + 1) + " / " + total;
        }
        screenField.setText(info);
        screenField.setToolTipText(Bundle.getString("ie.CurrentScreen"));
    }

    /***************************************************************************
     * 清除屏幕信息
     */
    public void clearScreenInfo() {

        screenField.setText("");
        screenField.setToolTipText(Bundle.getString("ie.NoScreen"));
    }

    /***************************************************************************
     * 设置位置信息
     *
     * @param row 行
     * @param column 列
     */
    public void setPositionInfo(int row, int column) {

        // The field shows the compact "3, 7" while the tool tip labels row and column.
        String info = row + ", " + column;
        String tip = "行:" + row + " 列:" + column;
        positionField.setText(info);
        positionField.setToolTipText(tip);
    }

    /***************************************************************************
     * 清除位置信息
     */
    public void clearPositionInfo() {

        positionField.setText(null);
        positionField.setToolTipText(null);
    }

    /***************************************************************************
     * 设置选区信息
     *
     * @param startRow 开始行
     * @param startCol 开始列
     * @param length 选中区域长度
     */
    public void setSelectionInfo(int startRow, int startCol, int length) {

        // A negative length is shown as 0, so (2, 4, -1) gives "2, 4 0".
        if (length < 0) {
            length = 0;
        }
        String info = startRow + ", " + startCol + " " + length;
        String tip = "起点:" + startRow + ", " + startCol + " 选定长度:" + length;
        selectionField.setText(info);
        selectionField.setToolTipText(tip);
    }

    /***************************************************************************
     * 清除选中区域信息
     */
    public void clearSelectionInfo() {

        selectionField.setText(null);
        selectionField.setToolTipText(null);
    }

    /***************************************************************************
     * 设置在线状态
     *
     * @param isOnline 是否在线
     */
    public void setOnlineState(boolean isOnline) {
        // If either icon failed to load, nothing changes, tool tip included.
        if (null == onlineIcon || null == offlineIcon) {
            return;
        }
        onlineButton.setIcon(isOnline ? onlineIcon : offlineIcon);
        onlineButton.setDisabledIcon(isOnline ? onlineIcon : offlineIcon);
        onlineButton.setToolTipText(isOnline
                ? Bundle.getString("ie.Online")
                : Bundle.getString("ie.Offline"));
    }

    /***************************************************************************
     * 清除在线状态
     */
    public void clearOnlineState() {
        onlineButton.setIcon(null);
        onlineButton.setDisabledIcon(null);
        onlineButton.setToolTipText(null);
    }

    /***************************************************************************
     * 添加带约束构件到状态栏
     *
     * @param comp 构件
     * @param layout 布局
     * @param constraints 约束
     */
    protected void addConstrained(Component comp, GridBagLayout layout,
            GridBagConstraints constraints) {

        // setConstraints stores a copy of the constraints, so the caller may change the same
        // object before adding the next component.
        layout.setConstraints(comp, constraints);
        add(comp);
    }

    /**
     * Each tool tip subclass overrides createToolTip only to give its tip the default font.
     */
    class ToolTipTextField extends JTextField {

        @Override
        public JToolTip createToolTip() {
            JToolTip tip = new JToolTip();
            tip.setFont(FontUtil.DEFAULT_FONT);
            return tip;
        }
    }

    class ToolTipProgressBar extends JProgressBar {

        @Override
        public JToolTip createToolTip() {
            JToolTip tip = new JToolTip();
            tip.setFont(FontUtil.DEFAULT_FONT);
            return tip;
        }
    }

    class ToolTipButton extends JButton {

        @Override
        public JToolTip createToolTip() {
            JToolTip tip = new JToolTip();
            tip.setFont(FontUtil.DEFAULT_FONT);
            return tip;
        }
    }
}
