/*
 * Abstract base for script commands, holding type codes and text keys for the sleep and mag-card
 * commands. The base parse always returns null. clone returns the shallow Object.clone copy, or
 * null after printing the trace.
 */
package norbero.command;

/**
 * <p>1.SleepCommand
 * <p>2.McCardCommand
 */
public abstract class Command implements Cloneable{
	public final static int TYPE_SLEEP = 1;
	public final static int TYPE_MCCARD = 2;
	public final static String SLEEP_KEY = "sleep";
	public final static String MCCARD_KEY = "mccard";

	public Command(){
	}
	public static Command parse(String szCmd) {
		return null;
	}
	public Object clone(){
		try{
			return super.clone();
		}
		catch(CloneNotSupportedException e){
			e.printStackTrace();
		}
		return null;
	}
}
