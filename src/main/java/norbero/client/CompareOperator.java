/*
 * Represents one of six comparison operators as an int code from 0 to 5. It maps that code both
 * ways to a symbol such as "<=" and to a text label. The setters return false and keep the old
 * code when the input is not recognised. Static symbolOf and textOf give the same mappings without
 * an instance, and toString yields the symbol.
 */
package norbero.client;

//定义字段比较关系
public final class CompareOperator {
	public static final int EQ_CODE =0;
	/**
	 * EQ_INDEX repeats EQ_CODE's value, and NE_CODE_ALT repeats NE_CODE's; the range check in
	 * setCode uses only EQ_CODE and NE_CODE.
	 */
	public static final int EQ_INDEX=0;
	public static final int LT_CODE=1;
	public static final int LE_CODE=2;
	public static final int GT_CODE=3;
	public static final int GE_CODE=4;
	public static final int NE_CODE=5;
	public static final int NE_CODE_ALT=5;

	public static final String EQ_SYMBOL="==";
	public static final String LT_SYMBOL="<";
	public static final String LE_SYMBOL="<=";
	public static final String GT_SYMBOL=">";
	public static final String GE_SYMBOL=">=";
	public static final String NE_SYMBOL="!=";

	public static final String EQ_TEXT="match/等于"; 
	public static final String LT_TEXT="小于";
	public static final String LE_TEXT="小于或等于";
	public static final String GT_TEXT="大于";
	public static final String GE_TEXT="大于或等于";
	public static final String NE_TEXT="不等于";
	private int code;  //编码：0等于，1小于，2小于或等于，3大于，4大于或等于，5不等于
	public CompareOperator() {
		setCode(EQ_CODE);
	}
	public CompareOperator(int code) {
		setCode(code);
	}
	/**
	 * If the symbol is unknown, code keeps its field default of 0, so the operator reads as
	 * equals.
	 */
	public CompareOperator(String symbol) {
		setSymbol(symbol);
	}
	public boolean setCode(int code) {
		// Relies on the codes running without gaps from EQ_CODE (0) to NE_CODE (5); for example, 6
		// or -1 returns false and leaves code unchanged.
		if(code>=EQ_CODE && code<=NE_CODE) {
			this.code=code;
			return true;
		}else {
			return false;
		}
	}
	public boolean setSymbol(String symbol) {
		// Matching is exact and case-sensitive, and each test is full equality, so "<=" never
		// lands in the "<" branch; a null symbol throws.
		if(symbol.equals(EQ_SYMBOL)) {
			code=EQ_CODE;
			return true;
		}else if(symbol.equals(LT_SYMBOL)) {
			code=LT_CODE;
			return true;
		}else if(symbol.equals(LE_SYMBOL)){
			code=LE_CODE;
			return true;
		}else if(symbol.equals(GT_SYMBOL)) {
			code=GT_CODE;
			return true;
		}else if(symbol.equals(GE_SYMBOL)) {
			code=GE_CODE;
			return true;
		}else if(symbol.equals(NE_SYMBOL)) {
			code=NE_CODE;
			return true;
		}
		return false;
	}
	/**
	 * Same scheme as setSymbol but against the text labels; for example, LE_TEXT sets code 2.
	 */
	public boolean setText(String text) {
		if(text.equals(EQ_TEXT)) {
		    code=EQ_CODE;
		    return true;
		}else if(text.equals(LT_TEXT)) {
			code=LT_CODE;
			return true;
		}else if(text.equals(LE_TEXT)) {
			code=LE_CODE;
			return true;
		}else if(text.equals(GT_TEXT)) {
			code=GT_CODE;
			return true;
		}else if(text.equals(GE_TEXT)) {
			code=GE_CODE;
			return true;
	    }else if(text.equals(NE_TEXT)) {
	    	code=NE_CODE;
	    	return true;
	    }
		
		return false;
	}
	public int getCode() {
		return code;
	}
	
	public String getSymbol() {
		// The default branch covers EQ_CODE, so code 0 yields "==".
		switch(code) {
		case LT_CODE:
			return LT_SYMBOL;
		case LE_CODE:
			return LE_SYMBOL;
		case GT_CODE:
			return GT_SYMBOL;
		case GE_CODE:
			return GE_SYMBOL;
		case NE_CODE:
			return NE_SYMBOL;
		default:
			return EQ_SYMBOL;
		}
	}
	
	/**
	 * Static version of getSymbol; any code outside 1..5, negatives included, maps to "==".
	 */
	public static String symbolOf(int code) {
		switch(code) {
		case LT_CODE:
			return LT_SYMBOL;
		case LE_CODE:
			return LE_SYMBOL;
		case GT_CODE:
			return GT_SYMBOL;
		case GE_CODE:
			return GE_SYMBOL;
		case NE_CODE:
			return NE_SYMBOL;
		default:   
			return EQ_SYMBOL;
		}
	}
	
	public String getText() {
		switch(code) {
		case LT_CODE:
			return LT_TEXT;
		case LE_CODE:
			return LE_TEXT;
		case GT_CODE:
			return GT_TEXT;
		case GE_CODE:
			return GE_TEXT;
		case NE_CODE:
			return NE_TEXT;
		default:   
			return EQ_TEXT;
		}
	}
	
	/**
	 * Static version of getText; unknown codes map to EQ_TEXT.
	 */
	public static String  textOf(int code) {
		switch(code) {
		case LT_CODE:
			return LT_TEXT;
		case LE_CODE:
			return LE_TEXT;
		case GT_CODE:
			return GT_TEXT;
		case GE_CODE:
			return GE_TEXT;
		case NE_CODE:
			return NE_TEXT;
		default:
			return EQ_TEXT;
		}
	}
	
	//功能：获得比较操作符的字符串
	public String toString() {
		return getSymbol();
	}
	
}
