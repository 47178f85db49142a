/*
 * Records test flows, batches and cases in the testflow, testbatch and testcase tables through
 * DbHelper, tagging every row with the shared static testId. The replace methods give DbHelper a
 * delete statement and an insert statement keyed on the same values, and they insert the status as
 * 未测试. The update methods later set Status to 成功 or 失败 on the matching rows. setTestId must be
 * called before any write, otherwise rows carry DEFAULT_ID. SQLExceptions are printed and not
 * passed on, so callers are never told that a write failed.
 */
package norbero.testdb;

import java.sql.SQLException;

public class ReportWriter {
	public  static final String DEFAULT_ID = "00000";
	/**
	 * Shared by all writes as the last key column; it is static, so one value applies to the whole
	 * process until setTestId changes it.
	 */
	public  static String testId = DEFAULT_ID;
	public  static final String TOOL_NAME = "tar";
	public  static String toolName = TOOL_NAME;	//工具名称
	public static final int INITIAL_INDEX = 0;	//初始的索引值
	public static int seqCounter = INITIAL_INDEX;	//用例包序号计数器
	
	//设置测试ID,请在更新测试结果前调用该方法
	public static void setTestId(String testId) {
		ReportWriter.testId = testId;
	}
	
	//获取测试ID
	public static String getTestId() {
		return testId;
	}
	
	
		
	/**
	 * replaceTestFlow
	 * 参数：
	 * name: 流程的名称
	 * 
	 */
	public static void replaceTestFlow(String name) {
		//删除后插入
		String sql = "delete from testflow" +
				" where Name=? and TestID=?";

		String insertSql = "insert into testflow(Name, TestID) values("
				+ "?"
				+ ","
				+ "?"
				+ ");";
		try {
			// The same name and testId go into both statements, so the inserted row matches
			// exactly the key that was deleted.
			DbHelper.replace(sql, new Object[] { name, testId }, insertSql, new Object[] { name, testId });
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public static void noOp() {
		
	}
	
	/**
	 * replaceTestBatch
	 * 参数：
	 * name: 用例包名称;
	 * prjName: 项目名称;
	 * flowName: 流程名称;
	 * seqNum: 流程中包的顺序号;
	 * log: 备注;
	 * 
	 */
	public static void replaceTestBatch(String name, String prjName, String flowName, int seqNum, String log) {
		//删除后插入
		String sql = "delete from testbatch" +
				" where Name=?" +
				" and PrjName=?" +
				" and FlowName=?" +
				" and SeqNum=?" +
				" and TestId=?"
				;

		// Status is a literal in the SQL rather than a placeholder, so the six parameters bind in
		// order: name, project, flow, sequence number, testId, log.
		String insertSql = "insert into testbatch"+
				"(Name,PrjName,Status,FlowName, SeqNum, TestID, Log) values("
				+ "?"	//包名称
				+ "," + "?"	//项目名称
				+ "," + "\"" + "未测试" + "\""	//状态
				+ "," + "?"	//流程名称
				+ "," + "?"	//流程中包的顺序号
				+ "," + "?"	//测试ID
				+ "," + "?"	//备注
				+ ");"
				;
		try {
			// seqNum is autoboxed to Integer to fit in the Object array.
			DbHelper.replace(sql, new Object[] { name, prjName, flowName, seqNum, testId },
					insertSql, new Object[] { name, prjName, flowName, seqNum, testId, log });
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * updateTestBatchStatus
	 * 参数：
	 * name: 用例包名称;
	 * prjName: 项目名称;
	 * flowName: 流程名称;
	 * result: 是否成功,布尔类型;
	 * 
	 */
	public static void updateTestBatchStatus(String name, String prjName, String flowName,  boolean result) {
		String resultStr;
		if (result)
			resultStr = "成功";
		else
			resultStr = "失败";
		//执行Update语句
		String sql = "update testbatch"+
				" set Status=\"" + resultStr +"\"" +
				"where Name=?" +
				" and PrjName=?" +
				" and FlowName=?" +
				" and TestID=?;";
		try {
			DbHelper.execute(sql, name, prjName, flowName, testId);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * replaceTestCase
	 * 参数：
	 * name: 用例名称;
	 * prjName: 项目名称;
	 * instanceName: 实例名称,
	 * batchName: 包名称,
	 * seqNum: 包中的执行结果序号
	 * batchSeqNum: 流程中包的顺序号
	 * screen: 屏幕名称
	 * field: 字段名称
	 * 
	 */
	public static void replaceTestCase(String name, String prjName, String instanceName, 
			String batchName, int seqNum, int batchSeqNum, String screen, String field) {
		//删除后插入
		String sql = "delete from testcase" +
				" where Name=?" +
				" and PrjName=?" +
				"  and InstanceName=?" +
				" and BatchName=?" +
				" and seqNum=?" +
				" and BatchSeqNum=?" +
				" and TestId=?";

		// Nine columns but eight placeholders; Status is fixed, and the Log column receives screen
		// and field joined by '#', e.g. "LOGIN#userId".
		String insertSql = "insert into testcase(Name, PrjName, InstanceName, Status, BatchName, SeqNum,BatchSeqNum, TestID, Log) values("
				+ "?"	//用例名称
				+ "," + "?"	//项目名称
				+ "," + "?"	//实例名称
				+ "," + "\"" + "未测试" + "\""	//状态
				+ "," + "?"	//用例包名
				+ "," + "?"	//序号
				+ "," + "?"	//包序号
				+ "," + "?"	//测试ID
				+ "," + "?"	//备注
				+ ");";
		try {
			DbHelper.replace(sql, new Object[] { name, prjName, instanceName, batchName, seqNum, batchSeqNum, testId },
					insertSql, new Object[] { name, prjName, instanceName, batchName, seqNum, batchSeqNum, testId, screen + "#" + field });
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * updateTestCaseStatus
	 * 参数：
	 * name: 用例名称;
	 * prjName: 项目名称;
	 * instanceName: 实例名称;
	 * batchName: 所属包名称;
	 * result: 是否成功,布尔类型;
	 * 
	 */
	public static void updateTestCaseStatus(String name, String prjName, String instanceName, String batchName, boolean result) {
		String resultStr;
		if (result)
			resultStr = "成功";
		else
			resultStr = "失败";
		//执行Update语句
		String sql = "update testcase"+
				" set Status=\"" + resultStr +"\"" +
				"where Name=?" +
				" and PrjName=?" +
				" and InstanceName=?" +
				" and BatchName=?" +
				" and TestID=?;";
		try {
			DbHelper.execute(sql, name, prjName, instanceName, batchName, testId);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	//本类的测试程序
	public static void runDemo(String [] args) {
		// The connection is opened before the ID is set and the two updates run, and it is closed
		// only after both have finished.
		DbHelper.open();
		
		//1.设置测试ID
		setTestId("001");

		//2.更新测试结果
		updateTestBatchStatus("batch001", "prj001", "flow001", true);
		updateTestCaseStatus("case001", "prj001", "default", "batch001", true);
		DbHelper.close();
	}
	
}
