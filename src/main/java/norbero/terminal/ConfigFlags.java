package norbero.terminal;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

class ConfigFlags {

	private static Properties properties = new Properties();
	static {
		File file = new File("definecom.properties");
		try {
			properties.load(new FileInputStream(file));
		} catch (IOException e) {
			properties = null;
		}
	}

	public ConfigFlags() {
	}

	public static boolean isFlagSet(String s) {
		return getFlag(s, false);
	}

	public static boolean getFlag(String s, boolean flag) {
		if (properties == null) {
			return false;
		}
		String s1 = properties.getProperty(s);
		if (s1 != null && s1.length() != 0) {
			if (s1.equalsIgnoreCase("true")){
				return true;
		}       else{
			    return false;
			}
		} else {
			return false;
		}
	}
}
