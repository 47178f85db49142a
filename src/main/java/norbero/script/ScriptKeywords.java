/*
 * Holds the script keywords as lowercase string constants, such as begin and end, the
 * if/else/endif branch words, goto, cursor, screen, the logical operators, and the boolean
 * literals.
 */
package norbero.script;

/**
 * 脚本关键字。
 */
public class ScriptKeywords
{
	public static final String BEGIN = "begin";
	public static final String END = "end";
	public static final String EXIT = "exit";
	public static final String IF = "if";
	public static final String ELSE = "else";
	public static final String ENDIF = "endif";
	public static final String GOTO = "goto";
	public static final String CURSOR = "cursor";
	public static final String SCREEN = "screen";
	public static final String NOT = "not";
	public static final String AND = "and";
	public static final String OR = "or";
	public static final String TRUE = "true";
	public static final String FALSE = "false";

	/**
	 * The body is empty, so the text argument has no effect.
	 */
	public void accept(String text)
	{
	}
}
