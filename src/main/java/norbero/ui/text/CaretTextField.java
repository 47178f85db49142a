/*
 * Extends JTextField and registers itself as its own caret listener in each of its five
 * constructors. caretUpdate has an empty body, so caret events reach it but change nothing. The
 * field also starts with a new KeySequence and a caret position of zero.
 */
package norbero.ui.text;

import norbero.keys.KeySequence;

import javax.swing.JTextField;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.Document;

public class CaretTextField extends JTextField implements CaretListener{

	private KeySequence data = new KeySequence();

	private int caretPosition = 0;


	public CaretTextField(){
		addCaretListener(this);
	}

	public CaretTextField(Document doc, String text, int columns){
		super(doc, text, columns);
		addCaretListener(this);
	}

	public CaretTextField(int columns){
		super(columns);
		addCaretListener(this);
	}

	public CaretTextField(String text){
		super(text);
		addCaretListener(this);
	}

	public CaretTextField(String text, int columns){
		super(text, columns);
		addCaretListener(this);
	}

	public void caretUpdate(CaretEvent e) {

	}

}
