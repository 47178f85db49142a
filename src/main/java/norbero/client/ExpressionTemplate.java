/*
 * Parses a command expression into an ordered list of parts. Each bracketed token is tried as a
 * SleepCommand, then a McCardCommand, then a key from KeyCodes.parseKey, and any other character
 * becomes a KeyStroke of that character. toString writes each part out in its own format. clone
 * builds a new part list filled with clones of each part.
 */
package norbero.client;

import norbero.command.Command;
import norbero.command.McCardCommand;
import norbero.command.SleepCommand;
import norbero.keys.KeyCodes;
import norbero.keys.KeyStroke;

import java.util.Vector;

//命令表达式模板
//1、由多个表达式（按键、延时等）组成
//2、由一串字符串（每个键用[]描述）组成
public class ExpressionTemplate implements Cloneable{
	private Vector parts=new Vector();
	public int getPartCount() {
		return parts.size();
	}
	
	/**
	 * Returns null for an index outside 0..count-1.
	 */
	public Object getPart(int index) {
		if(index<0 || index>=getPartCount())
			return null;
		return parts.get(index);
	}
	
	private void addPart(Object aPart) {
		parts.add(aPart);
	}
	
	/**
	 * For example, "ab[xyz]" gives KeyStroke parts 'a' and 'b', and then "xyz" is tried as sleep,
	 * card and key in turn. Null or empty input gives an empty template.
	 */
	public static ExpressionTemplate parse(String expr) {
		ExpressionTemplate exprTmpl=new ExpressionTemplate();
		int i;
		
		if(expr==null || expr.length()==0)
			return exprTmpl;
		for(i=0;i<expr.length();i++) {
			char ch=expr.charAt(i);
			if(ch=='[') {
				int p=expr.indexOf("]",i);
				// An unmatched '[' ends parsing, and parts found before it are kept.
				if(p==-1)
					return exprTmpl;
				// Tokens with fewer than two characters between the brackets, such as "[x]" or
				// "[]", add no part; a token that none of the three parsers accepts is also
				// dropped.
				if(p-i > 2) {
					Command sleepCommand=SleepCommand.parse(expr.substring(i+1,p));
					if(sleepCommand!=null) {
						exprTmpl.addPart(sleepCommand);
					}else {
						Command cardCommand=McCardCommand.parse(expr.substring(i+1,p));
						if(cardCommand!=null) {
							exprTmpl.addPart(cardCommand);
						}else {
							KeyStroke key=KeyCodes.parseKey(expr.substring(i+1,p));
							if(key!=null) {
								exprTmpl.addPart(key);
							}
						}
					}
				}
				// Moves i onto the ']', so the loop's increment continues just past it.
				i=p;
			}else {
				exprTmpl.addPart(new KeyStroke(ch));
			}
		}
		
		return exprTmpl;
	}
	
	public String toString() {
		StringBuffer aBuffer = new StringBuffer();

		for (int i = 0; i < parts.size(); i++) {
			Object part = parts.get(i);
			// Parts of any other type add nothing to the text.
			if ((part instanceof KeyStroke))
				aBuffer.append(KeyCodes.formatKey((KeyStroke) part));
			else if ((part instanceof SleepCommand))
				aBuffer.append(((SleepCommand) part).toString());
			else if ((part instanceof McCardCommand))
				aBuffer.append(((McCardCommand) part).toString());
		}
		return new String(aBuffer);
	}
	
	public Object clone() {
		ExpressionTemplate copy;
		try {
			copy = (ExpressionTemplate) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return null;
		}

		// super.clone() copies the reference to the same Vector, so a fresh list is made before
		// the parts are cloned into it.
		copy.parts = new Vector();
		for (int i = 0; i < this.parts.size(); i++) {
			Object part = this.parts.get(i);
			if ((part instanceof KeyStroke)) {
				KeyStroke keyCopy = (KeyStroke) ((KeyStroke) part)
						.clone();
				copy.parts.add(keyCopy);
			} else if ((part instanceof Command)) {
				Command command = (Command) part;
				copy.parts.add(command.clone());
			}
		}

		return copy;
	}
	
}
