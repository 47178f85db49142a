/*
 * A modal dialog for picking an operand anywhere in a test batch, with cascading combos: test
 * case, then screen, then field. Each case is listed as "name:instance". Picking a case loads it
 * into a cached test-case resolver and lists its screens, picking a screen lists that screen's
 * fields, and picking a field writes "name:instance.screen.field" into the operand text. The
 * resolver is shared by selection and lookup, and is replaced only when a different case name is
 * chosen. On OK the typed text is parsed, given the resolved field's default value as its
 * description if it resolves, and then the dialog closes and notifies the listener with "owok".
 */
package norbero.operand.dialog;

import norbero.client.DottedName;
import norbero.client.FieldDef;
import norbero.client.Grid;
import norbero.grid.FontUtil;
import norbero.project2.batch.TestBatch;
import norbero.project2.batch.TestCaseItem;
import norbero.testcase.TestCase2;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * OperandPickDialog 为选择操作数的对话框
 */

public class OperandPickDialog extends JDialog implements ActionListener
{
    /**
     * 一条测试用例集合
     */
    private TestBatch batch;
    /**
     * 用作解析的测试用例
     */
    private TestCase2 resolver;
    /**
     * 操作数可设置的监听器
     */
    private ActionListener listener;
    /**
     * 当前操作数
     */
    private DottedName operand;

    /**
     * 当前操作数显示标签
     */
    private JLabel currentValueLabel;
    /**
     * 操作数输入框
     */
    private JTextField operandField;
    /**
     * 测试用例选择框
     */
    private JComboBox caseCombo;
    /**
     * 屏幕选择框
     */
    private JComboBox screenCombo;
    /**
     * 字段选择框
     */
    private JComboBox fieldCombo;

    /**
     * Set to true when the chosen case has at least one screen, and false when only the
     * placeholder is listed.
     */
    boolean screenSelected = false;

    /**
     * Gates updateOperandText, so the "no fields" placeholder never becomes operand text.
     */
    boolean fieldsAvailable = false;

    boolean pending = false;

    boolean wide = false;

    /**
     * 设定 wide 标志
     * 
     * @param wide
     */
    public void setWide(boolean wide)
    {
        this.wide = wide;
    }

    /**
     * 构造函数
     * 
     * @param owner
     *            父窗口
     * @param title
     *            对话框标题
     * @param listener
     *            用户选择操作结果事件监听器
     * @param batch
     *            工程文件对象
     */
    public OperandPickDialog(Dialog owner, String title, ActionListener listener, TestBatch batch)
    {
        // Modal: a setVisible(true) call on this dialog blocks the caller until dispose.
        super(owner, title, true);
        this.listener = listener;
        this.batch = batch;
        // buildUi also fills the case combo, so the batch must be set before this call.
        buildUi();
    }

    /**
     * 构造函数
     * 
     * @param parent
     *            父窗口
     * @param listener
     *            用户选择操作结果事件监听器
     * @param batch
     *            工程文件对象
     */
    public OperandPickDialog(Dialog parent, ActionListener listener, TestBatch batch)
    {
        this(parent, "操作数", listener, batch);
    }

    /**
     * 组装界面
     */
    private void buildUi()
    {
        getContentPane().setLayout(new BorderLayout(3, 3));

        JPanel top = new JPanel();
        JPanel bottom = new JPanel();
        this.getContentPane().add(top, BorderLayout.NORTH);
        this.getContentPane().add(bottom, BorderLayout.SOUTH);

        JPanel pnCurrent = new JPanel();
        JPanel pnInput = new JPanel();
        JPanel pnSelect = new JPanel();

        top.setLayout(new BorderLayout(0, 5));
        top.add(pnCurrent, BorderLayout.NORTH);
        top.add(pnInput, BorderLayout.CENTER);
        top.add(pnSelect, BorderLayout.SOUTH);

        // pn current is prepared.
        JLabel caption = new JLabel("当前为: ");
        currentValueLabel = new JLabel("");
        pnCurrent.setLayout(new BorderLayout());
        pnCurrent.add(caption, BorderLayout.WEST);
        pnCurrent.add(currentValueLabel, BorderLayout.CENTER);

        // pn describe is prepared.
        pnInput.setLayout(new BorderLayout(5, 3));
        JPanel pnOperand = new JPanel();
        JPanel pnCase = new JPanel();
        pnInput.add(pnOperand, BorderLayout.NORTH);
        pnInput.add(pnCase, BorderLayout.SOUTH);

        pnOperand.setLayout(new BorderLayout());
        JLabel lbOperand = new JLabel("操作数: ");
        operandField = new JTextField();
        pnOperand.add(lbOperand, BorderLayout.WEST);
        pnOperand.add(operandField, BorderLayout.CENTER);

        pnCase.setLayout(new BorderLayout());
        JLabel lbTestcase = new JLabel("描述: ");
        caseCombo = new JComboBox();
        caseCombo.setActionCommand("changetc");
        caseCombo.addActionListener(this);
        caseCombo.setEditable(false);
        pnCase.add(lbTestcase, BorderLayout.WEST);
        pnCase.add(caseCombo, BorderLayout.CENTER);

        // pn select is prepared.
        screenCombo = new JComboBox();
        screenCombo.setActionCommand("screens");
        screenCombo.addActionListener(this);
        screenCombo.setMinimumSize(new Dimension(80, screenCombo.getPreferredSize().height));
        screenCombo.setEditable(false);

        fieldCombo = new JComboBox();
        fieldCombo.setActionCommand("fields");
        fieldCombo.addActionListener(this);
        fieldCombo.setMinimumSize(new Dimension(160, fieldCombo.getPreferredSize().height));
        fieldCombo.setEditable(false);

        JPanel pnCap1 = new JPanel();
        pnCap1.setLayout(new GridLayout(1, 2));
        pnCap1.add(new JLabel("屏幕: "));
        JPanel pnCap2 = new JPanel();
        pnCap2.setLayout(new GridLayout(1, 2));
        pnCap2.add(screenCombo);
        pnSelect.setLayout(new GridLayout(2, 2, 5, 2));
        pnSelect.add(pnCap1);
        pnSelect.add(new JLabel("字段: "));
        pnSelect.add(pnCap2);
        pnSelect.add(fieldCombo);

        JButton ok = new JButton("确认");
        ok.setActionCommand("owok");
        ok.addActionListener(this);
        JButton cancel = new JButton("取消");
        cancel.setActionCommand("owcancel");
        cancel.addActionListener(this);
        bottom.add(ok);
        bottom.add(cancel);

        FontUtil.applyDefaultFont(this);
        // The case combo's listener is already registered, so adding the first case selects it,
        // fires "changetc", and loads that case's screens and fields.
        reloadCases();
    }

    /**
     * 返回操作数对象
     * 
     * @return
     */
    public DottedName getOperand()
    {
        return operand;
    }

    /**
     * 设置操作数对象
     * 
     * @param operand
     */
    public void setOperand(DottedName operand)
    {
        // Requires a non-null operand; the label and text show its display text before the combos
        // are matched.
        this.operand = operand;
        currentValueLabel.setText(operand.getDisplayText());
        operandField.setText(operand.getDisplayText());
        // A successful match fires combo events that rewrite operandField and this.operand from
        // the combo values.
        selectOperand(operand);
    }

    /**
     * 通知刷新测试用例
     */
    public void reloadCases()
    {
        loadCases();
    }

    /**
     * 控件事件代理
     */
    public void actionPerformed(ActionEvent e)
    {
        String cmd = e.getActionCommand();
        if (cmd.equalsIgnoreCase("changetc"))
        {
            onCaseChanged();
        }
        else if (cmd.equalsIgnoreCase("screens"))
        {
            onScreenChanged((String) screenCombo.getSelectedItem());
        }
        else if (cmd.equalsIgnoreCase("fields"))
        {
            updateOperandText();
        }
        else if (cmd.equalsIgnoreCase("owok"))
        {
            // The text field wins over the combos. Unlike the combo path, OK always closes and
            // notifies, even for an invalid or unresolved operand.
            this.operand = new DottedName(operandField.getText().trim());
            operand.parse();
            if (operand.isValid())
            {
                FieldDef field = resolveOperand(operand);
                if (field != null)
                {
                    // Only a resolved field sets the description; otherwise the parsed operand is
                    // passed on without one.
                    operand.setDescription(field.getDefaultValue());
                }
            }
            this.dispose();
            listener.actionPerformed(new ActionEvent(this, 0, "owok"));
        }
        else if (cmd.equalsIgnoreCase("owcancel"))
        {
            this.dispose();
        }
    }

    /**
     * 选中合法操作数
     */
    private void selectOperand(DottedName dnOperand)
    {
        if (dnOperand.parse() && dnOperand.isValid() && resolveOperand(dnOperand) != null)
        {
            screenCombo.setSelectedItem(dnOperand.getQualifier());
            selectField(dnOperand.getSimpleName());
        }
    }

    /**
     * 选择字段
     * 
     * @param fieldName
     */
    private void selectField(String fieldName)
    {
        for (int i = 0; i < fieldCombo.getItemCount(); i++)
        {
            String f = (String) fieldCombo.getItemAt(i);
            if (fieldName.equals(f))
            {
                fieldCombo.setSelectedIndex(i);
                break;
            }
        }
    }

    /**
     * 解析操作数
     * 
     * @param operand
     */
    private FieldDef resolveOperand(DottedName operand)
    {
        // Lookup before any case is chosen builds a resolver from the batch's directory and batch
        // name; that object stays cached for later lookups.
        if (this.resolver == null)
        {
            this.resolver = new TestCase2(batch.getDirectory(), batch.getBatchName());
        }
        return resolver.findCellByRef(operand.getQualifier(), operand.getSimpleName());
    }

    /**
     * 加载测试用例
     */
    private void loadCases()
    {
        this.caseCombo.removeAllItems();
        // Each entry is "caseName:instanceValue"; the case and screen handlers recover the case
        // name from the text before the first colon.
        for (int i = 0; i < batch.getTestCaseItems().size(); i++)
        {
            TestCaseItem tc = (TestCaseItem) batch.getTestCaseItems().get(i);
            caseCombo.addItem(tc.getCaseName() + ":" + tc.getInstanceValue());
        }
    }

    /**
     * 用户选中测试用例时加载屏幕
     */
    private void onCaseChanged()
    {
        String selectedCase = caseCombo.getSelectedItem().toString();
        // For example, "Login:2" yields the case name "Login".
        String caseName = selectedCase.substring(0, selectedCase.indexOf(":"));
        // Reloading happens only when no resolver exists or the cached one has a different name,
        // so reselecting another instance of the same case reuses it.
        if (this.resolver == null || this.resolver.getName().compareTo(caseName) != 0)
        {
            this.resolver = new TestCase2(batch.getDirectory(), caseName);
            resolver.load();
        }
        // Screens are listed unfiltered; selecting index 0 fires "screens" and fills the field
        // combo.
        screenCombo.removeAllItems();
        for (int i = 0; i < resolver.getScreenCount(); i++)
        {
            screenCombo.addItem(resolver.getScreenName(i));
        }
        if (screenCombo.getItemCount() > 0)
        {
            screenSelected = true;
            screenCombo.setSelectedIndex(0);
        }
        else
        {
            screenSelected = false;
            // The placeholder marks an empty case; screenSelected records that no real screen is
            // listed.
            screenCombo.addItem("该测试案例不包含任何屏幕");
        }
    }

    /**
     * 屏幕切换时显示字段
     * 
     * @param screenName
     */
    private void onScreenChanged(String screenName)
    {
        fieldCombo.removeAllItems();
        String selectedCase = caseCombo.getSelectedItem().toString();
        // The case name is recomputed here only for the fallback resolver below.
        String caseName = selectedCase.substring(0, selectedCase.indexOf(":"));

        if (this.resolver == null)
        {
            this.resolver = new TestCase2(batch.getDirectory(), caseName);
        }
        // -1 covers an unknown name, including the placeholder text.
        int idx = resolver.indexOfScreen(screenName);
        if (idx != -1)
        {
            Vector cells = resolver.getScreenCells(idx);
            if (cells != null && cells.size() > 0)
            {
                // Set before filtering; if every cell is skipped, the bottom of the method resets
                // the flag to false.
                fieldsAvailable = true;
                for (int j = 0; j < cells.size(); j++)
                {
                    // 表格不能作为操作数
                    if (!(cells.get(j) instanceof Grid))
                    {
                        FieldDef fd = (FieldDef) cells.get(j);
                        // 跳过数据类型代码为 4 的字段
                        if (fd.getDataTypeCode() != 4)
                        {
                            fieldCombo.addItem(fd.getName());
                        }
                    }
                }
                if (fieldCombo.getItemCount() > 0)
                {
                    // Selecting index 0 fires "fields", so the operand text follows at once.
                    fieldCombo.setSelectedIndex(0);
                    return;
                }
            }
        }
        // Reached for an unknown screen, no cells, or no field left after filtering.
        fieldsAvailable = false;
        fieldCombo.addItem("该屏幕未定义任何字段");
    }

    /**
     * 更新操作数显示文本
     */
    private void updateOperandText()
    {
        if (fieldsAvailable)
        {
            // A null selection, as during a combo refill, clears the operand text instead of
            // writing "null".
            if (fieldCombo.getSelectedItem() == null)
            {
                operandField.setText("");
            }
            else
            {
                StringBuilder sb = new StringBuilder();
                // For example, case entry "Login:2", screen "Main" and field "user" give
                // "Login:2.Main.user".
                sb.append((String) caseCombo.getSelectedItem()).append(".").append((String) screenCombo.getSelectedItem())
                        .append(".").append((String) fieldCombo.getSelectedItem());
                operandField.setText(sb.toString());
            }
            // this.operand is replaced at once, so getOperand follows combo choices even before
            // OK.
            this.operand = new DottedName(operandField.getText().trim());
            operand.parse();
        }
    }
}
