/*
 * Builds screens by hand in a ScreenBuffer and checks how ScreenRegion and DialogRegistry classify
 * them. The helpers draw boxes with line-drawing letters marked by the high attribute, and they
 * write text as GB2312 bytes at one byte per column, so each Chinese character takes two columns.
 */
package norbero.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import norbero.client.FieldDef;
import norbero.client.Grid;
import norbero.client.Screen;
import norbero.input.ScreenBuffer;

import org.junit.Test;

/**
 * 录屏时对屏幕的识别：方框、表格、已定义的对话框
 */
public class ScreenRegionTest {

	// 线框字符(高位属性)画一个方框，title 写在上边框，foot 写在下边框
	static void box(ScreenBuffer b, int r0, int c0, int r1, int c1, String title, String foot) throws Exception {
		for (int c = c0; c <= c1; c++) {
			// Corners l, k, m and j, with q for horizontal and x for vertical edges, are the VT100
			// line-drawing letters shown when the high attribute is set.
			line(b, r0, c, c == c0 ? 'l' : c == c1 ? 'k' : 'q');
			line(b, r1, c, c == c0 ? 'm' : c == c1 ? 'j' : 'q');
		}
		for (int r = r0 + 1; r < r1; r++) {
			line(b, r, c0, 'x');
			line(b, r, c1, 'x');
		}
		text(b, r0, c0 + 2, title);
		text(b, r1, c0 + 2, foot);
	}

	static void line(ScreenBuffer b, int r, int c, char ch) {
		b.setChar((byte) ch, r, c);
		b.setHighAttr(r, c, true);
	}

	static void text(ScreenBuffer b, int r, int c, String s) throws Exception {
		byte[] bytes = s.getBytes("GB2312");
		for (int i = 0; i < bytes.length; i++) {
			b.setChar(bytes[i], r, c + i);
			// The attribute is cleared so text bytes are not taken as box lines.
			b.setHighAttr(r, c + i, false);
		}
	}

	@Test
	public void titledBoxAndCutBoxAreClassified() throws Exception {
		ScreenBuffer b = new ScreenBuffer(24, 80);
		box(b, 2, 10, 6, 40, "查询结果", "");
		// A titled box alone gives TYPE_NONE when the search starts at the top-left cell.
		assertEquals(ScreenRegion.TYPE_NONE, ScreenRegion.findFirst(b, 0, 0).getType());
		ScreenBuffer cut = new ScreenBuffer(24, 80);	// 方框上半截已卷出屏幕
		// A lone bottom-left corner on row 0 is enough for isDialog to report a box whose top has
		// scrolled away.
		line(cut, 0, 10, 'm');
		assertTrue(ScreenRegion.isDialog(cut, 0, 0));
	}

	@Test
	public void fiveGridsAndAnotherBoxWithCursorInAGrid() throws Exception {
		ScreenBuffer b = new ScreenBuffer(24, 80);
		for (int k = 0; k < 5; k++) {
			// Five boxes 12 columns apart on rows 1 to 3, with footers ",ab" then ",01" to ",04";
			// a sixth box sits further down.
			box(b, 1, 2 + 12 * k, 3, 11 + 12 * k, "", k == 0 ? ",ab" : ",0" + k);
		}
		box(b, 10, 2, 12, 11, "", "");
		// The reversed cell at row 2, column 4 lies inside the first box and marks the cursor
		// there.
		b.setInverse(2, 4, true);
		ScreenRegion all = new ScreenRegion();
		all.endX = 23;
		all.endY = 79;
		Screen s = new Screen();
		// Five items are expected, and the first is a Grid whose first column has sequence 0.
		ScreenRegion.findAllObjects(s, b, all, 2, 4, 23, 79);
		assertEquals(5, s.getItems().size());
		Grid g = (Grid) s.getItems().get(0);
		assertEquals(0, ((FieldDef) g.getColumns().get(0)).getSequence());
	}

	@Test
	public void definedDialogTextMatchesTheScreen() throws Exception {
		ScreenBuffer b = new ScreenBuffer(24, 80);
		text(b, 22, 50, "确认提交吗?");
		DialogRegistry.getInstance().addDialog(22, 50, "确认提交吗?");
		assertTrue(DialogRegistry.getInstance().matchDialog(b));
	}
}
