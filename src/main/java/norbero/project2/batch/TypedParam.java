package norbero.project2.batch;

public class TypedParam {
	private static final int MAX_VALUES = 5;
	public static final int TYPE_TEXT = 0;
	public static final int TYPE_NUMBER = 1;
	public static final int TYPE_LIST = 2;
	public static final int TYPE_DATE = 3;
	private String name;
	private int kind;
	public int[] values = new int[5];

	public TypedParam(String name1, int kind,
			int[] values1) {
		this.name = name1;
		this.kind = kind;
		this.values = values1;
	}

	public int getKind() {
		return this.kind;
	}

	public void setKind(int kind1) {
		this.kind = kind1;
	}

	public int getValueCount() {
		return this.values.length;
	}

	public void setName(String name1) {
		this.name = name1;
	}

	public String getName() {
		return this.name;
	}
}
