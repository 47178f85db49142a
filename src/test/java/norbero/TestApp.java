package norbero;

import norbero.client.ConfigLoader;
import norbero.ui.AppContext;

import javax.swing.SwingUtilities;

/**
 * 测试用：像Main那样建立一次主窗口，各测试共用
 */
public class TestApp {
	private static AppContext frame;

	public static synchronized AppContext frame() throws Exception {
		if (frame == null) {
			ConfigLoader.loadConfig();
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					frame = new AppContext();
					frame.addWindowListener(frame);
					frame.display();
				}
			});
		}
		return frame;
	}

	/** 在事件线程上执行并等待完成 */
	public static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}
}
