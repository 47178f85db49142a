/*
 * Runs a single flow node on its own thread for a TestRunner. It first waits for the telnet
 * connection to go idle, then runs a ConditionWaiter for the node. Only when that waiter does not
 * report finished does it perform the node's action through the runner. Completed actions advance
 * the node's counter and the runner's envIndex and progress. isFinished and getResult expose the
 * outcome once the thread ends.
 */
package norbero.m.worker;

import norbero.client.Config;
import norbero.client.ExpressionTemplate;
import norbero.client.VerifyRule;
import norbero.casedit.TestRunner;
import norbero.keys.KeySequence;
import norbero.testcase.TestCase2;

public class NodeExecutor extends Thread {
   private TestRunner engine;
   private TestCase2 device;
   private FlowNode node;
   private boolean finished = false;
   private ConfirmStep result;

   public NodeExecutor(TestRunner engine, TestCase2 device, FlowNode node) {
      this.engine = engine;
      this.device = device;
      this.node = node;
      this.setPriority(3);
   }

   @Override
   public void run() {
      // Polls every 100 ms until the telnet idle count exceeds 5; any exception from sleep is
      // swallowed and the wait goes on.
      while (engine.getTelnet().getIdleCount() <= 5) {
         try {
            sleep(100);
         } catch (Exception ex) {
         }
      }

      ConditionWaiter waiter = new ConditionWaiter(this, engine, node);
      // For type 15 nodes at level 6 the confirm timeouts are overwritten in place, so the change
      // stays on the node's ConfirmStep objects for later runs.
      if (node.getNodeType() == 15 && node.getLevel() == 6) {
         // 将确认项超时设置为Config.readTimeout
         for (int i = 0; i < node.getConfirmCount(); i++) {
            node.getConfirm(i).setTimeout(Config.readTimeout);
         }
      }

      try {
         // Joining right after start makes the waiter effectively synchronous; its state is read
         // only after it has ended.
         waiter.start();
         waiter.join();
      } catch (Exception ex) {
      }
      // A finished waiter ends the node here with its failed item as result: the runner records a
      // return for type 15 at level 6 and an error otherwise, and the node is not advanced.
      if (waiter.isFinished()) {
         this.finished = true;
         this.result = waiter.getFailedItem();
         if (node.getNodeType() == 15 && node.getLevel() == 6) {
            engine.markReturn();
         } else {
            if (node.getNodeType() != 7) {
               node.getNodeType();
            }
            engine.markError();
         }
         return;
      }

      // When the runner reports it can continue, the action and the progress update below are
      // skipped.
      if (engine.canContinue()) {
         return;
      }
      // Codes 8 to 14 and 16 to 18 are tested before the input branches, so those nodes never send
      // keys or input; type 15 falls through to them, and level 3 type 0 nodes do nothing but are
      // still advanced.
      if (node.getLevel() == 3 && node.getNodeType() == 0) {
         // 该结点不执行操作
      } else if (node.getNodeType() == 8) {
         engine.onReset();
         // The stopped flag brackets error handling: type 8 announces its start, type 9 its end
         // and clears the flag, and types 12, 13, 16 and 17 are skipped while it is set.
         if (engine.stopped) {
            engine.writeOutput("【错误处理过程开始】\r\n");
            engine.printToController("【错误处理过程开始】\r\n");
         }
      } else if (node.getNodeType() == 9) {
         engine.onNextCase();
         if (engine.stopped) {
            engine.writeOutput("【错误处理过程结束】\r\n");
            engine.printToController("【错误处理过程结束】\r\n");
            engine.stopped = false;
         }
      } else if (node.getNodeType() == 10) {
         engine.onInstanceStart();
      } else if (node.getNodeType() == 11) {
         engine.onInstanceEnd();
      } else if (node.getNodeType() == 12) {
         if (!engine.stopped) {
            engine.onChecksStart();
         }
      } else if (node.getNodeType() == 13) {
         if (!engine.stopped) {
            engine.onSeparator();
         }
      } else if (node.getNodeType() == 16) {
         if (!engine.stopped) {
            engine.printColumnHeader();
         }
      } else if (node.getNodeType() == 17) {
         if (!engine.stopped) {
            engine.printCaseSummary();
         }
      } else if (node.getNodeType() == 18) {
         engine.logCheckResult(node);
      } else if (node.getNodeType() == 14) {
         try {
            // Waits Config.writeTimeout before printing the node's text as a title.
            sleep(Config.writeTimeout);
         } catch (Exception ex) {
         }
         engine.printTitle(node.getText());
      } else if (node.hasStreamSource()) {
         if (node.getKeys() != null) {
            engine.sendKeys(node.getKeys());
         } else {
            engine.sendInput(node.getStream());
         }
      } else if (node.hasFieldSource()) {
         int option = node.getNodeType();
         if (option == 2) {
            // A field with a non-empty reference replaces the node's keys with its parent's
            // confirmation sequence; setKeys keeps that replacement on the node for later runs.
            if (node.getField().getReference().length() != 0) {
               KeySequence keys = node.getField().getParent().getConfirmation();
               node.setKeys(keys);
            }
            engine.sendKeys(node.getKeys());
         } else if (option == 3) {
            engine.sendInput(node.getStream());
         } else if (option == 4) {
            engine.refreshCellValue(node.getField());
         }
      } else if (node.hasVerifier()) {
         VerifyRule verifier = node.getVerifier();
         if (verifier != null) {
            engine.evaluateCheck(verifier);
         }
      } else {
         // Remaining types send keys when present, otherwise the stream if any; a node with
         // neither sends nothing but is still advanced.
         KeySequence keys = node.getKeys();
         if (keys != null) {
            engine.sendKeys(keys);
         } else {
            ExpressionTemplate expr = node.getStream();
            if (expr != null) {
               engine.sendInput(expr);
            }
         }
      }
      node.advance();
      engine.envIndex += 1;
      engine.refreshProgress();
   }

   public boolean isFinished() {
      return this.finished;
   }

   public ConfirmStep getResult() {
      return this.result;
   }
}
