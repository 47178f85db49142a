/*
 * Modal editor for a test batch: the left list shows the project's test case names sorted by name,
 * and the right table shows the batch's items with order, selection, case name, instance value and
 * error handling. The project is resolved through ProjectRegistry, and the batch is loaded as a
 * TestBatch into caseRecord, whose items are copied into CaseTableModel. List and button commands
 * change only the model's rows. Confirm pushes the rows and the program flag back into caseRecord,
 * saves it, then checks that every row's data file holds its instance value before closing.
 */
package norbero.a.attr;

import norbero.ui.AppContext;
import norbero.ui.GlobalText;
import norbero.client.ConfigLoader;
import norbero.client.ExcelTable;
import norbero.client.Profile;
import norbero.grid.FontUtil;
import norbero.window.WindowUtils;
import norbero.operand.dialog.OperationDialog;
import norbero.project.MessageBox;
import norbero.project2.Project;
import norbero.project2.ProjectRegistry;
import norbero.project2.batch.FlowAction;
import norbero.project2.batch.TestBatch;
import norbero.project2.batch.TestCaseItem;
import norbero.table.editor.BooleanCellEditor;
import norbero.table.editor.ErrorActionCellEditor;
import norbero.table.editor.TextFieldCellEditor;
import norbero.testcase.TestCase2;
import norbero.ui.render.CheckBoxCellRenderer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class TestCaseDialog extends JDialog implements ActionListener {

    private String projectName;
    private String caseId;
    private String caseFile;
    /**
     * Loaded by loadCase, and loaded again by saveCase or the check command only while still null;
     * confirm and check write the table rows into it.
     */
    private TestBatch caseRecord;
    private JList caseList;
    private DefaultListModel caseNames = new DefaultListModel();
    private JTable caseTable;
    private CaseTableModel tableModel;
    private BooleanCellEditor selectEditor;
    private TextFieldCellEditor valueEditor;
    private ErrorActionCellEditor errorEditor;
    private CheckBoxCellRenderer cellRenderer;
    JCheckBox programCheckBox;

    /**
     * initComponents runs first so the list and table model exist, and the names are assigned
     * before loadCaseNames and loadCase, which read projectName and caseFile.
     */
    public TestCaseDialog(java.awt.Frame parent, String title, String project, String batchName, String file) {
        super(parent, title, true);
        initComponents();
        projectName = project;
        caseId = batchName;
        caseFile = file;

        loadCaseNames();
        loadCase();
    }

    private void initComponents() {
        caseList = new JList();
        caseList.setFont(FontUtil.DEFAULT_FONT);
        caseList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        caseList.setModel(caseNames);
        JScrollPane listScroll = new JScrollPane();
        listScroll.getViewport().setView(caseList);
        JButton addCaseButton = new JButton(">");
        addCaseButton.setActionCommand("append");
        addCaseButton.addActionListener(this);
        addCaseButton.setFocusPainted(false);

        selectEditor = new BooleanCellEditor();
        valueEditor = new TextFieldCellEditor(new JTextField());
        errorEditor = new ErrorActionCellEditor();
        cellRenderer = new CheckBoxCellRenderer();
        tableModel = new CaseTableModel(this);
        // Column 1 needs this explicit check-box renderer because the model's getColumnClass
        // returns Object for every column, so JTable's built-in Boolean rendering would not apply.
        caseTable = new JTable(tableModel) {
            @Override
            public TableCellRenderer getCellRenderer(int row, int column) {
                if (column == 1)
                    return cellRenderer;
                else
                    return super.getCellRenderer(row, column);
            }

            @Override
            public TableCellEditor getCellEditor(int row, int column) {
                if (column == 1)
                    return selectEditor;
                else if (column == 3)
                    return valueEditor;
                else if (column == 4)
                    return errorEditor;
                else
                    return super.getCellEditor(row, column);
            }
        };

        caseTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        caseTable.getTableHeader().setFont(FontUtil.DEFAULT_FONT);
        if (caseTable.getColumnModel().getColumnCount() == 5) {
            caseTable.getColumnModel().getColumn(0).setPreferredWidth(70);
            caseTable.getColumnModel().getColumn(1).setPreferredWidth(40);
            caseTable.getColumnModel().getColumn(2).setPreferredWidth(160);
            caseTable.getColumnModel().getColumn(3).setPreferredWidth(160);
            caseTable.getColumnModel().getColumn(4).setPreferredWidth(120);
        }
        caseTable.setFont(FontUtil.DEFAULT_FONT);
        caseTable.setShowGrid(true);

        JScrollPane tableScroll = new JScrollPane();
        tableScroll.setViewportView(caseTable);

        JPanel listPanel = new JPanel(new BorderLayout(2, 0));
        JPanel tablePanel = new JPanel(new BorderLayout(2, 0));

        listPanel.add(listScroll, BorderLayout.CENTER);
        listPanel.add(addCaseButton, BorderLayout.EAST);

        JButton moveUpButton = new JButton("上移");
        JButton moveDownButton = new JButton("下移");
        JButton deleteButton = new JButton("删除");
        moveUpButton.setActionCommand("moveup");
        moveDownButton.setActionCommand("movedown");
        deleteButton.setActionCommand("delete");
        moveUpButton.addActionListener(this);
        moveDownButton.addActionListener(this);
        deleteButton.addActionListener(this);

        programCheckBox = new JCheckBox("程序", false);

        JPanel buttonPanel = new JPanel(new GridLayout(7, 1));
        buttonPanel.add(new JPanel());
        buttonPanel.add(moveUpButton);
        buttonPanel.add(moveDownButton);
        buttonPanel.add(new JPanel());
        buttonPanel.add(deleteButton);
        buttonPanel.add(new JPanel());
        buttonPanel.add(programCheckBox);
        JPanel pnlButtonWrapper = new JPanel(new BorderLayout());
        pnlButtonWrapper.add(buttonPanel, BorderLayout.NORTH);

        tablePanel.add(tableScroll, BorderLayout.CENTER);
        tablePanel.add(pnlButtonWrapper, BorderLayout.EAST);

        // The list side may shrink to 100 pixels and the table side to 300; the divider starts 200
        // pixels from the left.
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, listPanel, tablePanel);
        listPanel.setMinimumSize(new Dimension(100, 100));
        tablePanel.setMinimumSize(new Dimension(300, 100));
        splitPane.setDividerLocation(200);
        splitPane.setDividerSize(2);

        JButton confirmButton = new JButton("确认");
        confirmButton.setActionCommand("ok");
        confirmButton.addActionListener(this);
        JButton cancelButton = new JButton("取消");
        cancelButton.setActionCommand("cancel");
        cancelButton.addActionListener(this);
        JButton verifyButton = new JButton("校验");
        verifyButton.setActionCommand("check");
        verifyButton.addActionListener(this);

        JPanel bottomWrapper = new JPanel();
        bottomWrapper.add(verifyButton);
        bottomWrapper.add(cancelButton);
        bottomWrapper.add(confirmButton);

        getContentPane().setLayout(new BorderLayout(0, 1));
        getContentPane().add(splitPane, BorderLayout.CENTER);
        getContentPane().add(bottomWrapper, BorderLayout.SOUTH);

        FontUtil.applyDefaultFont(this);
    }


    @Override
    public void actionPerformed(ActionEvent evt) {
        String cmd = evt.getActionCommand();
        if (cmd == "ok") {
            // A cell still being edited in column 3 has not reached the model yet, so its editor
            // value is copied in before saving; edits open in other columns are not copied.
            if (caseTable.getEditingColumn() == 3) {
                tableModel.setValueAt(
                        valueEditor.getCellEditorValue(),
                        caseTable.getEditingRow(),
                        3);
            }
            // A save failure keeps the dialog open; after a successful save, validateCases decides
            // whether it closes, so a validation failure leaves the batch saved with the dialog
            // still open.
            if (!saveCase()) {
                MessageBox.showMessage(getParent(), "保存批案例错误，请检查！");
                return;
            }

            if (validateCases()) {
                dispose();
            }
        } else if (cmd == "check") {
            // Check pushes the current rows into caseRecord without saving, so the verify dialog
            // sees unsaved edits; the program check box is not applied here.
            if (caseRecord == null) {
                caseRecord = findCase(projectName, caseFile);
                if (caseRecord == null || !caseRecord.load())
                    return;
            }

            if (!caseRecord.setTestCaseItems(tableModel.getRows()))
                return;

            OperationDialog dlg = new OperationDialog(
                    AppContext.getMainFrame(),
                    "案例批校验条件",
                    caseRecord);

            int width = 500;
            int height = 280;
            dlg.setData(caseRecord.getVerifyZone().toRows());
            dlg.setSize(width, height);
            WindowUtils.center(dlg);
            dlg.setVisible(true);
        } else if (cmd == "cancel") {
            dispose();
        } else if (cmd == "append") {
            addCase();
        } else if (cmd == "moveup") {
            moveCaseUp();
        } else if (cmd == "movedown") {
            moveCaseDown();
        } else if (cmd == "delete") {
            deleteCase();
        }
    }

    /**
     * Rebuilds the list with an insertion sort: each name goes before the first existing entry it
     * is less than or equal to, else at the end. For "b", "a", "c": [b], then "a" gives [a, b],
     * then "c" matches nothing and is appended at index 2. String.compareTo orders by character
     * code, so uppercase sorts before lowercase. Any registry or project load failure leaves the
     * list empty.
     */
    private void loadCaseNames() {
        caseNames.removeAllElements();
        ProjectRegistry registry = new ProjectRegistry();
        if (!registry.load())
            return;

        Profile info = registry.findProject(projectName);
        if (info == null)
            return;

        Project project = new Project(info.getDirectory(), info.getName());
        if (project == null || !project.load()) {
            return;
        }
        String caseName;
        // 按名称顺序插入列表
        for (int i = 0; i < project.getTestcaseCount(); i++) {
            caseName = project.getTestcase(i).getValue();
            int j = 0;
            if (i != 0) {
                for (j = 0; j < i; j++) {
                    if (caseName.compareTo((caseNames.getElementAt(j)).toString()) <= 0) {
                        caseNames.insertElementAt(caseName, j);
                        break;
                    }
                }
                if (j == i) {
                    caseNames.insertElementAt(caseName, j);
                }
            } else {
                caseNames.insertElementAt(caseName, 0);
            }
        }
        // Selecting the first name lets the append button work without a click on the list.
        if (caseNames.getSize() > 0)
            caseList.setSelectedIndex(0);
    }

    /**
     * If the batch cannot be found or loaded, the table stays empty and the program check box
     * keeps its unchecked start state.
     */
    private void loadCase() {
        caseRecord = findCase(projectName, caseFile);
        if (caseRecord == null || !caseRecord.load()) {
            return;
        }

        tableModel.setRows(caseRecord.getTestCaseItems());
        programCheckBox.setSelected(caseRecord.javaProgram);
    }

    /**
     * Returns false when the batch cannot be found or loaded or rejects the rows; otherwise copies
     * the program flag in and returns the result of save.
     */
    private boolean saveCase() {
        if (caseRecord == null) {
            caseRecord = findCase(projectName, caseFile);
            if (caseRecord == null || !caseRecord.load())
                return false;
        }

        if (!caseRecord.setTestCaseItems(tableModel.getRows()))
            return false;

        caseRecord.javaProgram = programCheckBox.isSelected();
        return caseRecord.save();
    }

    /**
     * Needs the project to load, then for each row opens the data workbook of the row's case and
     * looks up its instance value; the first missing file, bad reference or missing value shows a
     * message and returns false. An empty table returns true.
     */
    private boolean validateCases() {
        TestCase2 testCase;
        String caseName;
        String valueName;
        ProjectRegistry registry = new ProjectRegistry();
        if (!registry.load())
            return false;
        Profile info = registry.findProject(projectName);
        if (info == null)
            return false;
        Project project = new Project(info.getDirectory(), info.getName());
        if (project == null || !project.load()) {
            return false;
        }
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            // Reading column 3 through the model turns an empty instance value into
            // "default_value", so that is the name looked up.
            caseName = (String) tableModel.getValueAt(i, 2);
            valueName = (String) tableModel.getValueAt(i, 3);
            testCase = new TestCase2(info.getDirectory(), caseName);
            testCase.load();
            try {
                ExcelTable dataDriver;
                // With no reference, the workbook is the case's own file in the testcases folder
                // of its directory; the column count passed is the case's cell count plus one.
                if (testCase.getRefer() == null || testCase.getRefer().length() == 0) {
                    dataDriver = new ExcelTable(
                            testCase.getDirectory() + File.separator + "testcases" + File.separator + testCase.getName() + ".xls",
                            testCase.countCells() + 1);
                } else {
                    String refer = testCase.getRefer();
                    // A reference splits at its first dot into project and case: "demo.login"
                    // reads testcases/login.xls under the demo folder of
                    // ConfigLoader.serverAddress, and "a.b.c" gives project "a" and case "b.c".
                    int index = refer.indexOf(".");   //返回.的索引位置
                    if (index == -1) {
                        MessageBox.showMessage(this, "案例【" + testCase.getName() + "】引用错误！\n\r" + GlobalText.getText() + "!");
                        GlobalText.clearText();
                        return false;
                    }
                    String referredCase = refer.substring(index + 1, refer.length()); //返回.后的子串字符串
                    String referredProject = refer.substring(0, index); //返回项目名
                    dataDriver = new ExcelTable(
                            ConfigLoader.serverAddress + File.separator + referredProject + File.separator + "testcases" + File.separator + referredCase + ".xls",
                            testCase.countCells() + 1);
                }
                if (!dataDriver.open()) {
                    MessageBox.showMessage(this, "无法打开案例【" + testCase.getName() + "】的数据文件\n\r" + GlobalText.getText() + "!");
                    GlobalText.clearText();
                    return false;
                }

                if (!dataDriver.loadRows(valueName)) {
                    MessageBox.showMessage(this, "案例【" + testCase.getName() + ":" + valueName + "】数据不存在！");
                    GlobalText.clearText();
                    dataDriver.close();
                    return false;
                }

                dataDriver.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Uses the selected list name as the case name of a new row, placed after the selected table
     * row or at the end. The new row is then selected and the list moves to the next name, so
     * repeated clicks append consecutive cases; at the last name the list selection stays put.
     */
    private void addCase() {
        String valueName, caseName;

        valueName = (String) caseList.getSelectedValue();
        if (valueName == null)
            return;
        caseName = valueName;
        int row = tableModel.insertCase(caseTable.getSelectedRow(), valueName, caseName);
        if (row != -1)
            caseTable.changeSelection(row, 0, false, false);
        if ((caseList.getSelectedIndex() + 1) < caseNames.getSize())
            caseList.setSelectedIndex(caseList.getSelectedIndex() + 1);
    }

    /**
     * Keeps the moved row selected; at the top or with no selection the model returns -1 and the
     * selection is unchanged.
     */
    private void moveCaseUp() {
        int row = tableModel.moveRowUp(caseTable.getSelectedRow());
        if (row != -1)
            caseTable.changeSelection(row, 0, false, false);
    }

    private void moveCaseDown() {
        int row = tableModel.moveRowDown(caseTable.getSelectedRow());
        if (row != -1)
            caseTable.changeSelection(row, 0, false, false);
    }

    /**
     * After removing row r, the row that moved into r is selected; removing the last row selects
     * the new last one. When nothing is removed but rows exist, the last row is selected, and an
     * empty table selects nothing.
     */
    private void deleteCase() {
        int row = tableModel.removeCase(caseTable.getSelectedRow());
        if (row != -1 && row < tableModel.getRowCount()) {
            caseTable.changeSelection(row, 0, false, false);
        } else if (tableModel.getRowCount() > 0) {
            caseTable.changeSelection(tableModel.getRowCount() - 1, 0, false, false);
        }
    }

    /**
     * Loads the project only to confirm it exists, then returns an unloaded TestBatch for caseFile
     * in the project directory, which callers must load; any failed step gives null.
     */
    private TestBatch findCase(String projectName, String caseFile) {
        ProjectRegistry registry = new ProjectRegistry();
        if (!registry.load())
            return null;

        Profile info = registry.findProject(projectName);
        if (info == null)
            return null;

        Project project = new Project(info.getDirectory(), info.getName());

        if (project == null || !project.load()) {
            return null;
        }
        return new TestBatch(info.getDirectory(), caseFile);
    }

    /**
     * Table model over a Vector of TestCaseItem, where a null vector means no data and gives zero
     * rows.
     */
    class CaseTableModel extends AbstractTableModel {

        private TestCaseDialog owner;
        private String[] columnNames = {"顺序", "选定", "测试案例", "实例模式", "错误处理方式"};
        private Vector rows = null;

        public CaseTableModel(TestCaseDialog owner) {
            this.owner = owner;
        }

        @Override
        public int getColumnCount() {
            return columnNames.length;
        }

        @Override
        public int getRowCount() {
            if (rows == null) {
                return 0;
            } else {
                return rows.size();
            }
        }

        @Override
        public String getColumnName(int column) {
            if (column >= 0 && column < columnNames.length) {
                return columnNames[column];
            }
            return null;
        }

        @Override
        public Object getValueAt(int row, int column) {
            if (rows == null) {
                return null;
            }
            if (row < 0 || row >= rows.size()) {
                return null;
            }
            if (column < 0 || column >= columnNames.length) {
                return null;
            }
            // A marked item shows "已删除"; otherwise the 1-based position, so row 0 shows "1".
            if (column == 0) {
                TestCaseItem item = (TestCaseItem) rows.get(row);
                if (item.isMarked()) {
                    return "已删除";
                }
                return (Integer.toString(row + 1));
            } else if (column == 1) {
                TestCaseItem item = (TestCaseItem) rows.get(row);
                return new Boolean(item.isSelected());

            } else if (column == 2) {
                TestCaseItem item = (TestCaseItem) rows.get(row);
                if (item.isMarked()) {
                    return item.getCaseName();
                }
                return item.getCaseName();

            } else if (column == 3) {
                // Reading fills an empty instance value with "default_value" in the item itself,
                // so a later save stores that value.
                TestCaseItem item = (TestCaseItem) rows.get(row);
                if (item.getInstanceValue() == null || item.getInstanceValue().length() == 0) {
                    item.setInstanceValue("default_value");
                }
                return item.getInstanceValue();
            } else if (column == 4) {
                return FlowAction.actionName(((TestCaseItem) rows.get(row)).getErrorMode());
            }
            return null;
        }

        @Override
        public Class getColumnClass(int columnIndex) {
            return super.getColumnClass(columnIndex);
        }

        public int countRows() {
            if (rows == null) {
                return 0;
            } else {
                return rows.size();
            }
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // Order and case name are read-only; every other column is editable unless the item is
            // marked.
            if (column == 0 || column == 2) {
                return false;
            }
            TestCaseItem item = (TestCaseItem) rows.get(row);
            return !item.isMarked();
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            TestCaseItem item = (TestCaseItem) rows.get(row);

            // Column 1 expects a Boolean. For columns 3 and 4 a failed cast or parse is ignored
            // and the item keeps its old value, and an empty string in column 3 becomes
            // "default_value".
            if (column == 1) {
                item.setSelected(((Boolean) value).booleanValue());

            } else if (column == 3) {
                try {
                    if (((String) value).compareTo("") == 0) {
                        item.setInstanceValue("default_value");
                    } else {
                        item.setInstanceValue((String) value);
                    }
                } catch (Exception e) {
                }
            } else if (column == 4) {
                try {
                    item.setErrorMode(FlowAction.parseAction((String) value));
                } catch (Exception e) {
                }
            }
            fireTableCellUpdated(row, column);
        }

        /**
         * Copies the caller's Vector, so adding, moving or removing rows here does not change it;
         * the TestCaseItem objects are shared, so cell edits reach the caller's items. Null clears
         * the rows.
         */
        public void setRows(Vector rows) {
            if (rows == null) {
                this.rows = null;
                return;
            }

            this.rows = new Vector(rows.size());
            for (int i = 0; i < rows.size(); i++) {
                this.rows.add(rows.get(i));
            }
            this.fireTableDataChanged();
        }

        /**
         * Returns the internal Vector itself, not a copy.
         */
        public Vector getRows() {
            return this.rows;
        }

        /**
         * An index outside 0..size-1 appends, and a valid index inserts just after it: with 3
         * rows, index 1 inserts at 2 and index -1 at 3. The item is built from caseName with
         * instance "default_value" and error mode 0, and the position is returned.
         */
        public int insertCase(int index, String valueName, String caseName) {
            if (rows == null) {
                rows = new Vector();
            }
            if (index < 0 || index > rows.size() - 1) {
                index = rows.size();
            } else {
                index++;
            }
            TestCaseItem item = new TestCaseItem(caseName, "default_value", 0);

            rows.add(index, item);
            fireTableDataChanged();
            return index;
        }

        /**
         * Returns the removed position, or -1 when there are no rows or the index is out of range.
         */
        public int removeCase(int row) {
            if (rows == null) {
                return -1;
            }
            if (row < 0 || row >= rows.size()) {
                return -1;
            }
            rows.remove(row);
            fireTableDataChanged();
            return row;
        }

        /**
         * Only rows 1..size-1 can move up; row 2 moves to 1 and 1 is returned.
         */
        public int moveRowUp(int row) {
            if (rows == null) {
                return -1;
            }
            if (row < 1 || row >= rows.size()) {
                return -1;
            }
            TestCaseItem item = (TestCaseItem) rows.get(row);
            rows.remove(row);
            rows.add(row - 1, item);
            fireTableDataChanged();
            return row - 1;
        }

        /**
         * The last row cannot move down; row 0 in a 3-row table moves to 1 and 1 is returned.
         */
        public int moveRowDown(int row) {
            if (rows == null) {
                return -1;
            }
            if (row < 0 || row >= rows.size() - 1) {
                return -1;
            }
            TestCaseItem item = (TestCaseItem) rows.get(row);
            rows.remove(row);
            rows.add(row + 1, item);
            fireTableDataChanged();
            return row + 1;
        }
    }
}
