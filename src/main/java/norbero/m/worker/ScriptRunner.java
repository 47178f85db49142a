/*
 * Prepares a test case on a low-priority thread and, only if that succeeds, starts stepping from
 * the root node in mode 1. It then polls every 50 ms for step-over, step-into or step-out requests
 * until the runner reports it can continue, and finally resets run state.
 */
package norbero.m.worker;

import norbero.casedit.TestRunner;

public class ScriptRunner extends Thread {
   private TestRunner engine;

   public ScriptRunner(TestRunner engine) {
      this.engine = engine;
      this.setPriority(2);
   }

   @Override
   public void run() {
      engine.ready = engine.runTestCase();
      if (!engine.ready) {
         return;
      }

      engine.currentNode = engine.rootNode;
      engine.mode = 1;
      engine.notifyListeners(false);
      engine.updateMenus();

      while (!engine.canContinue()) {
         if (engine.isStepOverRequested()) {
            engine.onStepOver();
         } else if (engine.isStepIntoRequested()) {
            engine.onStepInto();
         } else if (engine.isStepOutRequested()) {
            engine.onStepOut();
         } else {
            try {
               Thread.sleep(50);
            } catch (Exception e) {
            }
         }
      }
      engine.resetRun();
   }
}
