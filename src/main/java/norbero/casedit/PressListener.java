/*
 * Forwards mouse events on a BoardPanel to its handlers: left press and release, single left or
 * right click, and double left click. Other buttons are ignored. Every event is consumed except a
 * single right click, which returns before the consume call.
 */
package norbero.casedit;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class PressListener extends MouseAdapter{
	PressListener(BoardPanel boardPanel){
		this.boardPanel = boardPanel;
	}
	public void mousePressed(MouseEvent e){
		if(e.getButton() == MouseEvent.BUTTON1){
			boardPanel.onMousePressed(e);
		}
		e.consume();
	}
	public void mouseReleased(MouseEvent e){
		if(e.getButton() == MouseEvent.BUTTON1){
			boardPanel.onMouseReleased(e);
		}
		e.consume();
	}
	public void mouseClicked(MouseEvent e){
		if(1 == e.getClickCount()){
			if(e.getButton() == MouseEvent.BUTTON1){
				boardPanel.onClick(e);
			}
			else if(e.getButton() == MouseEvent.BUTTON3){
				boardPanel.onRightClick(e);
				return;
			}
		}
		else if(2 <= e.getClickCount()){
			if(e.getButton() == MouseEvent.BUTTON1){
				boardPanel.onDoubleClick(e);
			}
		}
		e.consume();
	}
	private BoardPanel boardPanel;
}
