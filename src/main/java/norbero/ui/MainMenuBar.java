/*
 * Builds the AWT main menu bar with five menus: file, edit, project, test case and help. Each item
 * reports to the single ActionListener passed to the constructor, which tells the items apart by
 * their action command strings. The same default font is set on the bar, on each menu and, through
 * addFontMenuItem, on each item. The test case menu is kept in a field after it is built. The
 * remaining helpers create items inserted at an index, or check-box and radio items for Swing
 * JMenus, each wired to a given listener and command.
 */
package norbero.ui;

import norbero.grid.FontUtil;

import java.awt.Font;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * 主菜单
 *
 */
public class MainMenuBar extends MenuBar {

    /**
     * Set once from the constructor argument; the constructor passes this same listener to every
     * item it creates.
     */
    private ActionListener listener;    // 按钮动作监听者
    /**
     * Refers to the 案例 menu; assigned after its four items have been added.
     */
    private Menu caseMenu;
    private int selectedIndex = -1;

    public MainMenuBar(ActionListener listener) {

        this.listener = listener;
        // 设置字体
        Font font = FontUtil.DEFAULT_FONT;
        setFont(font);

        // 文件
        Menu menuFile = new Menu("文件");
        menuFile.setFont(font);
        this.add(menuFile);
        // 添加选项
        this.addFontMenuItem(menuFile, "连接", listener, "connect", font);
        this.addFontMenuItem(menuFile, "断开", listener, "disconnect", font);
        menuFile.addSeparator();
        this.addFontMenuItem(menuFile, "退出", listener, "exit", font);

        // 编辑
        Menu menuEdit = new Menu("编辑");
        menuEdit.setFont(font);
        this.add(menuEdit);
        // 添加选项
        this.addFontMenuItem(menuEdit, "剪切", listener, "cut", font);
        this.addFontMenuItem(menuEdit, "复制", listener, "copy", font);
        this.addFontMenuItem(menuEdit, "粘贴", listener, "paste", font);

        //工程操作
        Menu menuProject = new Menu("项目");
        menuProject.setFont(font);
        this.add(menuProject);
        // 添加选项
        this.addFontMenuItem(menuProject, "新建项目", listener, "newproject", font);
        this.addFontMenuItem(menuProject, "打开项目", listener, "openproject", font);
        this.addFontMenuItem(menuProject, "删除项目", listener, "delproject", font);
        this.addFontMenuItem(menuProject, "关闭项目", listener, "closeproject", font);
        this.addFontMenuItem(menuProject, "属性", listener, "projectproperty", font);

        //测试案例操作
        Menu menuCase = new Menu("案例");
        menuCase.setFont(font);
        this.add(menuCase);
        // 添加选项
        this.addFontMenuItem(menuCase, "新建", listener, "newtestcase", font);
        this.addFontMenuItem(menuCase, "删除", listener, "deltestcase", font);
        this.addFontMenuItem(menuCase, "加载", listener, "loadtestcase", font);
        this.addFontMenuItem(menuCase, "控制流执行向导", listener, "executeflow", font);
        this.caseMenu = menuCase;

        // 帮助
        Menu menuHelp = new Menu("帮助");
        menuHelp.setFont(font);
        this.add(menuHelp);
        // 添加选项
        this.addFontMenuItem(menuHelp, "索引", listener, "helpindex", font);
        this.addFontMenuItem(menuHelp, "主题", listener, "helpcontent", font);
        this.addFontMenuItem(menuHelp, "关于", listener, "helpabout", font);
    }

    public void setIndex(int index) {

    }

    /**
     * 添加菜单条目
     */
    private MenuItem addMenuItemAt(Menu menu, int index, String name,
            ActionListener listener, String command) {

        MenuItem item = new MenuItem(name);

        // Menu.insert places the item at the index and pushes later items down; unlike
        // addMenuItem, this helper sets the default font itself.
        menu.insert(item, index);
        item.setActionCommand(command);
        item.addActionListener(listener);
        item.setFont(FontUtil.DEFAULT_FONT);
        return item;
    }

    /**
     * 添加菜单条目
     */
    private MenuItem addMenuItem(Menu menu, String name,
            ActionListener listener, String command) {

        // Sets no font; addFontMenuItem applies one after this returns.
        MenuItem item = new MenuItem(name);

        menu.add(item);
        item.setActionCommand(command);
        item.addActionListener(listener);
        return item;
    }

    /**
     * 添加多选
     */
    private JCheckBoxMenuItem addCheckBoxItem(JMenu menu, String name,
            ActionListener listener, String command) {

        // Takes a Swing JMenu, not the AWT Menu type the constructor builds, and returns the item
        // so the caller can style it.
        JCheckBoxMenuItem item = new JCheckBoxMenuItem(name);
        menu.add(item);
        item.setActionCommand(command);
        item.addActionListener(listener);
        return item;
    }

    private JRadioButtonMenuItem addRadioItem(JMenu menu, String name,
            ActionListener listener, String command) {

        // Same wiring as the check-box helper, but creates a radio button item.
        JRadioButtonMenuItem item = new JRadioButtonMenuItem(name);
        menu.add(item);
        item.setActionCommand(command);
        item.addActionListener(listener);
        return item;
    }
    /**
     * 添加带字体的菜单条目
     */

    private void addFontMenuItem(Menu menu, String name,
            ActionListener listener, String command, Font font) {

        // Delegates creation and wiring to addMenuItem, then applies the given font to the
        // returned item.
        MenuItem item = this.addMenuItem(menu, name, listener, command);
        item.setFont(font);

    }

    private void addFontCheckItem(JMenu menu, String name,
            ActionListener listener, String command, Font font) {

        // Check-box counterpart of addFontMenuItem: creates and wires the item, then applies the
        // font.
        JCheckBoxMenuItem item = this.addCheckBoxItem(menu, name, listener, command);
        item.setFont(font);

    }

    private void addFontRadioItem(JMenu menu, String name,
            ActionListener listener, String command, Font font) {

        // Radio counterpart of addFontMenuItem: creates and wires the item, then applies the font.
        JRadioButtonMenuItem item = this.addRadioItem(menu, name, listener, command);
        item.setFont(font);

    }
}
