/*
 * Shows a popup menu with three actions for the selected test case: exporting its Excel data file,
 * importing a replacement for it, and choosing which key of that data file the case runs with.
 * Each click reads the current selection from the ProjectTreePanel passed to the constructor,
 * builds a TestCase2 from it and branches on the item's action command. Export and import copy
 * files through the Windows command interpreter. Import first checks that the header row matches
 * the existing file and keeps a .bak copy, so a failed copy can be rolled back.
 */
package norbero.ui;

import norbero.client.ExcelTable;
import norbero.grid.FontUtil;
import norbero.testcase.TestCase2;
import norbero.project.MessageBox;

import java.awt.Component;
import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.filechooser.FileFilter;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

/**
 * 用于Excel测试用例模板导入导出的Menu类
 */
public class ExcelMenu {
  /** 表格编辑菜单 */
  private JPopupMenu popupMenu;
  /** 项目窗口 */
  public ProjectTreePanel project;

  public ExcelMenu(ProjectTreePanel project) {
    ExcelMenuListener listener = new ExcelMenuListener();

    this.popupMenu = new JPopupMenu();

    JMenuItem item;

    // 导出文件模板
    item = new JMenuItem("导出模板");
    // These action commands are the strings actionPerformed compares against; renaming one here
    // needs the same change there.
    item.setActionCommand("download_to_Excel");
    item.addActionListener(listener);
    item.setFont(FontUtil.DEFAULT_FONT);
    this.popupMenu.add(item);

    // 向用例导入数据
    item = new JMenuItem("导入数据");
    item.setActionCommand("upload_to_XML");
    item.addActionListener(listener);
    item.setFont(FontUtil.DEFAULT_FONT);
    this.popupMenu.add(item);

    // 设置执行实例
    item = new JMenuItem("设置执行实例");
    item.setActionCommand("instanceSetup");
    item.addActionListener(listener);
    item.setFont(FontUtil.DEFAULT_FONT);
    this.popupMenu.add(item);
    this.project = project;
  }

  public void show(Component invoker, int x, int y) {
    this.popupMenu.show(invoker, x, y);
  }

  /**
   * Excel文件过滤对象
   * 
   *         <pre>
   * 设置弹出的文件对话框所必须的类
   * </pre>
   * 
   */
  class ExcelFileFilter extends FileFilter {

    /** 文件扩展名 */
    private String extension;

    /**
     * 构造函数
     * 
     * @param str
     *        所加载的文件类型的扩展名
     */
    public ExcelFileFilter(String str) {
      this.extension = str;
    }

    /**
     * 接受规则
     * 
     * @param file
     *        所选择的文件
     * @return 是否符合接受的文件类型规则
     */
    @Override
    public boolean accept(File file) {
      // Directories are accepted so the user can navigate; files match by a case-sensitive suffix,
      // so with ".xls" a file named DATA.XLS is rejected.
      if (file.isDirectory()) {
        return true;
      }
      if (file.getName().endsWith(this.extension)) { return true; }

      return false;
    }

    /**
     * 放回文件此文件过滤器的描述
     * 
     * @return 文件此文件过滤器的描述
     */
    @Override
    public String getDescription() {
      return "Excel file";
    }
  }

  /**
   * 菜单事件处理类
   */
  private class ExcelMenuListener implements ActionListener {

    public void actionPerformed(ActionEvent evt) {
      String sCommand = evt.getActionCommand();
      // The selection is read before the command is checked, so it is needed for every menu item.
      String testcaseName = ExcelMenu.this.project.getSelectedTestcaseNameAlias();
      String projectName = ExcelMenu.this.project.getSelectedProjectName();
      String projectDir = ExcelMenu.this.project.getSelectedProject().getDescription();
      TestCase2 testcase = new TestCase2(projectDir, testcaseName);

      // 当选择的弹出菜单为导出文件模板
      if (sCommand.compareTo("download_to_Excel") == 0) // 导出数据方案
      {
        // Export reports a test case that does not load; import returns silently in the same case.
        if (!testcase.load()) {
          MessageBox.showMessage(ExcelMenu.this.project.getParent().getParent(), "此测试案例不存在！");
          return;
        }
        FileDialog fd = new FileDialog(AppContext.getMainFrame(), "请选择保存的文件或位置", FileDialog.SAVE);
        fd.setVisible(true);
        // A null file or directory means the dialog was cancelled. An existing file must already
        // end in .xls and a directory is refused; a new name passes and gets .xls appended below,
        // so "report" is saved as "report.xls".
        if (fd.getFile() == null || fd.getDirectory() == null) { return; }
        File f = new File(fd.getDirectory() + File.separator + fd.getFile());
        if (f.isFile()) {
          String pathname = fd.getFile();
          if (!pathname.endsWith(".xls")) {
            MessageBox.showMessage(AppContext.getMainFrame(), "保存文件错误：不是Excel文件！");
            return;
          }
        } else if (f.isDirectory()) {
          MessageBox.showMessage(AppContext.getMainFrame(), "保存文件错误：不是Excel文件！");
          return;
        }
        String filename = fd.getDirectory() + File.separator + fd.getFile();
        Runtime rt = Runtime.getRuntime();
        String xlsExtension = ".xls";
        if (!filename.endsWith(xlsExtension)) {
          filename = filename + xlsExtension;
        }
        // The source is <case dir>/testcases/<case name>.xls. exec starts the copy and returns
        // without waiting, so only a failure to launch cmd.exe is reported.
        String[] cmd = { "cmd.exe", "/c", "copy", testcase.getDirectory() + File.separator + "testcases" + File.separator + testcase.getName() + ".xls", filename };
        try {
          rt.exec(cmd);
        } catch (IOException e) {
          MessageBox.showMessage(AppContext.getMainFrame(), "导出数据失败！");
          return;
        }
      }

      // 当选择的弹出菜单为向用例导入数据
      else if (sCommand.compareTo("upload_to_XML") == 0) // 从Excel导入数据方案
      {
        if (!testcase.load()) {
          return;
        }
        FileDialog fd = new FileDialog(AppContext.getMainFrame(), "请选择项目文件");
        fd.setVisible(true);
        if (fd.getFile() == null || fd.getDirectory() == null) { return; }
        if (!fd.getFile().endsWith(".xls")) {
          MessageBox.showMessage(AppContext.getMainFrame(), "打开文件错误：不是Excel文件！");
          return;
        }
        String filename = fd.getDirectory() + File.separator + fd.getFile();
        // The test case's current data file serves as the template; the copy runs only if the
        // chosen file has the same header names.
        boolean headersMatch = compareExcelHeaders(testcase.getDirectory() + File.separator + "testcases" + File.separator + testcase.getName() + ".xls", filename);
        if (headersMatch) {
          String[] cmd = { "cmd.exe", "/c", "copy", filename, testcase.getDirectory() //
              + File.separator + "testcases" + File.separator + testcase.getName() + ".xls" };
          File deletefile = new File(testcase.getDirectory() + File.separator + "testcases" + File.separator + testcase.getName() + ".xls");
          // The data file is renamed to .bak before copying. If the copy exits non-zero or throws,
          // the target is deleted and the backup renamed back; on success the backup is deleted.
          // Unlike export, waitFor blocks so the exit code can be checked.
          File keptfile = new File(deletefile.getPath() + ".bak"); // 复制失败时放回原数据
          if (deletefile.exists()) {
            deletefile.renameTo(keptfile);
          }
          try {
            if (Runtime.getRuntime().exec(cmd).waitFor() != 0) {
              throw new IOException();
            }
            keptfile.delete();
          } catch (Exception e) {
            deletefile.delete();
            keptfile.renameTo(deletefile);
            MessageBox.showMessage(AppContext.getMainFrame(), "导入数据失败！");
            return;
          }
          MessageBox.showMessage(AppContext.getMainFrame(), "导入数据成功！");
        } else {
          MessageBox.showMessage(AppContext.getMainFrame(), "导入的数据格式错误，请修改后再导入！");
          System.out.println("导入数据的结构和模板结构不同，请修改正确后再导入！");
        }
      }
      // 当选择的弹出菜单为设置执行实例
      else if (sCommand.compareTo("instanceSetup") == 0)
      {
        // An empty result, from cancel or a missing data source, leaves the stored description
        // unchanged; otherwise the chosen key is saved as the test case's description.
        String instance = showInstanceSelector(ExcelMenu.this.project.getProjectPath(projectName) + File.separator + "testcases" + File.separator + testcaseName + ".xls",
            ExcelMenu.this.project.getTestcaseDescription(projectName, testcaseName));
        if (instance.length() == 0) { return; }
        ExcelMenu.this.project.setTestcaseDescription(projectName, testcaseName, instance);
      }
    }

    private String showInstanceSelector(String xlsPath, String currentInstance) {
      JComboBox cb = new JComboBox();
      // The keys fill the combo box; the key equal to the current instance is preselected, falling
      // back to the first when none matches.
      ExcelTable t = new ExcelTable(xlsPath, 1);
      if (!t.open()) {
        MessageBox.showMessage(AppContext.getMainFrame(), "案例的数据源不存在！");
        return "";
      }
      Vector v = t.listKeys();
      t.close();
      int selectedIndex = 0;
      for (int i = 0; i < v.size(); i++) {
        cb.addItem(v.get(i));
        if (currentInstance.compareTo((String) v.get(i)) == 0) {
          selectedIndex = i;
        }
      }
      cb.setSelectedIndex(selectedIndex);
      cb.setFont(FontUtil.DEFAULT_FONT);
      cb.setEditable(false);
      cb.setBounds(10, 35, 220, 20);
      JOptionPane optionPane = new JOptionPane(cb, JOptionPane.INFORMATION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
      JDialog dialog = optionPane.createDialog(AppContext.getMainFrame(), "设置执行实例");
      FontUtil.applyDefaultFont(dialog);
      dialog.setSize(320, 150);
      dialog.setVisible(true);
      Object result = optionPane.getValue();
      // getValue is null when the dialog closes without a button, and an Integer for OK or cancel;
      // null and cancel both return the empty string the caller treats as no change.
      if ((result == null) || ((Integer) result).intValue() == JOptionPane.CANCEL_OPTION) { return ""; }
      return (String) cb.getSelectedItem();
    }

    /**
     * 比较两个Excel文件首行的列名是否相同
     * 
     * @param xmlfile
     *        模板Excel文件
     * @param file
     *        导入的excel格式的文件
     * @return true为一样 false为不一样
     */
    private boolean compareExcelHeaders(String xmlfile, String file) {
      // 定义文件输入流
      FileInputStream xmlin = null;
      HSSFWorkbook xmlxls = null;
      FileInputStream in = null;
      HSSFWorkbook xls = null;
      // 以xls文档为执行单位
      try {
        // Both streams are closed in finally whether or not parsing succeeded; a file that fails
        // to open or parse leaves its workbook null, and the method returns false.
        xmlin = new FileInputStream(xmlfile);
        in = new FileInputStream(file);
        POIFSFileSystem xmlfs = new POIFSFileSystem(xmlin);
        xmlxls = new HSSFWorkbook(xmlfs);
        POIFSFileSystem fs = new POIFSFileSystem(in);
        xls = new HSSFWorkbook(fs);
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        try {
          if (xmlin != null) xmlin.close();
          if (in != null) in.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      if (xmlxls == null || xls == null) {
        return false;
      }

      // 从第三列起比较每列的名称是否一样，遇到空列名为止
      HSSFSheet xmlsheet = xmlxls.getSheetAt(0);
      HSSFSheet sheet = xls.getSheetAt(0);
      HSSFRow xmlrow = xmlsheet.getRow(0);
      HSSFRow row = sheet.getRow(0);
      // Headers are compared in the first row of the first sheet, starting at index 2, the third
      // column. A missing or differing imported cell returns false; a matched empty template name
      // returns true. Example: template names at 2 and 3 and no cell at 4; an import with the same
      // names and nothing at 4 returns true, one with an extra cell at 4 returns false.
      int i = 2;
      HSSFCell cell;
      while (true) {
        HSSFCell xmlcell = xmlrow.getCell((short) i);
        cell = row.getCell((short) i);
        if (xmlcell == null) {
          break;
        }
        String name = xmlcell.getStringCellValue();
        if (cell == null || name.compareTo(cell.getStringCellValue()) != 0) {
          return false;
        }
        i++;
        if (name.compareTo("") == 0) {
          try {
            xmlin.close();
            in.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
          return true;
        }
      }
      // Reached once the template has no more cells; the import must end at the same column, so
      // extra imported columns fail the match.
      if (cell == null) {
        return true;
      }
      return false;
    }
  }
}
