/*
 * Formats the hardware address of the first interface, in enumeration order, that has a six-byte
 * address.
 */
package norbero.telnet;

import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * 网卡信息
 */
public class NetworkInfo {

  /**
   * 取第一块网卡的MAC地址，格式XX-XX-XX-XX-XX-XX，没有时返回null
   */
  public static String getMacAddress() {
    try {
      Enumeration e = NetworkInterface.getNetworkInterfaces();
      while (e != null && e.hasMoreElements()) {
        byte[] mac = ((NetworkInterface) e.nextElement()).getHardwareAddress();
        // Interfaces with no address or another length are passed over.
        if (mac == null || mac.length != 6) {
          continue;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 6; i++) {
          // Each byte becomes two uppercase hex digits, joined by dashes.
          sb.append(i == 0 ? "" : "-").append(Integer.toHexString((mac[i] & 0xff) | 0x100).substring(1).toUpperCase());
        }
        return sb.toString();
      }
    } catch (Exception ex) {
    }
    // Reached when no interface qualifies or when any exception was swallowed.
    return null;
  }
}
