/*
 * Holds one shared text area for a test case's script, read-only until a file is loaded. loadFile
 * reads a file into it and makes it editable, and any key press sets the modified flag. saveScript
 * writes the text to the .bsh file of the test case currently open in TestCaseEditor and clears
 * that flag.
 */
package norbero.ui;

import norbero.casedit.TestCaseEditor;
import norbero.testcase.TestCase2;
import norbero.project.MessageBox;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JTextArea;

/**
 * 脚本区
 * 
 */
public class ScriptArea extends JTextArea {

  /** 修改标志 */
  private boolean modified;

  /** 脚本文件路径 */
  private String filePath;

  /** 唯一实例 */
  private static ScriptArea instance = null;

  /** 私有构造函数 */
  private ScriptArea() {
    this.modified = false;
    this.setEditable(false);
    this.setTabSize(4);
    this.addKeyListener(new KeyTracker());
  }

  /**
   * 获取唯一实例
   * 
   * @return 脚本区的唯一实例
   */
  public static ScriptArea getInstance() {
    // The instance is created on the first call and reused after that; every call re-enables
    // autoscrolling.
    if (instance == null) {
      instance = new ScriptArea();
    }
    instance.setAutoscrolls(true);
    return instance;
  }

  /**
   * 获取当前文件路径名
   * 
   * @return 文件路径名
   */
  public String getFilePath() {
    return this.filePath;
  }

  /**
   * 标记脚本的修改状态
   * 
   * @param flag
   *        修改标记
   */
  public void setModified(boolean flag) {
    this.modified = flag;
  }

  /**
   * 查询当前是否脚本被修改
   * 
   * @return 修改状态
   */
  public boolean isModified() {
    return this.modified;
  }

  /**
   * 加载脚本文件并显示
   * 
   * @param filePath
   *        文件路径名
   */
  public void loadFile(String filePath) {
    // The area becomes editable and is cleared before the existence check, so a missing file
    // leaves an empty, editable area bound to that path.
    this.setEditable(true);
    this.modified = false;
    this.filePath = filePath;
    this.setText("");
    FileInputStream fis;
    try {
      if (!new File(filePath).exists()) { return; }
      fis = new FileInputStream(filePath);
      // The whole file is read in one pass into a buffer sized from its length and decoded with
      // the platform default charset; an empty file appends nothing.
      byte[] buf = new byte[(int) new File(filePath).length()];
      int len = buf.length;
      new DataInputStream(fis).readFully(buf);
      if (len > 0) {
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
          bytes[i] = buf[i];
        }
        this.append(new String(bytes));
      }
      fis.close();
    } catch (FileNotFoundException e) {
      File file = new File(filePath);
      try {
        file.createNewFile();
      } catch (IOException e1) {
        MessageBox.showMessage(AppContext.getMainFrame(), String.format("创建文件[%s]失败！", filePath));
      }
    } catch (IOException e) {
      MessageBox.showMessage(AppContext.getMainFrame(), String.format("读入文件[%s]失败！", filePath));
    }
  }

  /**
   * 保存脚本
   */
  public void saveScript() {
    TestCase2 testCase = TestCaseEditor.getInstance().getTestCase();
    // The loaded path is replaced by <dir>/testcases/<name>.bsh of the editor's current test case,
    // so the text goes there even if loadFile read another file. The flag is cleared before
    // writing and stays cleared if the write fails.
    this.filePath = testCase.getDirectory() + File.separator + "testcases" + File.separator + testCase.getName() + ".bsh";
    this.modified = false;
    System.out.println("filename:" + this.filePath);
    if (this.filePath == null) { return; }
    FileOutputStream fos;
    try {
      fos = new FileOutputStream(this.filePath);
      fos.write(this.getText().getBytes());
      fos.close();
    } catch (FileNotFoundException e) {
      File file = new File(this.filePath);
      try {
        file.createNewFile();
      } catch (IOException e1) {
        MessageBox.showMessage(AppContext.getMainFrame(), String.format("创建文件[%s]失败！", this.filePath));
      }
    } catch (IOException e) {
      MessageBox.showMessage(AppContext.getMainFrame(), String.format("读入文件[%s]失败！", this.filePath));
    }
  }

  /**
   * 键盘事件处理器，按键时标记脚本已修改
   */
  class KeyTracker implements KeyListener {
    /**
     * 按键按下时
     * 
     * @param e
     *        键盘事件
     */
    public void keyPressed(KeyEvent e) {
      System.out.println("true1");
      // Every key press counts as a change, including keys that leave the text as it is, such as
      // arrows.
      ScriptArea.this.modified = true;
    }

    /**
     * 按键抬起时
     * 
     * @param e
     *        键盘事件
     */
    public void keyReleased(KeyEvent e) {
    }

    /**
     * 按键点击时
     * 
     * @param e
     *        键盘事件
     */
    public void keyTyped(KeyEvent e) {
    }
  }
}
