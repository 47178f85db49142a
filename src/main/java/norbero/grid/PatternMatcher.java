/*
 * Matches text against either a whole-string Java regex or a wildcard pattern, where * spans any
 * run of characters and ? matches exactly one. Literals and ? are consumed in step, and at a * the
 * next literal is searched for, recursing from each place it occurs.
 */
package norbero.grid;

public class PatternMatcher {
  
  public static void main(String[] args) {
    new PatternMatcher();
    // [a-c] must match the entire string, so "cc" prints no match.
    if (PatternMatcher.matchesRegex("cc", "[a-c]")) {
      System.out.println("match");
    } else {
      System.out.println("no match");
    }
  }
  
  public static boolean matchesRegex(String source, String pattern) {
    return source.matches(pattern);
  }
  
  /*
   * 定义为0或N个任意字符，? 标识1个字符
   */
  public static boolean matchesWildcard(String source, String pattern) {
    return matchWildcardChars(source.toCharArray(), 0, pattern.toCharArray(),
        0);
  }
  
  public static boolean matchWildcardChars(char[] s, int sIndex, char[] w,
      int wIndex) {
    System.out.println("compare");
    
    while (true) {
      // stop at the end of the wildcard or at a '*':
      if ((wIndex >= w.length) || (w[wIndex] == '*')) {
        break;
      }
      // check wildcard '?':
      if (w[wIndex] == '?') {
        if (sIndex >= s.length) {
          return (false);
        }
        sIndex++;
        wIndex++;
        continue;
      }
      // Exact char match:
      if ((sIndex >= s.length) || (s[sIndex] != w[wIndex])) {
        return (false);
      }
      sIndex++;
      wIndex++;
    }
    // Final specific cases:
    if (wIndex >= w.length) {
      if (sIndex >= s.length)
        return (true);
      return (false);
    }
    // wildcard match:
    if (w[wIndex] == '*') {
      // Special case, wildcard terminates in '*':
      if ((wIndex + 1) >= w.length) {
        return (true);
      }
      // Newline marks that no literal follows. Each ? after the * advances the text by one, so
      // "a*??" needs at least two characters after the a.
      char ch = '\n';
      for (int i = wIndex + 1; i < w.length; i++) {
        if ((w[i] != '*') && (w[i] != '?')) {
          ch = w[i];
          wIndex = i;
          break;
        }
        if (w[i] == '?') {
          sIndex++;
        }
      }
      if (ch == '\n') {
        return (sIndex <= s.length);
      }
      // try each occurrence of ch in the rest of the text:
      for (int i = sIndex; i < s.length; i++) {
        if ((s[i] == ch)
            && (matchWildcardChars(s, i + 1, w, wIndex + 1) == true)) {
          return (true);
        }
      }
      return (false);
    }
    return (false);
  }
}
