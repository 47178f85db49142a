package norbero.telnet;

import norbero.event.ActionHandler;

public interface TelnetConnection {
    
	public int getIdleCount();

	public void connectWithTerm(String s, int i);

	public void connectDefault(String s);

	public void connect(String s, int i, String s1);

	public void setCallback(ActionHandler h);

	public void cancelConnect();

	public boolean isConnected();

	public boolean isSocketConnected();

	public void clearCallback();

	public void sendString(String s);

	public void sendChar(char c);

	public void sendBytes(byte abyte0[]);

	public void flush();

	public void disconnect();
	
	public boolean isReady();

	public void setReady(boolean ready);

}
