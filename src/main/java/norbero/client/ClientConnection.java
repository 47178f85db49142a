/*
 * Holds a TCP session to a license server and re-checks it on a background thread. The constructor
 * records the server address, publishes itself through getInstance and builds a yyyymmdd date
 * stamp. startAll then launches a Heartbeat and a worker thread whose run calls authenticate about
 * every 30 seconds. authenticate opens the socket through connect, sends an 8-byte DES challenge
 * derived from the date stamp and license key, then checks an 8-byte reply and a 16-byte follow-up
 * against a character alphabet, exiting the process when an exchange fails. licenseKey and
 * instance are static, so all instances share them.
 */
package norbero.client;

import norbero.grid.DesCipher;
import norbero.ui.AppContext;
import norbero.project.MessageBox;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Calendar;
import java.util.Date;

public class ClientConnection implements Runnable
{
	/**
	 * Created by connect and reused while it reports connected; input and output are its streams.
	 */
	public Socket socket = null;
	private InputStream input = null;
	private OutputStream output = null;

	private String host;
	private int port;
	/**
	 * Connect timeout in milliseconds handed to Socket.connect.
	 */
	private static int timeoutMillis = 3000;
	private Heartbeat heartbeat;
	private Thread worker;
	private boolean connected = false;
	/**
	 * Shared by all instances; authenticate sets it and empties it again whenever a check fails.
	 */
	private static String licenseKey;
	/**
	 * The most recently constructed instance; getInstance returns null until a constructor has
	 * run.
	 */
	private static ClientConnection instance;
	/**
	 * Fixed at construction; its bytes are the plaintext of the first DES step in authenticate.
	 */
	private String dateStamp = "";

	public ClientConnection(String host, int port)
	{
		this.host = host;
		this.port = port;
		ClientConnection.licenseKey = "";
		ClientConnection.instance = this;
		Calendar cal = Calendar.getInstance();
		// Calendar months are zero-based, hence the +1; month and day are zero-padded to two
		// digits, so month 3 and day 5 append 03 and 05, giving an eight-character yyyymmdd
		// string.
		dateStamp = Integer.toString(cal.get(Calendar.YEAR));
		if (cal.get(Calendar.MONTH) + 1 >= 10)
		{
			dateStamp += Integer.toString(cal.get(Calendar.MONTH) + 1);
		}
		else
		{
			dateStamp += "0" + Integer.toString(cal.get(Calendar.MONTH) + 1);
		}

		if (cal.get(Calendar.DAY_OF_MONTH) >= 10)
		{
			dateStamp += Integer.toString(cal.get(Calendar.DAY_OF_MONTH));
		}
		else
		{
			dateStamp += "0" + Integer.toString(cal.get(Calendar.DAY_OF_MONTH));
		}
	}

	public static ClientConnection getInstance()
	{
		return instance;
	}

	/**
	 * The heartbeat is created before the worker starts because run writes to it straight away.
	 */
	public void startAll()
	{
		heartbeat = new Heartbeat();
		heartbeat.start();
		worker = new Thread(this);
		worker.start();
	}

	public static String getLicenseKey()
	{
		return licenseKey;
	}

	/**
	 * Synchronized so overlapping calls on one instance cannot interleave writes and reads on the
	 * shared streams. Returns false only when connect reports failure; other failures end the JVM.
	 */
	private synchronized boolean authenticate()
	{
		if (!connect())
		{
			return false;
		}
		ClientConnection.licenseKey = "11111111";
		byte[] date = dateStamp.getBytes();
		byte[] key = ClientConnection.licenseKey.getBytes();
		// Encrypts the date stamp under the key bytes; the loop then reverses the first 8 bytes in
		// place, so bytes ABCDEFGH become HGFEDCBA, which requires at least 8 bytes.
		byte[] modifiedKey = DesCipher.encrypt(date, key.length, key);
		byte temp;
		for (int i = 0; i <= 3; i++)
		{
			temp = modifiedKey[i];
			modifiedKey[i] = modifiedKey[7 - i];
			modifiedKey[7 - i] = temp;
		}
		// Two chained encryptions of the fixed 8-byte protocol string, first under the reversed
		// key and then under that result; encrypted1 is kept as the key for decoding the reply.
		String proto = "CONNECT0";
		byte[] encrypted1 = DesCipher.encrypt(modifiedKey, 8, proto.getBytes());
		byte[] encrypted2 = DesCipher.encrypt(encrypted1, 8, proto.getBytes());

		try
		{
			output.write(encrypted2);
			output.flush();
		}
		catch (IOException error)
		{
			ClientConnection.licenseKey = "";
			System.exit(-3);
			return false;
		}

		// The buffer has room for 10 bytes, but a single read must return exactly 8 or the process
		// exits.
		byte[] response = new byte[10];
		try
		{
			if (input.read(response) != 8)
			{
				System.err.println("license server error");
				System.exit(-2);
			}
			byte[] decrypted = DesCipher.decrypt(encrypted1, 8, response);
			// Each of the 8 decrypted bytes must be found among the 62 characters of this
			// alphabet, which the inner loop scans in full.
			byte[] valid = "12345ABCDEFGHIJKLMNOPQ67RSTUVWXYZ890abcdefghijklmnopqrstuvwxyz".getBytes();
			for (int i = 0; i < 8; i++)
			{
				boolean valid2 = false;
				for (int j = 0; j < 62; j++)
				{
					if (valid[j] == decrypted[i])
					{
						valid2 = true;
						break;
					}
				}
				if (!valid2 && i < 8)
				{
					ClientConnection.licenseKey = "";
					System.out.println("receive a error key");
					System.exit(-2);
				}
			}

			// Builds a second 16-byte challenge from random alphabet characters; the decrypted
			// 8-byte reply serves as the key for this round.
			byte[] plain = new byte[16];
			for (int i = 0; i < 16; i++)
			{
				// Truncating the double's bit pattern to int and taking the remainder by 62 gives
				// a value in -61..61; negating negatives maps it into 0..61.
				int index = (int)Double.doubleToLongBits(Math.random());
				index %= valid.length;
				if (index < 0)
				{
					index = -index;
				}
				plain[i] = valid[index];
			}

			byte[] p2 = new byte[16];
			// The array returned by DesCipher replaces the 16-byte one and receives the reply; a
			// read of any length other than 16 exits.
			p2 = DesCipher.encrypt(decrypted, 16, plain);
			output.write(p2);
			output.flush();
			if (input.read(p2) != 16)
			{
				System.err.println("tcp receive error!");
				ClientConnection.licenseKey = "";
				System.exit(-2);
				return true;
			}
			else
			{
				// The reply, decrypted under the same key, must again consist only of alphabet
				// characters.
				p2 = DesCipher.decrypt(decrypted, 16, p2);
				byte[] valid2 = "12345ABCDEFGHIJKLMNOPQ67RSTUVWXYZ890abcdefghijklmnopqrstuvwxyz".getBytes();
				for (int i = 0; i < 16; i++)
				{
					boolean valid3 = false;
					for (int j = 0; j < 62; j++)
					{
						if (valid2[j] == p2[i])
						{
							valid3 = true;
							break;
						}
					}
					if (!valid3 && i < 16)
					{
						ClientConnection.licenseKey = "";
						System.out.println("receive a error key");
						System.exit(-2);
					}
				}
			}
		}
		catch (Exception ex)
		{
			// Any exception during the exchange is shown as a shortage of user licenses before the
			// process exits.
			MessageBox.showMessage(AppContext.getInstance(), "用户许可证个数不足！");
			ex.printStackTrace();
			ClientConnection.licenseKey = "";
			System.exit(-2);
			return true;
		}

		return true;
	}

	@Override
	public void run()
	{
		// Re-authenticates about every 30 seconds, refreshing the heartbeat's timestamp after each
		// successful check.
		while (true)
		{
			if (!authenticate())
			{
				System.err.println("lisence  error!");
				break;
			}

			heartbeat.lastBeat = new Date();
			heartbeat.expired = false;

			if (heartbeat.expired)
			{
				break;
			}

			try
			{
				Thread.sleep(30000L);
			}
			catch (Exception e)
			{
			}
		}

		System.err.println("lisence  error!");
	}

	public boolean connect()
	{
		try
		{

			// A new socket is made only when none exists or the current one never connected;
			// otherwise the existing streams are reused.
			if (socket == null || !socket.isConnected())
			{
				socket = new Socket();

				if (!connected)
				{
					connected = true;
				}

				InetSocketAddress address = new InetSocketAddress(host, port);
				socket.connect(address, ClientConnection.timeoutMillis);
				input = socket.getInputStream();
				output = socket.getOutputStream();
			}
		}
		catch (BindException e)
		{
			// A BindException is reported as a client already running; any other failure reports
			// an unreachable server. Both branches exit, so a normal return is always true.
			MessageBox.showMessage(AppContext.getInstance(), "客户端已经启动！");
			System.exit(0);
		}
		catch (Exception e)
		{
			MessageBox.showMessage(AppContext.getInstance(), "服务器没有启动或者IP地址错误，\n\r系统将要退出!");
			System.err.println("socket error, please check tcp setup!");
			System.exit(-3);
		}
		return true;
	}

	private void reset()
	{
	}

	/**
	 * Launches Read.exe with the mode flag, file and query as quoted arguments and collects its
	 * standard output byte by byte, each byte cast to a char; the result stays empty if launching
	 * or reading throws.
	 */
	public static String runExternalReader(boolean connected, String file, String sql)
	{
		String result = "";
		try
		{
			Process proc;
			if (connected)
			{
				proc = Runtime.getRuntime().exec("Read.exe true \"" + file + "\" \"" + sql + "\"");
			}
			else
			{
				proc = Runtime.getRuntime().exec("Read.exe false \"" + file + "\" \"" + sql + "\"");
			}

			InputStream read = new BufferedInputStream(proc.getInputStream());
			int input;
			StringBuffer buffer = new StringBuffer();
			while (true)
			{
				input = read.read();
				if (input == -1)
				{
					break;
				}
				buffer.append((char)input);
			}

			proc.destroy();
			result = buffer.toString();
			read.close();
		}
		catch (Exception ex)
		{
		}

		return result;
	}

	public void disconnect()
	{
		// Dropping the reference does not stop the running worker thread; the streams are closed
		// first, then the socket if it is still bound and connected.
		worker = null;
		try
		{
			input.close();
			output.close();
			if (socket.isBound() && socket.isConnected())
			{
				socket.close();
				System.err.println("close conn");
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
