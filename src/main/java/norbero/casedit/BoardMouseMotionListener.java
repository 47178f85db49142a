/*
 * Forwards mouse moves, and drags made without the right button, to the board panel, consuming
 * every event.
 */
package norbero.casedit;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

class BoardMouseMotionListener extends MouseMotionAdapter {
	private BoardPanel board;

	BoardMouseMotionListener(BoardPanel p) {
		board = p;
	}

	/**
	 * 当鼠标在组件中按下、拖动时被调用。
	 * */
	@Override
	public void mouseDragged(MouseEvent ev) {
		// Any drag with button 3 held, even together with another button, is ignored but still
		// consumed.
		if ( (ev.getModifiersEx() & InputEvent.BUTTON3_DOWN_MASK) == 0 )
			board.onMouseDragged(ev);
		ev.consume();
	}

	/**
	 * 当鼠标光标移动到组件上但无鼠标按键按下时被调用。 
	 * */
	@Override
	public void mouseMoved(MouseEvent ev) {
		board.onMouseMoved(ev);
		ev.consume();
	}
}
