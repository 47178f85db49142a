/*
 * A pause command built from "sleep:N". The constructor turns negative values into 0 and
 * multiplies 0 to 99 by 1000. It caps values above 9999 at 9999 and keeps 100 to 9999 as given.
 */
package norbero.command;

public class SleepCommand extends Command{
	private int delay = 0;

	public SleepCommand(int delay) {
		super();
		// Worked values: 25 becomes 25000, 150 stays 150, 0 stays 0, and -3 becomes 0.
		if(delay < 0){
			delay = 0;
		}
		else if(delay < 100){
			//认为其单位为秒,1-99秒
			delay *= 1000;
		}
		else if(delay > 9999){
			delay = 9999;
		}
		this.delay = delay;
	}
	public int getDelay(){
		return delay;
	}
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("[SLEEP:").append(delay).append("]");
		return sb.toString();
	}
	public static Command parse(String szCmd){
		if(null == szCmd || 0 == szCmd.length()) return null;
		szCmd = szCmd.trim().toLowerCase();
		// The shortest accepted text is the six-character key and colon plus one digit.
		if(szCmd.length() < (Command.SLEEP_KEY.length() + 2)) return null;
		//sleep:25
		int k = szCmd.indexOf(':');
		if(-1 == k) return null;
		if(false == szCmd.substring(0,k).trim().equals(Command.SLEEP_KEY)) return null;
		try{
			// parseInt rejects spaces, so "sleep: 5" throws and returns null. Only 1 to 9999
			// passes the range check.
			int delay = Integer.parseInt(szCmd.substring(k+1,szCmd.length()));
			if(delay <= 0 || delay >= 10000) return null;
			return new SleepCommand(delay);
		}
		catch(Exception e){
			return null;
		}
	}
}
