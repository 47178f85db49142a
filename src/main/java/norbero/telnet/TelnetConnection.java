/*
 * Declares what the terminal side needs from a Telnet link: ways to connect and cancel, to send
 * characters, strings and raw bytes, and to set a callback, plus queries for idle count,
 * connection state and readiness.
 */
package norbero.telnet;

import norbero.event.ActionHandler;

public interface TelnetConnection {
    
	public int getIdleCount();

	public void connectWithTerm(String host, int port);

	public void connectDefault(String host);

	public void connect(String host, int port, String termType);

	public void setCallback(ActionHandler h);

	public void cancelConnect();

	public boolean isConnected();

	public boolean isSocketConnected();

	public void clearCallback();

	public void sendString(String s);

	public void sendChar(char c);

	public void sendBytes(byte data[]);

	public void flush();

	public void disconnect();
	
	public boolean isReady();

	public void setReady(boolean ready);

}
