/*
 * Builds a 16-byte identifier from the local host's address bytes, the current time and a counter
 * shared by all instances, and renders it as upper-case hex. Bytes 0 to 3 hold the first four
 * address bytes, 4 to 11 the milliseconds big-endian, and 12 to 15 the counter big-endian.
 * Equality is decided by comparing the hex text, case-insensitively.
 */
package norbero.util.uuid;

import java.net.InetAddress;

public class TimeUuid{
	
	private static int counter = 0;
	/**
	 * If building the id throws, id stays null and toString returns null.
	 */
	private byte[] id = generateId();
	
	private static byte[] shifts = new byte[]{0, 8, 16, 24, 32, 40, 48, 56};
	
	private static byte[] generateId(){
		try{
			// The counter keeps ids made within the same millisecond apart.
			counter += 1;
			byte[] ipBytes = InetAddress.getLocalHost().getAddress();
			long time = System.currentTimeMillis();
			byte[] result = new byte[16];
			
			for(int i=0; i<=3; i++){
				result[i] = ipBytes[i];
			}
			TimeUuid.writeLong(time, result, 4);
			TimeUuid.writeInt(counter, result, 12);
			return result;
		}catch(Exception ex){
			return null;
		}
	}
	
	@Override
	public boolean equals(Object o){
		if(o==null)
			return false;
		
		String thisHex = this.toString();
		
		if(o instanceof TimeUuid){
			String oHex = ((TimeUuid)o).toString();
			return thisHex.equalsIgnoreCase(oHex);
		}else if(o instanceof byte[]){
			byte[] idBytes = (byte[])o;
			if(16 != idBytes.length)
				return false;
			// A raw array is rendered the same way as this id before comparing, so equal bytes
			// give equal text.
			String oHex = Long.toHexString(TimeUuid.readLong(idBytes, 0)) + Long.toHexString(TimeUuid.readLong(idBytes, 8));
			return thisHex.equalsIgnoreCase(oHex);
		}else if(o instanceof String){
			String idHex = (String)o;
			return thisHex.equalsIgnoreCase(idHex);
		}
		return false;
	}
	
	@Override
	public String toString(){
		String hex;
		try{
			hex = Long.toHexString(TimeUuid.readLong(this.id,0)) + Long.toHexString(TimeUuid.readLong(this.id,8));
			return hex.toUpperCase();
		}catch(Exception ex){
			return null;
		}
	}
	
	private static long readLong(byte[] buf, int start) throws IllegalArgumentException{
		if (buf == null){
			throw new IllegalArgumentException();
		}
		long result = 0;

		for (int i = 0; i < 8; i++){
			// Reads eight bytes big-endian; the mask drops the sign extension from the long cast,
			// so byte 0xFF at the last position adds 0xFF rather than -1.
			result |= ((long) buf[start + 7 - i]) << shifts[i] & (255L << shifts[i]);
		}
		return result;
	}
	
	private static void writeLong(long l, byte[] buf, int start) throws IllegalArgumentException{
		if (buf == null){
			throw new IllegalArgumentException();
		}
		for (int i = 0; i < 8; i++){
			// Byte i takes bits 56-8i and down, so the most significant byte comes first.
			buf[start + i] =
				(byte) ((l >>> shifts[7 - i]) & 255);
		}
	}
	
	private static void writeInt(int value, byte[] buf, int start) throws IllegalArgumentException{
		if (buf == null){
			throw new IllegalArgumentException();
		}
		for (int i = 0; i < 4; i++){
			// Shifts 24, 16, 8 and 0 write the int big-endian into four bytes.
			buf[start + i] =
				(byte) ((value >>> shifts[3 - i]) & 255);
		}
	}
}
