/*
 * On a low-priority thread, sets the runner to mode 0, notifies listeners, refreshes menus,
 * executes the script, then resets run state.
 */
package norbero.m.worker;

import norbero.casedit.TestRunner;

public class ResetWorker extends Thread {
   private TestRunner engine = TestRunner.getInstance();

   public ResetWorker(TestRunner engine) {
      this.engine = engine;
      this.setPriority(2);
   }

   @Override
   public void run() {
      engine.mode = 0;
      engine.notifyListeners(false);
      engine.updateMenus();
      engine.executeScript();
      engine.resetRun();
   }
}
