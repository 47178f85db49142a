/*
 * Tests the Excel commands on a test case's popup menu. A project and one case are created once on
 * the event thread. Each test writes a sheet into the case's xls file, right-clicks the case node
 * and clicks a menu item. It then answers the AWT file dialog by setting its directory and file
 * and hiding it, and compares file bytes or the first line of the message shown. Files picked in
 * the dialog live in the project folder under the server address.
 */
package norbero.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import norbero.TestApp;
import norbero.client.ConfigLoader;
import norbero.client.ExcelTable;

import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.MenuSelectionManager;
import javax.swing.tree.TreePath;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.Test;

public class ExcelMenuTest {
	static final String[] HEAD = { "测试案例标识", "案例行号", "S1.name", "S1.amount" };
	/**
	 * The time suffix gives each run its own project name.
	 */
	static final String PN = "excel" + System.currentTimeMillis(), TC = "case1";
	static ProjectTreePanel panel;
	static File xls, tmp;

	@BeforeClass
	public static void makeCase() throws Exception {
		TestApp.frame();
		panel = ProjectTreePanel.getInstance();
		String dir = ConfigLoader.serverAddress + File.separator + PN;
		(tmp = new File(dir).getAbsoluteFile()).mkdir(); // 选的文件也放这里
		TestApp.onEdt(new Runnable() {
			public void run() {
				panel.createProject(PN, dir, "127.0.0.1", 2323); // 如 ProjectDialog 所做
				panel.createTestcase(PN, TC, null); // 新建案例
			}
		});
		// The case's data file, which export copies out of and import replaces.
		xls = new File(panel.getProjectPath(PN), "testcases" + File.separator + TC + ".xls");
	}

	static byte[] sheet(File f, String[] head, String... keys) throws Exception {
		HSSFWorkbook wb = new HSSFWorkbook();
		wb.createSheet("testcase");
		// Row 0 holds head; each later row r has keys[r-1] in the first column and "v" + r
		// elsewhere, so keys default_value and k1 give rows default_value,v1,v1,v1 and
		// k1,v2,v2,v2.
		for (int r = 0; r <= keys.length; r++) {
			HSSFRow row = wb.getSheetAt(0).createRow(r);
			for (int c = 0; c < head.length; c++) {
				HSSFCell cell = row.createCell((short) c);
				// UTF-16 cell encoding so the Chinese headers are kept intact in the HSSF file.
				cell.setEncoding(HSSFCell.ENCODING_UTF_16);
				cell.setCellValue(r == 0 ? head[c] : c == 0 ? keys[r - 1] : "v" + r);
			}
		}
		FileOutputStream out = new FileOutputStream(f);
		wb.write(out);
		out.close();
		// Returns the written bytes so tests can compare copies byte for byte.
		return Files.readAllBytes(f.toPath());
	}

	/** 右键点案例，点菜单项，答文件对话框，返回提示框的文字 */
	static String menu(String label, File file, boolean message) throws Exception {
		JTree tree = (JTree) ((JScrollPane) panel.getComponent(0)).getViewport().getView();
		TestApp.onEdt(new Runnable() {
			public void run() {
				TreePath p = new TreePath(panel.findTestcase(panel.findProject(PN), TC).getPath());
				tree.makeVisible(p);
				// A right-button press flagged as a popup trigger, just inside the node's bounds,
				// opens the tree's context menu while still on the event thread.
				tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK,
						tree.getPathBounds(p).x + 5, tree.getPathBounds(p).y + 5, 1, true, MouseEvent.BUTTON3));
			}
		});
		// The open popup is the first element of the menu selection path.
		JPopupMenu popup = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
		String items = "";
		for (Component c : popup.getComponents()) items += ((JMenuItem) c).getText() + " ";
		assertEquals("导出模板 导入数据 设置执行实例 ", items);
		// Clearing the selection closes the popup before the item's click is posted.
		MenuSelectionManager.defaultManager().clearSelectedPath();
		javax.swing.SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Posted because the command opens a modal file dialog that would block the test
				// thread.
				TestApp.findButton(popup, label).doClick();
			}
		});
		if (file != null) {
			FileDialog fd = (FileDialog) showing(FileDialog.class);
			Thread.sleep(300); // 等GTK对话框
			fd.setDirectory(file.getParent());
			fd.setFile(file.getName());
			// Hiding the file dialog ends its modal show with the file set above, as if the user
			// had accepted it.
			fd.setVisible(false);
		}
		if (!message) return null;
		// Waits until the message dialog has been answered and keeps only the first line of its
		// text.
		TestApp.answerDialog(null).join();
		return TestApp.dialogText.split("\n")[0];
	}

	static Window showing(Class type) throws Exception {
		for (int i = 0; i < 200; i++, Thread.sleep(50))
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing()) return w;
		throw new AssertionError(type);
	}

	static byte[] read(File f, int size) throws Exception { // cmd.exe 异步复制
		// Polls up to 5 s until the file reaches the expected size, then reads all of it.
		for (int i = 0; i < 100 && f.length() != size; i++) Thread.sleep(50);
		return Files.readAllBytes(f.toPath());
	}

	@Test
	public void exportTemplate() throws Exception {
		byte[] data = sheet(xls, HEAD, "default_value");
		File out = new File(tmp, "out.xls");
		menu("导出模板", out, false);
		assertArrayEquals(data, read(out, data.length));
		menu("导出模板", out = new File(tmp, "out put.xls"), false); // 路径带空格
		assertArrayEquals(data, read(out, data.length));
		new File(tmp, "notes.txt").createNewFile();
		// A target that is not an xls file must be refused with the not-an-Excel-file message.
		assertEquals("保存文件错误：不是Excel文件！", menu("导出模板", new File(tmp, "notes.txt"), true));
	}

	@Test
	public void importData() throws Exception {
		sheet(xls, HEAD, "default_value");
		byte[] data = sheet(new File(tmp, "in.xls"), HEAD, "default_value", "k1", "k2");
		assertEquals("导入数据成功！", menu("导入数据", new File(tmp, "in.xls"), true));
		assertArrayEquals(data, read(xls, data.length));
		data = sheet(new File(tmp, "in put.xls"), HEAD, "default_value", "k3"); // 路径带空格
		assertEquals("导入数据成功！", menu("导入数据", new File(tmp, "in put.xls"), true));
		assertArrayEquals(data, Files.readAllBytes(xls.toPath())); // 提示成功时已复制完
	}

	@Test
	public void importRefusesOtherHeader() throws Exception {
		byte[] data = sheet(xls, HEAD, "default_value");
		sheet(new File(tmp, "other.xls"), new String[] { HEAD[0], HEAD[1], HEAD[2], "S1.amt" }, "k1");
		// The header differs only in the last column, S1.amt against S1.amount; import must refuse
		// it and leave the case file unchanged.
		assertEquals("导入的数据格式错误，请修改后再导入！", menu("导入数据", new File(tmp, "other.xls"), true));
		assertArrayEquals(data, read(xls, data.length));
	}

	@Test
	public void instanceSetup() throws Exception {
		sheet(xls, HEAD, "default_value", "k1", "k2");
		// No file dialog and no message here: the command shows an option pane holding a combo
		// box.
		menu("设置执行实例", null, false);
		JOptionPane pane = (JOptionPane) ((JDialog) showing(JDialog.class)).getContentPane().getComponent(0);
		JComboBox cb = (JComboBox) pane.getMessage();
		String keys = "";
		for (int i = 0; i < cb.getItemCount(); i++) keys += cb.getItemAt(i) + " ";
		// Keys are listed from the last row up: k2, k1, default_value.
		assertEquals("k2 k1 default_value ", keys);
		TestApp.onEdt(new Runnable() {
			public void run() {
				cb.setSelectedItem("k1");
				pane.setValue(JOptionPane.OK_OPTION); // 确定
			}
		});
		TestApp.onEdt(new Thread()); // 等菜单的处理做完
		// The chosen key becomes the case's description.
		assertEquals("k1", panel.getTestcaseDescription(PN, TC));
	}

	@Test
	public void rowsOfAKeyEndAtTheLast() throws Exception {
		File f = new File(tmp, "rows.xls");
		sheet(f, HEAD, "k1", "k1");
		ExcelTable t = new ExcelTable(f.getPath(), 3);
		assertTrue(t.open() && t.loadRows("k1"));
		// Counting starts at 1 for the row loadRows lands on, and each nextRow adds one, so two k1
		// rows give 2.
		int rows = 1;
		while (t.nextRow()) rows++;
		assertEquals(2, rows);
	}
}
