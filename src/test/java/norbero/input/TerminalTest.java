/*
 * Each test binds a loopback server socket that stands in for the host and connects the shared
 * runner, a TelnetClient or a child JVM to it. The test thread then plays the host: send writes
 * raw bytes, read waits for an exact byte count from the player, and assertText polls the runner's
 * screen until the text is drawn. tearDown shuts the runner down and closes the server after every
 * test.
 */
package norbero.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import norbero.TestApp;
import norbero.casedit.TestRunner;
import norbero.client.ExpressionTemplate;
import norbero.magcard.MagCardProtocol;
import norbero.resource.Bundle;
import norbero.ui.AppContext;
import norbero.ui.MainPanel;
import norbero.ui.StatusBar;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * 终端：对着本机端口上的假主机连接、显示、按键、磁卡、打印、密码键盘
 */
public class TerminalTest {
	private ServerSocket server;
	private Socket host;
	private TestRunner runner;

	@Before
	public void setUp() throws Exception {
		TestApp.frame();
		runner = TestRunner.getInstance();
		server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		// accept waits at most 20 s, so a player that never connects fails the test instead of
		// hanging it.
		server.setSoTimeout(20000);
	}

	@After
	public void tearDown() throws Exception {
		runner.shutdown();
		server.close();
	}

	@Test
	public void connectAndDisconnectFromTheMenu() throws Exception {
		final AppContext frame = TestApp.frame();
		final MainPanel panel = AppContext.getMainPanel();
		final String name = "term" + System.nanoTime();
		File registry = new File("projects.xml");
		// The registry is saved here and written back in finally; meanwhile it holds only the
		// test's project, which points at this server's port.
		byte[] old = Files.readAllBytes(registry.toPath());
		new File(name).mkdir();
		File project = new File(name, name + ".xml");
		Files.write(project.toPath(), ("<project name=\"" + name + "\" id=\"" + name + "\" host=\"127.0.0.1\" port=\""
				+ server.getLocalPort() + "\"><testcases/></project>").getBytes());
		Files.write(registry.toPath(), ("<projects><project id=\"" + name + "\" name=\"" + name + "\" url=\"" + name
				+ "\"/></projects>").getBytes());
		try {
			// The steps run on the event thread in the order a user would take them, with the
			// project node selected and tab 1 shown before connect.
			TestApp.onEdt(new Runnable() {
				public void run() {
					panel.getNavigator().loadProject();
					panel.getNavigator().expandRoot();
					panel.getNavigator().selectNodeByName(name);
					panel.selectTab(1); // 编辑器选中时连接播放器
					frame.actionPerformed(new ActionEvent(frame, 0, "connect"));
				}
			});
			accept();
			send("\033[Hready");
			assertText("ready", 0, 0);
			// The status bar's last component must switch its tooltip to the online text.
			assertEquals(Bundle.getString("ie.Online"), onlineTip("ie.Online"));
			TestApp.onEdt(new Runnable() {
				public void run() {
					panel.selectTab(2);
					frame.actionPerformed(new ActionEvent(frame, 0, "disconnect"));
				}
			});
			assertFalse(runner.isConnected());
			// After disconnect, the player writes its own message at row 2, column 0.
			assertText("连接已断开", 2, 0);
			assertEquals(Bundle.getString("ie.Offline"), onlineTip("ie.Offline"));
		} finally {
			Files.write(registry.toPath(), old);
			project.delete();
			new File(name).delete();
			TestApp.onEdt(new Runnable() {
				public void run() {
					panel.getNavigator().loadProject();
				}
			});
		}
	}

	@Test
	public void mainConnectsThePlayerByItself() throws Exception {
		File log = File.createTempFile("main", ".log");
		// Starts norbero.Main in a separate JVM with the same class path and library path and the
		// host address and port as arguments, with its output going to a temporary log.
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "-Djava.library.path=" + System.getProperty("java.library.path"),
				"norbero.Main", "127.0.0.1", "" + server.getLocalPort());
		Process p = pb.redirectErrorStream(true).redirectOutput(log).start();
		try {
			accept();
			// The child counts as connected once it answers this three-byte request with the
			// expected three-byte reply.
			send("\377\375\030");
			assertEquals("\377\373\030", read(3));
		} finally {
			p.destroy();
			log.delete();
		}
	}

	@Test
	public void negotiatesAndDrawsTheHostScreen() throws Exception {
		connect();
		// Negotiation bytes and text arrive in one write; the player must send back exactly 17
		// bytes, including the vt100 terminal name, and still draw XYZ.
		send("\377\373\001\377\375\030\377\372\030\001\377\360\033[HXYZ");
		assertEquals("\377\375\001\377\373\030\377\372\030\000vt100\377\360", read(17));
		assertText("XYZ", 0, 0);
		// Row 5, column 10 from the escape is zero-based row 4, column 9. 账号 takes four GBK bytes,
		// columns 9 to 12, the space takes 13, and AB starts at 14. The "gone" at 1,1 is erased to
		// the line end, leaving four spaces.
		send("\033[2J\033[5;10H\033[4m账号\033[0m \033[7mAB\033[0m\033[1;1Hgone\033[1;1H\033[K\033[24;1Hend");
		assertText("end", 23, 0);
		assertText("    ", 0, 0);
		assertText("账号", 4, 9);
		assertTrue(runner.screen.isUnderline(4, 9) && !runner.screen.isInverse(4, 9));
		assertText("AB", 4, 14);
		assertTrue(runner.screen.isInverse(4, 14));
	}

	@Test
	public void sendsTypedCharactersAndKeys() throws Exception {
		connect();
		send("\033[Hgo");
		assertText("go", 0, 0);
		// The typed newline must reach the host as a carriage return.
		type("a\n\t");
		int[] keys = { KeyEvent.VK_BACK_SPACE, KeyEvent.VK_F1, KeyEvent.VK_F12, KeyEvent.VK_HOME,
				KeyEvent.VK_PAGE_DOWN, KeyEvent.VK_UP, KeyEvent.VK_INSERT };
		for (int i = 0; i < keys.length; i++) {
			runner.keyPressed(new KeyEvent(runner.getView(), KeyEvent.KEY_PRESSED, 0, 0, keys[i], KeyEvent.CHAR_UNDEFINED));
		}
		// One escape sequence per key in the array, in the same order, after the typed a, carriage
		// return and tab.
		String expected = "a\r\t\b\033OP\033[24~\033[1~\033[6~\033[A\033[2~";
		assertEquals(expected, read(expected.length()));
	}

	@Test
	public void cardReaderAnswersWithTheCardOfTheTestStep() throws Exception {
		connect();
		// The test step supplies the card data that both reader answers must carry.
		runner.sendInput(ExpressionTemplate.parse("[mccard:6222021234567890=2512]")); // 测试步骤
		String answer = "\033s6222021234567890=2512?\034";
		// The card command is not drawn, so the next text the host sends lands at row 0, column 0.
		send("\033%B\033]\033%A\033[HX"); // 南天
		assertEquals(answer, read(answer.length()));
		assertText("X", 0, 0);
		send("\033[>\033]\033[<\033[HY"); // 长城
		assertEquals(answer, read(answer.length()));
		assertText("Y", 0, 0);
		// The card reader leaves mccard.bin behind, so it is removed for later tests.
		new File("mccard.bin").delete();
	}

	@Test
	public void printerPortPrintsThePageToPrinterTxt() throws Exception {
		connect();
		// A unique amount means an older printer.txt cannot satisfy the check.
		String amount = "" + System.nanoTime();
		// The text between the two printer switches goes to printer.txt, and Z must land at the
		// top left of the screen.
		send("\033[H\033%A金额: " + amount + "\r\n\033%AZ");
		assertText("Z", 0, 0); // 关闭序列整个跳过
		assertTrue(new String(Files.readAllBytes(new File("printer.txt").toPath())).indexOf("金额: " + amount) >= 0);
	}

	@Test
	public void pinKeypadSendsUpToEightDigitsOnEnter() throws Exception {
		connect();
		// After the keypad switch, typed digits go to the keypad instead of the screen.
		send("\033%K\033[HPIN:");
		assertText("PIN:", 0, 0);
		type("123456789\n");
		// Nine digits are typed, but only one leading byte and the first eight digits are sent,
		// all on Enter.
		assertEquals("\00212345678", read(9));
		send("\033%A\033[HQ");
		assertText("Q", 0, 0);
	}

	@Test
	public void hostSequencesAreSkippedWholeAndDrawingWaitsForTheCanvas() throws Exception {
		connect();
		send("\033[2J\033[H\033!7;17;1m***Q");
		assertText("Q  ", 0, 0); // 九字节序列和其后的*整个跳过
		// displayStream returns the number of bytes it consumed; all ten must be taken as a single
		// sequence.
		assertEquals(10, runner.displayStream("\033!0;0;0;0Y".getBytes(), 0, 10)); // 星网开1口，十个字节
		runner.displayStream("\033[/50l".getBytes(), 0, 6);
		// Sequences cut off at the end of the buffer must be handled without throwing.
		runner.displayStream("\033!7;17".getBytes(), 0, 6); // 序列在缓冲区末尾
		runner.displayStream("\033!7;17;1m".getBytes(), 0, 6);
		// The canvas is not yet displayable; every drawing call and the scroll must return without
		// failing.
		ScreenCanvas canvas = new ScreenCanvas(runner, 2, 2); // 还不能显示
		canvas.drawShadedTile((byte) 'A', 0, 0, java.awt.Color.white, java.awt.Color.black, false);
		canvas.drawBorderedTile((byte) 'q', 0, 0, java.awt.Color.white, java.awt.Color.black, false);
		canvas.drawCharTile('账', 0, 0, java.awt.Color.white, java.awt.Color.black, false);
		canvas.scrollUp(0, 1);
	}

	@Test
	public void sameClientReconnectsClosesItsSocketAndSeesTheHostLeave() throws Exception {
		// Uses a TelnetClient of its own on the runner, so reconnecting can be checked apart from
		// runner.connect.
		norbero.telnet.TelnetClient telnet = new norbero.telnet.TelnetClient(runner);
		telnet.connectWithTerm("127.0.0.1", server.getLocalPort());
		accept();
		send("\033[2J\033[Honce");
		assertText("once", 0, 0);
		telnet.disconnect();
		// -1 means the host side sees the player's socket closed after disconnect.
		assertEquals(-1, host.getInputStream().read()); // 套接字已关闭
		telnet.connectWithTerm("127.0.0.1", server.getLocalPort());
		accept();
		send("\033[2J\033[Hagain");
		assertText("again", 0, 0);
		host.close(); // 主机断开
		// Polls for up to 5 s until the client notices that the host closed the socket.
		for (int i = 0; i < 100 && telnet.isConnected(); i++) Thread.sleep(50);
		assertFalse(telnet.isConnected());
	}

	@Test
	public void connectWaitsForAHostSlowToAccept() throws Exception {
		// The server has a backlog of 1 and accepts nothing at first. Sockets connect with 200 ms
		// timeouts until one times out, filling the queue so the client's first attempt times out.
		ServerSocket slow = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		java.util.List<Socket> queued = new java.util.ArrayList<Socket>();
		try {
			for (int i = 0; i < 10; i++) { // 排满等待队列
				Socket s = new Socket();
				try {
					s.connect(slow.getLocalSocketAddress(), 200);
					queued.add(s);
				} catch (java.net.SocketTimeoutException e) {
					break;
				}
			}
			norbero.telnet.TelnetClient telnet = new norbero.telnet.TelnetClient(runner);
			telnet.connectWithTerm("127.0.0.1", slow.getLocalPort());
			// Waits past the client's first timeout so its retry path is tested.
			Thread.sleep(1200); // 第一次0.5秒超时
			// Accepting and closing the queued sockets frees the queue, so the client's retry can
			// connect.
			for (int i = 0; i < queued.size(); i++) slow.accept().close();
			for (int i = 0; i < 100 && !telnet.isConnected(); i++) Thread.sleep(50);
			assertTrue(telnet.isConnected());
			telnet.disconnect();
		} finally {
			for (Socket s : queued) s.close();
			slow.close();
		}
	}

	@Test
	public void leftoverBytesJoinANearlyFullRead() throws Exception {
		connect();
		// The card command is incomplete; the player must keep these bytes until the next read.
		send("\033[2J\033%B\033B"); // 读卡命令不全，留到下次
		Thread.sleep(500);
		// Padding brings the next message to about 2000 bytes, so the kept bytes must join a
		// nearly full read and OK must still be drawn at row 2.
		StringBuilder b = new StringBuilder("]\033%A");
		while (b.length() < 1990) b.append("\033[H");
		send(b.append("\033[3;1HOK").toString());
		assertText("OK", 2, 0);
	}

	@Test
	public void cardWriterSavesBothTracksAndSkipsABadRead() throws Exception {
		// Parsing a card command with no terminal attached must not throw.
		new MagCardProtocol().parseCommands("\033]".getBytes(), 2); // 示例用法：没有终端
		new File("mccard.bin").delete();
		connect();
		send("\033%B\033Tx\033t123A456\035\033\\\0331\000\000\033%A"); // 读3道命令不全；写2、3道，后补空字符
		Thread.sleep(500);
		send("\033%B\033]\033%A\033[HX");
		// The later read answers with 123, the data saved by the write commands before it.
		String answer = "\033s123?\034";
		assertEquals(answer, read(answer.length()));
		assertText("X", 0, 0);
		new File("mccard.bin").delete();
	}

	/**
	 * The runner connects first, and then the server accepts; host holds the accepted socket.
	 */
	private void connect() throws IOException {
		runner.connect("127.0.0.1", server.getLocalPort());
		accept();
	}

	/**
	 * The 10 s read timeout stops read from blocking forever when the player sends too little.
	 */
	private void accept() throws IOException {
		host = server.accept();
		host.setSoTimeout(10000);
	}

	/** 256以下的字符按单字节发送，汉字按GBK */
	private void send(String s) throws IOException {
		// Characters below 256 go out as a single raw byte, so octal escapes reach the player
		// exactly; anything else, such as Chinese text, goes as GBK.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < 256) b.write(c); else b.write(String.valueOf(c).getBytes("GBK"));
		}
		host.getOutputStream().write(b.toByteArray());
	}

	/**
	 * readFully blocks until exactly n bytes arrive; ISO-8859-1 maps each byte to one character,
	 * so the result can be compared with escape strings.
	 */
	private String read(int n) throws IOException {
		byte[] b = new byte[n];
		new DataInputStream(host.getInputStream()).readFully(b);
		return new String(b, "ISO-8859-1");
	}

	/**
	 * Sends each character as a KEY_TYPED event with no key code, the way typed text reaches the
	 * runner.
	 */
	private void type(String s) {
		for (int i = 0; i < s.length(); i++) {
			runner.keyTyped(new KeyEvent(runner.getView(), KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, s.charAt(i)));
		}
	}

	/** 等读线程画出来 */
	private void assertText(String expected, int row, int col) throws Exception {
		// Polls every 50 ms for up to 5 s. The length is in GBK bytes, so each Chinese character
		// covers two screen cells.
		String s = null;
		for (int i = 0; i < 100 && !expected.equals(s); i++) {
			Thread.sleep(50);
			s = runner.screen.readGb2312(row, col, expected.getBytes("GBK").length);
		}
		assertEquals(expected, s);
	}

	/**
	 * Polls the tooltip of the last status-bar component every 50 ms for up to 5 s and returns its
	 * last value, so a mismatch fails in the caller's assertEquals.
	 */
	private String onlineTip(String key) throws Exception {
		String tip = null;
		for (int i = 0; i < 100 && !Bundle.getString(key).equals(tip); i++) {
			Thread.sleep(50);
			tip = ((javax.swing.JComponent) StatusBar.getInstance().getComponent(StatusBar.getInstance().getComponentCount() - 1)).getToolTipText();
		}
		return tip;
	}
}
