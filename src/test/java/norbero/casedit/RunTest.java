/*
 * Runs cases, batches and a control flow through the player against a fake host on a loopback
 * socket, which shows one input field and answers a carriage return with a success line. setUp
 * must run first: it starts the host, starts TermInfoImp on a free port, connects the shared
 * runner and writes the case, batch and registry files under the per-run project P. The tests then
 * start runs and wait for the norbero.m.worker threads. They check the info tab text, the bytes
 * the host received, the Status rows in the database and the HTML logs. The static runner,
 * received buffer and P are shared by every test.
 */
package norbero.casedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import norbero.TestApp;
import norbero.client.Config;
import norbero.client.ConfigLoader;
import norbero.grid.PatternMatcher;
import norbero.m.worker.FlowNode;
import norbero.client.Screen;
import norbero.testcase.BatchRunner;
import norbero.outsideinterface.TermInfoImp;
import norbero.testdb.ReportWriter;
import norbero.ui.AppContext;

import java.awt.TextArea;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * 播放器运行案例、批案例、控制流；本地测试主机：一个输入域"柜员号"，回车后显示"交易成功"
 */
public class RunTest {
	/**
	 * The timestamp makes the name unique per run, so directories, the registry entry and database
	 * rows with PrjName P never mix with earlier runs.
	 */
	static final String P = "run" + System.currentTimeMillis();
	static TestRunner runner;
	/**
	 * Host threads append to this while the test thread reads it, hence a StringBuffer; tests
	 * clear it before a run they check.
	 */
	static StringBuffer received = new StringBuffer();

	@BeforeClass
	public static void setUp() throws Exception {
		TestApp.frame();
		runner = TestRunner.getInstance();
		final ServerSocket host = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		new Thread() {
			public void run() {
				try {
					while (true) serve(host.accept());
				} catch (Exception e) {
				}
			}
		}.start();
		// This socket is opened only to learn a free port number; the number is stored before
		// close, and TermInfoImp is then started on it.
		ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		ConfigLoader.port = Integer.toString(free.getLocalPort());	// 脚本的 tarTest 连这个端口
		free.close();
		new TermInfoImp(Integer.parseInt(ConfigLoader.port)).start();
		runner.connect("127.0.0.1", host.getLocalPort());
		// Every case pairs an XML screen with a bsh script of the same name: ok types the default
		// teller and expects the success text, bad waits one second for text the host never shows,
		// slow sends 20 inputs, and reset has no script.
		write(P + "/testcases/ok.xml", caseXml("ok"));
		write(P + "/testcases/ok.bsh", "tarTest.setTimeOut(3);\ntarTest.inputField(\"teller\", true);\ntarTest.checkText(\"交易成功\");\nprint(\"ok done \" + data.get(\"teller\"));\n");
		write(P + "/testcases/bad.xml", caseXml("bad"));
		write(P + "/testcases/bad.bsh", "tarTest.setTimeOut(1);\ntarTest.inputField(\"teller\", true);\ntarTest.checkText(\"不存在的画面\");\n");
		write(P + "/testcases/slow.xml", caseXml("slow"));
		write(P + "/testcases/slow.bsh", "tarTest.setTimeOut(1);\nfor (int i = 0; i < 20; i++) tarTest.input(5, 0, 5, 10, \"x\", false);\nprint(\"slow end\");\n");
		write(P + "/testcases/reset.xml", caseXml("reset"));	// 异常处理案例：等主机的第一个画面
		// b2 runs ok then bad, b4 runs bad first and ok twice, and b1 and b3 hold only ok for the
		// flow test.
		write(P + "/testbatches/b1.xml", batchXml("b1", "ok"));
		write(P + "/testbatches/b2.xml", batchXml("b2", "ok", "bad"));
		write(P + "/testbatches/b3.xml", batchXml("b3", "ok"));
		write(P + "/testbatches/b4.xml", batchXml("b4", "bad", "ok", "ok"));
		// The registry is read from the working directory as GB2312 and the new entry goes just
		// before the closing tag; write keeps GB2312 because the path does not start with P.
		String reg = new String(Files.readAllBytes(Paths.get("projects.xml")), "GB2312");
		write("projects.xml", reg.replace("</projects>", "  <project id=\"" + P + "\" name=\"" + P + "\" url=\"" + P + "\"/>\n</projects>"));
		// Gives the host thread, the terminal info server and the connection time to settle before
		// the first test.
		Thread.sleep(1500);
	}

	/**
	 * Clears the screen, draws the prompt with an underlined six-space field and puts the cursor
	 * at 1-based row 1, column 8, the field's zero-based column 7. Then it echoes each byte, but
	 * answers a carriage return with the success text on row 3. Typing T001 and Enter leaves
	 * "T001\r" in received. Any exception ends the thread silently.
	 */
	static void serve(final Socket s) {
		new Thread() {
			public void run() {
				try {
					OutputStream out = s.getOutputStream();
					out.write("\033[2J\033[1;1H柜员号:\033[4m      \033[0m\033[1;8H".getBytes("GBK"));
					InputStream in = s.getInputStream();
					for (int b; (b = in.read()) >= 0;) {
						// The 255 byte and the two bytes after it are neither recorded nor echoed.
						if (b == 255) { in.read(); in.read(); continue; }	// 跳过 telnet 协商
						received.append((char) b);
						out.write(b == '\r' ? "\033[3;1H交易成功".getBytes("GBK") : new byte[] { (byte) b });
					}
				} catch (Exception e) {
				}
			}
		}.start();
	}

	/**
	 * Only the name differs between cases; the teller field sits at row 0, column 7, length 6, is
	 * confirmed with ENTER and defaults to T001, matching the field the host draws.
	 */
	static String caseXml(String name) {
		return "<testcase name=\"" + name + "\"><screen name=\"s\" rows=\"24\" cols=\"80\"><buffer><chars value=\"B9F1D4B1BAC53A\"/></buffer>\n<field name=\"teller\" sid=\"0\""
			+ " row=\"0\" col=\"7\" length=\"6\" confirmkey=\"[ENTER]\" default=\"T001\" enabled=\"true\"/>\n</screen></testcase>\n";
	}

	/**
	 * One testcaseitem per name in the given order, tcid counting from 0; batchXml("b2", "ok",
	 * "bad") gives tcid 0 for ok and tcid 1 for bad.
	 */
	static String batchXml(String name, String... cases) {
		String xml = "<testbatch name=\"" + name + "\" errormode=\"0\" java_program=\"0\">\n";
		for (int i = 0; i < cases.length; i++)
			xml += "<testcaseitem tcid=\"" + i + "\" tcname=\"" + cases[i] + "\" instancevalue=\"default_value\" errormode=\"0\"/>\n";
		return xml + "</testbatch>\n";
	}

	/**
	 * Paths are relative to ConfigLoader.serverAddress, and missing parent directories are
	 * created.
	 */
	static void write(String path, String text) throws Exception {
		File f = new File(ConfigLoader.serverAddress, path);
		f.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(f);
		// Only XML outside the run's project, such as projects.xml, is written as GB2312;
		// everything under P, XML included, is UTF-8.
		out.write(text.getBytes(path.endsWith(".xml") && !path.startsWith(P) ? "GB2312" : "UTF-8"));
		out.close();
	}

	/**
	 * Script print output and run messages are read from the first tab of the main panel's info
	 * tabs.
	 */
	static String info() {
		return ((TextArea) AppContext.getMainPanel().infoTabs.getComponentAt(0)).getText();
	}

	static String waitInfo(String text) throws Exception {
		// Polls every 100 ms for about 10 s and returns the text whether or not it appeared, so
		// the caller's assertion reports a miss.
		for (int i = 0; i < 100 && info().indexOf(text) < 0; i++) Thread.sleep(100);
		return info();
	}

	/** 等播放器的工作线程(norbero.m.worker)结束 */
	static void waitRun() throws Exception {
		// Joins each live thread whose class is in norbero.m.worker, each for up to 60 s; threads
		// started after this snapshot are not waited for.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().startsWith("norbero.m.worker.")) t.join(60000);
	}

	/**
	 * Connects with the url, user and password of the first database element in config.xml.
	 * Returns the Status of every matching row for project P and the test id, ordered by
	 * BatchSeqNum for testcase and SeqNum otherwise, joined with single spaces. Two ok rows give
	 * "成功 成功", and no rows give "".
	 */
	static String status(String table, String name, String testId) throws Exception {
		Element db = (Element) norbero.util.xml.XmlLoader.parse("config.xml").getElementsByTagName("database").item(0);
		Connection c = DriverManager.getConnection(db.getAttribute("url"), db.getAttribute("user"), db.getAttribute("password"));
		ResultSet rs = c.createStatement().executeQuery("select Status from " + table + " where Name='" + name
			+ "' and PrjName='" + P + "' and TestID='" + testId + "' order by " + (table.equals("testcase") ? "BatchSeqNum" : "SeqNum"));
		String st = "";
		while (rs.next()) st += rs.getString(1) + " ";
		c.close();
		return st.trim();
	}

	@Test
	public void caseRunsItsScriptAgainstTheHost() throws Exception {
		// Cleared so only bytes from this run are searched.
		received.setLength(0);
		runner.runCase(P, "ok", "");
		// The script prints the teller value, which is the field default T001; the host must also
		// have got T001 followed by the carriage return from inputField with true.
		assertTrue(waitInfo("ok done").indexOf("ok done T001") >= 0);
		assertTrue(received.toString().indexOf("T001\r") >= 0);
	}

	@Test
	public void batchRunsEachCasesScriptAndRecordsStatus() throws Exception {
		// The helper thread from TestApp handles the dialog shown when no error-handling case is
		// set; it is joined before waiting for the workers.
		Thread dialog = TestApp.answerDialog(null);	// 没有配置异常处理案例
		runner.runCaseByName(P, "b2");
		dialog.join();
		waitRun();
		assertTrue(info().indexOf("ok done T001") >= 0);
		assertTrue(info().indexOf("不存在的画面") >= 0);
		// Runs outside a flow record under test id 00000, the same id the b4 log path uses.
		assertEquals("成功", status("testcase", "ok", "00000"));
		assertEquals("失败", status("testcase", "bad", "00000"));
	}

	@Test
	public void flowSkipsRowsWhoseDependencyFailedAndWritesLogsAndStatus() throws Exception {
		// The id is t plus the last five digits of the clock, so 123456789 ms gives 123456789 %
		// 100000 = 56789 and "t56789".
		String id = "t" + System.currentTimeMillis() % 100000, flow = P + ".xls";
		HSSFWorkbook wb = new HSSFWorkbook();
		// Column 1 is project.batch and column 2 is the row it depends on. b2 needs row 1, which
		// succeeds, but b2 fails through bad, so b3, which needs row 2, is recorded as 未测试. ok
		// runs in both b1 and b2.
		String[][] rows = { { "", "测试案例名称", "依赖案例1" }, { "1", P + ".b1", "" }, { "2", P + ".b2", "1" }, { "3", P + ".b3", "2" } };
		for (int r = 0; r < rows.length; r++) {
			// Only the first row creates the sheet; the later rows are added to sheet 0.
			HSSFRow row = (r == 0 ? wb.createSheet("flow") : wb.getSheetAt(0)).createRow(r);
			for (int c = 0; c < 3; c++) row.createCell((short) c).setCellValue(rows[r][c]);
		}
		FileOutputStream out = new FileOutputStream(new File(ConfigLoader.serverAddress, flow));
		wb.write(out);
		out.close();
		// The log asserted at the end is read from this per-id directory.
		new File(ConfigLoader.logDir, id).mkdirs();	// 如 ExecuteDialog 所做
		norbero.testdb.ReportWriter.setTestId(id);
		norbero.testdb.ReportWriter.replaceTestFlow(flow);
		Thread dialog = TestApp.answerDialog(null);
		runner.runBatchFile(flow);
		dialog.join();
		waitRun();
		assertEquals("成功", status("testbatch", "b1", id));
		assertEquals("失败", status("testbatch", "b2", id));
		assertEquals("未测试", status("testbatch", "b3", id));
		assertEquals("成功 成功", status("testcase", "ok", id));
		assertEquals("失败", status("testcase", "bad", id));
		String log = new String(Files.readAllBytes(Paths.get(ConfigLoader.logDir, id, P + ".b1.html")), "GBK");
		// b1 holds one case and none of them failed.
		assertTrue(log, log.indexOf("批测试结果:    1 项, 失败项目个数:    0 个") >= 0);
	}

	@Test
	public void batchGoesOnAfterAFailureWithTheErrorCaseAndCountsIt() throws Exception {
		// Setting the BacktoEnv project and name here makes the reset case run after each failure;
		// both are cleared again once the run ends.
		Config.projectName = P;	// profile.xml 的 BacktoEnv
		Config.backtoEnvName = "reset";
		runner.runCaseByName(P, "b4");
		waitRun();
		Config.projectName = Config.backtoEnvName = "";
		String log = new String(Files.readAllBytes(Paths.get(ConfigLoader.logDir, "00000", P + ".b4.html")), "GBK");
		// The batch continues past bad, so all three items count and exactly one fails.
		assertTrue(log, log.indexOf("批测试结果:    3 项, 失败项目个数:    1 个") >= 0);
	}

	@Test
	public void stopEndsALongRun() throws Exception {
		long start = System.currentTimeMillis();
		runner.runCase(P, "slow", "");
		Thread.sleep(1500);
		// Stop is sent through AppContext as the menu would send it, 1.5 s into a script with
		// twenty one-second inputs. The test expects the final print still to appear and the whole
		// run to end within 6 s of the start.
		AppContext.getInstance().actionPerformed(new ActionEvent(runner, 0, "stop"));
		waitRun();
		assertTrue(info().indexOf("slow end") >= 0);
		assertTrue(System.currentTimeMillis() - start < 6000);
	}

	/**
	 * Scans all windows every 100 ms for about 10 s for a showing JDialog with exactly this title;
	 * returns null if none appears.
	 */
	static JDialog showing(String title) throws Exception {
		for (int i = 0; i < 100; i++, Thread.sleep(100))
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) return (JDialog) w;
		return null;
	}

	/**
	 * Runs on the event thread; a null button disposes the dialog instead of pressing one.
	 */
	static void click(final JDialog d, final String button) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (button == null) d.dispose(); else TestApp.findButton(d, button).doClick();
			}
		});
	}

	@Test
	public void flowWithoutExecutionNumberAsksForIt() throws Exception {
		// The helper thread drives the dialogs while the test thread is inside actionPerformed. It
		// confirms the wizard with no number, copies the message text, closes the message and then
		// cancels the wizard. Exceptions are dropped, so a missing dialog shows up as a failed
		// assertion.
		Thread t = new Thread() {
			public void run() {
				try {
					JDialog flow = showing("控制流执行向导");
					click(flow, "确认");
					JDialog message = showing("关于TAR");
					TestApp.dialogText = TestApp.collectText(message.getContentPane());
					click(message, null);
					click(flow, "取消");
				} catch (Exception e) {
				}
			}
		};
		t.start();
		AppContext.getInstance().actionPerformed(new ActionEvent(runner, 0, "executeflow"));
		t.join();
		assertTrue(TestApp.dialogText.indexOf("请先输入编号！") >= 0);
	}

	@Test
	public void resultsKeepQuotedNamesAndTheOldRowWhenTheNewOneFails() throws Exception {
		// The double quotes in these names and values check that they are stored and looked up
		// exactly as given.
		String id = "q" + System.currentTimeMillis() % 100000, name = "b\"1";
		ReportWriter.setTestId(id);
		ReportWriter.replaceTestBatch(name, P, "tar", 1, "a\"b");
		ReportWriter.updateTestBatchStatus(name, P, "tar", true);
		ReportWriter.replaceTestCase(name, P, "v\"1", name, 1, 1, "s", "f");
		ReportWriter.updateTestCaseStatus(name, P, "v\"1", name, false);
		// This remark is 2000 characters long; the test expects the batch row already stored for
		// this id, with status 成功, to stay in place.
		ReportWriter.replaceTestBatch(name, P, "tar", 1, new String(new char[2000]).replace('\0', 'x'));	// 备注太长，插入失败
		// The id goes back to 00000 so later tests write under the default id.
		ReportWriter.setTestId("00000");
		assertEquals("成功", status("testbatch", name, id));
		assertEquals("失败", status("testcase", name, id));
	}

	@Test
	public void wildcardQuestionMarkTakesOneCharacter() {
		// ? takes exactly one character and * any run, so "a" cannot match "*??", which needs two,
		// and "bc" cannot match "*??c", which needs at least three.
		assertTrue(PatternMatcher.matchesWildcard("abc", "a?c") && PatternMatcher.matchesWildcard("abc", "*??"));
		assertFalse(PatternMatcher.matchesWildcard("ab", "ab?"));
		assertFalse(PatternMatcher.matchesWildcard("a", "*??"));
		assertFalse(PatternMatcher.matchesWildcard("bc", "*??c"));
	}

	@Test
	public void progressCountsEachChildsOwnRepeats() {
		FlowNode root = new FlowNode(null, 3, 0), screen = new FlowNode(root, 5, 0), field = new FlowNode(screen, 7, 2);
		root.addChild(screen);
		screen.addChild(field);
		field.setRepeat(true);	// 重复输入的字段执行两次
		// The root's count must include a repeat set on a grandchild, not only on its direct
		// children.
		assertEquals(3, root.countSteps());
	}

	@Test
	public void pipeOutputShowsTheBufferOnceAndEnds() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write("piped once\n".getBytes());
		// The stream already holds one line when it is handed over; after a second the line must
		// appear in the info tab, and the first and last index must be equal, so it appears only
		// once.
		runner.pipeOutput(out);
		Thread.sleep(1000);
		String text = info();
		assertEquals(text.indexOf("piped once"), text.lastIndexOf("piped once"));
		assertTrue(text.indexOf("piped once") >= 0);
	}

	@Test
	public void profileTimeoutsWithoutValueTakeTheirDefaults() throws Exception {
		String server = ConfigLoader.serverAddress;
		write(P + "/profile/profile.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><profile><Env><BacktoEnv project=\"\" name=\"\"/>"
				+ "<DefaultLeaveGrid value=\"[CTRL+F]\"/><timeout1/><timeout2/><timeout3/></Env></profile>");
		// Pointing serverAddress at the profile directory makes loadProfile read the file just
		// written, whose three timeout elements have no value.
		ConfigLoader.serverAddress = new File(server, P + "/profile").getPath();
		try {
			Config.loadProfile();
			// The empty elements must fall back to 15000, 2000 and 50.
			assertEquals(15000 + "/" + 2000 + "/" + 50, Config.connectTimeout + "/" + Config.readTimeout + "/" + Config.writeTimeout);
		} finally {
			ConfigLoader.serverAddress = server;
			// Restores and reloads the real profile even when the assertion fails, so later tests
			// do not run with this profile.
			Config.loadProfile();
		}
	}

	@Test
	public void batchProgramClassLoadsWhole() throws Exception {
		File tb = new File(ConfigLoader.serverAddress, P + "/testbatches");
		// The class file is stored in testbatches under its binary name; loadBatch gets the
		// project directory and that name.
		Files.copy(Screen.class.getResourceAsStream("Screen.class"), new File(tb, "norbero.client.Screen.class").toPath()); // 大于10000字节
		BatchRunner.loadBatch(tb.getParent(), "norbero.client.Screen");
		// batchInstance is private and static, so reflection reads it with a null target to check
		// which class was instantiated.
		java.lang.reflect.Field instance = BatchRunner.class.getDeclaredField("batchInstance");
		instance.setAccessible(true);
		assertEquals("norbero.client.Screen", instance.get(null).getClass().getName());
	}
}
