/*
 * Runs the given TestRunner's batch on a minimum-priority background thread, then resets the
 * runner's run state.
 */
package norbero.m.worker;

import norbero.casedit.TestRunner;

public class InitWorker extends Thread {
   private TestRunner engine;

   public InitWorker(TestRunner engine) {
      this.engine = engine;
      this.setPriority(Thread.MIN_PRIORITY);
   }

   @Override
   public void run() {
      engine.runBatch();
      engine.resetRun();
   }
}
