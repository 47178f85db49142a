package norbero.ui;

import norbero.Main;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowCloseListener extends WindowAdapter{
   AppContext frame;

   WindowCloseListener(AppContext frame){
      this.frame=frame;
   }

   /**
    * Invoked when a window is in the process of being closed.
    * The close operation can be overridden at this point.
    * @param e window event
    */
   public void windowClosing(WindowEvent e){
      e.getWindow().dispose();
      System.out.println("stop");
      if(Main.mainTerm!=null)
      	Main.mainTerm.stop();
      if(Main.secondaryTerm!=null)
      	Main.secondaryTerm.stop();
     frame.shutdown();
   }
}
