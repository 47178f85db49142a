/*
 * Hands out identifiers built from a prefix taken from a name. In mode 1 the prefix is followed by
 * a counter that starts at 1; otherwise it is followed by three base-36 digits counting up from
 * 000. isValidName separately rejects empty names and names containing reserved characters.
 */
package norbero.grid;

public class IdGenerator {
  private static final String ALPHABET = "0123456789abcdefghijklmnopqrstuvwxyz";
  
  private String name;
  private String prefix = "";
  
  private boolean ready = false;
  private int thirdDigit = 0;
  private int secondDigit = 0;
  private int firstDigit = 0;
  
  private int mode = 0;
  private int sequence = 1;
  
	public IdGenerator(String name) {
		if (name == null) {
			prefix = "null_";
		} else {
			prefix = getPrefix(name);
		}
	}
	
	public IdGenerator(String name, int mode) {
	  this(name);
	  if (mode == 1) {
	    this.mode = 1;
	  }
	}
	
	public String next() {
    return(nextId());
	}
  
	private String nextId() {
		String id;
		char d1, d2, d3;
		if (this.mode == 1) {
      id = prefix + this.sequence;
      sequence++;
      return(id);
		} else {
		  d1 = ALPHABET.charAt(firstDigit);
		  d2 = ALPHABET.charAt(secondDigit);
		  d3 = ALPHABET.charAt(thirdDigit);
		  id = prefix + d1 + d2 + d3;
		}
		
		// Carries like an odometer, so 0zz is followed by 100; the call that would return zzz
		// returns null instead.
		thirdDigit++;
		if (thirdDigit == 36) {
			thirdDigit = 0;
			secondDigit++;
			if (secondDigit == 36) {
				secondDigit = 0;
				firstDigit++;
				if (firstDigit == 36) {
					return(null);
				}
			}
		}
		
		return(id);
	}
	
	private String getPrefix(String id) {
		if (id == null) {
			return("null");
		} 
		int lastUnderscoreIndex = id.lastIndexOf("_");
		// Keeps everything up to and including the last underscore, so "row_12" gives "row_". With
		// no underscore, or one only at index 0, an underscore is appended, so "abc" gives "abc_".
		if (lastUnderscoreIndex > 0) {
			return(id.substring(0, lastUnderscoreIndex + 1));
		}
		return(id + "_");
	}
	
	public static boolean isValidName(String name) {
	  if ((name == null) || (name.length() == 0)) {
	    return(false);
	  }
	  if ((-1 != name.indexOf(" "))
	      || (-1 != name.indexOf("|"))
	      || (-1 != name.indexOf("+"))
	      || (-1 != name.indexOf(","))
	      || (-1 != name.indexOf("-"))
	      || (-1 != name.indexOf("."))
	      || (-1 != name.indexOf("\\"))
	      || (-1 != name.indexOf("/"))
	      || (-1 != name.indexOf(":"))
	      || (-1 != name.indexOf("*"))
	      || (-1 != name.indexOf("?"))
	      || (-1 != name.indexOf("\""))
	      || (-1 != name.indexOf("<"))
	      || (-1 != name.indexOf(">"))) {
	    return(false);
	  }
	  return(true);
	}
	
}
