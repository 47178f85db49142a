/*
 * Walks the ByteTable glyph tables in the stroke format ScreenCanvas reads, checks that every
 * stroke fits the cell and that the tables have no leftover bytes, and checks what RangeList
 * prints.
 */
package norbero.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ByteTableTest {

  // 按 ScreenCanvas.readGlyph 的格式解码, 返回每个字形的笔画数
  private static int[] decode(byte[] data, int glyphs) {
    int[] strokes = new int[glyphs];
    int k = 0;
    for (int i = 0; i < glyphs; i++) {
      boolean horizontal = (data[k] == 0);
      strokes[i] = data[k + 1];
      k += 2;
      for (int j = 0; j < strokes[i]; j++, k += 3) {
        // 横向: 行 0-15, 列 0-7; 纵向: 列 0-7, 行 0-15
        assertTrue(data[k] >= 0 && data[k] < (horizontal ? 16 : 8));
        // The start may equal the end but not exceed it, and the end must stay below the bound for
        // that direction.
        assertTrue(data[k + 1] >= 0 && data[k + 1] <= data[k + 2] && data[k + 2] < (horizontal ? 8 : 16));
      }
    }
    // Reaching exactly the table length shows the glyph count given by the caller matches the
    // table.
    assertEquals(data.length, k);
    return strokes;
  }

  @Test
  public void glyphDataFitsCells() {
    // Every printable ASCII code from 33 to 126 must draw something, while the space draws
    // nothing.
    int[] ascii = decode(ByteTable.asciiGlyphData, 128);
    for (int c = 33; c <= 126; c++) {
      assertTrue("ASCII " + c, ascii[c] > 0);
    }
    assertEquals(0, ascii[' ']);
    // The glyph counts for the letter, symbol and cursor tables are checked by the length
    // assertion inside decode.
    decode(ByteTable.letterGlyphData, 11);
    decode(ByteTable.symbolGlyphData, 3);
    decode(ByteTable.cursorGlyphData, 1);
  }

  @Test
  public void rangeListShowsOnlyTheRangesAdded() {
    RangeList glyph = new RangeList();
    // A fresh list prints a zero and the horizontal flag true.
    assertEquals("0 h:true\n", glyph.toString());
    glyph.allocate((byte) 3);
    glyph.addRange(new ByteRange((byte) 1, (byte) 2, (byte) 4));
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    // System.out is swapped to capture what the list prints and is restored in finally even if
    // printing throws.
    System.setOut(new PrintStream(buf));
    try {
      glyph.printRanges();
      glyph.printGrid();
    } finally {
      System.setOut(out);
    }
    assertEquals("0, 1, \n1, 2, 4, \n\n  xxx\n", buf.toString());
  }
}
