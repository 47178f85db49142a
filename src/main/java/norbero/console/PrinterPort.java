/*
 * Lays printer-port bytes onto a 40-row text page, tracking row and column in a ConsoleState. The
 * page is written out through TestRunner on a form feed, or when the terminal's printer is no
 * longer active.
 */
package norbero.console;

import norbero.casedit.TestRunner;
import norbero.input.TerminalEmulator;

/**
 * 存折打印机辅口：把主机送到打印口的数据排到页面上，退纸时输出到printer.txt
 */
public class PrinterPort {
	public static int portNum = 3;

	private static final int PAGE_ROWS = 40;

	private TerminalEmulator terminal;
	private TextGrid page;
	private ConsoleState state = new ConsoleState();
	private boolean printed = false;

	public PrinterPort(TerminalEmulator terminal) {
		this.terminal = terminal;
		page = new TextGrid(PAGE_ROWS, state.columns);
	}

	/**
	 * 处理打印数据，返回已处理的字节数
	 */
	public int processBytes(byte[] data, int len) {
		// Stops at the first zero byte, yet len is still returned as if every byte were handled.
		for (int i = 0; i < len && data[i] != 0; i++) {
			byte b = data[i];
			if (b == 27) {	// 打印机控制命令：ESC加一个字节
				// The extra increment drops the one command byte after ESC.
				i++;
			} else if (b == '\r') {
				state.setCursorColumn(0);
			} else if (b == '\n') {
				// A line feed only raises the pending count, which serves as the row for later
				// characters.
				state.increasePendingCount();
			} else if (b == '\f') {
				ejectPaper();
			} else {
				// The OR keeps printed true once any setCell call returns true.
				printed |= page.setCell(b, state.getPendingCount(), state.cursorColumn);
				state.setCursorColumn(state.cursorColumn + 1);
			}
		}
		if (!terminal.printerActive) {
			ejectPaper();
		}
		return len;
	}

	/**
	 * 退纸：打印过的页面写入printer.txt
	 */
	public void ejectPaper() {
		if (printed) {
			TestRunner.printToFile(page.toString());
		}
		printed = false;
		// Resetting first lets the new page take its width from the reset state.
		state.reset();
		page = new TextGrid(PAGE_ROWS, state.columns);
	}
}
