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
  
  private ActionListener listener;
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
    
    JPanel panel1 = new JPanel();
    JPanel panel2 = new JPanel();
    
    northPanel.setLayout(new BorderLayout(0, 5));
    
    northPanel.add(panel1, BorderLayout.NORTH);
    northPanel.add(panel2, BorderLayout.CENTER);
    
    JLabel jl1 = new JLabel("当前为: ");
    currentLabel = new JLabel("");
    
    panel1.setLayout(new BorderLayout());
    panel1.add(jl1, BorderLayout.WEST);
    panel1.add(currentLabel, BorderLayout.CENTER);

    JPanel panel3 = new JPanel();
    JPanel panel4 = new JPanel();
    
    panel2.setLayout(new BorderLayout(0, 5));
    
    panel2.add(panel3, BorderLayout.NORTH);
    panel2.add(panel4, BorderLayout.CENTER);
    
    panel3.setLayout(new BorderLayout());
    
    JLabel jl2 = new JLabel("键序列: ");
    sequenceField = new CaretTextField();
    
    panel3.add(jl2, BorderLayout.WEST);
    panel3.add(sequenceField, BorderLayout.CENTER);
    
    panel4.setLayout(new BorderLayout());
    
    JLabel jl3 = new JLabel("键: ");
    
    keyCombo = new JComboBox();
    keyCombo.addItem("TAB");
    keyCombo.addItem("ENTER");

    insertButton = new JButton("插入");
    insertButton.setActionCommand("insertkey");
    insertButton.addActionListener(this);
    
    panel4.add(jl3, BorderLayout.WEST);
    panel4.add(keyCombo, BorderLayout.CENTER);
    panel4.add(insertButton, BorderLayout.EAST);
    
    JButton okButton = new JButton("确认");
    okButton.setActionCommand("kswok");
    okButton.addActionListener(listener); 
    okButton.addActionListener(this);
    JButton cancelButton = new JButton("取消");
    cancelButton.setActionCommand("kswcancel");
    cancelButton.addActionListener(this);
    cancelButton.addActionListener(listener);
    
    southPanel.add(okButton);
    southPanel.add(cancelButton);
    
    FontUtil.applyDefaultFont(this);
    
    refreshKeyItems();
  }
  
  public KeySequence getSelectedKey() {
    return selectedKey;
  }
  
  public void setSelectedKey(KeySequence sequence) {
    this.selectedKey = sequence;
    
    String string = KeyCodes.formatSequence(sequence);
    currentLabel.setText(string);
    sequenceField.setText(string);
  }
  
  public void actionPerformed(ActionEvent evt) {
    String actionCommand = evt.getActionCommand();
    
    if (actionCommand == "insertkey") {
      StringBuilder sb = new StringBuilder();
      sb.append('[');
      sb.append((String) keyCombo.getSelectedItem());
      sb.append(']');
      sequenceField.replaceSelection(sb.toString());
    } else if (actionCommand == "kswok") {
      selectedKey = KeyCodes.parse(sequenceField.getText());
      
      dispose();
    } else if (actionCommand == "kswcancel") {
      dispose();
    }
  }
  
  private void refreshKeyItems() {
    keyCombo.removeAllItems();
      
    for (int i = 0; i < KeyCodes.count(); i++) {
      keyCombo.addItem(KeyCodes.nameOf(i));
    }
  }
}
