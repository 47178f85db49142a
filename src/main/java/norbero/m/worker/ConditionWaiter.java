/*
 * Runs on its own thread to check a flow node's confirm steps one after another, polling the
 * TestRunner about every 50 ms until each step's condition holds or its timeout passes. A step
 * that times out is stored as the failed item and sets the finished flag, which stops the run.
 * Passing every step, or the runner reporting that it can continue, ends the run without setting
 * that flag. So when another thread sees isFinished return true, a step has failed and
 * getFailedItem names it.
 */
package norbero.m.worker;

import norbero.casedit.TestRunner;

import java.util.Date;

public class ConditionWaiter extends Thread{

	private Thread parent;
	private TestRunner driver;
	private FlowNode script;
	
	private boolean finished = false;
	
	private ConfirmStep failedItem;
	
	
	public ConditionWaiter(Thread parent,TestRunner driver,FlowNode script)
	{
		this.parent = parent;
		this.driver = driver;
		this.script= script;
		
		// NORM_PRIORITY is 5, so this waiter runs at priority 4, one below normal.
		this.setPriority(Thread.NORM_PRIORITY -1);
	}
	
	@Override
	public void run()
	{
		confirmLoop:
		for(int i=0; i<this.script.getConfirmCount() && !this.finished;i++)
		{
			// Once the runner can continue, the remaining steps are skipped and no failure is
			// recorded.
			if(this.driver.canContinue())
				break;
			
			ConfirmStep step = this.script.getConfirm(i);
			if(step == null)
				continue;
			int confirmType = step.getType();
			// The timeout is added to the current time in milliseconds; with a zero or negative
			// timeout the deadline has already passed.
			Date expiredTime = new Date(new Date().getTime() + step.getTimeout());
			if(confirmType == ConfirmStep.TYPE_CONNECTION)	//	连接
			{
				while(!this.driver.canContinue() && !this.finished)
				{
					// The connection state is tested before any sleep, so a step that already
					// matches passes even with no time left.
					if(this.driver.matchesConnection(step.isConnecting()))
					{
						break;
					}
					if(new Date().before(expiredTime)){
						try{Thread.sleep(50);}catch(Exception ex){}
						continue;
					}
					this.failedItem = step;
					this.finished = true;
				}
			}else if(confirmType == ConfirmStep.TYPE_CURSOR){	//	位置
				// The position key packs row and column as row*100+col, e.g. 1205 gives row 12,
				// column 5.
				int targetRow = step.getPositionKey()/100;
				int targetCol = step.getPositionKey()%100;
				int curRow = this.driver.getCursorRow();
				int curCol = this.driver.getCursorCol();
				// The cursor is read again only after each 50 ms sleep, and a deadline already
				// past skips the loop and fails the step at once.
				while(new Date().before(expiredTime))
				{
					try{Thread.sleep(50);}catch(Exception ex){}
					if(curRow != this.driver.getCursorRow() || curCol != this.driver.getCursorCol()){
						curRow = this.driver.getCursorRow();
						curCol = this.driver.getCursorCol();
					}
					if(this.driver.canContinue() || this.finished)
						continue confirmLoop;
					if(targetRow == curRow && targetCol == curCol)
						continue confirmLoop;
				}
				//	超时仍未匹配
				this.failedItem = step;
				this.finished = true;
			}else if(confirmType == ConfirmStep.TYPE_RANGE){	//	区域
				int curRow = this.driver.getCursorRow();
				int curCol = this.driver.getCursorCol();
				while(new Date().before(expiredTime))
				{
					try{Thread.sleep(50);}catch(Exception ex){}
					if(curRow != this.driver.getCursorRow() || curCol != this.driver.getCursorCol()){
						curRow = this.driver.getCursorRow();
						curCol = this.driver.getCursorCol();
					}
					if(this.driver.canContinue() || this.finished)
						continue confirmLoop;
					if(this.driver.isCursorInRect(step.getRow(), step.getColumn(), step.getStartRow(), step.getLength()))
						continue confirmLoop;
				}
				//	超时仍未匹配
				this.failedItem = step;
				this.finished = true;
			}else if(confirmType == ConfirmStep.TYPE_SCREEN){	//	标识
				int targetRow = step.getPositionKey()/100;
				int targetCol = step.getPositionKey()%100;
				// Like the connection check, the label is tested before sleeping and the step
				// fails on the first check after the deadline.
				while(!this.driver.canContinue() && !this.finished)
				{
					if(this.driver.matchesLabel(targetRow,targetCol,step.getText()))
					{
						break;
					}
					if(new Date().before(expiredTime)){
						try{Thread.sleep(50);}catch(Exception ex){}
						continue;
					}
					this.failedItem = step;
					this.finished = true;
				}
			}
		}
	}
	
	public boolean isFinished()
	{
		return this.finished;
	}
	
	public ConfirmStep getFailedItem()
	{
		return this.failedItem;
	}
}
