/*
 * Splits a dotted name such as "limit.hit.code" into its last segment (simpleName "code") and the
 * segment before it (qualifier "hit"). It also keeps an optional alias and description. valid
 * becomes false when the name is null, blank or contains no dot.
 */
package norbero.client;

/*描述说明：
 * 功能：对字符串数据"xx.xx.xx"的拆分,给出相对的字段名称
 */
public class DottedName {
	private String fullName; //"limit.hit.code" -> 完全限定名称
	private String qualifier=""; //"hit" -> 限定范围
	private String simpleName=""; //"code"  -> 简单名称
	private String alias=null; //别名
	private String description=null; //描述
	private boolean valid=true;
	
	public DottedName(String text) {
		fullName=text;
		parse();
	}
	
	public String getQualifier() {
		return qualifier;
	}
	
	public String getSimpleName() {
		return simpleName;
	}
	
	/**
	 * Trace for "a.b.c": dot is 3, simpleName is "c", dot2 is 1, qualifier is "b". For ".c", dot
	 * is 0, so the qualifier stays "". Text with no dot becomes simpleName as a whole. Returns
	 * false only for null, even when valid ends up false.
	 */
	public boolean parse() {
		if(fullName==null) {
			valid=false;
			return false;
		}
		
		fullName=fullName.trim();
		if(fullName.length()==0)
			valid=false;
		int stop=fullName.length();
		
		int dot=fullName.lastIndexOf('.');
		qualifier="";
		if(dot==-1) {
			simpleName=fullName;
			valid=false;
		}else {
			simpleName=fullName.substring(dot+1, stop).trim();
			if(dot>0) {
				// With only one dot, dot2 is -1 and the qualifier starts at index 0; for example,
				// "hit.code" gives "hit".
				int dot2=fullName.lastIndexOf('.',dot-1);
				qualifier=fullName.substring(dot2+1,dot).trim();
			}
		}
		
		return true;
	}
	
	public boolean isValid() {
		return valid;
	}
	
	public String getDisplayText() {
		return toString();
	}
	
	public  boolean setDescription(String text) {
		description=text;
		return true;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getFullName() {
		return fullName;
	}
	
	public void setAlias(String s) {
		alias=s;
	}
	
	public String getEffectiveAlias() {
		// A missing alias, or one that is blank after trimming, falls back to the full name; the
		// stored alias is trimmed in place.
		if(alias==null) {
			return toString();
		}
		alias=alias.trim();
		if(alias.length()==0) {
			return toString();
		}
		return alias;
	}
	
	public String toString() {
		// A null full name gives "" rather than null.
		if(fullName==null)
			return "";
		return fullName;
	}
}
