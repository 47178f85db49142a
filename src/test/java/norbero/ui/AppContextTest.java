/*
 * Checks the layout of the frame from TestApp.frame(). It must be the registered main frame, with
 * an AWT menu bar listing five menus in order. The tool bar sits north and the status bar south,
 * and the main panel has three project tabs, two info tabs and a navigator.
 */
package norbero.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import norbero.TestApp;

import java.awt.BorderLayout;
import java.awt.MenuBar;

import org.junit.Test;

public class AppContextTest {

	@Test
	public void mainWindowHasAllParts() throws Exception {
		AppContext frame = TestApp.frame();
		assertSame(frame, AppContext.getMainFrame());
		MenuBar bar = frame.getMenuBar();
		String menus = "";
		for (int i = 0; i < bar.getMenuCount(); i++) {
			// Each label is followed by a space, so the expected string ends with one.
			menus += bar.getMenu(i).getLabel() + " ";
		}
		assertEquals("文件 编辑 项目 案例 帮助 ", menus);
		BorderLayout layout = (BorderLayout) frame.getContentPane().getLayout();
		assertSame(frame.getToolBar(), layout.getLayoutComponent(BorderLayout.NORTH));
		assertSame(StatusBar.getInstance(), layout.getLayoutComponent(BorderLayout.SOUTH));
		MainPanel panel = AppContext.getMainPanel();
		assertEquals("记录器", panel.projectTabs.getTitleAt(0));
		assertEquals("编辑器", panel.projectTabs.getTitleAt(1));
		assertEquals("播放器", panel.projectTabs.getTitleAt(2));
		assertEquals("信息提示", panel.infoTabs.getTitleAt(0));
		assertEquals("栏位编辑器", panel.infoTabs.getTitleAt(1));
		assertNotNull(panel.getNavigator());
	}
}
