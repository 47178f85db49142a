package norbero.project2.batch;

public abstract class ValueMode {
	public static final int DEFAULT = 0;
	public static final int ENUM = 1;
	public static final String DEFAULT_LABEL = "缺省值";
	public static final String ENUM_LABEL = "枚举";

	public static int parseMode(String modeName) {
		if (modeName.equalsIgnoreCase("缺省值")) {
			return 0;
		}
		if (modeName.equalsIgnoreCase("枚举")) {
			return 1;
		}
		return 0;
	}

	public static String modeName(int mode) {
		switch (mode) {
		case 0:
			return "缺省值";
		case 1:
			return "枚举";
		}

		return "缺省值";
	}
}
