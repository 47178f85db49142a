package norbero.a.attr;

import norbero.casedit.TestCaseEditor;
import norbero.client.ExpressionTemplate;
import norbero.client.SwitchDef;
import norbero.a.table.ItemListDialog;
import norbero.ui.text.CaretTextField;
import norbero.grid.FontUtil;
import norbero.keys.KeyCodes;
import norbero.window.WindowUtils;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A modal dialog for editing a SwitchDef's key sequence and its confirmation items. setEntry must
 * be called before the dialog is shown. It loads the entry's keys as text into a label and an
 * editable field, and its confirmation count into a read-only field. The insert button puts a
 * bracketed key name at the caret, and a separate ItemListDialog edits the confirmation list. On
 * OK, the field text is parsed back into an ExpressionTemplate and stored on the entry, then the
 * caller's listener is told with the command "swok".
 */
public class KeySequenceDialog extends JDialog
            implements ActionListener {
    /**
     * Called only after OK, once the new key sequence has been stored on the entry.
     */
    private ActionListener callback;

    private SwitchDef entry;

    /**
     * Only set from the entry, or replaced when OK parses the field. A missing sequence becomes an
     * empty template.
     */
    private ExpressionTemplate sequence;

    private JLabel currentSequenceLabel;

    private CaretTextField newSequenceField;

    private JButton insertButton;

    private JComboBox keyCombo;

    private JButton spareButton;
    private int spareIndex, spareCount;
    private String spareText;

    private JTextField countField;

    private JButton editConfirmsButton;
    private ItemListDialog confirmsDialog;

    public KeySequenceDialog(Dialog parent, String title, ActionListener listener,
            TestCaseEditor editor) {
        super(parent, title, true);
        // Stored before initComponents runs. The buttons built there use this dialog as their
        // listener, and only the OK path calls the callback.
        callback = listener;
        initComponents();
        // This dialog is passed as the list dialog's listener. actionPerformed handles a "clwok"
        // command by copying the list's items back to the entry.
        confirmsDialog = new ItemListDialog(this, "确认条目列表", this, editor);
    }

    public KeySequenceDialog(Dialog parent, ActionListener listener,
            TestCaseEditor editor) {
        // Uses a fixed default title and otherwise delegates to the full constructor.
        this(parent, "键序列及确认定制窗口", listener, editor);
    }

    private void initComponents() {
        getContentPane().setLayout(new BorderLayout(3, 3));
        JPanel northPanel = new JPanel();
        JPanel southPanel = new JPanel();
        getContentPane().add(northPanel, BorderLayout.NORTH);
        getContentPane().add(southPanel, BorderLayout.SOUTH);

        JPanel toolBar1 = new JPanel(), toolBar2 = new JPanel();
        northPanel.setLayout(new BorderLayout(0, 5));
        northPanel.add(toolBar1, BorderLayout.NORTH);
        northPanel.add(toolBar2, BorderLayout.CENTER);
        JLabel tipLabel = new JLabel("键序列为: ");
        currentSequenceLabel = new JLabel("");
        toolBar1.setLayout(new BorderLayout());
        toolBar1.add(tipLabel, BorderLayout.WEST);
        toolBar1.add(currentSequenceLabel, BorderLayout.CENTER);

        JPanel sequenceP1 = new JPanel(), sequenceP2 = new JPanel();
        toolBar2.setLayout(new BorderLayout(0, 5));
        toolBar2.add(sequenceP1, BorderLayout.NORTH);
        toolBar2.add(sequenceP2, BorderLayout.CENTER);
        sequenceP1.setLayout(new BorderLayout());
        tipLabel = new JLabel("新键序列: ");
        newSequenceField = new CaretTextField();
        sequenceP1.add(tipLabel, BorderLayout.WEST);
        sequenceP1.add(newSequenceField, BorderLayout.CENTER);

        JPanel keyPanel = new JPanel(), confirmPanel = new JPanel();
        sequenceP2.setLayout(new BorderLayout(0, 5));
        sequenceP2.add(keyPanel, BorderLayout.NORTH);
        sequenceP2.add(confirmPanel, BorderLayout.CENTER);

        keyPanel.setLayout(new BorderLayout(3, 3));
        tipLabel = new JLabel("功能键: ");
        keyCombo = new JComboBox();
        // These two placeholder items are replaced by populateKeys at the end of initComponents.
        keyCombo.addItem("TAB");
        keyCombo.addItem("ENTER");
        insertButton = new JButton("插入");
        insertButton.setActionCommand("insertkey");
        insertButton.addActionListener(this);
        keyPanel.add(tipLabel, BorderLayout.WEST);
        keyPanel.add(keyCombo, BorderLayout.CENTER);
        keyPanel.add(insertButton, BorderLayout.EAST);

        confirmPanel.setLayout(new BorderLayout(3, 3));
        countField = new JTextField();
        // Disabled, so it only displays the count. It is refreshed from entry.getConfirmCount on
        // setEntry and after "clwok".
        countField.setEnabled(false);
        editConfirmsButton = new JButton("定制确认条目");
        editConfirmsButton.setActionCommand("editconfirms");
        editConfirmsButton.addActionListener(this);
        confirmPanel.add(new JLabel("当前确认条目数: "), BorderLayout.WEST);
        confirmPanel.add(countField, BorderLayout.CENTER);
        confirmPanel.add(editConfirmsButton, BorderLayout.EAST);

        JButton ok = new JButton("确认");
        ok.setActionCommand("swok");
        ok.addActionListener(this);
        JButton cancel = new JButton("取消");
        cancel.setActionCommand("swcancel");
        cancel.addActionListener(this);
        southPanel.add(ok);
        southPanel.add(cancel);

        FontUtil.applyDefaultFont(this);
        // Runs last, so the key list ends up holding the KeyCodes names instead of the two
        // placeholders.
        populateKeys();
    }

    public SwitchDef getEntry() {
        return entry;
    }

    /**
     * The entry must be non-null. A missing key sequence is replaced by an empty template, so
     * toString always has an object to run on.
     */
    public void setEntry(SwitchDef entry) {
        this.entry = entry;
        sequence = entry.getKeys();
        if (sequence == null)
            sequence = new ExpressionTemplate();
        String tokens = sequence.toString();
        currentSequenceLabel.setText(tokens);
        newSequenceField.setText(tokens);
        // Joined with an empty string to turn the int count into text.
        countField.setText("" + entry.getConfirmCount());
    }

    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        // Commands are matched without regard to case. For example, choosing "ENTER" and pressing
        // insert replaces the current selection in the field, or inserts at the caret, with
        // "[ENTER]".
        if(cmd.equalsIgnoreCase("insertkey")){
            newSequenceField.replaceSelection("[" + (String) keyCombo.getSelectedItem() + "]");
        }else if(cmd.equalsIgnoreCase("editconfirms")){
            // The list dialog is given a fixed size of 320x200 and placed 200 pixels left of and
            // 40 above the button's screen position, through WindowUtils.moveIntoScreen. Its items
            // are reloaded from the entry each time it opens.
            confirmsDialog.setSize(320, 200);
            Point location = editConfirmsButton.getLocationOnScreen();
            WindowUtils.moveIntoScreen(confirmsDialog, location.x - 200, location.y - 40);
            confirmsDialog.setItems(entry.getConfirms());
            confirmsDialog.setVisible(true);
        }else if(cmd.equalsIgnoreCase("clwok")){
            // The count field is refreshed right away, so the new number of confirmation items
            // shows before OK.
            entry.setConfirms(confirmsDialog.getItems());
            countField.setText("" + entry.getConfirmCount());
        }else if(cmd.equalsIgnoreCase("swok")){
            // The field's current text is parsed afresh. The label is not updated, because the
            // dialog closes next.
            sequence = ExpressionTemplate.parse(newSequenceField.getText());
            entry.setKeys(sequence);
            dispose();
            // Fired after dispose, with this dialog as the event source, so the listener can call
            // getEntry to reach the updated SwitchDef.
            callback.actionPerformed(new ActionEvent(this, 0, "swok"));
        }else if(cmd.equalsIgnoreCase("swcancel")){
            dispose();
        }
    }

    private void populateKeys() {
        keyCombo.removeAllItems();
        // Fills the list with one name for each index from 0 to KeyCodes.count() minus 1, in index
        // order.
        for(int i = 0; i < KeyCodes.count(); i++){
            keyCombo.addItem(KeyCodes.nameOf(i));
        }
    }
}
