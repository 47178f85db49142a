/*
 * Keeps one shared list of screen texts at fixed positions and finds which of them the screen
 * currently shows. matchDialog records the first matching entry, and getSelected then turns it
 * into a ConfirmStep, so getSelected only returns an entry after a successful match.
 */
package norbero.terminal;

import norbero.m.worker.ConfirmStep;
import norbero.input.ScreenBuffer;
import norbero.text.TextUtils;

import java.util.Vector;

public class DialogRegistry{
	private Vector dialogs;
	private int selectedIndex;
	private static DialogRegistry instance = null;
	private DialogRegistry(){
		dialogs = new Vector();
		selectedIndex = -1;
	}
	
	public static DialogRegistry getInstance(){
		if(instance == null){
			instance = new DialogRegistry();
		}
		return instance;
	}
	
	/**
	 * For each entry, reads as many screen bytes as TextUtils.gbLength gives for its text, at its
	 * row and column, and compares them exactly. The first hit wins; a miss on every entry resets
	 * the selection to -1.
	 */
	public boolean matchDialog(ScreenBuffer screenBuffer){
		for(int i = 0 ; i < dialogs.size() ; i++){
			DialogEntry dialog = (DialogEntry)dialogs.get(i);
			int byteLen = TextUtils.gbLength(dialog.text);
			String screenText = screenBuffer.readGb2312(dialog.row,dialog.column,byteLen);
			if(screenText.compareTo(dialog.text) == 0){
				System.out.println("define dialog!");
				selectedIndex = i;
				return true;
			}
		}
		selectedIndex = -1;
		return false;
	}

	public void addHelpDialog(){
		dialogs.add(new DialogEntry(23,0,"帮助:交易执行成功! 按任意键结束本交易"));
	}
	
	public void addDialog(int row, int column, String text){
		dialogs.add(new DialogEntry(row,column,text));
	}
	
	public ConfirmStep getSelected(){
		// Builds a new ConfirmStep on each call. Returns null when the last match failed or no
		// match has run.
		if(selectedIndex > -1 && selectedIndex < dialogs.size()){
			DialogEntry dialog = (DialogEntry)dialogs.get(selectedIndex);
			return new ConfirmStep(dialog.row,dialog.column,dialog.text);
		}else{
			return null;
		}
	}
	
	
	
}
