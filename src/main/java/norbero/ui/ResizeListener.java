package norbero.ui;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class ResizeListener extends ComponentAdapter{
   private MainPanel controller;

   /**
    * Construct with given view controller
    * @param controller view controller
    */
   ResizeListener(MainPanel controller){
      this.controller = controller;
   }

   /**
    * Resize components to fit the detail panel.
    * @param e component event
    */
   public void componentResized(ComponentEvent e){
      controller.layoutComponents();
   }
}
