package norbero.project2.batch;

public class FlowAction {
	public static final String CONTINUE = "继续";
	public static final String STOP = "中止";

	public static int parseAction(String actionName) {
		if (actionName.equalsIgnoreCase("中止")) {
			return 1;
		}
		if (actionName.equalsIgnoreCase("继续")) {
			return 0;
		}
		return 0;
	}

	public static String actionName(int action) {
		switch (action) {
		case 1:
			return "中止";
		case 0:
			return "继续";
		}

		return "继续";
	}
}
