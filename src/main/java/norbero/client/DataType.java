/*
 * Represents a field's data type as an int kind from 0 to 4 and converts it to and from label
 * strings. Setters reject out-of-range kinds, and unrecognised labels fall back to the string
 * kind. KNOWN_LABELS holds all five labels in the order string, integer, currency, password,
 * stream, which differs from the numeric order of the kinds.
 */
package norbero.client;

import java.util.Vector;

//数据类型
public class DataType {
	public final static int INTEGER_KIND    =0;
	/**
	 * INTEGER_CODE repeats INTEGER_KIND's value and STREAM_CODE repeats STREAM_KIND's; range
	 * checks use STREAM_CODE as the upper bound.
	 */
	public final static int INTEGER_CODE    =0;
	public final static int STRING_KIND     =1;
	public final static int PASSWORD_KIND   =2;
	public final static int CURRENCY_KIND   =3;
	public final static int STREAM_CODE     =4;
	public final static int STREAM_KIND     =4;
	
	public final static String INTEGER_LABEL="整数";
	public final static String STRING_LABEL ="字符串";
	public final static String PASSWORD_LABEL="密码";
	public final static String CURRENCY_LABEL="货币";
	public final static String STREAM_LABEL="输入流";
	
	/**
	 * A raw Vector that the static block below fills once when the class loads.
	 */
	public final static Vector KNOWN_LABELS=new Vector();
	
	static {
		KNOWN_LABELS.add(STRING_LABEL);
		KNOWN_LABELS.add(INTEGER_LABEL);
		KNOWN_LABELS.add(CURRENCY_LABEL);
		KNOWN_LABELS.add(PASSWORD_LABEL);
		KNOWN_LABELS.add(STREAM_LABEL);
	}
	
	/**
	 * Starts as STRING_KIND, so a constructor argument such as 7 or -1 leaves the kind as string.
	 */
	private int kind=STRING_KIND;
	
	public DataType(int kind) {
		if(kind >=INTEGER_KIND && kind<=STREAM_CODE) 
			   this.kind=kind;
	}
	
	//根据标签设置数据类型代码（如果标签不符合规则，则默认为字符串类型）
	public void setKindFromLabel(String label) {
		// Matching ignores case; a null label throws NullPointerException.
		if(label.equalsIgnoreCase(INTEGER_LABEL)) {
			kind=INTEGER_KIND;
		}else if(label.equalsIgnoreCase(STRING_LABEL)) {
			kind=STRING_KIND;
		}else if(label.equalsIgnoreCase(PASSWORD_LABEL)) {
			kind=PASSWORD_KIND;
		}else if(label.equalsIgnoreCase(CURRENCY_LABEL)) {
			kind=CURRENCY_KIND;
		}else if(label.equalsIgnoreCase(STREAM_LABEL)) {
			kind=STREAM_CODE;
		}else {
			kind=STRING_KIND;
		}
	}
	
	public void setKind(int kind) {
		// An out-of-range kind is silently ignored and the current kind stays.
		if(kind<INTEGER_KIND || kind>STREAM_CODE) return;
		this.kind=kind;
	}
	
	public String getLabel() {
		switch(kind) {
		case INTEGER_KIND:
			return INTEGER_LABEL;
		case STRING_KIND:
			return STRING_LABEL;
		case PASSWORD_KIND:
			return PASSWORD_LABEL;
		case CURRENCY_KIND:
			return CURRENCY_LABEL;
		case STREAM_CODE:
			return STREAM_LABEL;
		// Reachable only if kind were outside 0..4, which the constructor and both setters
		// prevent.
		default:
			return STRING_LABEL;
		}
	}
	
	public int getKind() {
		return kind;
	}
}
