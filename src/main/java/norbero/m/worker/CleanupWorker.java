/*
 * Runs on a minimum-priority background thread: executes every case through the given TestRunner,
 * then resets its run state.
 */
package norbero.m.worker;

import norbero.casedit.TestRunner;

public class CleanupWorker extends Thread {
   private TestRunner engine;
   
   public CleanupWorker(TestRunner engine) {
      this.engine = engine;
      this.setPriority(Thread.MIN_PRIORITY);
   }
   
   @Override
   public void run() {
      engine.runAllCases();
      engine.resetRun();
   }
}
