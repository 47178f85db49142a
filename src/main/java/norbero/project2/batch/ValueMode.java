/*
 * Converts between the default and enum mode codes and their labels, matched case-insensitively;
 * unknown labels or codes fall back to the default mode.
 */
package norbero.project2.batch;

public abstract class ValueMode {
	public static final int DEFAULT = 0;
	public static final int ENUM = 1;
	public static final String DEFAULT_LABEL = "缺省值";
	public static final String ENUM_LABEL = "枚举";

	public static int parseMode(String modeName) {
		if (modeName.equalsIgnoreCase(DEFAULT_LABEL)) {
			return DEFAULT;
		}
		if (modeName.equalsIgnoreCase(ENUM_LABEL)) {
			return ENUM;
		}
		return DEFAULT;
	}

	public static String modeName(int mode) {
		switch (mode) {
		case DEFAULT:
			return DEFAULT_LABEL;
		case ENUM:
			return ENUM_LABEL;
		}

		return DEFAULT_LABEL;
	}
}
