/*
 * Reads profile.xml into static settings used across the client. loadProfile takes the file from
 * the working directory when Main.autoConnect is set and from under ConfigLoader.serverAddress
 * otherwise, returning early with an error message if the directory or file is missing or
 * unreadable. It then reads the local port, the Env block's BacktoEnv, DefaultLeaveGrid and three
 * timeout elements, and registers each defaultdialog entry with DialogRegistry. loaded is set only
 * when it reaches the end.
 */
package norbero.client;

import norbero.Main;
import norbero.util.log.Logger;
import norbero.util.xml.XmlLoader;
import norbero.terminal.DialogRegistry;
import norbero.ui.AppContext;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 配置文件解析。
 */
public class Config
{
	public static String description = "";

	/**
	 * Taken from DefaultLeaveGrid's value attribute, with [CTRL+F] as the fallback.
	 */
	public static String leaveGridValue = "";

	public static String fallbackPath = "";

	/**
	 * The three timeouts come from timeout1, timeout2 and timeout3; a value that does not parse
	 * falls back to 15000, 2000 or 50 respectively.
	 */
	public static int connectTimeout = 0;

	public static int readTimeout = 0;

	public static int writeTimeout = 0;

	public static String label;

	public static final int BUFFER_SIZE = 500;

	public static String baseText = "";
	public static String backtoEnvName;
	public static String projectName;

	public static String NULL_TEXT = "[null]";

	/** profile **/
	private static final String PROFILE_TAG = "profile";

	private static final String LOCAL_TAG = "Local";

	private static final String SERVER_TAG = "Server";

	private static final String ENV_TAG = "Env";
	private static final String BACKTOENV_TAG = "BacktoEnv";
	private static final String DEFAULT_LEAVE_GRID_TAG = "DefaultLeaveGrid";
	private static final String TIMEOUT1_TAG = "timeout1";
	private static final String TIMEOUT2_TAG = "timeout2";
	private static final String TIMEOUT3_TAG = "timeout3";
	private static final String DEFAULT_DIALOG_TAG = "defaultdialog";

	/** localport **/
	private static final String LOCALPORT_TAG = "localport";

	/**
	 * Set from the first localport element's port attribute, or 8007 when that is not a number;
	 * keeps its previous value when there is no such element.
	 */
	public static int localPort = 0;
	public static int variableTableSize = 800;

	/**
	 * Becomes true only after loadProfile has read every section without returning early.
	 */
	public static boolean loaded = false;

	public static void reset()
	{
	}

	/**
	 * 解析环境配置
	 *
	 */
	public static void loadProfile()
	{
		String pf;
		if (Main.autoConnect)
		{
			pf = "profile.xml";
		}
		else
		{
			pf = ConfigLoader.serverAddress + File.separator + "profile.xml";
		}

		// The server directory must exist even when the relative profile.xml is used.
		File file = new File(ConfigLoader.serverAddress);
		System.out.println("dir:" + ConfigLoader.serverAddress);
		if (!file.exists())
		{
			AppContext.getInstance().showError("URL[" + ConfigLoader.serverAddress + "]不存在，请检查config.xml！");
			return;
		}

		file = new File(pf);
		if (!file.exists())
		{
			AppContext.getInstance().showError("配置文件[" + pf + "]不存在！");
			return;
		}
		else
		{
			if (!file.canRead())
			{
				AppContext.getInstance().showError("配置文件[" + pf + "]没有读取权限！");
				return;
			}
		}

		Document doc = XmlLoader.parse(pf);
		Logger.getInstance().write("file:" + pf + " can open！\n");
		// A null document from XmlLoader ends the process with status -1.
		if (doc == null)
		{
			Logger.getInstance().write("file:" + pf + " can't open, please check it！");
			System.exit(-1);
		}
		Element root = doc.getDocumentElement();
		if (Config.PROFILE_TAG != root.getNodeName())
		{
			return;
		}

		NodeList list1 = root.getElementsByTagName(LOCALPORT_TAG);
		Element local = (Element)list1.item(0);
		if (local != null)
		{
			String port = local.getAttribute("port");
			if (port == null)
			{
				return;
			}
			else
			{
				try
				{
					localPort = Integer.parseInt(port);
				}
				catch (NumberFormatException e)
				{
					localPort = 8007;
				}
				Logger.getInstance().write("localport:" + localPort + "\n");
			}
		}

		list1 = root.getElementsByTagName(ENV_TAG);

		NodeList list2;

		// Env and its BacktoEnv, DefaultLeaveGrid and timeout elements must be present; only the
		// first match of each is read.
		Element env = (Element)list1.item(0);

		list2 = env.getElementsByTagName(Config.BACKTOENV_TAG);
		Element element = (Element)list2.item(0);
		String project = element.getAttribute("project");
		if (project != null)
		{
			projectName = project;
		}

		// backtoEnvName and projectName come from BacktoEnv's name and project attributes.
		String envName = element.getAttribute("name");
		if (envName != null)
		{
			backtoEnvName = envName;
		}
		else
		{
			backtoEnvName = "backtoenv";
		}

		list2 = env.getElementsByTagName(Config.DEFAULT_LEAVE_GRID_TAG);
		element = (Element)list2.item(0);
		String value = element.getAttribute("value");
		if (value == null)
		{
			Config.leaveGridValue = "[CTRL+F]";
		}
		else
		{
			Config.leaveGridValue = value;
		}

		list2 = env.getElementsByTagName(Config.TIMEOUT1_TAG);
		element = (Element)list2.item(0);
		value = element.getAttribute("value");
		if (value != null)
		{
			try
			{
				connectTimeout = Integer.parseInt(value);
			}
			catch (Exception e)
			{
				connectTimeout = 15000;
			}
		}
		else
		{
			connectTimeout = 15000;
		}

		list2 = env.getElementsByTagName(Config.TIMEOUT2_TAG);
		element = (Element)list2.item(0);
		value = element.getAttribute("value");
		if (value != null)
		{
			try
			{
				readTimeout = Integer.parseInt(value);
			}
			catch (Exception e)
			{
				readTimeout = 2000;
			}
		}
		else
		{
			readTimeout = 2000;
		}

		list2 = env.getElementsByTagName(Config.TIMEOUT3_TAG);
		element = (Element)list2.item(0);
		value = element.getAttribute("value");
		if (value != null)
		{
			try
			{
				writeTimeout = Integer.parseInt(value);
			}
			catch (Exception e)
			{
				writeTimeout = 50;
			}
		}
		else
		{
			writeTimeout = 50;
		}

		list2 = env.getElementsByTagName(Config.DEFAULT_DIALOG_TAG);
		Element defaultElement;
		// An entry whose row or column fails to parse is skipped; every other entry is passed to
		// addDialog with its row, column and syncstring.
		int row = 0;
		int column = 0;
		DialogRegistry dialogRegistry = DialogRegistry.getInstance();
		for (int i = 0; i < list2.getLength(); i++)
		{
			defaultElement = (Element)list2.item(i);
			String attr = defaultElement.getAttribute("row");
			if (attr != null)
			{
				try
				{
					row = Integer.parseInt(attr);
				}
				catch (Exception e)
				{
					continue;
				}
			}
			attr = defaultElement.getAttribute("column");
			if (attr != null)
			{
				try
				{
					column = Integer.parseInt(attr);
				}
				catch (Exception e)
				{
					continue;
				}
			}
			attr = defaultElement.getAttribute("syncstring");
			if (attr == null)
			{
				attr = "";
			}
			dialogRegistry.addDialog(row, column, attr);
		}

		loaded = true;
	}

}
