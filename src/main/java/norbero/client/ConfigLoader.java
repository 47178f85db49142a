/*
 * Reads config.xml into static fields shared across the client: server host, terminal-log flag,
 * port and log directory. loadConfig must run before any of these fields are read. If the file
 * cannot be parsed, a message is logged and the process ends with System.exit(-1).
 */
package norbero.client;

import norbero.util.log.Logger;
import norbero.util.xml.XmlLoader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ConfigLoader {
    public static String serverAddress;  //服务器IP地址
    
    public static String logDir;
    
    public static String host;      //服务器IP地址
    
    public static String port;     //服务端口
    
    public static String settingTwo;
    
    public static String settingThree;
    
    public static String settingFour;
    
    public static String settingFive;
    
    public static boolean termLogEnabled;
    
    public static int configVersion=1;
	
	public static void loadConfig() {
		Document document=XmlLoader.parse("config.xml");
		if(document==null) {
			Logger.getInstance().write("config file: config.xml 打开错误，请检查!");
			System.exit(-1);
		}
		
		Element element=document.getDocumentElement();
		// If the root element is not named config, the method returns early and every field keeps
		// its previous value.
		if("config" != element.getNodeName()) return;
		
		NodeList list=element.getElementsByTagName("Server");
		// Expects at least one Server element, and reads only the first one.
		Element element2=(Element)list.item(0);
		String value=element2.getAttribute("host");
		if(value==null) {
			System.err.println("config file error: incorrect host!");
			System.exit(-1);
		}else {
			host=value;
		}
		
		element2=(Element)element.getElementsByTagName("debug").item(0);
		if(element2!=null) {
			value=element2.getAttribute("TermLog");
			// Only a case-insensitive "true" sets the flag; any other value leaves termLogEnabled
			// as it was, which is false on a first load.
			if(value==null) {
				termLogEnabled=false;
			}else if(value.equalsIgnoreCase("true")) {
				termLogEnabled=true;
			}
		}else {
			termLogEnabled=false;
		}
		
		element2=(Element)element.getElementsByTagName("port").item(0);
		
		// The port falls back to "12081" when the port element is missing.
		if(element2!=null) {
	        value=element2.getAttribute("port");
	        if(value!=null) {
	        	port=value;
	        }else {
	        	port="12081";
	        }
		}else {
			port="12081";
		}
		
		element2=(Element)element.getElementsByTagName("log").item(0);
		// The log directory comes from the dir attribute of the first log element, otherwise
		// "logs".
		logDir=(element2!=null)?element2.getAttribute("dir"):"logs";
		
		// serverAddress is set to the same value as host.
		serverAddress=host;
	}
}
