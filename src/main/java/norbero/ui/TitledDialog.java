package norbero.ui;

import javax.swing.JDialog;

public class TitledDialog extends JDialog {

   private static int width = 300;
   private static int height = 150;
   private static String title = "TAR by Acme Labs";

   private AppContext frame;
  /**
    * Construct a dialog
    */
   public TitledDialog(AppContext frame){
       super(frame, title, true);
       this.frame = frame;
       setSize(width, height);
   }
}
