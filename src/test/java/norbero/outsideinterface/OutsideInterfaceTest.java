/*
 * Drives the TarTerm scripting client against a live session. A loopback socket plays the host,
 * the test runner connects to it, and a TermInfoImp server on PORT carries the client's calls to
 * that session. The host first sends a clear-screen, the label and an underlined six-column field,
 * so the screen has known text and a known cursor column. The tests then read the screen, type
 * into the field and check that calls give up at the timeout, reading what reached the host
 * through received.
 */
package norbero.outsideinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import norbero.TestApp;
import norbero.casedit.TestRunner;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * TarTerm -> sharetarc -> sharetars -> TermInfoImp -> 连着本地测试主机的播放器
 */
public class OutsideInterfaceTest {
	static final int PORT = 12191;
	static Socket host;
	static TermInfoImp server;
	static TarTerm client = new TarTerm();

	@BeforeClass
	public static void connect() throws Exception {
		TestApp.frame();
		// Port 0 lets the system pick a free port; only the runner's single connection is
		// expected, so the listener is closed right after accept.
		ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		TestRunner.getInstance().connect("127.0.0.1", listener.getLocalPort());
		host = listener.accept();
		listener.close();
		host.getOutputStream().write("\033[2J\033[1;1H柜员号:\033[4m      \033[0m\033[1;8H".getBytes("GBK"));
		server = new TermInfoImp(PORT);
		server.start();
		// Gives the server time to start listening before the client is pointed at PORT.
		Thread.sleep(1500);
		client.resetport(PORT);
	}

	@AfterClass
	public static void disconnect() throws Exception {
		server.stop();
		host.close();
	}

	private static String received(int n) throws Exception {
		InputStream in = host.getInputStream();
		host.setSoTimeout(3000);
		byte[] buf = new byte[n];
		for (int k = 0; k < n; k++) {
			int b = in.read();
			while (b == 255) {	// 跳过 telnet 协商
				// An IAC byte starts a three-byte command here, so two more bytes are dropped and
				// the next byte is read in its place.
				in.read(); in.read(); b = in.read();
			}
			buf[k] = (byte) b;
		}
		return new String(buf, "GBK");
	}

	@Test
	public void scriptReadsScreenAndTypesIntoHost() throws Exception {
		assertTrue(client.getText(0, 0, 0, 79).startsWith("柜员号:"));
		assertTrue(client.checkText("柜员号"));
		assertEquals(7, client.getCursor());
		// 字段长6, 输入2个字符: 自动补回车
		assertTrue(client.input(0, 7, 0, 12, "12", false));
		assertEquals("12\r", received(3));
		assertTrue(server.getNumber() > 0);
		assertTrue(client.setTimeOut(1));
		assertFalse(client.checkText("不存在的文字"));
	}

	@Test
	public void inputOutsideCursorFieldFailsAfterTimeout() throws Exception {
		client.setTimeOut(1);
		long start = System.currentTimeMillis();
		assertFalse(client.input(5, 0, 5, 10, "x", false));
		// The call must wait out roughly the one-second timeout set above before it reports
		// failure.
		assertTrue(System.currentTimeMillis() - start >= 900);
	}

	@Test
	public void keysAndTextCheckGiveUpWhileTheHostKeepsWriting() throws Exception {
		client.setTimeOut(1);
		Thread busy = new Thread() {
			public void run() {
				try {
					// Re-sending a cursor move every 30 ms, 100 times, keeps the host writing for
					// about three seconds.
					for (int i = 0; i < 100; i++, Thread.sleep(30)) host.getOutputStream().write("\033[1;8H".getBytes());
				} catch (Exception e) {
				}
			}
		};
		busy.start();
		Thread.sleep(300);
		long start = System.currentTimeMillis();
		assertFalse(client.pressKeys("x"));
		assertFalse(client.checkText("不存在的文字"));
		// Both calls must return well before the writer stops, so they end at the timeout rather
		// than waiting for a quiet screen.
		assertTrue(System.currentTimeMillis() - start < 2800);
		busy.join();
	}
}
