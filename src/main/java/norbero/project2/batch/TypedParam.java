/*
 * Holds a named parameter with a kind code (text, number, list or date) and an int array of
 * values.
 */
package norbero.project2.batch;

public class TypedParam {
	private static final int MAX_VALUES = 5;
	public static final int TYPE_TEXT = 0;
	public static final int TYPE_NUMBER = 1;
	public static final int TYPE_LIST = 2;
	public static final int TYPE_DATE = 3;
	private String name;
	private int kind;
	public int[] values = new int[MAX_VALUES];

	public TypedParam(String name, int kind,
			int[] values) {
		this.name = name;
		this.kind = kind;
		// Replaces the default MAX_VALUES array, so getValueCount reports the length of the array
		// passed in.
		this.values = values;
	}

	public int getKind() {
		return this.kind;
	}

	public void setKind(int kind) {
		this.kind = kind;
	}

	public int getValueCount() {
		return this.values.length;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}
}
