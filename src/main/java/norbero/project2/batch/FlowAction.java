/*
 * Maps between two action labels and their codes: stop is 1 and continue is 0, with any unknown
 * label or code falling back to continue.
 */
package norbero.project2.batch;

public class FlowAction {
	public static final String CONTINUE = "继续";
	public static final String STOP = "中止";

	public static int parseAction(String actionName) {
		if (actionName.equalsIgnoreCase(STOP)) {
			return 1;
		}
		if (actionName.equalsIgnoreCase(CONTINUE)) {
			return 0;
		}
		return 0;
	}

	public static String actionName(int action) {
		switch (action) {
		case 1:
			return STOP;
		case 0:
			return CONTINUE;
		}

		return CONTINUE;
	}
}
