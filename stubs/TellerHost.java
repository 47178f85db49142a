/*
 * TellerHost.java - stand-in for the bank's teller host system (the telnet host
 * behind the counter terminals), which can't be had here.
 *
 * Run:  java stubs/TellerHost.java <port> [cardPort printerPort]
 * Listens on 127.0.0.1:<port>, one thread per connection, and serves a small
 * teller application the way norbero.input.TerminalEmulator expects:
 *  - telnet: IAC WILL ECHO, IAC DO TERMINAL-TYPE, then SB TERMINAL-TYPE SEND;
 *    the first screen is drawn once the terminal type came back.
 *  - VT100 screens in GBK: ESC[2J, ESC[r;cH, ESC[0m; input fields underlined
 *    (ESC[4m), the one that holds the cursor reversed (ESC[7m), as the recorder
 *    reads a screen; every screen leaves the cursor in a field; the host echoes
 *    keys (password as '*').
 *  - keys: CR or TAB next field (from the last field: next screen), BS/DEL erase,
 *    F1 (ESC O P or ESC [ 11 ~) back to the previous screen.
 *  - auxiliary ports, Nantian sequences: open port 1 ESC%B, port 2 ESC%K,
 *    port 3 ESC%A (when no port is open), close ESC%A.
 *    Card reader (MagCardProtocol.defaultMode, default port 1): read track 2 ESC ],
 *    the reader answers ESC s <track 2> ? FS.
 *    Passbook printer (PrinterPort.portNum, default port 3 here): the receipt text.
 * Flow: 柜员签到 (柜员号, 密码) -> 活期存款 (账号 read from the card, 金额)
 *       -> receipt to the printer -> 交易结果 (交易成功, 确认); Enter there starts the next one.
 */
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;

public class TellerHost implements Runnable {

	static final Charset GBK = Charset.forName("GBK");
	static final String[] OPEN_PORT = { "", "\033%B", "\033%K", "\033%A" };
	static final String CLOSE_PORT = "\033%A";
	static final String READ_TRACK2 = "\033]";
	static final int SCREEN_NONE = 0, SCREEN_SIGNON = 1, SCREEN_TRANS = 2, SCREEN_RESULT = 3;
	static final int FIELD_COL = 31;

	static int cardPort = 1;
	static int printerPort = 3;
	static int serialNo = 0;

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		if (args.length > 2) {
			cardPort = Integer.parseInt(args[1]);
			printerPort = Integer.parseInt(args[2]);
		}
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("TellerHost listening on 127.0.0.1:" + port + " card port " + cardPort + " printer port " + printerPort);
		while (true) {
			Socket socket = server.accept();
			new Thread(new TellerHost(socket)).start();
		}
	}

	static class Field {
		String label;
		int row, width;
		boolean secret;
		byte[] value = new byte[40];
		int len = 0;

		Field(String label, int row, int width, boolean secret) {
			this.label = label;
			this.row = row;
			this.width = width;
			this.secret = secret;
		}

		String text() {
			return new String(value, 0, len, GBK);
		}
	}

	private Socket socket;
	private PushbackInputStream in;
	private OutputStream out;
	private ByteArrayOutputStream buf = new ByteArrayOutputStream();
	private int screen = SCREEN_NONE;
	private String termType = "";
	private Field[] signOn = { new Field("柜员号", 8, 8, false), new Field("密  码", 10, 8, true) };
	private Field[] trans = { new Field("账  号", 8, 20, false), new Field("金  额", 10, 12, false) };
	private Field[] confirm = { new Field("确  认", 12, 1, false) };
	private Field[] fields = signOn;
	private int current = 0;
	private String teller = "", message = "", result = "";

	public TellerHost(Socket socket) {
		this.socket = socket;
	}

	public void run() {
		System.out.println("connect " + socket.getRemoteSocketAddress());
		try {
			in = new PushbackInputStream(socket.getInputStream());
			out = socket.getOutputStream();
			socket.setSoTimeout(2000);
			send(new byte[] { (byte) 255, (byte) 251, 1, (byte) 255, (byte) 253, 24 });
			while (true) {
				int b = next();
				if (b == 255) {
					telnetCommand();
				} else if (b == 27) {
					escape();
				} else if (screen != SCREEN_NONE) {
					key(b);
				}
			}
		} catch (IOException e) {
			System.out.println(e);
		}
		try {
			socket.close();
		} catch (IOException e) {
		}
		System.out.println("disconnect " + socket.getRemoteSocketAddress());
	}

	private int next() throws IOException {
		while (true) {
			try {
				int b = in.read();
				if (b < 0) {
					throw new EOFException();
				}
				return b;
			} catch (SocketTimeoutException e) {
				if (screen == SCREEN_NONE) {	// the client answers no terminal type
					showSignOn();
				}
			}
		}
	}

	private byte[] readUntil(int end) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int b;
		while ((b = next()) != end) {
			data.write(b);
		}
		return data.toByteArray();
	}

	private void telnetCommand() throws IOException {
		int cmd = next();
		if (cmd == 250) {	// SB option ... IAC SE
			int option = next();
			byte[] bs = readUntil(255);
			next();
			if (option == 24 && bs.length > 0 && bs[0] == 0) {	// TERMINAL-TYPE IS
				termType = new String(bs, 1, bs.length - 1, "ISO-8859-1");
				System.out.println("terminal type " + termType);
				if (screen == SCREEN_NONE) {
					showSignOn();
				}
			}
		} else if (cmd >= 251 && cmd <= 254) {
			int option = next();
			if (cmd == 251 && option == 24) {	// WILL TERMINAL-TYPE: SB TERMINAL-TYPE SEND
				send(new byte[] { (byte) 255, (byte) 250, 24, 1, (byte) 255, (byte) 240 });
			} else if (cmd == 252 && option == 24 && screen == SCREEN_NONE) {
				showSignOn();
			}
		}
	}

	private void escape() throws IOException {
		if (in.available() == 0) {
			try {
				Thread.sleep(150);
			} catch (InterruptedException e) {
			}
		}
		if (in.available() == 0) {	// the Esc key alone
			return;
		}
		int c = next();
		if (c == 'O') {	// F1..F4: ESC O P..S
			if (next() == 'P') {
				back();
			}
		} else if (c == '[') {	// F1 also as ESC [ 11 ~; arrows, F5..F12 etc. are skipped
			int n = 0, b = next();
			while (b >= '0' && b <= '9' || b == ';') {
				n = b == ';' ? 0 : n * 10 + b - '0';
				b = next();
			}
			if (b == '~' && n == 11) {
				back();
			}
		} else if (c == 's') {	// card reader answer: ESC s <data> ? FS
			cardRead(new String(readUntil(0x1c), "ISO-8859-1"));
		} else {
			in.unread(c);
		}
	}

	private void key(int b) throws IOException {
		if (screen == SCREEN_RESULT) {
			if (b == 13) {
				showTrans();
			}
			return;
		}
		Field f = fields[current];
		if (b == 13 || b == 9) {
			if (current < fields.length - 1) {
				current++;
				drawFields();
				flush();
			} else {
				submit();
			}
		} else if (b == 8 || b == 127) {
			if (f.len == 0) {
				return;
			}
			int last = 0;
			for (int i = 0; i < f.len; i += f.value[i] < 0 ? 2 : 1) {
				last = i;
			}
			int n = f.len - last;
			f.len = last;
			put(attr(f) + "\b\b".substring(2 - n) + "  ".substring(2 - n) + "\b\b".substring(2 - n) + "\033[0m");
			flush();
		} else if (b >= 32) {
			if (f.len >= f.width) {
				return;
			}
			f.value[f.len++] = (byte) b;
			put(attr(f));
			buf.write(f.secret ? '*' : b);
			put("\033[0m");
			flush();
		}
	}

	private void submit() throws IOException {
		if (screen == SCREEN_SIGNON) {
			if (signOn[0].len == 0) {
				error(0, "请输入柜员号");
			} else if (signOn[1].len == 0) {
				error(1, "请输入密码");
			} else {
				teller = signOn[0].text();
				System.out.println("sign on " + teller);
				showTrans();
			}
			return;
		}
		String account = trans[0].text().trim();
		String amount = trans[1].text().trim();
		BigDecimal money = null;
		try {
			money = new BigDecimal(amount).setScale(2, RoundingMode.HALF_UP);
		} catch (NumberFormatException e) {
		}
		if (account.length() == 0) {
			error(0, "请刷卡或输入账号");
		} else if (money == null || money.signum() <= 0) {
			error(1, "金额输入有误: " + amount);
		} else {
			String serial = String.format("%06d", nextSerial());
			String receipt = "        活期存款凭条\r\n"
					+ "流水号: " + serial + "\r\n"
					+ "柜员号: " + teller + "\r\n"
					+ "账  号: " + account + "\r\n"
					+ "金  额: " + money + "\r\n"
					+ "交易成功, 请核对\r\n";
			send(OPEN_PORT[printerPort] + receipt + CLOSE_PORT);
			System.out.println("printed " + serial + " " + account + " " + money);
			result = "流水号 " + serial + "  账号 " + account + "  金额 " + money;
			screen = SCREEN_RESULT;
			fields = confirm;
			current = 0;
			message = "凭条已送存折打印机";
			draw();
		}
	}

	private static synchronized int nextSerial() {
		return ++serialNo;
	}

	private void error(int field, String text) throws IOException {
		current = field;
		message = text;
		draw();
	}

	private void back() throws IOException {
		if (screen == SCREEN_RESULT) {
			showTrans();
		} else if (screen != SCREEN_NONE) {
			showSignOn();
		}
	}

	private void showSignOn() throws IOException {
		screen = SCREEN_SIGNON;
		fields = signOn;
		signOn[1].len = 0;
		current = 0;
		message = "请输入柜员号和密码";
		draw();
	}

	private void showTrans() throws IOException {
		screen = SCREEN_TRANS;
		fields = trans;
		trans[0].len = 0;
		trans[1].len = 0;
		current = 0;
		message = "请刷卡...";
		draw();
		send(OPEN_PORT[cardPort] + READ_TRACK2 + CLOSE_PORT);
	}

	private void cardRead(String data) throws IOException {
		System.out.println("card " + data);
		if (screen != SCREEN_TRANS) {
			return;
		}
		String account = data.split("[=?]", 2)[0].replaceAll("[^0-9]", "");	// the card number ends at '='
		if (account.length() > trans[0].width) {
			account = account.substring(0, trans[0].width);
		}
		if (account.length() == 0) {
			current = 0;
			message = "未读到卡号, 请手工输入账号";
		} else {
			trans[0].len = account.length();
			System.arraycopy(account.getBytes(GBK), 0, trans[0].value, 0, account.length());
			current = 1;
			message = "读卡成功, 卡号 " + account;
		}
		draw();
	}

	private void draw() throws IOException {
		put("\033[0m\033[2J");
		center(2, "银行综合柜面系统");
		center(4, screen == SCREEN_SIGNON ? "柜员签到" : screen == SCREEN_TRANS ? "活期存款" : "交易结果");
		if (screen == SCREEN_SIGNON) {
			put("\033[5;21H终端类型: " + termType);
		} else {
			put("\033[5;21H柜员号: " + teller);
		}
		if (screen == SCREEN_RESULT) {
			put("\033[8;21H\033[1m交易成功\033[0m");
			put("\033[10;21H" + result);
			put("\033[20;1H" + message + "\033[22;1HEnter 下一笔交易   F1 返回");
		} else {
			put("\033[20;1H" + message + "\033[22;1HEnter/Tab 下一项   Backspace 删除   F1 返回");
		}
		drawFields();
		flush();
	}

	/** every field underlined, the one that holds the cursor reversed; the cursor in it */
	private void drawFields() {
		for (int i = 0; i < fields.length; i++) {
			Field f = fields[i];
			put("\033[" + f.row + ";21H" + f.label + ":" + "\033[" + f.row + ";" + FIELD_COL + "H" + attr(f));
			for (int j = 0; j < f.width; j++) {
				buf.write(j >= f.len ? ' ' : f.secret ? '*' : f.value[j]);
			}
			put("\033[0m");
		}
		put(cursorAt(fields[current]));
	}

	private String attr(Field f) {
		return f == fields[current] ? "\033[7m" : "\033[4m";
	}

	private void center(int row, String text) {
		put("\033[" + row + ";" + ((80 - text.getBytes(GBK).length) / 2 + 1) + "H" + text);
	}

	private String cursorAt(Field f) {
		return "\033[" + f.row + ";" + (FIELD_COL + f.len) + "H";
	}

	private void put(String s) {
		byte[] bs = s.getBytes(GBK);
		buf.write(bs, 0, bs.length);
	}

	private void flush() throws IOException {
		out.write(buf.toByteArray());
		out.flush();
		buf.reset();
	}

	private void send(String s) throws IOException {
		put(s);
		flush();
	}

	private void send(byte[] bs) throws IOException {
		buf.write(bs, 0, bs.length);
		flush();
	}
}
