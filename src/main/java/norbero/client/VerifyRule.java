/*
 * Describes a binary check: a CompareOperator between two DottedName operands, each of which can
 * carry an alias. The rule can be filled from an XML element's attributes and written back as a
 * verify element string. The operator is written as its text, and each operand as its full name
 * and effective alias.
 */
package norbero.client;

import org.w3c.dom.Element;

public class VerifyRule {
	private static String lineSeparator="\r\n";
	public static final String OK_LABEL    ="正确";
	public static final String ERROR_LABEL ="错误";
	private DottedName[] operands;   //双目运算操作数对象
	private CompareOperator operator;  //双目比较运算符
	
	/**
	 * Default operands are built from null, so they are invalid and their effective alias is "".
	 */
	public VerifyRule() {
		operator=new CompareOperator();
		operands=new DottedName[2];
		operands[0]= new DottedName(null);
	    operands[1]= new DottedName(null);
	}
	
	public VerifyRule(CompareOperator operator,DottedName operand1,DottedName operand2) {
		this.operator=operator;
		operands=new DottedName[2];
		operands[0]=operand1;
		operands[1]=operand2;
	}
	
	public boolean setOperandValue(int which,String value) {
		if(value==null || value=="") return false;
		
		// which must be 0 or 1.
		if(which <0 || which>1) return false;
		
		// If the old operand had no alias, its full name becomes the new operand's alias; for a
		// default operand that name is "", which getEffectiveAlias treats as having no alias.
		String previousAlias=operands[which].getEffectiveAlias();
		
		operands[which]=new DottedName(value);
		operands[which].setAlias(previousAlias);
		return true;
	}
	
	public boolean setOperand(int which,DottedName operand) {
		if(operand==null) return false;
		
		if(which <0 || which >1) return false;
		
		operands[which]=operand;
		return true;
	}
	
	public DottedName getOperand(int which) {
		if(which <0 || which >1) return null;
		
		return operands[which];
	}
	
	public boolean setOperator(CompareOperator operator) {
		if(operator==null) return false;
		
		this.operator=operator;
		return true;
	}
	
	public boolean setOperatorCode(int code) {
		return operator.setCode(code);
	}
	
	public boolean setOperatorSymbol(String symbol) {
		return operator.setSymbol(symbol);
	}
	
	public boolean setOperatorText(String text) {
		return operator.setText(text);
	}
	
	public CompareOperator getOperator() {
		return operator;
	}
	
	public boolean setOperandAlias(int which,String alias) {
		if(which<0 || which>1) return false;
		
		operands[which].setAlias(alias);
		return true;
	}
	
	public String getOperandAlias(int which) {
		if(which<0 || which>1) return null;
		
		return operands[which].getEffectiveAlias();
	}
	
	/**
	 * Reads the operator first, trying symbol and then text, then both operands, then both
	 * aliases. That order lets the desc attributes replace the aliases that setOperandValue
	 * carries over. The method returns false at the first step that fails, and changes already
	 * made stay in place.
	 */
	public boolean loadFromXml(Element element) {
		String operatorValue=element.getAttribute("operator");
		// These setters change the CompareOperator object held by this rule, which may be the same
		// object that was passed to the constructor.
		if(!setOperatorSymbol(operatorValue) && !setOperatorText(operatorValue))
			return false;
		if(!setOperandValue(0,element.getAttribute("operand1")))
			return false;
		if(!setOperandValue(1,element.getAttribute("operand2")))
			return false;
		if(!setOperandAlias(0,element.getAttribute("operand1desc")))
			return false;
		if(!setOperandAlias(1,element.getAttribute("operand2desc")))
			return false;
		return true;
	}
	
	 /**
	  * Writes the operator as its text label, which loadFromXml accepts through setOperatorText.
	  */
	 public String toXml() {
		 String xml="";
		 
		 xml += ("<verify");
		 xml += " operator=\""+getOperator().getText()+"\"";
		 xml += " operand1=\""+operands[0].getDisplayText()+"\"";
		 xml += " operand2=\""+operands[1].getDisplayText()+"\"";
		 xml += " operand1desc=\""+operands[0].getEffectiveAlias()+"\"";
		 xml += " operand2desc=\""+operands[1].getEffectiveAlias()+"\"";
		 xml += ("></verify>");
		 
		 return xml;
	 }
	 
	 /**
	  * Returns 1 for an index of 0 or 1, and -1 for any other index.
	  */
	 private int checkOperandIndex(int index) {
	    if (index >= 0 && index <= 1) {
	      return 1;
	    }
	    return -1;
	 }
	 
	 /**
	  * Always returns -1.
	  */
	 public int errorCode()
	 {
	    return -1;
	 }
	 
	 
}
