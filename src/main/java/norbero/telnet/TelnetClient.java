/*
 * Runs a Telnet client over a plain socket and feeds the host's output to a TerminalEmulator.
 * connect starts a ConnectThread that retries the socket connection until a deadline, then stores
 * the streams and starts a reader thread running run(). That loop polls the socket through
 * readStream and passes the bytes to processInput. processInput hands text to the emulator,
 * answers Telnet option negotiation through parseCommand, and keeps unconsumed bytes for the next
 * pass. idleCount is shared between the reader and the senders: sending sets it negative, and
 * empty polls raise it toward a cap. Teardown goes through disconnect, cancelConnect or
 * handleDisconnect, which close the socket and null the streams.
 */
package norbero.telnet;

import norbero.casedit.ScreenController;
import norbero.util.log.Logger;
import norbero.event.ActionHandler;
import norbero.input.TerminalEmulator;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Date;

public class TelnetClient implements Runnable,TelnetConnection {

	/**
	 * The terminal type starts as "vt100" and is what the terminal-type subnegotiation reply
	 * sends. stopped and ready begin false, so the first read batch triggers onActivate.
	 */
	public TelnetClient(TerminalEmulator e) {
		stopped = false;
		termType = "vt100";
		ready = false;
		listener = e;
	}

	public int getIdleCount() {
		return idleCount;
	}

	/**
	 * The handler is stored only when this instance is the connection ScreenController currently
	 * holds; other instances ignore the call. run invokes it after every read batch.
	 */
	public void setCallback(ActionHandler handler) {
		if(this.equals(ScreenController.getInstance().getTelnet())){
			callback = handler;
		}
	}

	public void clearCallback() {
		callback = null;
	}

	/**
	 * Only sets the flag. The reader loop sees it at the top of its next pass, after the current
	 * readStream call returns.
	 */
	public void stop() {
		stopped = true;
	}

	/**
	 * Reader thread body. Each pass reads in after any carried-over bytes, so the read limit is
	 * 2000 minus leftoverLen, which keeps the total within the 2000-byte arrays.
	 */
	public void run() {
	    listener.onDeactivate();
		byte buffer[] = new byte[2000];
		byte leftover[] = new byte[2000];
		int leftoverLen = 0;
		while (!stopped) {
			int len = readStream(buffer, 2000 - leftoverLen);
			if (debugEnabled)
				System.out.println("readStream() ok, len:" + len
						+ "  old_len:" + leftoverLen);
			int j = 0;
			// Shift the fresh bytes right by leftoverLen, copying from the end so no unread byte
			// is overwritten, then put the carried bytes in front. Example: 3 carried bytes and 10
			// read bytes put the fresh bytes at 3..12 and give len 13.
			if (leftoverLen != 0) {
				for (j = len - 1; j >= 0; j--)
					buffer[j + leftoverLen] = buffer[j];

				for (j = 0; j < leftoverLen; j++)
					buffer[j] = leftover[j];

				len += leftoverLen;
				if (debugEnabled)
					System.out.println((new StringBuilder()).append(
							"len:").append(len).toString());
				j = processInput(buffer, len);
			} else {
				j = processInput(buffer, len - leftoverLen);
			}
			// processInput returns how far the emulator consumed, and the bytes past that point
			// are saved. Example: len 13 and j 11 keep bytes 11 and 12, so leftoverLen becomes 2.
			if (j < len) {
				for (int j1 = j; j1 < len; j1++) {
					leftover[j1 - j] = buffer[j1];
				}

				leftoverLen = len - j;
			} else {
				leftoverLen = 0;
			}
			if (callback != null){
				callback.onAction();
			}
			// Only the first batch after start, or after setReady(false), calls onActivate,
			// balancing the onDeactivate at the start of run.
			if (!ready) {
				ready = true;
				listener.onActivate();
			}
		}
	}

	public void setReady(boolean flag) {
		ready = flag;
	}

	public boolean isReady() {
		return ready && isConnected();
	}

	/**
	 * Returns the number of bytes read, or 0 when the streams are gone or the read failed. If data
	 * is already buffered it reads at once; otherwise it waits up to 50 ms per try and loops until
	 * data arrives.
	 */
	private int readStream(byte buffer[], int max) {
		boolean firstRead = true;
		int len = 0;
		Socket s = socket;
		try{
			do {
				if (input == null || s == null)
					break;
				if (input.available() > 0) {
					if (firstRead) {
						len = input.read(buffer, 0, max);
						firstRead = false;
						synchronized (this) {
							idleCount = 0;
						}
						break;					
					}
				} 
				else{
				// Each empty poll raises idleCount by one, capped at 12. Since senders set it to
				// -60, about 72 empty 50 ms polls, roughly 3.6 s, bring it back to the cap.
				synchronized (this) {
					idleCount++;
					if (idleCount >= 12) {
						idleCount = 12;
					}
				}
				try {
						// 等50毫秒的数据，读到流尾即主机已断开
						s.setSoTimeout(50);
						len = input.read(buffer, 0, max);
						// End of stream is turned into an exception so that the catch below runs
						// handleDisconnect.
						if (len < 0)
							throw new SocketException("\u8FDE\u63A5\u5DF2\u65AD\u5F00");
						synchronized (this) {
							idleCount = 0;
						}
						break;
					} catch (SocketTimeoutException _ex) {
				} finally {
					// Restores blocking reads so the 50 ms timeout applies only to this poll. A
					// timeout just loops back to check available again.
					s.setSoTimeout(0);
				}
			}
		} while (true);
		}
		catch(IOException ev){
			// A failure yields 0 bytes. handleDisconnect is skipped when the client was already
			// stopped on purpose.
			len = 0;
			if (!stopped)
				handleDisconnect();
		}
		return len;
	}

	/**
	 * Scans for the Telnet IAC byte 0xFF, which is -1 as a signed byte. The text before each IAC
	 * is displayed, then parseCommand reads the command and option after it. The last
	 * displayStream result is returned, and run treats it as the end of the consumed bytes.
	 */
	private int processInput(byte data[], int len) {
		int start = 0;
		for (int j = 0; j < len; j++)
			if (data[j] == -1) {
				listener.displayStream(data, start, j);
				start = j;
				parseCommand(data, start, len);
			}

		return listener.displayStream(data, start, len);
	}

	/**
	 * Reads the command and option bytes after the IAC at pos, turning negative signed bytes into
	 * 0..255 by adding 256 (e.g. -5 becomes 251). Bytes that fall past end are read straight from
	 * the input stream with readChar. An SE (240) ends processing at once.
	 */
	private void parseCommand(byte data[], int pos, int end) {
		char command;
		char option;
		if (pos >= end - 1) {
			command = readChar();
			if (command == 240)
				return;
			option = readChar();
			System.out.println("#######telnetParse, readch()");
		} else {
			if (data[pos + 1] < 0)
				command = (char) (data[pos + 1] + 256);
			else
				command = (char) data[pos + 1];
			if (command == 240)
				return;
			if (pos + 2 > end - 1) {
				option = readChar();
				System.out.println("#######telnetParse, readch()");
			} else if (data[pos + 2] < 0)
				option = (char) (data[pos + 2] + 256);
			else
				option = (char) data[pos + 2];
		}
		// Commands that fail the Commons Net TelnetCommand check are dropped.
		if (!org.apache.commons.net.telnet.TelnetCommand.isValidCommand(command)) {
			if (debugEnabled)
				System.out.println("invalid command");
			return;
		}
		if (debugEnabled)
			System.out.println((new StringBuilder()).append("####").append(
					org.apache.commons.net.telnet.TelnetCommand.getCommand(command)).append(" ")
					.append(org.apache.commons.net.telnet.TelnetOption.getOption(option)).toString());
		// Only commands in the range 240..254 get a reply. Each reply is IAC (255) followed by
		// WILL 251, WONT 252, DO 253 or DONT 254, then the option.
		if (command < 255 && command > 239) {
			switch (option) {
			// Echo: when the host will echo, the client agrees with DO and turns local echo off.
			// When the host won't, the client answers DONT and turns local echo on.
			case 1: // '\001'
				if (command == 251) {
					sendChar((char) 255);
					sendChar((char) 253);
					sendChar(option);
					listener.echoEnabled = false;
				} else if (command == 252) {
					sendChar((char) 255);
					sendChar((char) 254);
					sendChar(option);
					listener.echoEnabled = true;
				} else if (command == 253) {
					sendChar((char) 255);
					sendChar((char) 251);
					sendChar('\001');
				}
				break;

			// Option 3 is accepted with DO whatever the command.
			case 3: // '\003'
				sendChar((char) 255);
				sendChar((char) 253);
				sendChar(option);
				break;

			// Terminal type: DO is answered with WILL. A subnegotiation request is answered with
			// IS (0), the termType string and IAC SE.
			case 24: // '\030'
				if (command == 253) {
					sendChar((char) 255);
					sendChar((char) 251);
					sendChar('\030');
				} else if (command == 250) {
					sendChar((char) 255);
					sendChar((char) 250);
					sendChar(option);
					sendChar('\0');
					sendString(termType);
					sendChar((char) 255);
					sendChar((char) 240);
				}
				break;

			// Window size: after WILL, sends columns and rows as high and low bytes, so 80 columns
			// and 24 rows become 0, 80, 0, 24.
			case 31: // '\037'
				if (command == 253) {
					sendChar((char) 255);
					sendChar((char) 251);
					sendChar('\037');
					sendChar((char) 255);
					sendChar((char) 250);
					sendChar('\037');
					sendChar((char) (listener.getCols() / 256));
					sendChar((char) (listener.getCols() % 256));
					sendChar((char) (listener.getRows() / 256));
					sendChar((char) (listener.getRows() % 256));
					sendChar((char) 255);
					sendChar((char) 240);
				}
				break;

			// Terminal speed is offered whatever the command: WILL, then a subnegotiation giving
			// 38400,38400. The octal chars here are the same IAC, WILL, SB and SE values used
			// elsewhere.
			case 32: // ' '
				sendChar('\377');
				sendChar('\373');
				sendChar(' ');
				sendChar('\377');
				sendChar('\372');
				sendChar(' ');
				sendChar((char)0); // IS
				sendString("38400,38400");
				sendChar('\377');
				sendChar('\360');
				break;

			// Options 33, 35, 36 and 39 are refused with WONT whatever the command.
			case 33: // '!'
				sendChar((char) 255);
				sendChar((char) 252);
				sendChar('!');
				break;

			case 35: // '#'
				sendChar((char) 255);
				sendChar((char) 252);
				sendChar('#');
				break;

			case 36: // '$'
				sendChar((char) 255);
				sendChar((char) 252);
				sendChar('$');
				break;

			// Option 37: DO gets WILL and a subnegotiation carrying four zero bytes.
			case 37: // '%'
				if (command == 253) {
					sendChar((char) 255);
					sendChar((char) 251);
					sendChar('%');
					sendChar((char) 255);
					sendChar((char) 250);
					sendChar('%');
					sendChar('\0');
					sendChar('\0');
					sendChar('\0');
					sendChar('\0');
					sendChar((char) 255);
					sendChar((char) 240);
				}
				break;

			case 39: // '\''
				sendChar((char) 255);
				sendChar((char) 252);
				sendChar('\'');
				break;

			// For any other option, DO is refused with WONT, WILL is accepted with DO, WONT is
			// acknowledged with DONT, and DONT is answered with WILL.
			default:
				if (command == 253) {
					sendChar((char) 255);
					sendChar((char) 252);
					sendChar(option);
				} else if (command == 251) {
					sendChar((char) 255);
					sendChar((char) 253);
					sendChar(option);
				} else if (command == 252) {
					sendChar((char) 255);
					sendChar((char) 254);
					sendChar(option);
				} else if (command == 254) {
					sendChar((char) 255);
					sendChar((char) 251);
					sendChar(option);
				}
				break;
			}
			return;
		} else {
			return;
		}

	}

	/**
	 * Blocking single-byte read. On end of stream or on an error it tears the connection down; the
	 * returned char is then 0xFFFF for end of stream, or 0 after an exception.
	 */
	private char readChar() {
		int value = 0;
		try{
		value = input.read();
		}catch(IOException e){
			handleDisconnect();
		}
		if (value == -1)
			handleDisconnect();
		return (char) value;
	}

	public void flush() {
		try {
			output.flush();
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
	}

	/**
	 * Each send sets idleCount to -60. A newline is sent as a carriage return only. On a write
	 * error it fetches the socket's output stream again and retries once with a flush.
	 */
	public void sendChar(char c) {
		if (debugEnabled) {
			Logger.getInstance().write(
					(new StringBuilder()).append("??transmit:")
							.append((int) c).append("\n").toString());
		}
		synchronized (this) {
			idleCount = -60;
		}
		if (c == '\n') {
			sendChar('\r');
			return;
		}
		if (output == null)
			return;
		try{
			System.out.flush();
			output.write(c);
		}catch (IOException ioexception) {
			try {
				output = socket.getOutputStream();
				if(socket.isClosed())
					System.out.println("closedddddddddddddddddd");
				if(!socket.isConnected()){
					System.out.println("closeddddddd******&&&&&d");
				}
				output.write(c);
				output.flush();
			} catch (IOException ev1) {
				ev1.printStackTrace();
			}
			catch(Exception e){
				e.printStackTrace();
			}
			return;
		}
	}

	/**
	 * Sends the string one character at a time through sendChar and flushes once at the end, so
	 * newline handling and the idle reset apply to each char.
	 */
	public void sendString(String s) {
		if (debugEnabled)
			System.out.println((new StringBuilder()).append("transmit str:")
					.append(s).toString());
		for (int i = 0; i < s.length(); i++)
			sendChar(s.charAt(i));

		flush();
	}

	/**
	 * Remembers host and port for messages and starts a ConnectThread with a 20000 ms deadline. It
	 * returns at once; the reader starts only after the thread connects.
	 */
	public void connect(String host, int port, String termType) {
		this.host = host;
		this.port = port;
		connectThread = new ConnectThread(host, port, 20000);
		Logger.getInstance().write("cst start()");
		connectThread.start();
	}

	public void connectWithTerm(String host, int port) {
		connect(host, port, "VT100");
	}

	/**
	 * Port 23 is the standard Telnet port.
	 */
	public void connectDefault(String host) {
		connectWithTerm(host, 23);
	}

	/**
	 * Does nothing unless a connection attempt exists. It cancels the attempt, stops any reader,
	 * closes the socket and clears the streams so later sends return early, then calls onActivate.
	 */
	public void cancelConnect() {
		if (connectThread != null) {
			listener.printLine((new StringBuilder()).append("\u53D6\u6D88\u4E0E\u670D\u52A1\u5668 ").append(host).append(" \u8FDE\u63A5").toString());
			connectThread.cancel();
			connectThread = null;
			if (readerThread != null)
				stop();
			readerThread = null;
			closeSocket();
			socket = null;
			input = null;
			output = null;
			listener.onActivate();
		}
	}

	/**
	 * With a running reader it resets the emulator, tears everything down and sets disconnected.
	 * Without a reader it falls back to cancelConnect.
	 */
	public void disconnect() {
		if (readerThread != null) {
			listener.reset();
			listener.printLine((new StringBuilder()).append(
					"\u65AD\u5F00\u4E0E\u670D\u52A1\u5668 ")
					.append(host).append(" \u7684\u8FDE\u63A5").toString());
			stop();
			readerThread = null;
			closeSocket();
			socket = null;
			input = null;
			output = null;
			listener.printLine("\u8FDE\u63A5\u5DF2\u65AD\u5F00");
			listener.onActivate();
			disconnected = true;
		} else {
			cancelConnect();
		}
	}

	/**
	 * Runs on the reader thread when a read fails. The stop() at the end makes run exit after the
	 * current pass.
	 */
	private void handleDisconnect() {
		closeSocket();
		socket = null;
		input = null;
		output = null;
		disconnected = true;
		listener.reset();
		listener.printLine("\u8FDE\u63A5\u5DF2\u65AD\u5F00");
		listener.onActivate();
		stop();
	}

	/**
	 * Close errors are ignored because the socket is being discarded.
	 */
	private void closeSocket() {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Clears stopped first so that a client stopped earlier can run a new reader.
	 */
	private void startReader() {
		stopped = false;
		readerThread = new Thread(this);
		readerThread.start();
	}

	public boolean isConnected() {
		return isSocketConnected();
	}

	public boolean isSocketConnected() {
		if (socket != null)
			return socket.isConnected();
		else
			return false;
	}

	/**
	 * Writes the whole array through a fresh buffer and flushes. On failure it retries once on the
	 * socket's current output stream.
	 */
	public void sendBytes(byte data[]) {
		synchronized (this) {
			idleCount = -60;
		}
		if (output == null)
			return;
		BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(
				output);
		try {
			bufferedOutputStream.write(data);
			bufferedOutputStream.flush();
			return;
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
		try{
				output = socket.getOutputStream();
				if(socket.isClosed())
					System.out.println("closedddddddddddddddddd");
				if(!socket.isConnected()){
					System.out.println("closeddddddd******&&&&&d");
				}
				BufferedOutputStream bufferedOutputStream1 = new BufferedOutputStream(
						output);
			bufferedOutputStream1.write(data);
			bufferedOutputStream1.flush();
		} catch (IOException ev1) {
			ev1.printStackTrace();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return;
	}

	/**
	 * Static, so the debug setting is shared by every client.
	 */
	private static boolean debugEnabled = true;

	public boolean disconnected;

	/**
	 * Idle measure: -60 after any send, +1 per empty read poll up to 12, and 0 once data arrives.
	 */
	public int idleCount;

	private Thread readerThread;

	private Socket socket;

	private OutputStream output;

	private InputStream input;

	private String host;

	private int port;

	private boolean stopped;

	private ActionHandler callback;

	private TerminalEmulator listener;
	
	private String termType;

	private ConnectThread connectThread;

	private boolean ready;

	/**
	 * Connects off the caller's thread. Each attempt lasts up to 500 ms, and attempts repeat until
	 * connected, cancelled or timeout ms have passed; with 20000 ms that is about 40 timed-out
	 * attempts. A connection error prints a message and ends the thread without starting a reader.
	 */
	class ConnectThread extends Thread {

		public void cancel() {
			cancelled = true;
		}

		public void run() {
			listener.printLine((new StringBuilder()).append("\u8FDE\u63A5\u5230 ")
					.append(host).append(":").append(port).toString());
			System.out.println((new StringBuilder()).append("timeout:").append(timeout).toString());
			long deadline = (new Date()).getTime() + timeout;
			try {
				while (!cancelled){
					System.out.println("connect once start!!");
					try{
						socket.connect(new InetSocketAddress(host, port), 500);
							System.out.println("connect ok!");
					}
					catch (SocketTimeoutException ev2) {
						System.out.println("connect timeout");
						socket = new Socket(); // 超时的套接字已被关闭，重连用新的
					}
					catch (SocketException ev2) {
						listener
					    .printLine((new StringBuilder())
						    .append("***** \u8FDE\u63A5\u5931\u8D25 ")
						    .append(host).append(":")
						    .append(port).toString());
					    return;
					}
					catch(IOException e){
					    System.out.println("ioe");
					    listener
					    .printLine((new StringBuilder())
						    .append("***** \u8FDE\u63A5\u5931\u8D25 ")
						    .append(host).append(":")
						    .append(port).toString());
					    return;
					}
					catch(IllegalArgumentException e){
						listener
					    .printLine((new StringBuilder())
						    .append("***** \u53C2\u6570\u9519\u8BEF")
						    .append(host).append(":")
						    .append(port).toString());
					    return;
					}
					catch(SecurityException e){
						listener
					    .printLine((new StringBuilder())
						    .append("***** \u5B89\u5168\u6027\u9519\u8BEF")
						    .append(host).append(":")
						    .append(port).toString());
					    return;
					}
					catch(Exception e){
						System.out.println("exception");
						listener
								.printLine((new StringBuilder())
										.append("***** \u8FDE\u63A5\u9519\u8BEF")
										.append(host).append(":")
										.append(port).toString());
						input = null;
						output = null;
						TelnetClient.this.socket = null;
						return;
					}
					if(socket.isConnected())
						break;
					if ((new Date()).getTime() >= deadline) {
						listener
								.printLine((new StringBuilder())
										.append("***** \u8FDE\u63A5\u8D85\u65F6 ")
										.append(host).append(":").append(port)
										.toString());
						return;
					}
					System.out.println("connect once!!!!");
				}
				// All three fields are set before startReader, so readStream finds the streams and
				// socket in place.
				input = socket.getInputStream();
				output = socket.getOutputStream();
				TelnetClient.this.socket = socket;
				startReader();
			} catch (IOException _ex) {
				listener.printLine((new StringBuilder()).append(
						"***** \u8FDE\u63A5\u5931\u8D25 ").append(host).append(":")
						.append(port).toString());
			}
		}

		String host;

		int port;

		int timeout;

		/**
		 * This thread's own socket, kept apart from the client's until a connection succeeds.
		 */
		Socket socket;

		private boolean cancelled;

		public ConnectThread(String host, int port, int timeout) {
			socket = new Socket();
			this.host = host;
			this.port = port;
			this.timeout = timeout;
			cancelled = false;
		}
	}

	/**
	 * Draws the seconds left before the timeout at the cursor every 50 ms until the count reaches
	 * 0. Exceptions are ignored.
	 */
	class TimeoutTicker extends Thread {

		public void run() {
			int i = timeout / 1000;
			while (i > 0) {
				try {
					Date date = new Date();
					i = (int) ((timeout - (date.getTime() - startTime
							.getTime())) / 1000L);
					// Right-aligns the count in three characters: 7 becomes "  7", and 125 stays
					// "125".
					String s = (new StringBuilder()).append("   ").append(i).toString();
					s = s.substring(s.length() - 3, s.length());
					listener.drawText(listener.getCursorRow(),
							listener.getCursorCol(), (new StringBuilder())
									.append(" \u8D85\u65F6\u5269\u4F59\u65F6\u95F4(\u79D2):")
									.append(s).toString());
					Thread.sleep(50L);
				} catch (Exception exception) {
				}
			}
		}

		private int timeout;

		private Date startTime;

		public TimeoutTicker(int timeout) {
			this.timeout = timeout;
			startTime = new Date();
		}
	}

}
