package norbero.input;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Looks up key mappings from the property file "keymap.properties".
 * If the file cannot be loaded, every lookup returns null.
 */

class KeyMap {
	
	static {
		// This relative path resolves against the process working directory, not the classpath.
		File f=new File("keymap.properties");
		properties=new Properties();
		try{
			KeyMap.properties.load(new FileInputStream(f));
		}catch(IOException e){
			// A null table marks the failed load, so lookups return null instead of throwing.
			properties=null;
		}
	}
	
	public static String getMapping(String vk){
		return lookupMapping(vk,false);		
	}
	
	public static String lookupMapping(String vk,boolean bilingual){
		if(properties!=null){
			return properties.getProperty(vk);
		}
		return null;
	}
	
	private static Properties properties;
}
