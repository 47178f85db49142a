package norbero.grid;

public class PatternMatcher {
  
  public static void main(String[] args) {
    new PatternMatcher();
    if (PatternMatcher.matchesRegex("cc", "[a-c]")) {
      System.out.println("match");
    } else {
      System.out.println("no match");
    }
  }
  
  public static boolean matchesRegex(String source, String pattern) {
    String s2 = pattern;
    return source.matches(s2);
  }
  
  /*
   * 定义为0或N个任意字符，? 标识1个字符
   */
  public static boolean matchesWildcard(String source, String pattern) {
    return matchWildcardChars(source.toCharArray(), 0, pattern.toCharArray(),
        0);
  }
  
  public static boolean matchWildcardChars(char[] s, int len2, char[] w,
      int len3) {
    System.out.println("compare");
    
    while (true) {
      // stop at the end of the wildcard or at a '*':
      if ((len3 >= w.length) || (w[len3] == '*')) {
        break;
      }
      // check wildcard '?':
      if (w[len3] == '?') {
        if (len2 >= s.length) {
          return (false);
        }
        len2++;
        len3++;
        continue;
      }
      // Exact char match:
      if ((len2 >= s.length) || (s[len2] != w[len3])) {
        return (false);
      }
      len2++;
      len3++;
    }
    // Final specific cases:
    if (len3 >= w.length) {
      if (len2 >= s.length)
        return (true);
      return (false);
    }
    // wildcard match:
    if (w[len3] == '*') {
      // Special case, wildcard terminates in '*':
      if ((len3 + 1) >= w.length) {
        return (true);
      }
      char ch = '\n';
      for (int i = len3 + 1; i < w.length; i++) {
        if ((w[i] != '*') && (w[i] != '?')) {
          ch = w[i];
          len3 = i;
          break;
        }
        if (w[i] == '?') {
          len2++;
        }
      }
      if (ch == '\n') {
        return (len2 <= s.length);
      }
      // try each occurrence of ch in the rest of the text:
      for (int i = len2; i < s.length; i++) {
        if ((s[i] == ch)
            && (matchWildcardChars(s, i + 1, w, len3 + 1) == true)) {
          return (true);
        }
      }
      return (false);
    }
    return (false);
  }
}
