/*
 * Encrypts or decrypts with single DES in ECB mode without padding. crypt first builds an 8-byte
 * key and an input of whole 8-byte blocks, and rethrows any failure as an unchecked exception.
 */
package norbero.grid;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES加解密：8字节密钥，处理数据的前len个字节（不足8的倍数补0）
 */
public class DesCipher {

  public static byte[] encrypt(byte[] key, int len, byte[] data) {
    return crypt(Cipher.ENCRYPT_MODE, key, len, data);
  }

  public static byte[] decrypt(byte[] key, int len, byte[] data) {
    return crypt(Cipher.DECRYPT_MODE, key, len, data);
  }

  private static byte[] crypt(int mode, byte[] key, int len, byte[] data) {
    byte[] k = new byte[8];
    // Longer keys are cut to 8 bytes, and shorter ones are zero-filled.
    System.arraycopy(key, 0, k, 0, Math.min(8, key.length));
    // Rounds up to whole blocks, e.g. len 10 gives 16 bytes with the last six left zero.
    byte[] in = new byte[(len + 7) / 8 * 8];
    System.arraycopy(data, 0, in, 0, Math.min(len, data.length));
    try {
      Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
      cipher.init(mode, new SecretKeySpec(k, "DES"));
      return cipher.doFinal(in);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
