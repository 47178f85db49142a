/*
 * Makes 16-byte identifiers from six MAC address bytes followed by ten bytes taken from a
 * java.rmi.server.UID, and returns them as lower-case hex, optionally split into 8-4-4-4-12
 * groups. Hex pairs are turned into signed bytes by parseHexByte, and parse failures leave zero
 * bytes.
 */
package norbero.util.uuid;

import norbero.telnet.NetworkInfo;
import norbero.text.TextUtils;

import java.rmi.server.UID;

public abstract class UuidFactory{
	
	private static byte[] node;
	
	private static byte[] shifts = new byte[]{0, 8, 16, 24, 32, 40, 48, 56};
	
	/**
	 *	生成32位小写十六进制UUID（MAC地址 + UID）
	 */
	public static String newUuidHex(){
		// Each call replaces the shared node bytes with a new value.
		node = generateBytes();
		return TextUtils.toHex(node).toLowerCase();
	}
	
	/**
	 *	返回带分隔符的UUID编码，参数不影响结果
	 */
	public static String newUuid(int strip){
		String hex = newUuidHex();
		// The grouping needs the hex text to be at least 32 characters long.
		return hex.substring(0,8) + "-"
			+ hex.substring(8,12) + "-"
			+ hex.substring(12,16) + "-"
			+ hex.substring(16,20) + "-"
			+ hex.substring(20,32);
	}
	
	private static byte[] generateBytes(){
		byte[] data = new byte[16];
		byte[] mac = macBytes();
		byte[] random = randomBytes();
		System.arraycopy(mac,0,data,0,6);
		System.arraycopy(random,0,data,6,10);
		return data;
	}
	
	private static long readLong(byte[] buf, int start) throws IllegalArgumentException{
		if (buf == null){
			throw new IllegalArgumentException();
		}
		long result = 0;

		for (int i = 0; i < 8; i++){
			result |= ((long) buf[start + 7 - i]) << shifts[i] & (255L << shifts[i]);
		}
		return result;
	}
	
	private static byte[] macBytes(){
		byte[] mac = new byte[6];
		String macHex = NetworkInfo.getMacAddress();
		if(macHex==null)
			macHex = "00-00-00-00-00-00";
		for(int i=0; i<6; i++){
			// The MAC text is read as pairs at offsets 0, 3, 6 and so on, skipping one separator
			// character between pairs.
			mac[i] = parseHexByte(macHex.substring(i*3, i*3+2));
		}
		return mac;
	}
	
	private static byte[] randomBytes(){
		byte[] random = new byte[10];
		String[] uid = new UID().toString().split(":");
		try{
			// The UID text has three colon-separated hex parts; the first is padded to 8 hex
			// digits and the second masked to 40 bits and padded to 10.
			String text = String.format("%08x%010x", Integer.parseInt(uid[0], 16), Long.parseLong(uid[1], 16) & 0xffffffffffL);
			for(int i=0; i<3; i++)
				random[i] = parseHexByte(text.substring(i * 2, i * 2 + 2));
			for(int i=0; i<5; i++)
				random[i + 3] = parseHexByte(text.substring(i * 2 + 8, i * 2 + 10));
			// Adding 32768 maps the signed short into 0 to 65535, which is stored as two
			// big-endian bytes.
			int staticPart = Short.parseShort(uid[2], 16) + Short.MAX_VALUE + 1;
			for (int i = 0; i < 2; i++){
				random[i + 8] = (byte) ((staticPart >>> (1 - i) * 8) & 255);
			}
		}catch(Exception ex){}
		return random;
	}
	
	//	两位十六进制字符串转为有符号byte，首位大于7时减去0x80
	private static byte parseHexByte(String text){
		if(text==null || text.length()!=2)
			return 0;
		boolean sign = text.charAt(0)>'7';
		try{
			if(sign){
				char first,second;
				if(text.charAt(0)>=97){
					// For example "ff" becomes "7f", which parses to 127, and subtracting 128
					// gives -1, the same as the unsigned 0xFF cast to byte.
					first = (char)(text.charAt(0)-97+48+2);
					second = text.charAt(1);
				}
				else if(text.charAt(0)>=65){
					first = (char)(text.charAt(0)-65+48+2);
					second = text.charAt(1);
				}else{
					first = (char)(text.charAt(0)-8);
					second = text.charAt(1);
				}
				text = ""+first+second;
				return (byte)(Byte.parseByte(text, 16) - 128);
			}
			return Byte.parseByte(text, 16);
		}catch(Exception ex){}
		return 0;
	}
}
