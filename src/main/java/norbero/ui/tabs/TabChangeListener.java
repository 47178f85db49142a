/*
 * Keeps the menu bar in step with a tabbed pane. On each tab change it passes the selected index,
 * which is -1 when no tab is selected, to the menu bar taken from the app context.
 */
package norbero.ui.tabs;

import norbero.ui.AppContext;
import norbero.ui.MainMenuBar;

import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TabChangeListener implements ChangeListener {

	private JTabbedPane tabs;

	private MainMenuBar target;

	public TabChangeListener(AppContext appContext, JTabbedPane tabs) {

		this.tabs = tabs;

		this.target = appContext.getMenuBar();
	}

	public void stateChanged(ChangeEvent e) {
		target.setIndex(tabs.getSelectedIndex());
	}

}
