/*
 * UI tests of the case editor and recorder, run in name order against one shared window and one
 * project. The tests load case c1, record screens from a local fake host, define a field and a
 * grid, cut and paste screens, and set field defaults. They then save and reload the Excel, XML
 * and script files, record a session from a stub teller host, and drive editing dialogs. Later
 * tests depend on state left by earlier ones, such as the loaded case, its screen order and the
 * stored field name.
 */
package norbero.casedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import norbero.TestApp;
import norbero.a.attr.ColumnAttrDialog;
import norbero.a.attr.PropertyEditDialog;
import norbero.client.CheckResult;
import norbero.client.ConfigLoader;
import norbero.client.DottedName;
import norbero.client.ExpressionTemplate;
import norbero.client.FieldDef;
import norbero.client.Grid;
import norbero.client.Screen;
import norbero.client.SwitchDef;
import norbero.m.worker.ConfirmStep;
import norbero.m.worker.FlowNode;
import norbero.testcase.TestCase;
import norbero.operand.dialog.OperandEditDialog;
import norbero.operand.dialog.OperationDialog;
import norbero.project2.batch.TestBatch;
import norbero.table.editor.CheckResultCellEditor;
import norbero.table.editor.IntegerCellEditor;
import norbero.testcase.TestCase2;
import norbero.ui.AppContext;
import norbero.ui.CaseTreePanel;
import norbero.ui.FieldEditor;
import norbero.ui.ProjectTreePanel;
import norbero.ui.ScriptArea;
import norbero.ui.StatusBar;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.JTree;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.tree.TreePath;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.BeforeClass;
import org.xml.sax.InputSource;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * 编辑器和记录器：加载、录制、录屏、定义字段和表格、剪切粘贴屏幕、栏位编辑器、保存后重读
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CaseEditorTest {
	/**
	 * A time-based name gives each run a new project folder.
	 */
	static final String P = "edit" + System.currentTimeMillis();
	static AppContext frame;
	static TestCaseEditor editor;
	static String field;

	@BeforeClass
	public static void setUp() throws Exception {
		frame = TestApp.frame();
		editor = TestCaseEditor.getInstance();
		final ProjectTreePanel panel = ProjectTreePanel.getInstance();
		final String dir = ConfigLoader.serverAddress + File.separator + P;
		new File(dir).mkdir();
		TestApp.onEdt(new Runnable() {
			public void run() {
				panel.createProject(P, dir, "127.0.0.1", 23);
				panel.createTestcase(P, "c1", null);
				// The project tree is the view of the panel's first child, a JScrollPane.
				JTree tree = (JTree) ((JScrollPane) panel.getComponent(0)).getViewport().getView();
				tree.setSelectionPath(new TreePath(panel.findTestcase(panel.findProject(P), "c1").getPath()));
			}
		});
	}

	static JTree caseTree() {
		return (JTree) ((JScrollPane) CaseTreePanel.getInstance().getComponent(0)).getViewport().getView();
	}

	/**
	 * Sends a command to the main window on the event thread and waits until it is handled.
	 */
	static void command(final String cmd) throws Exception {
		TestApp.onEdt(new Runnable() {
			public void run() {
				frame.actionPerformed(new ActionEvent(frame, 0, cmd));
			}
		});
	}

	@Test
	public void a_loadOpensSelectedCase() throws Exception {
		// Clearing both flags first keeps load from asking whether to save.
		editor.clearModified();
		ScriptArea.getInstance().setModified(false);
		command("load");
		assertEquals("c1", editor.getTestCase().getName());
		assertTrue(ScreenController.getInstance().getTestCase() == editor.getTestCase());
		assertEquals("c1", caseTree().getModel().getRoot().toString());
	}

	@Test
	public void a_recordNeedsAConnection() throws Exception {
		// Started before the command so it is already polling when the message appears; null
		// closes the dialog instead of clicking a button.
		Thread dialog = TestApp.answerDialog(null);
		command("start_record");
		dialog.join();
		assertTrue(TestApp.dialogText.contains("请先连接主机！"));
	}

	@Test
	public void b_recordAndCaptureScreens() throws Exception {
		// Port 0 picks any free port, and the backlog of 1 on loopback is enough for the single
		// recorder connection.
		final ServerSocket host = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		new Thread() {
			public void run() {
				try {
					Socket s = host.accept();
					OutputStream out = s.getOutputStream();
					InputStream in = s.getInputStream();
					String[] labels = { "柜员号:", "金  额:", "交易码:" };
					int n = 0;
					// The fake host sends the first screen, then echoes each byte. On each of the
					// first two carriage returns it sends the next label's screen instead of the
					// echo: n goes 0→1 for the amount screen, then 1→2 for the transaction-code
					// screen, and after that every byte is echoed.
					out.write(screen(labels[0]));
					for (int b; (b = in.read()) >= 0;) {
						// 255 is the telnet IAC byte; it and the two bytes after it (command and
						// option) are dropped.
						if (b == 255) { in.read(); in.read(); continue; }	// telnet 协商
						out.write(b == '\r' && n < 2 ? screen(labels[++n]) : new byte[] { (byte) b });
					}
				} catch (Exception e) {
				}
			}
		}.start();
		ScreenController recorder = ScreenController.getInstance();
		recorder.connect("127.0.0.1", host.getLocalPort());
		// Gives the connection and the first screen time to arrive before recording starts.
		Thread.sleep(1500);
		command("start_record");
		type(recorder.getViewComponent(), "1\n");
		type(recorder.getViewComponent(), "2\n");
		command("end_record");
		// The two typed lines are expected to give two screens; the screen command then adds a
		// third.
		assertEquals(2, editor.getTestCase().getScreenCount());
		assertEquals(2, caseTree().getModel().getChildCount(caseTree().getModel().getRoot()));
		assertTrue(ScriptArea.getInstance().getText().contains("// screen 屏幕_2"));
		command("screen");
		assertEquals(3, editor.getTestCase().getScreenCount());
		recorder.getTelnet().disconnect();
	}

	static byte[] screen(String label) throws Exception {
		// ANSI sequences: clear the screen, move to row 3 column 1, write the label and an
		// underlined run of eight blanks, reset attributes, and leave the cursor at row 3 column
		// 8. The bytes are GBK-encoded.
		return ("\033[2J\033[3;1H" + label + "\033[4m        \033[0m\033[3;8H").getBytes("GBK");
	}

	/**
	 * Calls the view's key listeners directly, pressed then typed for each character, with newline
	 * mapped to VK_ENTER. The sleeps leave time for the host's reply after each key and after the
	 * last one.
	 */
	static void type(Component view, String keys) throws Exception {
		for (char c : keys.toCharArray()) {
			int code = c == '\n' ? KeyEvent.VK_ENTER : KeyEvent.getExtendedKeyCodeForChar(c);
			for (KeyListener l : view.getKeyListeners()) {
				l.keyPressed(new KeyEvent(view, KeyEvent.KEY_PRESSED, 0, 0, code, c));
				l.keyTyped(new KeyEvent(view, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
			}
			Thread.sleep(300);
		}
		Thread.sleep(700);
	}

	@Test
	public void c_defineFieldAndGrid() throws Exception {
		TestApp.onEdt(new Runnable() {
			public void run() {
				editor.selectRow(0);
				// Selects row 10, columns 2 to 7, on the first screen before definefield.
				editor.selectRange(10, 2, 10, 7, TestCaseEditor.MODE_CELL);
				editor.actionPerformed(new ActionEvent(editor, 0, "definefield"));
				BoardPanel board = (BoardPanel) editor.getViewComponent();
				// Each coordinate is 2 plus a cell index times 8 or 16 plus half a cell: the press
				// is at index 5 across and 12 down, the drag at 20 and 14. The test expects the
				// grid key 12*100+5 = 1205, built from the press cell.
				board.onMousePressed(new MouseEvent(board, 0, 0, 0, 2 + 8 * 5 + 4, 2 + 16 * 12 + 8, 1, false));
				board.onMouseDragged(new MouseEvent(board, 0, 0, 0, 2 + 8 * 20 + 4, 2 + 16 * 14 + 8, 1, false));
				editor.actionPerformed(new ActionEvent(editor, 0, "definegrid"));
			}
		});
		Screen s = editor.getTestCase().getScreen(0);
		// The field name is kept in a static field for the later tests.
		field = s.findFieldAt(10, 3).getName();
		Grid g = (Grid) s.getItems().get(2);
		assertEquals(12 * 100 + 5, g.getCellKey());
		// The status bar is expected to show the screen name with position 1 of 3.
		assertTrue(TestApp.collectText(StatusBar.getInstance()).contains("屏幕_1 1 / 3"));
	}

	@Test
	public void d_cutAndPasteScreen() throws Exception {
		final JTree tree = caseTree();
		TestApp.onEdt(new Runnable() {
			public void run() {
				// Row 0 is the tree root, so row 3 is the third screen and row 1 the first. After
				// the cut and paste the order becomes 屏幕_3, 屏幕_1, 屏幕_2, with the count still 3.
				tree.setSelectionRow(3);
				frame.actionPerformed(new ActionEvent(frame, 0, "cut"));
				tree.setSelectionRow(1);
				frame.actionPerformed(new ActionEvent(frame, 0, "paste"));
			}
		});
		assertEquals("屏幕_3", editor.getTestCase().getScreenName(0));
		assertEquals(3, editor.getTestCase().getScreenCount());
	}

	@Test
	public void e_fieldEditorSetsDefault() throws Exception {
		// In this table column 0 holds the field name and column 1 its default value.
		final JTable table = (JTable) ((JScrollPane) FieldEditor.getInstance().getComponent(0)).getViewport().getView();
		final String[] values = { "pw12[mccard:6222000011112222][ENTER]", "20021234567", "2002" };
		for (final String value : values) {
			TestApp.onEdt(new Runnable() {
				public void run() {
					FieldEditor.getInstance().reload();
					for (int i = 0; i < table.getRowCount(); i++) {
						if (field.equals(table.getValueAt(i, 0)))
							table.setValueAt(value, i, 1);
					}
				}
			});
			// Screen 1 is 屏幕_1 after the paste, the screen where the field was defined.
			FieldDef f = editor.getTestCase().getScreen(1).findFieldByName(field);
			// A value without '[' is expected to be cut to the field length; one with '[' is kept
			// whole. The last value, "2002", is the one f_saveAndReload reads back.
			assertEquals(value.indexOf('[') < 0 ? value.substring(0, Math.min(value.length(), f.getLength())) : value, f.getDefaultValue());
		}
	}

	@Test
	public void f_saveAndReload() throws Exception {
		// Adds two grid columns and records them in the Excel layout, then adds an exit switch
		// with one confirm step and F2 as its keys, so that save writes all of them.
		TestCase2 tc = editor.getTestCase();
		Screen s = tc.getScreen(1);
		Grid g = (Grid) s.getItems().get(2);
		g.addColumn(new FieldDef("amt"));
		g.addColumn(new FieldDef("memo"));
		tc.insertExcelGrid(s, g, g.getSid());
		SwitchDef sw = new SwitchDef(Screen.SWITCH_EXIT);
		sw.addConfirm(new ConfirmStep(2, 0, "金  额"));
		sw.setKeys(ExpressionTemplate.parse("[F2]"));
		s.putSwitch(sw);
		command("save");
		String dir = tc.getDirectory() + File.separator + "testcases" + File.separator;
		HSSFWorkbook wb = new HSSFWorkbook(new FileInputStream(dir + "c1.xls"));
		assertEquals("测试案例标识|案例行号|屏幕_1.柜员号|屏幕_1." + field + "|屏幕_1.grid.amt|屏幕_1.grid.memo|屏幕_2.金额|",
				cells(wb.getSheetAt(0).getRow(0)));
		// Row 0 is the header and row 1 the defaults, so the data goes in row 2; its seven cells
		// d0 to d6 line up with the seven header columns.
		HSSFRow data = wb.getSheetAt(0).createRow(2);	// 一行测试数据
		for (short i = 0; i < 7; i++)
			data.createCell(i).setCellValue("d" + i);
		FileOutputStream out = new FileOutputStream(dir + "c1.xls");
		wb.write(out);
		out.close();
		// memo is removed from both the Excel layout and the grid, so after saving its cell d5 is
		// expected to drop out of the data row.
		tc.removeExcelColumn("屏幕_1.grid.memo");
		g.getColumns().remove(1);
		command("save");
		// A fresh TestCase2 reads the files back from disk, so the checks test what was stored
		// rather than the objects in memory.
		TestCase2 back = new TestCase2(tc.getDirectory(), "c1");
		assertTrue(back.load());
		Screen s2 = back.getScreen(1);
		assertEquals("2002", s2.findFieldByName(field).getDefaultValue());
		assertEquals("amt", ((FieldDef) ((Grid) s2.getItems().get(2)).getColumns().get(0)).getName());
		assertEquals("[F2]", s2.findSwitch(Screen.SWITCH_EXIT).getKeys().toString());
		assertEquals("金  额", s2.findSwitch(Screen.SWITCH_EXIT).getConfirm(0).getText());
		assertTrue(new File(dir + "c1.bsh").exists() && new File(dir + "c1.csv").exists());
		wb = new HSSFWorkbook(new FileInputStream(dir + "c1.xls"));
		assertEquals("测试案例标识|案例行号|屏幕_1.柜员号|屏幕_1." + field + "|屏幕_1.grid.amt|屏幕_2.金额|",
				cells(wb.getSheetAt(0).getRow(0)));
		// The default row carries the field's "2002" left by the field-editor test.
		assertEquals("default_value|1||2002|||", cells(wb.getSheetAt(0).getRow(1)));
		assertEquals("d0|d1|d2|d3|d4|d6|", cells(wb.getSheetAt(0).getRow(2)));
	}

	@Test
	public void f_scriptLongerThan20kLoadsWhole() throws Exception {
		TestCase2 tc = editor.getTestCase();
		String script = "";
		for (int i = 0; i < 1000; i++) script += "tarTest.log(\"line " + i + "\");\n";
		FileOutputStream out = new FileOutputStream(tc.getDirectory() + File.separator + "testcases" + File.separator + "c1.bsh");
		// The script is pure ASCII, so the platform default charset gives the same bytes.
		out.write(script.getBytes());
		out.close();
		editor.clearModified();
		ScriptArea.getInstance().setModified(false);
		command("load");
		assertEquals(script, ScriptArea.getInstance().getText());
	}

	@Test
	public void g_recordSignOnAndDepositFromTheTellerHost() throws Exception {
		// Opens and closes a socket only to learn a free port for the stub host.
		ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int port = free.getLocalPort();
		free.close();
		// Runs the stub host from its source file with the running JVM's java, on a path relative
		// to the working directory.
		Process host = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"../../stubs/TellerHost.java", "" + port).redirectErrorStream(true).start();
		// Blocks until the stub prints its first line, so the connect below does not come too
		// early.
		new BufferedReader(new InputStreamReader(host.getInputStream(), "GBK")).readLine();	// TellerHost listening on ...
		final ProjectTreePanel panel = ProjectTreePanel.getInstance();
		TestApp.onEdt(new Runnable() {
			public void run() {
				panel.createTestcase(P, "dep", null);
				JTree tree = (JTree) ((JScrollPane) panel.getComponent(0)).getViewport().getView();
				tree.setSelectionPath(new TreePath(panel.findTestcase(panel.findProject(P), "dep").getPath()));
			}
		});
		editor.clearModified();
		ScriptArea.getInstance().setModified(false);
		command("load");
		new File("mccard.bin").delete();	// 读卡器里没有卡：手工输入账号
		ScreenController recorder = ScreenController.getInstance();
		recorder.connect("127.0.0.1", port);
		// Waits up to 50 × 100 ms for the cursor to reach row 7.
		for (int i = 0; i < 50 && recorder.getCursorRow() != 7; i++) Thread.sleep(100);	// 柜员签到
		command("start_record");
		// Teller id, password, account number and amount, each followed by Enter.
		type(recorder.getViewComponent(), "T001\npw12\n6222000011113333\n100.50\n");
		command("end_record");
		recorder.getTelnet().disconnect();
		host.destroy();
		TestCase2 tc = editor.getTestCase();
		assertEquals(2, tc.getScreenCount());
		String[][] fields = { { "柜员号", "8", "T001" }, { "密码", "8", "****" }, { "账号", "20", "6222000011113333" }, { "金额", "12", "100.50" } };
		for (int i = 0; i < fields.length; i++) {
			// i/2 places fields 0 and 1 on screen 0 and fields 2 and 3 on screen 1; the password
			// is expected to be stored masked as "****".
			FieldDef f = tc.getScreen(i / 2).findFieldByName(fields[i][0]);
			assertEquals(fields[i][0], Integer.parseInt(fields[i][1]), f.getLength());
			assertEquals(fields[i][2], f.getDefaultValue());
			assertTrue(ScriptArea.getInstance().getText().contains("tarTest.inputField(\"" + fields[i][0] + "\",true);"));
		}
	}

	@Test
	public void h_dragScreenOntoItselfOrRoot() throws Exception {
		TestCase2 tc = editor.getTestCase();
		String first = tc.getScreenName(0), last = tc.getScreenName(1);
		// With row 0 as the root, row 2 is the second screen of the dep case recorded in the
		// previous test.
		dragScreen(2, 2);	// 放在自身上：不动
		assertEquals(first + last, tc.getScreenName(0) + tc.getScreenName(1));
		dragScreen(2, 0);	// 放在根节点上：移到最前
		assertEquals(last + first, tc.getScreenName(0) + tc.getScreenName(1));
		assertEquals(2, tc.getScreenCount());
	}

	static void dragScreen(final int from, final int to) throws Exception {
		TestApp.onEdt(new Runnable() {
			public void run() {
				CaseTreePanel panel = CaseTreePanel.getInstance();
				java.awt.Rectangle a = caseTree().getRowBounds(from), b = caseTree().getRowBounds(to);
				// Presses, drags and releases 5 pixels inside the row bounds, driving the panel's
				// mouse handlers directly.
				panel.mousePressed(new MouseEvent(caseTree(), MouseEvent.MOUSE_PRESSED, 0, 0, a.x + 5, a.y + 5, 1, false));
				panel.mouseDragged(new MouseEvent(caseTree(), MouseEvent.MOUSE_DRAGGED, 0, 0, b.x + 5, b.y + 5, 0, false));
				panel.mouseReleased(new MouseEvent(caseTree(), MouseEvent.MOUSE_RELEASED, 0, 0, b.x + 5, b.y + 5, 0, false));
			}
		});
	}

	@Test
	public void h_cellEditorsStartFromTheirCell() throws Exception {
		CheckResultCellEditor check = new CheckResultCellEditor();
		CheckResult a = new CheckResult(1), b = new CheckResult(-1);
		// The same editor gets a and then b; a is expected to keep its positive label afterwards.
		check.getTableCellEditorComponent(null, a, true, 0, 1);
		check.getTableCellEditorComponent(null, b, true, 1, 1);
		assertEquals(CheckResult.POSITIVE_LABEL, a.getLabel());
		IntegerCellEditor number = new IntegerCellEditor();
		JTextField text = (JTextField) number.getTableCellEditorComponent(null, new Integer(5), true, 0, 1);
		assertEquals(new Integer(5), number.getCellEditorValue());
		final boolean[] stopped = { false };
		number.addCellEditorListener(new CellEditorListener() {
			public void editingStopped(ChangeEvent e) { stopped[0] = true; }
			public void editingCanceled(ChangeEvent e) { }
		});
		text.setText("abc");
		text.postActionEvent();
		// Non-numeric text committed with Enter is expected not to stop editing.
		assertTrue(!stopped[0]);
	}

	@Test
	public void i_pastedScreensAreCopies() throws Exception {
		TestApp.onEdt(new Runnable() {
			public void run() {
				Vector v = new Vector();
				v.add(editor.getTestCase().getScreen(0).clone());
				// One clone on the clipboard, pasted twice after row 0; the two screens must be
				// distinct objects.
				editor.setClipboard(v);
				editor.selectRow(0);
				editor.pasteRow();
				editor.pasteRow();
			}
		});
		assertTrue(editor.getTestCase().getScreen(0) != editor.getTestCase().getScreen(1));
	}

	@Test
	public void j_gridColumnDialog() throws Exception {
		final Grid g = new Grid("g");
		for (int i = 0; i < 31; i++)
			g.addColumn(new FieldDef("c" + i));
		TestApp.onEdt(new Runnable() {
			public void run() {
				ColumnAttrDialog d = new ColumnAttrDialog(frame, g);
				JTable t = table(d.getContentPane());
				t.changeSelection(1, 0, false, false);
				TestApp.findButton(d, "右移").doClick();
				t = table(d.getContentPane());
				assertEquals("c1", t.getColumnName(0));
				assertEquals(1, t.getSelectedColumn());	// 选中随列右移，在看得见的表上
				d.dispose();
			}
		});
	}

	@Test
	public void j_propertyDialogDeleteButton() throws Exception {
		final PropertyEditDialog d = new PropertyEditDialog(frame, "属性", new FieldDef("f"));
		// Shown with invokeLater because setVisible on a modal dialog would block this thread; the
		// loop then waits up to 100 × 50 ms for it to appear.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				d.setVisible(true);
			}
		});
		for (int i = 0; i < 100 && !d.isShowing(); i++) Thread.sleep(50);
		TestApp.onEdt(new Runnable() {
			public void run() {
				TestApp.findButton(d, "删除字段").doClick();
			}
		});
		boolean open = d.isShowing();
		d.dispose();
		// The delete button is expected to both close the dialog and set its deleted flag.
		assertTrue(!open && d.deleted);
	}

	@Test
	public void k_operandDialogs() throws Exception {
		// A separate case, "o", gets a clone of the editor's first screen, so its fields and grid
		// can be edited without touching the loaded case.
		final TestCase2 tc = new TestCase2(editor.getTestCase().getDirectory(), "o");
		final Screen s = (Screen) editor.getTestCase().getScreen(0).clone();	// 字段和表格
		tc.insertScreen(0, s);
		final javax.swing.JDialog owner = new javax.swing.JDialog(frame);
		final DottedName[] back = { null };
		TestApp.onEdt(new Runnable() {
			public void run() {
				// The listener keeps the operand the dialog holds when it fires.
				final OperandEditDialog d = new OperandEditDialog(owner, new java.awt.event.ActionListener() {
					public void actionPerformed(ActionEvent e) {
						back[0] = ((OperandEditDialog) e.getSource()).getOperand();
					}
				}, tc);
				d.reloadScreens();
				d.setOperand(new DottedName(s.getName() + "." + field));
				((JTextField) TestApp.findButton(d, "清除描述").getParent().getComponent(1)).setText("我的描述");
				TestApp.findButton(d, "确认").doClick();
				// Every field is set to type 4 before the screens are loaded again.
				for (Object o : s.getItems())
					if (o instanceof FieldDef) ((FieldDef) o).setDataType(4);
				d.reloadScreens();	// 屏幕只有表格和类型4的字段
				TestBatch b = new TestBatch(tc.getDirectory(), "b");
				OperationDialog op = new OperationDialog(frame, "案例批校验条件", b);
				// Adding one empty row and confirming is expected to leave exactly one verify
				// condition on the batch.
				TestApp.findButton(op, "添加").doClick();	// 空行
				TestApp.findButton(op, "确认").doClick();
				assertEquals(1, b.getVerifyZone().getVerifyCount());
			}
		});
		assertEquals("我的描述", back[0].getEffectiveAlias());
	}

	static JTable table(java.awt.Container c) {
		for (Component x : c.getComponents()) {
			// Searches depth first and returns the first JTable found, or null.
			JTable t = x instanceof JTable ? (JTable) x : x instanceof java.awt.Container ? table((java.awt.Container) x) : null;
			if (t != null) return t;
		}
		return null;
	}

	static String cells(HSSFRow row) {
		String s = "";
		// Joins each cell's string value up to getLastCellNum, each followed by '|'.
		for (short i = 0; i <= row.getLastCellNum(); i++)
			s += row.getCell(i).getStringCellValue() + "|";
		return s;
	}

	@Test
	public void h_fieldXmlExitScreenCellsAndReferredCases() throws Exception {
		FieldDef f = new FieldDef("f1");
		f.setValue("1-9");
		f.setUnique(true);
		f.setDataType(FieldDef.TYPE_INT); // 整数，缺省值为空
		f.toPropertyTable();
		FieldDef back = new FieldDef();
		assertTrue(back.parseElement(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(f.toXml()))).getDocumentElement()));
		assertEquals("1-9", back.getValue());
		// Entry [12][1] of the parsed field's property table is expected to be TRUE after the
		// round trip.
		assertEquals(Boolean.TRUE, back.toPropertyTable()[12][1]);
		Screen exit = new Screen();
		exit.setType(Screen.SWITCH_EXIT);
		exit.addField(new FieldDef("f2"));
		FlowNode root = new FlowNode(null, 5, 0);
		exit.buildScript(root);
		assertEquals(1, root.getChild(0).getChildCount()); // 退出开关节点带着栏位
		String dir = editor.getTestCase().getDirectory(), tcs = dir + File.separator + "testcases" + File.separator;
		TestCase2 tc = new TestCase2(dir, "c1");
		assertTrue(tc.load());
		for (int i = 0; i < 60; i++)
			tc.getScreen(0).addField(new FieldDef("n" + i));
		tc.checkCells();
		// r1 refers to the existing P.c1 and r2 to a case that does not exist, so only r1 is
		// expected to load.
		referCase(tcs + "r1.xml", P + ".c1");
		referCase(tcs + "r2.xml", P + ".none");
		TestCase2 r = new TestCase2(dir, "r1");
		assertTrue(r.load());
		assertEquals(dir, r.getDirectory());
		assertFalse(new TestCase2(dir, "r2").load());
		TestCase old = new TestCase(tcs + "r1.xml", "r1");
		assertTrue(old.load());
		// The older TestCase loader is expected to keep the XML file path as its directory.
		assertEquals(tcs + "r1.xml", old.getDirectory());
	}

	static void referCase(String path, String refer) throws Exception {
		OutputStream out = new FileOutputStream(path);
		// A test case XML holding only a refer attribute naming project.case.
		out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><testcase refer=\"" + refer + "\"></testcase>").getBytes("UTF-8"));
		out.close();
	}
}
