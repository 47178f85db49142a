package norbero.terminal;

import norbero.client.FieldDef;
import norbero.client.Screen;
import norbero.client.SwitchDef;
import norbero.m.worker.ConfirmStep;
import norbero.input.ScreenBuffer;

public class ScreenMatcher extends FieldScanner{
	
	public ScreenMatcher(){
		
	}
	
	/**
	 * Returns an empty Screen whatever the input.
	 */
	@Override
	public Screen scanScreen(ScreenBuffer b,ScreenRegion region,int i,int j){
		return new Screen();
	}

	/**
	 * Screens match when switches 0 and 1 agree in presence and confirm steps, the types are
	 * equal, and every cell of 24x80 agrees in highlight and field layout.
	 */
	public static boolean isSameScreen(Screen screen1, Screen screen2) {
		SwitchDef tmpSwitch1 = screen1.findSwitch(0);
		SwitchDef tmpSwitch2 = screen2.findSwitch(0);
		if (tmpSwitch1 == null && tmpSwitch2 != null) {
			return false;
		}
		if (tmpSwitch1 != null && tmpSwitch2 == null) {
			return false;
		}
		if (tmpSwitch1 != null && tmpSwitch2 != null) {
			if (tmpSwitch1.getConfirmCount() != tmpSwitch2.getConfirmCount()) {
				return false;
			}
			for (int k = 0; k < tmpSwitch1.getConfirmCount(); k++) {
				ConfirmStep tmpConfirm1 = tmpSwitch1.getConfirm(k);
				ConfirmStep tmpConfirm2 = tmpSwitch2.getConfirm(k);
				// Confirm steps must match pairwise in order, so equal steps in a different order
				// still differ.
				if (tmpConfirm1.getPositionKey() != tmpConfirm2.getPositionKey()) {
					return false;
				}
				if (tmpConfirm1.getText().compareTo(tmpConfirm2.getText()) != 0) {
					return false;
				}
				if (tmpConfirm1.getType() != tmpConfirm2.getType()) {
					return false;
				}
			}
		}
		tmpSwitch1 = screen1.findSwitch(1);
		tmpSwitch2 = screen2.findSwitch(1);
		if (tmpSwitch1 == null && tmpSwitch2 != null) {
			return false;
		}
		if (tmpSwitch1 != null && tmpSwitch2 == null) {
			return false;
		}
		if (tmpSwitch1 != null && tmpSwitch2 != null) {
			if (tmpSwitch1.getConfirmCount() != tmpSwitch2.getConfirmCount()) {
				return false;
			}
			for (int m = 0; m < tmpSwitch1.getConfirmCount(); m++) {
				ConfirmStep tmpConfirm1 = tmpSwitch1.getConfirm(m);
				ConfirmStep tmpConfirm2 = tmpSwitch2.getConfirm(m);
				if (tmpConfirm1.getPositionKey() != tmpConfirm2.getPositionKey()) {
					return false;
				}
				if (tmpConfirm1.getText().compareTo(tmpConfirm2.getText()) != 0) {
					return false;
				}
				if (tmpConfirm1.getType() != tmpConfirm2.getType()) {
					return false;
				}
			}
		}
		if (screen1.getType() != screen2.getType()) {
			System.out.println("no like 111111111");
			return false;
		}
		ScreenBuffer b1 = screen1.getBuffer();
		ScreenBuffer b2 = screen2.getBuffer();
		for (int i = 0; i <= 23; i++) {
			for (int j = 0; j <= 79; j++) {
				boolean high1 = b1.isHighAttrSet(i, j);
				boolean high2 = b2.isHighAttrSet(i, j);
				byte ch1 = b1.getChar(i, j);
				byte ch2 = b2.getChar(i, j);
				// A negative byte (high bit set) has its highlight ignored on that screen.
				if(ch1 < 0){
					high1 = false;
				}
				if(ch2 < 0){
					high2 = false;
				}
				if (high1 != high2) {
					System.out.println("no like 222222222222,i:" + i + "j:"
							+ j);
					System.out.println("tmp1:" + ch1 + "  tmp2:" + ch2);
					return false;
				}
				FieldDef field1 = screen1.findFieldAt(i, j);
				FieldDef field2 = screen2.findFieldAt(i, j);
				FieldDef tmpField;
				int fieldRow;
				int fieldCol;
				int nameLen;
				// A field on both screens must agree in name, length and position, and the scan
				// then jumps past its length.
				if (field1 != null && field2 != null) {
					if (field1.getName().compareTo(field2.getName()) != 0) {
						System.out.println("no like 5555555555");
						return false;
					}
					if (field1.getLength() != field2.getLength()) {
						System.out.println("no like 5555555555");
						return false;
					}
					if (field1.getPosition() != field2.getPosition()) {
						System.out.println("no like 5555555555");
						return false;
					}
					j += field1.getLength();
				} else if (field1 != null || field2 != null) {
					if (field1 != null) {
						tmpField = field1;
					} else {
						tmpField = field2;
					}
					// Position is row*100 + column. Example: 512 is row 5, column 12, so with a
					// 3-character name columns 11 down to 9 are compared.
					fieldRow = tmpField.getPosition() / 100;
					fieldCol = tmpField.getPosition() % 100;
					nameLen = tmpField.getName().length();
					for (int n = 0; n < nameLen; n++) {
						// Columns left of 0 are skipped rather than compared.
						if (fieldCol - n - 1 >= 0) {
							if (screen1.getBuffer()
									.getChar(fieldRow, fieldCol - n - 1) != screen2
									.getBuffer().getChar(fieldRow, fieldCol - n - 1)) {
								System.out.println("no like 444444444");
								return false;
							}
						}
					}
					j += tmpField.getLength();
				}
			}
		}
		return true;
	}

	public static boolean matchRegion(Screen s,ScreenBuffer b,ScreenRegion region,int x1,int y1,int x2,int y2){
		return ScreenRegion.findAllObjects(s,b, region, x1, y1, x2, y2);
	}
}
