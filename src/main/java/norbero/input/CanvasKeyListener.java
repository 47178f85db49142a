/*
 * Forwards AWT key events to the terminal emulator and, if one is set, a KeyHandler, consuming
 * each event.
 */
package norbero.input;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class CanvasKeyListener extends KeyAdapter {
	
	CanvasKeyListener(TerminalEmulator handler){
		this.handler=handler;
	}
	
	public void keyPressed(KeyEvent e){
		handler.keyPressed(e);
		e.consume();
		if(keyHandler!=null){
			keyHandler.dispatchKey(e.getKeyCode(),e.getKeyChar());
		}
	}
	 
	public void keyReleased(KeyEvent e){
		e.consume();
	}
	 	
	 public void keyTyped(KeyEvent e){
		handler.keyTyped(e);
	 	e.consume();
	}
	
	private TerminalEmulator handler;
	/**
	 * Null until ScreenCanvas.setKeyHandler runs; while null, only the emulator sees key presses.
	 */
	public KeyHandler keyHandler;
}
