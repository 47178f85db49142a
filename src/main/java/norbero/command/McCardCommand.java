/*
 * Holds an account string and hands it to TestRunner's shared instance through sendMagCard when
 * submitted. parse builds one from text of the form key, colon, account.
 */
package norbero.command;

import norbero.casedit.TestRunner;

public class McCardCommand extends Command{
	private String account;

	public McCardCommand(String account) {
		super();
		this.account = account;
	}
	public void submit() {
		TestRunner manager = TestRunner.getInstance();
		manager.sendMagCard(account);
	}
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("[MCCARD:").append(account).append("]");
		return sb.toString();
	}
	public static Command parse(String szCmd){
		if(null == szCmd || 0 == szCmd.length()) return null;
		// Trimming and lowercasing apply to the whole text, so the stored account is lowercase.
		// Only the emptiness check trims it again: " MCCARD: AB12 " stores " ab12".
		szCmd = szCmd.trim().toLowerCase();

		// Anything shorter than the key plus one character cannot hold a key, a colon and an
		// account.
		if(szCmd.length() < (Command.MCCARD_KEY.length() + 1)) return null;
		//mccard:1234567890
		int k = szCmd.indexOf(':');
		if(-1 == k) return null;
		if(0 != szCmd.substring(0,k).trim().compareTo(Command.MCCARD_KEY)) return null;
		if(0 == szCmd.substring(k+1,szCmd.length()).trim().length()) return null;
		return new McCardCommand(szCmd.substring(k+1,szCmd.length()));
	}
}
