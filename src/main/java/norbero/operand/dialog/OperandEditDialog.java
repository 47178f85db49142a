/*
 * A modal dialog for editing one operand of the form screen.field against a single test case, with
 * a current-value label, operand and description text fields, and screen and field combos.
 * setOperand fills the label and text fields and, when the operand resolves to a field, selects
 * its screen and field in the combos. Choosing a screen refills the field combo, and choosing a
 * field rewrites the operand text and replaces the held operand. The screen combo stays empty
 * until reloadScreens, or a setFilterFields call that changes the flag, loads it. On OK the typed
 * text is parsed and resolved, then either refused or given an alias before the dialog closes and
 * the listener receives "owok"; the caller then reads getOperand.
 */
package norbero.operand.dialog;

import norbero.client.DottedName;
import norbero.client.FieldDef;
import norbero.grid.FontUtil;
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
 * OperandEditDialog 为编辑操作数对话框
 */
public class OperandEditDialog extends JDialog implements ActionListener
{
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
     * 操作数描述输入框
     */
    private JTextField descriptionField;
    /**
     * 屏幕选择框
     */
    private JComboBox screenCombo;
    /**
     * 字段选择框
     */
    private JComboBox fieldCombo;

    /**
     * Set to true when loadScreens added at least one real screen, and false when the combo holds
     * only the placeholder entry.
     */
    boolean screensAvailable = false;

    /**
     * Gates updateOperandText, so the "no fields" placeholder is never written into the operand
     * text.
     */
    boolean fieldsAvailable = false;

    /**
     * When true, loadScreens keeps only screens whose type is 1.
     */
    boolean filterFields = false;

    /**
     * When true, OK refuses an operand that does not parse as valid or does not resolve to a
     * field. It shows a warning in the description field and keeps the dialog open.
     */
    boolean requireField = false;

    /**
     * 构造函数
     * 
     * @param owner
     *            父窗口
     * @param title
     *            对话框标题
     * @param listener
     *            用户选择操作结果事件监听器
     * @param resolver
     *            测试用例
     */
    public OperandEditDialog(Dialog owner, String title, ActionListener listener, TestCase2 resolver)
    {
        // Modal: a setVisible(true) call on this dialog blocks the caller until dispose.
        super(owner, title, true);
        this.listener = listener;
        this.resolver = resolver;
        // Components must exist before any setter runs, because setOperand and loadScreens write
        // to them directly.
        buildUi();
    }

    /**
     * 构造函数
     * 
     * @param parent
     *            父窗口
     * @param listener
     *            用户选择操作结果事件监听器
     * @param resolver
     *            测试用例
     */
    public OperandEditDialog(Dialog parent, ActionListener listener, TestCase2 resolver)
    {
        this(parent, "操作数", listener, resolver);
    }

    /**
     * 设置是否过滤屏幕，变化时重新加载屏幕
     */
    public void setFilterFields(boolean filterFields)
    {
        // Screens reload only on a real change, so setFilterFields(false) on a fresh dialog loads
        // nothing.
        if (this.filterFields != filterFields)
        {
            this.filterFields = filterFields;
            // loadScreens selects the first screen. That fires the screen combo's "screens" event,
            // which refills the field combo.
            loadScreens();
        }
    }

    /**
     * 设置是否要求字段
     */
    public void setRequireField(boolean requireField)
    {
        this.requireField = requireField;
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
        JPanel pnAlias = new JPanel();
        pnInput.add(pnOperand, BorderLayout.NORTH);
        pnInput.add(pnAlias, BorderLayout.SOUTH);

        pnOperand.setLayout(new BorderLayout());
        JLabel lbOperand = new JLabel("操作数: ");
        operandField = new JTextField();
        pnOperand.add(lbOperand, BorderLayout.WEST);
        pnOperand.add(operandField, BorderLayout.CENTER);

        pnAlias.setLayout(new BorderLayout());
        JLabel lbAlias = new JLabel("描述: ");
        descriptionField = new JTextField();
        // delete alias button
        JButton delAlias = new JButton("清除描述");
        delAlias.setActionCommand("deldesc");
        delAlias.addActionListener(this);
        pnAlias.add(lbAlias, BorderLayout.WEST);
        pnAlias.add(descriptionField, BorderLayout.CENTER);
        pnAlias.add(delAlias, BorderLayout.EAST);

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
    }

    /**
     * 便捷方法，返回操作数
     * 
     * @return
     */
    public DottedName getOperand()
    {
        return operand;
    }

    /**
     * 便捷方法，设置操作数
     * 
     * @param operand
     */
    public void setOperand(DottedName operand)
    {
        this.operand = operand;
        // Requires a non-null operand; the label and the editable text both start from its display
        // text.
        currentValueLabel.setText(operand.getDisplayText());
        operandField.setText(operand.getDisplayText());
        // Selecting the screen and then the field fires "fields" events. Through updateOperandText
        // these rewrite operandField as screen.field and replace this.operand with a newly parsed
        // object.
        applyOperand(operand);
    }

    /**
     * 通知刷新屏幕列表
     */
    public void reloadScreens()
    {
        loadScreens();
    }

    /**
     * 控件事件代理
     */
    public void actionPerformed(ActionEvent e)
    {
        String cmd = e.getActionCommand();
        if (cmd.equalsIgnoreCase("deldesc"))
        {
            // Setting null on a text field leaves it empty.
            descriptionField.setText(null);
        }
        else if (cmd.equalsIgnoreCase("screens"))
        {
            // If the placeholder entry is selected and indexOfScreen returns -1 for it, loadFields
            // falls through to its own placeholder.
            loadFields((String) screenCombo.getSelectedItem());
        }
        else if (cmd.equalsIgnoreCase("fields"))
        {
            updateOperandText();
        }
        else if (cmd.equalsIgnoreCase("owok"))
        {
            // OK reads the text field, not the combos, so hand-typed operands take priority over
            // combo choices.
            this.operand = new DottedName(operandField.getText().trim());
            operand.parse();
            if (operand.isValid())
            {
                // Lookup only happens for a valid parse; an invalid parse falls to the
                // requireField check below.
                FieldDef field = resolveOperand(operand);
                if (field != null)
                {
                    // The description comes from the field's default value, and a blank
                    // description box is filled with the operand's full name.
                    operand.setDescription(field.getDefaultValue());
                    // 描述为空时自动更新描述文字
                    if (descriptionField.getText().trim().length() == 0)
                        descriptionField.setText(operand.getFullName());
                }
                else
                {
                    // 不合法字段检查
                    if (requireField)
                    {
                        // Returning here skips dispose and the listener, so the user can correct
                        // the operand.
                        descriptionField.setText("注意: 该操作数必须为字段!");
                        return;
                    }
                }
            }
            else
            {
                if (requireField)
                {
                    descriptionField.setText("注意: 该操作数必须为字段!");
                    return;
                }
            }
            // The alias is whatever the description box holds, which may be empty or the
            // auto-filled name.
            operand.setAlias(descriptionField.getText());
            // The dialog closes before the listener runs, so the listener can read getOperand from
            // a closed dialog.
            this.dispose();
            listener.actionPerformed(new ActionEvent(this, 0, "owok"));
        }
        else if (cmd.equalsIgnoreCase("owcancel"))
        {
            // Cancel closes without notifying the listener.
            this.dispose();
        }
    }

    /**
     * 应用操作数设置
     * 
     * @param operand
     */
    private void applyOperand(DottedName operand)
    {
        // The description box always shows the operand's effective alias, even when the operand
        // does not resolve.
        descriptionField.setText(operand.getEffectiveAlias());
        // The && chain short-circuits: resolving happens only after parse succeeds and reports a
        // valid result, and the combos move only for an operand that names a known field.
        if (operand.parse() && operand.isValid() && resolveOperand(operand) != null)
        {
            screenCombo.setSelectedItem(operand.getQualifier());
            selectField(operand.getSimpleName());
        }
    }

    /**
     * 选择字段
     * 
     * @param fieldName
     */
    private void selectField(String fieldName)
    {
        // Case-sensitive linear scan; the first exact match is selected, and no match leaves the
        // current selection.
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
        // The qualifier is used as the screen name and the simple name as the field; null means no
        // such field.
        return resolver.findCellByRef(operand.getQualifier(), operand.getSimpleName());
    }

    /**
     * 加载屏幕
     */
    private void loadScreens()
    {
        // Clearing first keeps repeated loads from duplicating entries.
        this.screenCombo.removeAllItems();
        for (int i = 0; i < resolver.getScreenCount(); i++)
        {
            // 过滤时只保留种类为 1 的屏幕
            if (!filterFields || resolver.getScreen(i).getType() == 1)
            {
                screenCombo.addItem(resolver.getScreenName(i));
            }
        }
        if (screenCombo.getItemCount() > 0)
        {
            screensAvailable = true;
            // Selecting index 0 fires "screens", so the field combo follows the first screen.
            screenCombo.setSelectedIndex(0);
        }
        else
        {
            screensAvailable = false;
            // The placeholder keeps the combo from looking blank, while screensAvailable records
            // that it holds no real screen.
            screenCombo.addItem("该测试案例不包含任何屏幕");
        }
    }

    /**
     * 屏幕切换时显示字段
     * 
     * @param screenName
     */
    private void loadFields(String screenName)
    {
        fieldCombo.removeAllItems();

        // -1 means the screen name is unknown, including the placeholder text.
        int idx = resolver.indexOfScreen(screenName);
        if (idx != -1)
        {
            Vector cells = resolver.getScreenCells(idx);
            if (cells != null && cells.size() > 0)
            {
                // Set before filtering; if every cell is skipped, the count check below fails and
                // the bottom of the method resets the flag to false.
                fieldsAvailable = true;
                for (int j = 0; j < cells.size(); j++)
                {
                    // 表格不能作为操作数
                    if (!(cells.get(j) instanceof FieldDef))
                        continue;
                    FieldDef fd = (FieldDef) cells.get(j);
                    // 跳过数据类型代码为 4 的字段
                    if (fd.getDataTypeCode() != 4)
                    {
                        fieldCombo.addItem(fd.getName());
                    }
                }
                if (fieldCombo.getItemCount() > 0)
                {
                    // Selecting index 0 fires "fields", so the operand text is immediately rebuilt
                    // from screen and first field.
                    fieldCombo.setSelectedIndex(0);
                    return;
                }
            }
        }
        // Reached for an unknown screen, a null or empty cell list, or a list where every cell was
        // filtered out.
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
            StringBuilder sb = new StringBuilder();
            // For example, screen "Login" and field "user" give the operand text "Login.user".
            sb.append((String) screenCombo.getSelectedItem()).append(".").append((String) fieldCombo.getSelectedItem());
            operandField.setText(sb.toString());

            // A description the user already typed is kept; only a blank box takes the operand
            // text.
            if (descriptionField.getText().trim().length() == 0)
            {
                descriptionField.setText(operandField.getText());
            }
            // this.operand is replaced at once, so getOperand reflects a combo choice even before
            // OK.
            operand = new DottedName(operandField.getText().trim());
            operand.parse();
        }
    }

}
