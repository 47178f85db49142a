/*
 * Test support that builds the main window once and shares it among the test classes, plus helpers
 * that drive Swing from test threads. answerDialog polls for a showing dialog, records its text
 * with collectText, then clicks a button found by findButton or disposes the dialog on the event
 * thread.
 */
package norbero;

import norbero.client.ConfigLoader;
import norbero.ui.AppContext;

import javax.swing.SwingUtilities;

/**
 * 测试用：像Main那样建立一次主窗口，各测试共用
 */
public class TestApp {
	private static AppContext frame;

	/**
	 * Synchronized, so concurrent first calls build only one frame. The config is loaded before
	 * construction, and the frame is built on the event thread and waited for.
	 */
	public static synchronized AppContext frame() throws Exception {
		if (frame == null) {
			ConfigLoader.loadConfig();
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					frame = new AppContext();
					// Registering the frame as its own listener lets close requests reach its
					// windowClosing.
					frame.addWindowListener(frame);
					frame.display();
				}
			});
		}
		return frame;
	}

	/**
	 * 在另一线程里等待下一个模态对话框出现，记下它的文字，按下文字含buttonText的按钮(null时关闭它)；
	 * 返回的线程结束后 dialogText() 即是对话框里的文字
	 */
	public static Thread answerDialog(final String buttonText) {
		Thread t = new Thread() {
			public void run() {
				// Polls up to 200 times at 50 ms, about 10 s. If no dialog shows in that time the
				// thread ends without touching dialogText.
				for (int i = 0; i < 200; i++) {
					java.awt.Window[] ws = java.awt.Window.getWindows();
					for (int k = 0; k < ws.length; k++) {
						// Any Dialog already showing counts; the first one found in the window
						// list is taken.
						if (ws[k] instanceof java.awt.Dialog && ws[k].isShowing()) {
							final java.awt.Dialog d = (java.awt.Dialog) ws[k];
							dialogText = collectText(d);
							final javax.swing.AbstractButton b = buttonText == null ? null : findButton(d, buttonText);
							// The click or dispose is queued on the event thread, because this
							// polling thread is not it.
							javax.swing.SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									if (b != null) b.doClick(); else d.dispose();
								}
							});
							return;
						}
					}
					try { Thread.sleep(50); } catch (InterruptedException e) { return; }
				}
			}
		};
		t.start();
		return t;
	}

	/**
	 * Volatile, so the test thread sees the value after joining the answering thread; it keeps its
	 * last value until the next dialog is answered.
	 */
	public static volatile String dialogText = "";

	/**
	 * Depth first: each label and text component adds its text plus "\n", and every container is
	 * searched inside as well.
	 */
	public static String collectText(java.awt.Container c) {
		String s = "";
		for (int i = 0; i < c.getComponentCount(); i++) {
			java.awt.Component x = c.getComponent(i);
			if (x instanceof javax.swing.JLabel) s += ((javax.swing.JLabel) x).getText() + "\n";
			if (x instanceof javax.swing.text.JTextComponent) s += ((javax.swing.text.JTextComponent) x).getText() + "\n";
			if (x instanceof java.awt.Container) s += collectText((java.awt.Container) x);
		}
		return s;
	}

	public static javax.swing.AbstractButton findButton(java.awt.Container c, String text) {
		for (int i = 0; i < c.getComponentCount(); i++) {
			java.awt.Component x = c.getComponent(i);
			// String.valueOf turns a null button text into the string "null", so the match never
			// throws on null.
			if (x instanceof javax.swing.AbstractButton && String.valueOf(((javax.swing.AbstractButton) x).getText()).indexOf(text) >= 0)
				return (javax.swing.AbstractButton) x;
			if (x instanceof java.awt.Container) {
				javax.swing.AbstractButton b = findButton((java.awt.Container) x, text);
				if (b != null) return b;
			}
		}
		return null;
	}

	/** 在事件线程上执行并等待完成 */
	public static void onEdt(Runnable r) throws Exception {
		// invokeAndWait throws when called from the event thread itself, so this helper is for
		// test threads only.
		SwingUtilities.invokeAndWait(r);
	}
}
