/*
 * Shows an information message in a modal dialog built from a JOptionPane, using the application's
 * default font and a fixed 320 by 150 size.
 */
package norbero.project;

import norbero.grid.FontUtil;

import java.awt.Component;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class MessageBox {
  private String message;

  public MessageBox() {
  }
  
  public static void showMessage(Component ref, String msg) {
    JOptionPane messageBox = new JOptionPane(msg, JOptionPane.INFORMATION_MESSAGE,
        JOptionPane.DEFAULT_OPTION);
    JDialog dialog = messageBox.createDialog(ref, "关于TAR");
    
    FontUtil.applyDefaultFont(dialog);
    
    dialog.setSize(320, 150);
    dialog.setVisible(true);
  }
}
