/*
 * Reads boolean flags from definecom.properties in the working directory, loaded once when the
 * class initializes. If loading fails, the properties are null and every flag reads false.
 */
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

	public static boolean isFlagSet(String key) {
		return getFlag(key, false);
	}

	/**
	 * Returns true only for a value equal to "true", ignoring case. Missing, empty or other values
	 * give false, and the second argument does not change the result.
	 */
	public static boolean getFlag(String key, boolean flag) {
		if (properties == null) {
			return false;
		}
		String value = properties.getProperty(key);
		if (value != null && value.length() != 0) {
			if (value.equalsIgnoreCase("true")){
				return true;
		}       else{
			    return false;
			}
		} else {
			return false;
		}
	}
}
