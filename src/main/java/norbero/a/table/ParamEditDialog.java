/*
 * Shows one confirmation step in a modal dialog so its screen row, column and expected string can
 * be edited, and builds a replacement step when the user confirms. setParam loads a step into the
 * widgets by decoding its position key as row*100+column. It shows the string row and the read
 * button only for screen-type steps. The read button pulls the text at the chosen position from
 * the string source and remembers where it came from, so the trim button can shift the column past
 * leading blanks. On OK the spinners and text field become a new step, which callers fetch with
 * getParam once the dialog has closed.
 */
package norbero.a.table;

import norbero.casedit.TestCaseEditor;
import norbero.grid.FontUtil;
import norbero.m.worker.ConfirmStep;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * 确认文本对话框
 * 
 * 设置预期文本显示对话框
 */
public class ParamEditDialog extends JDialog implements ActionListener {
    
    /**
     * Supplies the text found at a given row and column when the read button is pressed.
     */
    private TestCaseEditor stringSource;    //字符串来源
    
    /**
     * The caller's listener, attached to both the OK and cancel buttons; it can tell them apart by
     * the commands cpwok and cpwcancel.
     */
    private ActionListener okListener;
    
    /**
     * The step being edited. On OK it is replaced by a new object rather than modified, so holders
     * of the old reference do not see the edits.
     */
    private ConfirmStep param;
    
    private JLabel currentLabel;
    private JSpinner rowSpinner;
    private JSpinner columnSpinner;
    private JTextField stringField;
    private JPanel stringPanel;
    private JButton readButton;
    private JButton trimButton;
    
    /**
     * Position and text of the last successful read, kept so the trim action can compute the new
     * column. Local variables of the same names in actionPerformed shadow these.
     */
    private int rowValue;
    private int columnValue;
    private String currentString;
    
    public ParamEditDialog(Dialog owner, String title, ActionListener okl,
                            TestCaseEditor stringSource) {
        // The true flag makes the dialog modal, so the owner waits until OK or cancel disposes it.
        super(owner, title, true);
        // Must be stored before buildUi runs, because buildUi attaches this listener to the OK and
        // cancel buttons.
        this.okListener = okl;
        this.stringSource = stringSource;
        
        buildUi();
    }
    
    public ParamEditDialog(Dialog owner, ActionListener okl,
                                TestCaseEditor stringSource) {
        this(owner, "确认项目参数", okl, stringSource);
    }
    
    private void buildUi() {
        this.getContentPane().setLayout(new BorderLayout(3, 3));
        
        JPanel topPanel = new JPanel();
        JPanel bottomPanel = new JPanel();
        
        this.getContentPane().add(topPanel, BorderLayout.NORTH);
        this.getContentPane().add(bottomPanel, BorderLayout.SOUTH);
        
        JPanel typePanel = new JPanel();
        JPanel attriPanel = new JPanel();
        stringPanel = new JPanel();
        
        topPanel.setLayout(new BorderLayout(0, 5));
        topPanel.add(typePanel, BorderLayout.NORTH);
        topPanel.add(attriPanel, BorderLayout.CENTER);
        topPanel.add(stringPanel, BorderLayout.SOUTH);
        
        JLabel currentCaption = new JLabel("当前为: ");
        currentLabel = new JLabel("");
        
        typePanel.setLayout(new BorderLayout());
        typePanel.add(currentCaption, BorderLayout.WEST);
        typePanel.add(currentLabel, BorderLayout.CENTER);
        
        // Four equal cells hold the row spinner, the column spinner, the read button and the trim
        // button.
        attriPanel.setLayout(new GridLayout(1, 4, 10, 0));
        
        JPanel rowPanel = new JPanel();
        JPanel colPanel = new JPanel();
        
        attriPanel.add(rowPanel);
        attriPanel.add(colPanel);
        
        readButton = new JButton("读取字符串");
        readButton.setMargin(new Insets(0, 0, 0, 0));
        readButton.setActionCommand("getstring");
        readButton.addActionListener(this);
        attriPanel.add(readButton);
        
        trimButton = new JButton("删除前部空格");
        trimButton.setMargin(new Insets(0, 0, 0, 0));
        trimButton.setActionCommand("trimleft");
        trimButton.addActionListener(this);
        //避免用户在截取的是一个普通字符后进行删除前部空格操作
        trimButton.setVisible(false);
        attriPanel.add(trimButton);
        
        rowPanel.setLayout(new BorderLayout());
        JLabel rowLabel = new JLabel("行: ");
        rowSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 23, 1));
        rowPanel.add(rowLabel, BorderLayout.WEST);
        rowPanel.add(rowSpinner, BorderLayout.CENTER);
        
        colPanel.setLayout(new BorderLayout());
        JLabel colLabel = new JLabel("列: ");
        // Columns 0 to 79 stay below 100, which the row*100+column position key relies on to
        // decode back into a row and a column.
        columnSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 79, 1));
        colPanel.add(colLabel, BorderLayout.WEST);
        colPanel.add(columnSpinner, BorderLayout.CENTER);
        
        stringPanel.setLayout(new BorderLayout());
        JLabel stringLabel = new JLabel("字符串: ");
        stringField = new JTextField();
        stringPanel.add(stringLabel, BorderLayout.WEST);
        stringPanel.add(stringField, BorderLayout.CENTER);
        
        JButton okButton = new JButton("确认");
        okButton.setActionCommand("cpwok");
        okButton.addActionListener(okListener);
        okButton.addActionListener(this);
        
        JButton cancelButton = new JButton("取消");
        cancelButton.setActionCommand("cpwcancel");
        cancelButton.addActionListener(this);
        cancelButton.addActionListener(okListener);
        
        bottomPanel.add(okButton);
        bottomPanel.add(cancelButton);
        
        FontUtil.applyDefaultFont(this);
    }
    
    //得到参数参数值
    public ConfirmStep getParam() {
        return param;
    }
    
    //传入参数对象，并进行显示
    public void setParam(ConfirmStep param) {
        // A null step is ignored, leaving the shown values and param unchanged.
        if (param == null)
            return;
        this.param = param;
        
        currentLabel.setText(param.getValueText());
        // The position key packs row and column as row*100+column; for example, key 512 shows row
        // 5, column 12.
        rowSpinner.setValue(new Integer(param.getPositionKey() / 100));
        columnSpinner.setValue(new Integer(param.getPositionKey() % 100));
        stringField.setText(param.getText());
        // Only screen-type steps carry an expected string, so the string row is hidden for other
        // types.
        stringPanel.setVisible(param.getType() == ConfirmStep.TYPE_SCREEN);
        //截取字符串时，按钮才显示
        readButton.setVisible(param.getType() == ConfirmStep.TYPE_SCREEN);
    }
    
    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        
        // Read: take the spinner values, fetch the text at that position and, if any is found,
        // fill the field and record where it came from.
        if (cmd == "getstring") {
            try {
                Object ov = rowSpinner.getValue();
                // A spinner value that is not an Integer ends the action silently.
                if (!(ov instanceof Integer))
                    return;
                int rowValue = ((Integer)ov).intValue();
                ov = columnSpinner.getValue();
                if (!(ov instanceof Integer))
                    return;
                int colValue = ((Integer)ov).intValue();
                
                // Any exception raised from here on is swallowed by the catch below.
                String s = stringSource.getTextAt(rowValue, colValue);
                if (s != null) {
                    stringField.setText(s);
                    
                    //首字符为空格时才允许删除前部空格
                    trimButton.setVisible(s.charAt(0) == ' ');
                    
                    //记录取到的参数
                    this.rowValue = rowValue;
                    this.columnValue = colValue;
                    currentString = s;
                }
            }
            catch (Exception ex) {
                //读取失败时忽略
            }
        }
        else if (cmd == "trimleft") { //删除前部空格
            // Hidden after one use because the recorded string has now been consumed; the next
            // read decides whether it shows again.
            trimButton.setVisible(false);
            
            // Counts blanks in the string last read, not in the field's current text, so any edits
            // typed since the read are replaced.
            int index = countLeadingSpaces(currentString);
            
            if (index > 0) {
                // Example: a read at row 3, column 10 that returns two spaces followed by ABC
                // moves the spinners to row 3, column 12 and shows ABC.
                rowSpinner.setValue(new Integer(rowValue));
                columnSpinner.setValue(new Integer(columnValue + index));
                stringField.setText(currentString.substring(index, currentString.length()));
            }
        }
        else if (cmd == "cpwok") {
            try {
                //从rowSpinner里读取行参数
                Object ov = rowSpinner.getValue();
                if (!(ov instanceof Integer))
                    return;
                int rowValue = ((Integer)ov).intValue();
                
                //从colSpinner里读取列参数
                ov = columnSpinner.getValue();
                if (!(ov instanceof Integer))
                    return;
                int colValue = ((Integer)ov).intValue();
                
                String s = stringField.getText();
                
                // Cursor steps keep only a position, so the text is dropped; every other type
                // keeps the field text.
                if (param.getType() == ConfirmStep.TYPE_CURSOR)
                    param = new ConfirmStep(rowValue, colValue);
                else
                    param = new ConfirmStep(rowValue, colValue, s);
            }
            catch (Exception ex) {
                //读取失败时忽略
            }
            
            // Reached after success or after a swallowed exception. A non-Integer spinner value
            // returns earlier and keeps the dialog open.
            this.dispose();
        }
        else if (cmd == "cpwcancel") {
            //仅用于关闭对话框
            this.dispose();
        }
    }
    
    //计算给定字符串前面的空格个数
    private int countLeadingSpaces(String s) {
        // Null or empty input counts as having no leading blanks.
        if (s == null || s.length() == 0)
            return 0;
        
        int i = -1;
        // Every character whose code is at or below the space counts as blank, so tabs and other
        // control characters are skipped too.
        while (i + 1 < s.length() && s.charAt(i + 1) <= ' ')
            i++;
        
        //表示首个非空字符的位置
        i++;
        
        // A string made only of blanks returns 0, so trimming leaves it as it is. For example,
        // three spaces end with i equal to the length 3 and give 0, while two spaces before AB
        // give 2.
        if (i == s.length())
            return 0;
        else
            return i;
    }

}
