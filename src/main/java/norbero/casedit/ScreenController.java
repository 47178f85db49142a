/*
 * Records terminal screens into a test case shared with the TestCaseEditor singleton, and passes
 * TextEvent, FlagEvent and ModelEvent objects about that case to handle. The test case is fetched
 * lazily from the editor whenever this object holds none. Between suspend and resume,
 * identifyScreen classifies each new terminal screen, and setKeyInput marks that a key was sent.
 * Once a key is pending, a screen that differs from the held currentScreen causes the held screen
 * to be appended to the case. A similar screen instead has its first grid column merged into the
 * held one, so recording lags one screen behind the terminal.
 */
package norbero.casedit;

import norbero.client.FieldDef;
import norbero.client.Grid;
import norbero.client.Profile;
import norbero.client.Screen;
import norbero.event.ActionHandlerImpl;
import norbero.event.FlagEvent;
import norbero.event.ModelEvent;
import norbero.event.TextEvent;
import norbero.input.KeyHandler;
import norbero.input.TerminalEmulator;
import norbero.project2.ProjectRegistry;
import norbero.testcase.TestCase2;
import norbero.protocol.Readiness;
import norbero.terminal.ScreenMatcher;
import norbero.terminal.ScreenRegion;
import norbero.ui.AppContext;
import norbero.ui.CaseTreePanel;
import norbero.ui.StatusBar;

/**
 * 拦截终端仿真器的事件并处理。
 * 
 * 由此类来控制哪些事件何时发送给测试用例编辑。
 * 
 * 此类同时作为屏幕的标识器。
 * */

public class ScreenController extends TerminalEmulator implements Readiness {
	private String testName;
	/**
	 * 当前测试用例。
	 * */
	private TestCase2 testCase;
	
	/**
	 * 我。
	 * */
	private static ScreenController instance;

	/**
	 * 当前屏幕。
	 * */
	private Screen currentScreen;
	
	/**
	 * 是否已暂停。
	 * */
	private boolean suspended = false;

	/**
	 * 暂存的键码和键字符供录制。
	 * */
	public int keyCode = 0;
	public char keyChar = 0;
	/**
	 * @see isKeyPending
	 * */
	private boolean keyPending = false;

	public ScreenController(AppContext ctx, String testName) {
		super(ctx);
		this.testName = testName;
		view.setKeyHandler(new KeyHandler());
		// The static instance is replaced by each new controller, so getInstance returns the most
		// recently built one.
		instance = this;
	}

	public static ScreenController getInstance() {
		return instance;
	}

	/**
	 * 设定当前测试用例。
	 * @see isReady
	 * */
	public void setTestCase(TestCase2 tc) {
		this.testCase = tc;
	}

	public void suspend() {
		// currentScreen is dropped so the next identified screen starts a fresh sequence instead
		// of being compared with one from before the suspension.
		suspended = true;
		currentScreen = null;
		telnet.setCallback(new ActionHandlerImpl());
	}

	public void resume() {
		suspended = false;
		if (telnet != null) telnet.clearCallback();
	}

	@Override
	public void onDeactivate() {
		refreshView();
	}

	@Override
	public void onActivate() {
		refreshView();
	}

	private void refreshView() {
		handle(new FlagEvent(this, isInputReady()));
	}

	@Override
	public void onCaretToggle(boolean visible) {
		// When the caret shows, the last screen's name, the input-ready flag and the case name are
		// pushed out; when it hides, an empty text event and a default flag event are sent.
		if (visible) {
			pushScreenState();
			refreshView();
			showTestCase();
		} else {
			handle(new TextEvent(this));
			handle(new FlagEvent(this));
		}
	}

	public boolean loadByName(String fileName) {
		// 跟测试用例编辑共享标识器，新打开的测试用例不在这里载入。
		return loadTestCase(testName, findCaseDirectory(), fileName);
	}

	public String getTestName() {
		return testName;
	}

	public TestCase2 getTestCase() {
		if (testCase == null) {
			testCase = TestCaseEditor.getInstance().getTestCase();
		}
		return testCase;
	}

	/**
	 * 保存测试用例。
	 * */
	public boolean saveTestCase() {
		if (testCase == null) {
			testCase = TestCaseEditor.getInstance().getTestCase();
		}
		if (testCase == null)
			return false;
		else
			return testCase.save();
	}

	public boolean isReady() {
		if (testCase == null)
			return false;
		// The terminal buffer and cursor position are offered to the case; when addScreen accepts
		// them, the newly added last screen becomes current, gets its script appended and the
		// editor is marked modified.
		if (testCase.addScreen(screen, getCursorRow(), getCursorCol())) {
			currentScreen = testCase.getScreen(testCase.getScreenCount() - 1);
			currentScreen.appendBshScript();
			TestCaseEditor.getInstance().modified = true;
			pushScreenState();
			return true;
		}
		return false;
	}

	/**
	 * 把当前测试用例输出给测试用例编辑，并高亮组件。
	 * */
	private void pushScreenState() {
		if (testCase == null)
			return;
		if (testCase != null) {
			// Example: with 3 screens the event carries the name of screen 2, index 2 and count 3.
			int i = testCase.getScreenCount();
			handle(new TextEvent(this, testCase.getScreenName(i - 1), i - 1, i));
		} else
			handle(new TextEvent(this));
	}

	/**
	 * 自动编号最小为0。
	 * */
	@Override
	public int getDefaultLimit() {
		return 0;
	}

	/**
	 * 根据测试用例名称找到所在的目录。
	 * */
	private String findCaseDirectory() {
		ProjectRegistry registry = new ProjectRegistry();
		// A new registry is loaded on every call; a failed load or no project named testName gives
		// null.
		if (! registry.load())
			return null;
		Profile p = registry.findProject(testName);
		if (null == p)
			return null;
		else
			return p.getDirectory();
	}

	/**
	 * 从测试用例编辑取得当前测试用例。
	 * @param caseName 测试用例名称
	 * @param directory 所在目录
	 * @param fileName 文件名
	 * @return 总为true。
	 * */
	public boolean loadTestCase(String caseName, String directory, String fileName) {
		testCase = TestCaseEditor.getInstance().getTestCase();
		return true;		
	}

	/**
	 * 显示当前测试用例。
	 * */
	public void showTestCase() {
		if (testCase == null)
			return;
		handle(new ModelEvent(this, testCase.getName()));
	}
	/**
	 * 标识屏幕。
	 * */
	public synchronized void identifyScreen() {
		// Screens are identified only while suspended, that is between suspend and resume.
		if (!suspended)
			return;
		StatusBar.getInstance().setStatusText("记录......");
		System.out.println("identifyScreen");
		if (testCase == null) {
			testCase = TestCaseEditor.getInstance().getTestCase();
			if (testCase == null) {
				System.out.println("null testcase");
				return ;
			}						
		}
		// 识别标识
		System.out.println("identifyScreen111");
		Screen s = new Screen();
		ScreenRegion sr = ScreenRegion.findFirst(screen, getCursorRow(), getCursorCol());
		// An unknown region leaves everything as it is, keeping any pending key; a pick list drops
		// the pending key without recording anything.
		if (sr.getType() == ScreenRegion.TYPE_UNKNOWN) {
			sr = null;
			return;
		} else if (sr.getType() == ScreenRegion.TYPE_PICKLIST) {
			sr = null;
			keyPending = false;
			return;
		} else {
			// distinguishTsf refines the region using the new Screen; if it still comes back
			// unknown, nothing is recorded.
			sr = testCase.distinguishTsf(s, screen, sr, getCursorRow(), getCursorCol());
			if (sr.getType() == ScreenRegion.TYPE_UNKNOWN) {
				sr = null;
				System.out.println("unknow object screen");
				return;
			}
			s.loadFromSource(screen);
			// A screen that appears without a pending key only replaces the held screen, so
			// updates not caused by a key are never recorded on their own.
			if (! keyPending) {
				currentScreen = s;
				return;
			}
			if (currentScreen == null) {
				currentScreen = s;
				return;
			} else if (sr.getType() == ScreenRegion.TYPE_DIALOG) {
				System.out.println("current is DIALOG, insert last screen");
				testCase.appendScreen(currentScreen);
				TestCaseEditor.getInstance().modified = true;
				currentScreen.appendBshScript();
				CaseTreePanel.getInstance().refreshView();
				keyPending = false;
				currentScreen = s;
				CaseTreePanel.getInstance().refreshView();
			}
			// Example: after a key on screen A, a new screen B that ScreenMatcher finds different
			// makes A the next screen in the case and B the held one; if they are similar, B's
			// grid data is merged into A instead.
			if (ScreenMatcher.isSameScreen(currentScreen, s)) {
				// 尝试合并表格列。
				System.out.println("***LIKE");
				Grid cg = null;
				FieldDef cf = null;
				int index = -1;
				// cf becomes the first column of the first grid in the new screen that has any
				// column.
				for(int i=0; i<s.getFieldCount(); i++) {
					if(s.getItems().get(i) instanceof Grid) {
						cg = (Grid)s.getItems().get(i);
						if(cg.getColumns().size()!=0) {
							cf = (FieldDef)cg.getColumns().get(0);
							index = i;
							break;
						}
					}
				}
				if(cg!=null && cf!=null) {
					System.out.println("begin to update active grid*******");
					Grid g1 = null;
					FieldDef f1 = null;
					// The loop stops at a grid with the same bounds; when none matches, g1 ends as
					// the last grid seen, which is why the bounds are compared again below.
					for(int i=0; i<currentScreen.getFieldCount(); i++) {
						if(currentScreen.getItems().get(i) instanceof Grid) {
							g1 = (Grid)currentScreen.getItems().get(i);
							if(cg.startCol==g1.startCol && cg.endCol==g1.endCol && cg.startRow==g1.startRow && cg.endRow==g1.endRow)
								break;
						}
					}
					if(g1!=null && cg!=null) {
						if(!(g1.startCol==cg.startCol && g1.endCol==cg.endCol && g1.startRow==cg.startRow && g1.endRow==cg.endRow)) {
							return;
						} else {
							System.out.println("******************");
							// A column with the same sequence number is replaced in place; if none
							// matched, f1 is not cf after the loop and cf is appended as a new
							// last column.
							for(int i=0; i<g1.getColumns().size(); i++) {
								f1 = (FieldDef)g1.getColumns().get(i);
								if(f1.getSequence() == cf.getSequence()) {
									g1.getColumns().remove(i);
									g1.getColumns().insertElementAt(cf, i);
									f1 = cf;
									g1.colStart = cg.colStart;
									System.out.println("更新列的内容");
									currentScreen.loadFromSource(s.getBuffer());
									break;
								} else
									continue;
							}
							if(!cf.equals(f1)) {
								g1.getColumns().insertElementAt(cf, g1.getColumns().size());
								g1.colStart = cg.colStart;
								System.out.print("增加一个");
								currentScreen.loadFromSource(s.getBuffer());
							}
						}
					} else {
						// With no grid in the held screen, only its buffer is refreshed.
						currentScreen.loadFromSource(s.getBuffer());
						System.out.println("not found");
						return;
					}
				} else {
					// With no grid column to merge, the new screen simply replaces the held one.
					currentScreen = s;
				}
			} else {
				// 写入
				System.out.println("NOT LIKE");
				testCase.appendScreen(currentScreen);
				TestCaseEditor.getInstance().modified = true;
				currentScreen.appendBshScript();
				CaseTreePanel.getInstance().refreshView();
				keyPending = false;
				currentScreen = s;
			}
		}
	}

	/**
	 * 暂存键。置下一标识标识。
	 * */
	public void setKeyInput(int k, char ch) {
		keyCode = k;
		keyChar = ch;
		// keyCode and keyChar are overwritten by each call, so only the latest key is kept.
		keyPending = true;
	}

	/**
	 * 是否有键待屏幕识别？
	 * */
	public boolean isKeyPending() {
		return keyPending;
	}
	
	/**
	 * 把第二个屏幕中第一个表格的首列合并到第一个屏幕的相应表格中。
	 * */
	private void mergeScreen(Screen s1, Screen s2) {
		Grid cg = null;
		FieldDef cf = null;
		int index = -1;
		System.out.println("update TSF");
		for(int i=0; i<s2.getFieldCount(); i++) {
			if(s2.getItems().get(i) instanceof Grid) {
				cg = (Grid)s2.getItems().get(i);
				if(cg.getColumns().size()!=0) {
					cf = (FieldDef)cg.getColumns().get(0);
					index = i;
					// debug used
					System.out.println("find cf,row1:"+cg.startRow+"  row2:"+cg.endRow+"  col1:"+cg.startCol+"  col2:"+cg.endCol);
					break;
				}
			}
		}
		if(cg!=null && cf!=null) {
			System.out.println("begin to update active grid*******");
			Grid g1 = null;
			FieldDef f1 = null;
			for(int i=0; i< s1.getFieldCount(); i++) {
				if(s1.getItems().get(i) instanceof Grid) {
					g1 = (Grid) s1.getItems().get(i);
					if(cg.startCol==g1.startCol && cg.endCol==g1.endCol && cg.startRow==g1.startRow && cg.endRow==g1.endRow)
						break;
				}
			}
			// Same merge as in identifyScreen: the bounds must match, a column with the same
			// sequence is replaced, otherwise the new column is appended, and s1's buffer is
			// reloaded from s2.
			if(g1!=null && cg!=null) {
				if(!(g1.startCol==cg.startCol && g1.endCol==cg.endCol && g1.startRow==cg.startRow && g1.endRow==cg.endRow)) {
					return;
				} else {
					System.out.println("******************");
					for(int i=0; i<g1.getColumns().size(); i++) {
						f1 = (FieldDef)g1.getColumns().get(i);
						if(f1.getSequence() == cf.getSequence()) {
							g1.getColumns().remove(i);
							g1.getColumns().insertElementAt(cf, i);
							f1 = cf;
							g1.colStart = cg.colStart;
							System.out.println("更新列的内容");
							s1.loadFromSource(s2.getBuffer());
							break;
						} else
							continue;
					}
					if(!cf.equals(f1)) {
						g1.getColumns().insertElementAt(cf, g1.getColumns().size());
						g1.colStart = cg.colStart;
						System.out.print("增加一个");
						s1.loadFromSource(s2.getBuffer());
					}
				}
			} else {
				s1.loadFromSource(s2.getBuffer());
				System.out.println("not found");
			}
		} else {		
			s1 = s2;
		}
	}
}
