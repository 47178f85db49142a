/*
 * Forwards each mouse click on the canvas to ScreenCanvas.onMouseClick, which takes keyboard
 * focus.
 */
package norbero.input;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class CanvasMouseListener extends MouseAdapter {
	
	CanvasMouseListener(ScreenCanvas canvas){
		this.canvas=canvas;
	}
	
	public void mouseClicked(MouseEvent e){
		canvas.onMouseClick(e);
	}
	
	private ScreenCanvas canvas;
}
