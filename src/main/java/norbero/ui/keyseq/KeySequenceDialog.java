/*
 * Modal dialog for editing a key sequence as text. setSelectedKey formats a KeySequence with
 * KeyCodes and shows the text both in a read-only label and in an editable field. The insert
 * button puts the chosen key name, wrapped in square brackets, at the caret of that field. Confirm
 * parses the field text back with KeyCodes.parse into selectedKey, which getSelectedKey returns,
 * and closes the dialog. The caller's listener is registered on both confirm and cancel and
 * receives their commands, kswok and kswcancel.
 */
package norbero.ui.keyseq;

import norbero.grid.FontUtil;
import norbero.keys.KeyCodes;
import norbero.keys.KeySequence;
import norbero.ui.text.CaretTextField;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class KeySequenceDialog extends JDialog implements ActionListener {
  private JLabel currentLabel;
  private CaretTextField sequenceField;
  
  private JButton insertButton;
  private JComboBox keyCombo;
  private JButton okButton;
  
  /**
   * Caller's listener, attached to both the confirm and cancel buttons.
   */
  private ActionListener listener;
  /**
   * Holds the sequence passed to setSelectedKey until confirm replaces it with the parsed field
   * text; cancel leaves it unchanged.
   */
  private KeySequence selectedKey;
  private int index, count;
  private String title;
  
  public KeySequenceDialog(Dialog owner, String title, ActionListener okListener) {
    super(owner, title, true);
    this.listener = okListener;
    
    initLayout();
  }
  
  public KeySequenceDialog(Dialog owner, ActionListener okListener) {
    this(owner, "键序列定制窗口", okListener);
  }
  
  private void initLayout() {
    getContentPane().setLayout(new BorderLayout(3, 3));
    
    JPanel northPanel = new JPanel();
    
    JPanel southPanel = new JPanel();
    
    getContentPane().add(northPanel, BorderLayout.NORTH);
    getContentPane().add(southPanel, BorderLayout.SOUTH);
    
    JPanel currentPanel = new JPanel();
    JPanel editPanel = new JPanel();
    
    northPanel.setLayout(new BorderLayout(0, 5));
    
    northPanel.add(currentPanel, BorderLayout.NORTH);
    northPanel.add(editPanel, BorderLayout.CENTER);
    
    JLabel currentTitle = new JLabel("当前为: ");
    currentLabel = new JLabel("");
    
    currentPanel.setLayout(new BorderLayout());
    currentPanel.add(currentTitle, BorderLayout.WEST);
    currentPanel.add(currentLabel, BorderLayout.CENTER);

    JPanel sequencePanel = new JPanel();
    JPanel keyPanel = new JPanel();
    
    editPanel.setLayout(new BorderLayout(0, 5));
    
    editPanel.add(sequencePanel, BorderLayout.NORTH);
    editPanel.add(keyPanel, BorderLayout.CENTER);
    
    sequencePanel.setLayout(new BorderLayout());
    
    JLabel sequenceTitle = new JLabel("键序列: ");
    sequenceField = new CaretTextField();
    
    sequencePanel.add(sequenceTitle, BorderLayout.WEST);
    sequencePanel.add(sequenceField, BorderLayout.CENTER);
    
    keyPanel.setLayout(new BorderLayout());
    
    JLabel keyTitle = new JLabel("键: ");
    
    keyCombo = new JComboBox();
    // These two entries are placeholders; refreshKeyItems clears them at the end of this method.
    keyCombo.addItem("TAB");
    keyCombo.addItem("ENTER");

    insertButton = new JButton("插入");
    insertButton.setActionCommand("insertkey");
    insertButton.addActionListener(this);
    
    keyPanel.add(keyTitle, BorderLayout.WEST);
    keyPanel.add(keyCombo, BorderLayout.CENTER);
    keyPanel.add(insertButton, BorderLayout.EAST);
    
    JButton okButton = new JButton("确认");
    okButton.setActionCommand("kswok");
    // The caller's listener sees the same kswok command that this dialog handles below.
    okButton.addActionListener(listener); 
    okButton.addActionListener(this);
    JButton cancelButton = new JButton("取消");
    cancelButton.setActionCommand("kswcancel");
    cancelButton.addActionListener(this);
    cancelButton.addActionListener(listener);
    
    southPanel.add(okButton);
    southPanel.add(cancelButton);
    
    FontUtil.applyDefaultFont(this);
    
    // Fills the combo with every name KeyCodes lists, for indexes from 0 up to count() minus 1.
    refreshKeyItems();
  }
  
  public KeySequence getSelectedKey() {
    return selectedKey;
  }
  
  public void setSelectedKey(KeySequence sequence) {
    this.selectedKey = sequence;
    
    // The label keeps the sequence as it was when opened, while the field holds the copy the user
    // edits.
    String string = KeyCodes.formatSequence(sequence);
    currentLabel.setText(string);
    sequenceField.setText(string);
  }
  
  public void actionPerformed(ActionEvent evt) {
    String actionCommand = evt.getActionCommand();
    
    // Builds the bracketed form of the chosen name and replaces the current selection with it. For
    // example, choosing TAB with the caret between "ab" and "c" turns "abc" into "ab[TAB]c".
    if (actionCommand == "insertkey") {
      StringBuilder sb = new StringBuilder();
      sb.append('[');
      sb.append((String) keyCombo.getSelectedItem());
      sb.append(']');
      sequenceField.replaceSelection(sb.toString());
    } else if (actionCommand == "kswok") {
      // The whole field text is parsed, so typed edits count as well as inserted keys.
      selectedKey = KeyCodes.parse(sequenceField.getText());
      
      dispose();
    } else if (actionCommand == "kswcancel") {
      dispose();
    }
  }
  
  private void refreshKeyItems() {
    keyCombo.removeAllItems();
      
    // The combo shows KeyCodes names in index order, with no filtering.
    for (int i = 0; i < KeyCodes.count(); i++) {
      keyCombo.addItem(KeyCodes.nameOf(i));
    }
  }
}
