/*
 * Hashes the UTF-8 bytes of the text with MD5 and returns 32 lowercase hex digits.
 */
package norbero.grid;

import java.security.MessageDigest;

/**
 * 摘要生成器：返回文本的MD5十六进制摘要
 */
public class Digester {

  public String digest(String text) {
    try {
      byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < hash.length; i++) {
        // OR-ing 0x100 forces three digits, so substring(1) keeps a leading zero: 0x0a gives
        // "10a", then "0a".
        sb.append(Integer.toHexString((hash[i] & 0xff) | 0x100).substring(1));
      }
      return sb.toString();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
