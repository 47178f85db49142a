/*
 * Turns clicks on the test runner's character grid into cell notifications. Presses and releases
 * are only consumed. A click is mapped by cellAt to a packed row and column and passed to
 * TestRunner.notifyCell.
 */
package norbero.casedit;

import norbero.input.ScreenCanvas;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class CellClickListener extends MouseAdapter{
	CellClickListener(TestRunner panel){
		this.panel = panel;
	}
	public void mousePressed(MouseEvent e){
		e.getButton();
		e.consume();
	}
	public void mouseReleased(MouseEvent e){
		e.getButton();
		e.consume();
	}
	public void mouseClicked(MouseEvent e){
		int cell = cellAt(e.getPoint());
		if(-1 != cell){
			// Dividing by 100 unpacks the value: for example, 312 gives row 3 and col 12. This
			// works only while col stays below 100.
			panel.notifyCell(cell/100,cell%100);
		}
		e.consume();
	}
	//单元格为8x16像素，边框偏移2像素；返回row*100+col，不在范围内返回-1
	private int cellAt(Point p){
		int mx = p.x;
		int my = p.y;
		// Points above or left of the margin are rejected first. Otherwise integer division would
		// round a small negative offset toward zero and report row or col 0.
		if(mx < ScreenCanvas.MARGIN || my < ScreenCanvas.MARGIN) return -1;
		int row = (my - ScreenCanvas.MARGIN) / ScreenCanvas.CELL_HEIGHT;
		int col = (mx - ScreenCanvas.MARGIN) / ScreenCanvas.CELL_WIDTH;
		if(row < 0 || row >= panel.getRows()) return -1;
		if(col < 0 || col >= panel.getCols()) return -1;
		return row*100 + col;
	}
	private TestRunner panel;
}
