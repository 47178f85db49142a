/*
 * Exercises project-tree commands end to end through the main window. Each test sends an action
 * command to the frame, waits for the dialog it opens, fills its text fields in order, presses
 * buttons by label and waits for it to close, then checks the working directory and reloads
 * through Project, TestBatch or ProjectRegistry. Helpers post work with SwingUtilities.invokeLater
 * or TestApp.onEdt and poll Window.getWindows in 50 ms steps, so the test thread is not held up by
 * a modal dialog. Names end with N so runs don't collide, and each test removes its project at the
 * end.
 */
package norbero.project;

import static org.junit.Assert.*;

import norbero.TestApp;
import norbero.client.Profile;
import norbero.project2.Project;
import norbero.project2.ProjectRegistry;
import norbero.project2.batch.TestBatch;
import norbero.project2.batch.TestCaseItem;
import norbero.client.DescribedValue;
import norbero.util.uuid.UuidFactory;
import norbero.ui.AppContext;
import norbero.ui.ProjectTreePanel;

import java.awt.*;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.*;
import javax.swing.tree.TreePath;

import org.junit.Before;
import org.junit.Test;

/**
 * 项目树的作业：经主窗口的命令和对话框，在测试运行目录(工作目录)上
 */
public class ProjectTreeTest {
	/**
	 * Last six digits of the clock in milliseconds, so a reading ending in 123456 gives "123456";
	 * one value is shared by all tests in a run.
	 */
	static final String N = "" + System.currentTimeMillis() % 1000000;
	AppContext f;
	ProjectTreePanel tree;

	@Before
	public void setUp() throws Exception {
		f = TestApp.frame();
		tree = ProjectTreePanel.getInstance();
	}

	@Test
	public void newProjectAndNameChecks() throws Exception {
		String p = "项目" + N;
		Dialog d = open("newproject");
		// Confirming with an empty name must keep the dialog open and show the invalid-name
		// message.
		press(d, "确认");
		waitText(d, "项目名称无效");
		// Text fields are filled in component order: name, address, port.
		fill(d, p, "127.0.0.1", "2323");
		press(d, "确认");
		closed(d);
		assertTrue(new File(p, p + ".xml").isFile());
		assertTrue(new File(p, "testcases").isDirectory() && new File(p, "testbatches").isDirectory());
		assertNotNull(tree.findProject(p));
		ProjectRegistry reg = new ProjectRegistry();
		assertTrue(reg.load());
		assertNotNull(reg.findProject(p));
		d = open("newproject");
		// The same name again, with the port left untouched, must be refused because the project
		// already exists.
		fill(d, p, "127.0.0.1", null);
		press(d, "确认");
		waitText(d, "项目名称无效");
		press(d, "取消");
		closed(d);
		// Three entries: the project XML and the two folders, so the refused attempt wrote
		// nothing.
		assertEquals(3, new File(p).list().length);
		remove(p);
	}

	@Test
	public void closeOpenDeleteProject() throws Exception {
		final String p = "开" + N;
		newProject(p);
		select(p, -1, null);
		cmd("closeproject");
		sync();
		assertNull(tree.findProject(p));
		assertTrue(new File(p, p + ".xml").isFile());
		Dialog d = open("openproject");
		final JFileChooser c = all(d, JFileChooser.class).get(0);
		// Selection and approval are posted to the event thread, so the test thread goes on to
		// wait in closed while the dialog is modal.
		SwingUtilities.invokeLater(() -> { c.setSelectedFile(new File(p).getAbsoluteFile()); c.approveSelection(); });
		closed(d);
		assertNotNull(tree.findProject(p));
		select(p, -1, null);
		cmd("delproject");
		// The delete asks for confirmation; null lets any showing dialog match, and YES lets the
		// deletion go ahead.
		answer(null, JOptionPane.YES_OPTION);
		sync();
		assertNull(tree.findProject(p));
		assertFalse(new File(p).exists());
		ProjectRegistry reg = new ProjectRegistry();
		reg.load();
		assertNull(reg.findProject(p));
	}

	@Test
	public void propertyChangesPort() throws Exception {
		String p = "端口" + N;
		newProject(p);
		select(p, -1, null);
		Dialog d = open("projectproperty");
		fill(d, null, null, "2424");
		press(d, "确认");
		closed(d);
		// Reloads from the saved XML, using the node's description as the project directory, so
		// the check does not depend on the tree's in-memory state.
		Project pr = new Project(tree.findProject(p).getDescription(), p);
		assertTrue(pr.load());
		assertEquals(2424, pr.getPort());
		remove(p);
	}

	@Test
	public void renamedProjectLoadsAfterRestart() throws Exception {
		String p = "改" + N, p2 = "改名" + N;
		newProject(p);
		rename(p, -1, null, p2);
		// The reload rebuilds the tree from saved data, so the new name must already be persisted.
		restart();
		assertNotNull(tree.findProject(p2));
		assertTrue(new Project(tree.findProject(p2).getDescription(), p2).load());
		remove(p2);
	}

	@Test
	public void testCasesNewRenameDelete() throws Exception {
		String p = "案" + N;
		newProject(p);
		newChild(p, 0, "c1");
		newChild(p, 0, "c2");
		Dialog d = open("newtestcase");
		fill(d, "c1");
		press(d, "确认");
		// A duplicate name brings a message box over the new-case dialog; answer skips d itself
		// and returns the box's text.
		assertEquals("案例名已经存在或者名称格式错误！", answer(d, 0));
		press(d, "取消");
		closed(d);
		File tc = new File(p, "testcases");
		assertTrue(new File(tc, "c1.xml").isFile() && new File(tc, "c2.xml").isFile());
		rename(p, 0, "c2", "c3");
		assertTrue(new File(tc, "c3.xml").isFile());
		assertFalse(new File(tc, "c2.xml").exists());
		select(p, 0, "c1");
		cmd("deltestcase");
		sync();
		assertFalse(new File(tc, "c1.xml").exists());
		Project pr = new Project(tree.findProject(p).getDescription(), p);
		assertTrue(pr.load());
		// After c1 is deleted and c2 renamed to c3, exactly one case remains.
		assertEquals(1, pr.getTestcaseCount());
		assertNotNull(pr.findTestcase("c3"));
		remove(p);
	}

	@Test
	public void batchNewPropertyRenameDelete() throws Exception {
		String p = "批" + N;
		newProject(p);
		newChild(p, 0, "c1");
		newChild(p, 0, "c2");
		newChild(p, 1, "b1");
		select(p, 1, "b1");
		Dialog d = open("property");
		// Each > moves one case into the batch, giving the two items checked below.
		press(d, ">");
		press(d, ">");
		press(d, "确认");
		// Waits up to 5 s for either the dialog to close or a message box to appear over it; both
		// outcomes are accepted.
		for (int i = 0; i < 100 && d.isShowing() && other(d) == null; i++) Thread.sleep(50);
		if (d.isShowing()) { // 案例还没有数据文件时校验不通过，批已保存
			answer(d, 0);
			press(d, "取消");
			closed(d);
		}
		String dir = tree.findProject(p).getDescription();
		TestBatch b = new TestBatch(dir, "b1");
		assertTrue(b.load());
		assertEquals(2, b.getTestCaseItems().size());
		Project pr = new Project(dir, p);
		// A load and save round trip must keep the batch entry, checked by loading a fresh
		// Project.
		assertTrue(pr.load() && pr.save());
		pr = new Project(dir, p);
		assertTrue(pr.load());
		assertEquals(1, pr.getTestbatchCount());
		rename(p, 1, "b1", "b2");
		// Renaming the batch node renames its file, leaving only b2.xml in the folder.
		assertEquals("[b2.xml]", java.util.Arrays.toString(new File(p, "testbatches").list()));
		restart();
		select(p, 1, "b2");
		// The generic delete command on a batch node removes its file and its entry in the
		// project.
		cmd("delete");
		sync();
		assertEquals(0, new File(p, "testbatches").list().length);
		pr = new Project(dir, p);
		assertTrue(pr.load());
		assertEquals(0, pr.getTestbatchCount());
		remove(p);
	}

	@Test
	public void markupNamesAndOldBatchReload() throws Exception {
		String p = "符" + N;
		newProject(p);
		String dir = tree.findProject(p).getDescription();
		Project pr = new Project(dir, p);
		assertTrue(pr.load());
		// Names and descriptions containing &, <, > and quotes must survive saving and reloading
		// the XML.
		DescribedValue tc = new DescribedValue("a&b<c>");
		tc.setDescription("x\"y");
		pr.addTestcase(tc);
		assertTrue(pr.save());
		pr = new Project(dir, p);
		assertTrue(pr.load());
		assertEquals("x\"y", pr.findTestcase("a&b<c>").getDescription());
		TestBatch b = new TestBatch(dir, "b&1");
		b.addTestCaseItem(new TestCaseItem("c<1>", 1, 0));
		assertTrue(b.save());
		File f = new File(dir, "testbatches" + File.separator + "b&1.xml"); // 旧的批文件没有 java_program
		// With the attribute removed from the saved text, load must fall back to javaProgram being
		// true.
		Files.write(f.toPath(), new String(Files.readAllBytes(f.toPath()), "GB2312").replace(" java_program=\"0\"", "").getBytes("GB2312"));
		b = new TestBatch(dir, "b&1");
		assertTrue(b.load() && b.javaProgram);
		TestCaseItem item = (TestCaseItem) b.getTestCaseItems().get(0);
		assertEquals("c<1>", item.getCaseName());
		// The item's instance value must not come back as the text "null".
		assertNotEquals("null", item.getInstanceValue());
		// Two UUIDs made with the same argument must still differ.
		assertNotEquals(UuidFactory.newUuid(1), UuidFactory.newUuid(1));
		remove(p);
	}

	@Test
	public void batchPropertyKeepsValueAndStaysOnSaveError() throws Exception {
		String p = "批值" + N;
		newProject(p);
		newChild(p, 0, "c1");
		newChild(p, 1, "b1");
		String dir = tree.findProject(p).getDescription();
		TestBatch b = new TestBatch(dir, "b1");
		assertTrue(b.load());
		// The item is written directly with instance v1, so the dialog opens on a value that has
		// no data.
		b.addTestCaseItem(new TestCaseItem("c1", "v1", 0));
		assertTrue(b.save());
		select(p, 1, "b1");
		final Dialog d = open("property");
		TestApp.onEdt(() -> all(d, JTable.class).get(0).changeSelection(0, 3, false, false));	// 选中未编辑
		press(d, "确认");
		assertTrue(answer(d, 0).contains("c1:v1"));	// v1没有数据，校验不通过，批已保存
		b = new TestBatch(dir, "b1");
		assertTrue(b.load());
		assertEquals("v1", ((TestCaseItem) b.getTestCaseItems().get(0)).getInstanceValue());
		// Moving testbatches away makes the next save fail, so confirming again must report the
		// save error.
		assertTrue(new File(p, "testbatches").renameTo(new File(p, "tb")));
		press(d, "确认");
		assertEquals("保存批案例错误，请检查！", answer(d, 0));
		// After the error the dialog must stay open with no further box over it.
		Thread.sleep(500);
		assertNull(other(d));
		assertTrue(d.isShowing());
		press(d, "取消");
		closed(d);
		remove(p);
	}

	@Test
	public void registryRoundTripChineseName() throws Exception {
		String p = "注册" + N;
		// Round trip through the registry of a project whose name and directory contain Chinese
		// characters.
		ProjectRegistry reg = new ProjectRegistry();
		assertTrue(reg.load());
		Profile prof = new Profile();
		prof.setName(p);
		prof.buildDirectory("目录" + N);
		reg.addProject(prof);
		assertTrue(reg.save());
		reg = new ProjectRegistry();
		assertTrue(reg.load());
		// Only the last path segment is compared, so the check passes whether the directory is
		// stored relative or absolute.
		assertEquals(new File("目录" + N).getName(), new File(reg.findProject(p).getDirectory()).getName());
		reg.removeProject(p);
		assertTrue(reg.save());
	}

	/** 如启动时那样重新载入项目树 */
	void restart() throws Exception {
		TestApp.onEdt(() -> { tree.loadProject(); tree.expandRoot(); });
	}

	/**
	 * Creates a project on the local address with port 2323 through the same dialog path the first
	 * test checks.
	 */
	void newProject(String p) throws Exception {
		Dialog d = open("newproject");
		fill(d, p, "127.0.0.1", "2323");
		press(d, "确认");
		closed(d);
	}

	/** 在测试案例(0)或批测试案例(1)文件夹上用工具条"新建" */
	void newChild(String p, int folder, String name) throws Exception {
		// The folder node itself is selected, so the toolbar command adds a child to that folder.
		select(p, folder, null);
		Dialog d = open("add");
		fill(d, name);
		press(d, "确认");
		closed(d);
	}

	void remove(final String p) throws Exception {
		// Per-test cleanup, run on the event thread because it changes the tree.
		TestApp.onEdt(() -> tree.removeProject(p));
	}

	/** 展开并选中节点：folder为-1时是项目本身 */
	ProjectNode select(final String p, final int folder, final String name) throws Exception {
		// One-element array carries the chosen node out of the lambda.
		final ProjectNode[] r = new ProjectNode[1];
		TestApp.onEdt(() -> {
			JTree t = all(tree, JTree.class).get(0);
			// Row 0 is the root; expanding it first makes project nodes reachable before the
			// project's path is expanded.
			t.expandRow(0);
			ProjectNode n = tree.findProject(p);
			t.expandPath(new TreePath(n.getPath()));
			if (folder >= 0) {
				n = (ProjectNode) n.getChildAt(folder);
				t.expandPath(new TreePath(n.getPath()));
				// When name is null or no child matches, r[0] stays null and the folder node is
				// selected instead.
				for (int i = 0; name != null && i < n.getChildCount(); i++)
					if (name.equals(((ProjectNode) n.getChildAt(i)).getName())) r[0] = (ProjectNode) n.getChildAt(i);
			}
			r[0] = r[0] != null ? r[0] : n;
			t.setSelectionPath(new TreePath(r[0].getPath()));
		});
		return r[0];
	}

	/** 在树上三击节点进入编辑，输入新名称后结束编辑 */
	void rename(String p, int folder, String name, final String to) throws Exception {
		final ProjectNode n = select(p, folder, name);
		TestApp.onEdt(() -> {
			JTree t = all(tree, JTree.class).get(0);
			Rectangle r = t.getPathBounds(new TreePath(n.getPath()));
			// One pressed event carrying click count 3, near the right end of the label, starts
			// the tree's editor; its text field then gets the new name.
			t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
					InputEvent.BUTTON1_DOWN_MASK, r.x + r.width - 3, r.y + r.height / 2, 3, false, MouseEvent.BUTTON1));
			all(t, JTextField.class).get(0).setText(to);
		});
		// Commit is posted as a separate event after the editor has started, and sync then waits
		// until the rename has been applied.
		SwingUtilities.invokeLater(() -> all(tree, JTree.class).get(0).stopEditing());
		sync();
	}

	void cmd(final String c) {
		// Posted rather than called directly because the command may open a modal dialog, which
		// would hold the caller until it closes.
		SwingUtilities.invokeLater(() -> f.actionPerformed(new ActionEvent(f, 0, c)));
	}

	/** 等事件线程处理完此前的事件(若其中弹出模态框则在框内返回) */
	static void sync() throws Exception {
		TestApp.onEdt(() -> { });
	}

	Dialog open(String c) throws Exception {
		cmd(c);
		// Polls up to 10 s, 200 steps of 50 ms, for any showing dialog.
		for (int i = 0; i < 200; i++, Thread.sleep(50)) if (other(null) != null) return other(null);
		throw new AssertionError("no dialog for " + c);
	}

	static Dialog other(Window except) {
		for (Window w : Window.getWindows())
			if (w instanceof Dialog && w.isShowing() && w != except) return (Dialog) w;
		return null;
	}

	/** 回答except以外的消息框，返回其文字 */
	static String answer(Window except, final int value) throws Exception {
		// Waits up to 10 s; if no box appears, d is null and the lookup below fails.
		for (int i = 0; i < 200 && other(except) == null; i++) Thread.sleep(50);
		Dialog d = other(except);
		final JOptionPane p = all(d, JOptionPane.class).get(0);
		// Setting the option pane's value closes its dialog; it is posted so the test thread can
		// wait in closed.
		SwingUtilities.invokeLater(() -> p.setValue(value));
		closed(d);
		return String.valueOf(p.getMessage());
	}

	static void fill(final Dialog d, final String... texts) throws Exception {
		TestApp.onEdt(() -> {
			List<JTextField> fs = all(d, JTextField.class);
			// Null entries leave that field as it is, so fill(d, null, null, "2424") changes only
			// the third field.
			for (int i = 0; i < texts.length; i++) if (texts[i] != null) fs.get(i).setText(texts[i]);
		});
	}

	static void press(Dialog d, String text) {
		final AbstractButton b = TestApp.findButton(d, text);
		// The click is posted and not awaited, because the button may open a modal dialog.
		SwingUtilities.invokeLater(() -> b.doClick());
	}

	static void waitText(Dialog d, String text) throws Exception {
		// Up to 5 s, 100 steps of 50 ms, before the assertion decides.
		for (int i = 0; i < 100 && TestApp.collectText(d).indexOf(text) < 0; i++) Thread.sleep(50);
		assertTrue(TestApp.collectText(d).indexOf(text) >= 0);
	}

	static void closed(Window d) throws Exception {
		for (int i = 0; i < 200 && d.isShowing(); i++) Thread.sleep(50);
		assertFalse(d.isShowing());
		// The extra 100 ms lets work that follows the hide finish before the next step.
		Thread.sleep(100);
	}

	static <T> List<T> all(Container c, Class<T> k) {
		List<T> r = new ArrayList<T>();
		for (Component x : c.getComponents()) {
			if (k.isInstance(x)) r.add(k.cast(x));
			// Depth-first in component order, with a matching container listed before the matches
			// inside it.
			if (x instanceof Container) r.addAll(all((Container) x, k));
		}
		return r;
	}
}
