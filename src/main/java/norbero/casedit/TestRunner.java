/*
 * Drives automated terminal tests: it loads a single test case, a batch, or a pack of batches,
 * turns them into a tree of FlowNode objects, and walks that tree while emulating the terminal it
 * inherits from TerminalEmulator. Entry methods such as runCase, runCaseByName, runBatchFile and
 * runCaseWithLog set running and aborted under the runner's lock and start a worker thread given
 * this runner; runCase and runCaseByName first build the tree and point currentNode at its root.
 * runBatch, runAllCases and the onStep methods then advance currentNode, executing each node
 * synchronously in stepNode, and verification checks update shared per-step, per-instance and
 * cumulative counters. Progress text goes both to the optional HTML log through writeOutput and to
 * the controller through printToController, while state changes reach listeners and the controller
 * as events.
 */
package norbero.casedit;

import norbero.ui.GlobalText;
import norbero.ui.ScriptArea;
import norbero.ui.AppContext;
import norbero.project.MessageBox;
import norbero.event.ValueEvent;
import norbero.event.FlagEvent;
import norbero.event.ModelEvent;
import norbero.event.SizeEvent;
import norbero.event.StateEvent;
import norbero.event.StateListener;
import norbero.event.PageListener;
import norbero.event.BaseEvent;
import norbero.event.LabelEvent;
import norbero.event.SpanEvent;
import norbero.client.DottedName;
import norbero.client.ExpressionTemplate;
import norbero.client.ConfigLoader;
import norbero.client.VerifyRule;
import norbero.client.Config;
import norbero.client.FieldDef;
import norbero.client.Profile;
import norbero.client.CompareOperator;
import norbero.protocol.ProtocolCodes;
import norbero.misc.Callbacks;
import norbero.input.TerminalEmulator;
import norbero.project2.ProjectRegistry;
import norbero.testcase.TestCase2;
import norbero.testcase.BatchRunner;
import norbero.project2.batch.TestBatch;
import norbero.project2.batch.TypedParam;
import norbero.grid.PatternMatcher;
import norbero.m.worker.FlowNode;
import norbero.m.worker.ResetWorker;
import norbero.m.worker.InitWorker;
import norbero.m.worker.CleanupWorker;
import norbero.m.worker.ScriptRunner;
import norbero.m.worker.NodeExecutor;
import norbero.m.worker.ConfirmStep;
import norbero.text.TextUtils;
import norbero.keys.KeyStroke;
import norbero.keys.KeySequence;
import norbero.keys.KeyCodes;
import norbero.command.Command;
import norbero.command.SleepCommand;
import norbero.command.McCardCommand;
import norbero.testdb.DbHelper;
import norbero.testdb.ReportWriter;
import norbero.outsideinterface.TarTest;

import bsh.Interpreter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * 测试案例执行器
 * 负责载入并执行测试案例、批测试案例和案例文件包；
 * 测试执行过程中的输出包括三个方面：控制器屏幕，测试状态（监听器），测试文档（文件）。
 */
public class TestRunner
		extends TerminalEmulator implements ProtocolCodes, norbero.protocol.StateListener, Callbacks, PageListener
{
	/**
	 * When true, sendInput echoes each input stream and sendKey prints a line for every byte it
	 * sends of a multibyte character.
	 */
	public static boolean debugMode = false;

	//当前应用控制器
	private AppContext controller;

	//基本路径
	private String basePath;

	//运行中的案例
	private TestCase2 testCase;

	//批测试案例
	private TestBatch batchCase;

	//正在执行的标志
	private boolean running = false;

	//异常中断标记
	public boolean aborted = false;

	//测试报告选项
	private byte flags;

	//执行步骤，0：正常执行，1：单步执行，2：调试执行
	public int mode = 0;

	//就绪状态
	public boolean ready = false;

	//当前普通案例执行树根
	public FlowNode rootNode;

	//当前批案例执行树根
	public FlowNode batchRoot;

	//当前执行树焦点结点
	public FlowNode currentNode;

	//当前案例中准备阶段计数
	public int envCount = 0;

	//当前或已经完成的准备阶段计数
	public int envIndex = 0;

	//跳过请求标记
	private boolean stepOverRequested = false;

	//穿入请求标记
	private boolean stepIntoRequested = false;

	//跳出请求标记
	private boolean stepOutRequested = false;

	//普通模式
	public static final int MODE_NORMAL = 0;

	//单步模式
	public static final int MODE_STEP = 1;

	//调试模式
	public static final int MODE_DEBUG = 2;

	// 0：正常； 1：异常继续；2：现场状态回退
	public int errorState = 0;

	/**
	 * Set by every printToController call; onStepOver clears it before looping and stops as soon
	 * as it turns true, so one step-over runs nodes until some output reaches the controller.
	 */
	public static boolean resumeRequested = false;

	//输出文件
	private Writer htmlWriter = null;

	//异常目录
	private String recoveryDir;

	//异常文件
	private String recoveryCaseName;

	//停止测试标记
	public boolean stopped = false;

	//批测试案例集合
	private TestCaseLoader batchFile;

	private String reportDir;

	//状态事件监听器们
	private Set stateListeners = new HashSet();

	//运行器实例
	private static TestRunner instance;

	//当前测试案例编号，对应于执行的测试案例的ID
	public int caseIndex = 0;

	//总测试案例实例个数计数器
	private int caseCount = 0;

	//当前测试案例验证项目总数
	private int stepChecks = 0;

	//累计验证项目总数
	private int totalChecks = 0;

	//当前实例中验证项目累计个数
	private int caseChecks = 0;

	//当前测试案例出错项目总数
	private int failCount = 0;

	//累计出错项目总数
	private int totalFails = 0;

	//当前实例中错误项目累计个数
	private int caseFails = 0;

	/**
	 * 创建运行器
	 * @param controller   应用控制器
	 * @param basePath     基本路径
	 */
	public TestRunner(AppContext controller, String basePath)
	{
		// The superclass must receive the controller first because the view used below for the
		// mouse listener comes from the inherited terminal state.
		super(controller);
		this.controller = controller;
		this.basePath = basePath;
		// Publishes this runner as the object returned by getInstance; each later construction
		// through this constructor replaces it.
		instance = this;

		//注册监听器
		view.addMouseListener(new CellClickListener(this));
	}

	/**
	 * Leaves controller, basePath and the static instance unset; runFromFile uses it only to push
	 * an input template through sendInput.
	 */
	public TestRunner()
	{
	}

	/**
	 * Stores the directory and name of the recovery case that runBatch and initEnvironment load
	 * and run after a failing case; the starter methods fill these from Config before launching
	 * their workers.
	 */
	public void setFileNames(String recoveryDir, String recoveryCaseName)
	{
		this.recoveryDir = recoveryDir;
		this.recoveryCaseName = recoveryCaseName;
	}

	/**
	 * 取得运行器单例对象
	 * @return TestRunner  运行器单例对象
	 */
	public static TestRunner getInstance()
	{
		// Returns null until the two-argument constructor has run at least once.
		return instance;
	}

	/**
	 * 挂起通知
	 */
	@Override
	public void onDeactivate() {
		// Activation and deactivation do the same work: republish the input-ready flag and
		// recompute the menu bitmask.
		notifyWindowState();
		updateMenus();
	}

	/**
	 * 唤醒通知
	 */
	@Override
	public void onActivate() {
		notifyWindowState();
		updateMenus();
	}

	/**
	 * 是否处于中断状态
	 * @return boolean   是否处于中断状态
	 */
	public boolean canContinue()
	{
		// Returns true when there is no current node or the run has been aborted; runBatch returns
		// -10 immediately when this holds after a passed case.
		if (currentNode == null)
			return true;

		if (aborted)
			return true;

		return false;
	}

	/**
	 * 取得自动开关状态
	 * @return boolean 自动开关状态
	 */
	public boolean isAutoRun()
	{
		// Auto-run has no field of its own; it reads the inherited keyEventsEnabled flag, which
		// setAutoRun writes under this runner's lock.
		return keyEventsEnabled;
	}

	/**
	 * 设置自动开关状态
	 * @param autoRun 自动开关状态
	 */
	public synchronized void setAutoRun(boolean autoRun)
	{
		this.keyEventsEnabled = autoRun;
	}

	public String getBasePath()
	{
		return basePath;
	}

	/**
	 * 载入批测试案例
	 * @param				directory   所属工程目录
	 * @param				reference   批案例名
	 * @return boolean      载入状态成功为true，失败为false
	 */
	public boolean loadBatchCase(String directory, String reference)
	{
		// batchCase is replaced before loading, so after a failed load it holds the unloaded
		// batch; runCaseByName can later match it by name.
		batchCase = new TestBatch(directory, reference);
		if (!batchCase.load())
			return false;
		// The batch's error mode becomes the report flags, so bit 8 of this value decides whether
		// checkInt, checkString and checkDouble write a row per check.
		flags = batchCase.getErrorMode();
		return true;
	}

	/**
	 * Swaps the current case without touching flags, the tree or the counters, and reports success
	 * unconditionally.
	 */
	public boolean setTestCase(TestCase2 testCase)
	{
		this.testCase = testCase;
		return true;
	}

	/**
	 * 载入测试案例
	 * @param				projectName   所属工程名
	 * @param				caseName      案例名
	 * @param				envName       环境名
	 * @return boolean      载入状态成功为true，失败为false
	 */
	public boolean loadTestCase(String projectName, String caseName, String envName)
	{
		// Resolves the project name to its directory through the project registry and loads from
		// there.
		return loadTestCaseFile(resolvePath(projectName), caseName, envName);
	}

	public boolean loadBatch(String projectName, String batchNumber)
	{
		return loadBatchCase(resolvePath(projectName), batchNumber);
	}
	

	/**
	 * 载入测试案例
	 * @param				directory   所在工程目录完整名
	 * @param				caseName    案例名
	 * @param				envName     环境名
	 * @return boolean      载入状态成功为true，失败为false
	 */
	public boolean loadTestCaseFile(String directory, String caseName, String envName)
	{
		// testCase is replaced before load, so a failed load leaves the new, unloaded case in
		// place.
		testCase = new TestCase2(directory, caseName);
		if (!testCase.load()) {
			System.out.println("fromxml error");
			return false;
		}
		// On success the case's report mode replaces the flags, overriding any earlier batch's
		// error mode.
		flags = testCase.getReportMode();
		return true;
	}

	/**
	 * 构建测试案例执行树
	 * @return boolean  执行状态，如果无法执行，返回false，可以执行为true
	 */
	public boolean runTestCase()
	{
		//设置繁忙状态
		setBusy(true);
		// Clearing batchRoot makes evaluateCheck and other lookups fall back to the single-case
		// tree in rootNode.
		batchRoot = null;
		// The root is created at level 3, the same level case nodes have inside a batch, so
		// findNodeByName accepts it as a case node.
		rootNode = new FlowNode(null, 3, 0);
		rootNode.setName(testCase.getDirectory());
		rootNode.setTarget(testCase.getName());
		// If the case cannot be expanded into the tree, the root is dropped and the busy flag
		// cleared before reporting failure.
		if (!testCase.toTree(rootNode))
		{
			rootNode = null;
			setBusy(false);
			return false;
		}

		//初始化进度条
	    synchronized (this)
		{
	    	// Progress total is the root's child count plus one and the index restarts at zero;
	    	// with four children notifyProgress reports 0 of 5. Both are written under the lock
	    	// that resetRun also uses.
	    	envCount = rootNode.countSteps() + 1;
	    	envIndex = 0;
		}

	    //通知窗口状态
	    notifyWindowState();

	    //指定运行状态为非繁忙
	    setBusy(false);

	    //返回true
	    return true;
	}

	/**
	 * 构建批测试执行树
	 * @return boolean  执行状态，如果无法执行，返回false，可以执行为true
	 */
	public boolean runBatchCase()
	{
		//设置繁忙状态
		setBusy(true);
		rootNode = null;
		// A level-2 root is what runBatch requires before it will walk the batch's case nodes.
		batchRoot = new FlowNode(null, 2, 0);
	
		// appendTo fills the root with the batch's nodes; on failure the root is discarded and
		// busy is cleared, mirroring runTestCase.
		if (!batchCase.appendTo(batchRoot))
		{
			batchRoot = null;
			setBusy(false);
			return false;
		}

		//初始化进度条
	    synchronized (this)
		{
	    	envCount = batchRoot.countSteps() + 1;
	    	envIndex = 0;
		}

	    //通知窗口状态
	    notifyWindowState();

	    //指定运行状态为非繁忙
	    setBusy(false);

	    //返回true
	    return true;
	}

	/**
	 * 执行测试案例，不写日志
	 */
	public void runCase(String projectName, String caseName, String env)
	{
		// stopped is cleared even when a run is already in progress and the call returns without
		// doing anything else.
		stopped = false;
		if (running)
			return;

		// An empty environment name is replaced by "default_value" before loading.
		if (env.length() == 0)
			env = "default_value";
		// On a load failure the user gets a message box and running stays false, so a later call
		// can retry.
		if (!loadTestCaseFile(resolvePath(projectName),
						      caseName, env))
		{
			System.out.println("at run, load testcase error!");
			MessageBox.showMessage(AppContext.getInstance(), GlobalText.getText());

			//error: can't open test case
			return;
		}

		//清除终端屏幕
	    clearScreen();

	    //初始化
		synchronized (this)
		{
			// running and aborted change together under the lock so other threads never see a new
			// run that is still flagged aborted.
			running = true;
			aborted = false;
		}

		//计数器置0
        caseIndex = 0;

    	//初始化测试案例，返回true表示正确
		ready = runTestCase();
		// If the tree cannot be built, running is cleared so the runner accepts another start.
		if (ready == false)
		{
		    running = false;
		    return;
		}

		//当前节点置首案例，即从案例开始执行
		currentNode = rootNode;

		//启动初始化线程
		new ResetWorker(this).start();
	}

	/**
	 * Copies whatever the stream holds to the controller on a low-priority thread. Each pass
	 * snapshots and resets the buffer while holding the stream's lock, so bytes written
	 * concurrently are not lost between the copy and the reset. The loop ends the first time it
	 * finds the buffer empty.
	 */
	protected void pipeOutput(final ByteArrayOutputStream output)
	{ 
	    // 读取输出流内容并显示在控制器上
	    Thread reader = new Thread("output reader")  // give a name 
	    { 
	        @Override
	        public void run() 
	        {
	            try 
	            { 
	            	System.err.println("displayoutput");
	            	ByteArrayOutputStream os = output;
	            	int count = os.size();
	                while (count > 0) 
	                { 
	                	byte[] val;
	                	// toByteArray and reset must happen together under the stream's own
	                	// monitor; otherwise output written between them would be discarded.
	                	synchronized (os) { val = os.toByteArray(); os.reset(); }	// 取出已显示的内容
	     		        String out_put = new String(val);
	                	System.err.println("read once");
	                	AppContext.getInstance().print(out_put);
	                    Thread.yield(); 
	                    os.flush();
	                    count = os.size();
	                }

	            }    
	            catch (Exception e) 
	            { 
	            	 AppContext.getInstance().print("errorReadingOutput\n"); 
	            } 
	        } 
	    }; 
	    // 低优先级读取线程
	    reader.setPriority(Thread.MIN_PRIORITY);
	    reader.start();
	}
	
	/**
	 * Runs the current case's BeanShell script. It prepares the shared TarTest object with the
	 * case name, the case XML path and a map from each field name to its default value, resets it
	 * and its port, exposes both objects to the interpreter, and sources the case's script.
	 * Returns 0 on success and 1 when any step throws; in both cases the captured standard output
	 * is printed to the controller, with "end:" prefixed on failure.
	 */
	public int executeScript() {
		Interpreter interpreter = new Interpreter();
		interpreter.getOut();
		interpreter.getIn();
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		PrintStream newout = new PrintStream(os);
		// From here on System.out writes into os, so the script's prints and this method's own
		// error message end up in the text shown on the controller.
		System.setOut(newout);
		try {
			TarTest tarTest = TarTest.getInstance();
			tarTest.setCaseName(testCase.getName());
		    // The case file is directory/testcases/name.xml; for directory "/p/demo" and case
		    // "login" that is "/p/demo/testcases/login.xml" on a Unix separator.
		    String caseFile = testCase.getDirectory() + File.separator + "testcases" + File.separator + testCase.getName() + ".xml";
		    tarTest.setResource(caseFile);
		    // A LinkedHashMap keeps fields in document order; a field name repeated on a later
		    // screen overwrites the earlier value but keeps the first position.
		    Map data = new LinkedHashMap();
		    //读取案例文件中各画面字段的缺省值
		    SAXBuilder builder = new SAXBuilder();
		    Document document = builder.build(new File(caseFile));
		    Element root = document.getRootElement();
		    // Any root element other than "testcase", compared case-insensitively, aborts the
		    // script run through the catch block, which returns 1.
		    if (!root.getName().equalsIgnoreCase("testcase"))
		    	throw new Exception("unknown file format");
		    List screenList = root.getChildren("screen");
		    for (Iterator iterator = screenList.iterator(); iterator.hasNext();) {
		    	Element screenElem = (Element) iterator.next();
		    	List fieldList = screenElem.getChildren("field");
		    	for (Iterator iterator2 = fieldList.iterator(); iterator2.hasNext();) {
		    		Element fieldElem = (Element) iterator2.next();
		    		new FieldDef();
		    		// A field without a default attribute is stored with a null value.
		    		data.put(fieldElem.getAttributeValue("name"), fieldElem.getAttributeValue("default"));
		    	}
		    }
			tarTest.setData(data);
			tarTest.reset();
			// A non-numeric port in ConfigLoader throws NumberFormatException, which the catch
			// turns into a return of 1.
			tarTest.resetport(Integer.parseInt(ConfigLoader.port));
			interpreter.set("tarTest", tarTest);
			interpreter.set("data", data);
			interpreter.setOut(newout);
			String strScriptPath = testCase.getScriptPath();
			interpreter.source(strScriptPath);
		} catch(Exception e) {
			interpreter.getErr();
			System.out.println(e.getMessage());
			String errMsg = "end:" + os.toString();
			AppContext.getInstance().print(errMsg);
			return 1;
		}
		String result = os.toString();
		AppContext.getInstance().print(result);
		return 0;
	}
	
	/**
	 * 执行批测试案例，写日志
	 */
	public void runCaseByName(String projectName, String batchName)
	{
		// The report database and the static ReportWriter settings are reset before the running
		// check, so they change even when this call is then ignored.
		DbHelper.open();
		ReportWriter.toolName = "tar";
		ReportWriter.testId = "00000";
		ReportWriter.seqCounter = 0;
		stopped = false;
		if (running)
			return;

		// A batch already loaded under the same name, compared ignoring case, is reused; otherwise
		// it is loaded from the resolved project directory. If neither works the method returns
		// without starting anything.
		if ((batchCase != null && batchName.equalsIgnoreCase(batchCase.getBatchName()))
			|| loadBatchCase(resolvePath(projectName), batchName))
		{
			//清除终端屏幕
		    clearScreen();

		    //初始化
			synchronized (this)
			{
				running = true;
				aborted = false;
			}

			//计数器置1
	        caseIndex = 1;

	        // The HTML log goes to logDir/testId/project.batch.html, matching the relative link
	        // registered with ReportWriter below.
	        String logName = ConfigLoader.logDir + File.separator + ReportWriter.testId + File.separator + projectName + "." + batchCase.getBatchName() + ".html"; 
	        openLog(logName);

	    	ready = runBatchCase();
			if (ready == false)
			{
			    // resetRun closes the log just opened, clears running and the progress counters
			    // and notifies listeners.
			    resetRun();
			    return;
			}

			//log action
			mode = MODE_NORMAL;
			// Listeners are told about the run with change set to false; resetRun later sends
			// true.
			notifyListeners(false);

			//当前节点置批案例，即从案例开始执行
			currentNode = batchRoot;
			updateMenus();
			// Registers the batch row with sequence 0 before execution so per-case status updates
			// from runBatch have a batch to attach to.
			ReportWriter.replaceTestBatch(batchCase.getBatchName(), projectName, "tar", 0, 
					"00000/" + projectName + "." + batchCase.getBatchName() + ".html");

			//启动初始化线程
			setFileNames(resolvePath(Config.projectName), Config.backtoEnvName);
			// Recovery settings must be in place before the worker starts, because a failing case
			// in runBatch loads that recovery case.
			new InitWorker(this).start();
			return;
		}
	}

	/**
	 * 执行测试流程
	 * @return int      执行状态，正确为0，异常为非0
	 */
	public int runBatch()
	{
		// Walks a batch tree from currentNode, which must be a level-2, type-0 batch root. Returns
		// 0 when the walk finishes or a quitbatch result stops it, 1 when a recovery case cannot
		// be loaded or run or the batch ends abnormally, -10 when canContinue holds after a passed
		// case, and -1 when currentNode is not a batch root.
		ReportWriter.toolName = "tar";

		// The batch root is kept separately because currentNode moves through the case nodes,
		// while the variable table is always collected from and applied to the whole batch.
		FlowNode batchNode = currentNode;
		//批测试案例节点
		if (currentNode.getLevel() == 2 && 
		    currentNode.getNodeType() == 0
		)
		{
			//载入批调度程序
            if (batchCase.javaProgram)
			{
				BatchRunner.loadBatch(batchCase.getDirectory(), batchCase.getBatchName());
			}

			//批执行前处理
            if (batchCase.javaProgram)
			{
				// Every BatchRunner hook follows the same order: snapshot all field defaults as
				// "case.screen.field@=@value" strings, let the hook edit the table, then write the
				// edited values back into the tree.
				String[] varTable = collectVariables(batchNode);
				BatchRunner.runPreBatch(varTable, batchCase.getBatchName());
				applyVariables(batchNode, varTable);
			}
            
			//获得第一个测试案例执行
			currentNode = currentNode.getChild(0);

			caseIndex = 1;

			FlowNode caseNode;
			// The loop ends when currentNode becomes null, which happens after the last sibling,
			// or through break on quitbatch.
			while (true)
			{
				//结束标记，正常结束
				if (currentNode == null)
					break;
				caseNode = currentNode;
				String outPut = "";
				//若是测试案例节点则用此方法
				if (currentNode.getLevel() == 3 &&
					currentNode.getNodeType() == 0				
				)
				{

					// The anchor named after caseIndex lets the HTML report link to each case's
					// section; the matching closing tag is written when the case ends.
					outPut = "<a name=\"" + caseIndex + "\">\n";
					writeOutput(outPut);
					outPut = "第[" + Integer.toString(caseIndex) 
				    + "]个测试案例【" + currentNode.getTarget() + "】开始\r\n";
					writeOutput(outPut);
					printToController(outPut);

					String caseName = currentNode.getTarget();

					String afterCaseResult = "";
					if (batchCase.javaProgram)
				    {
				    	String[] varTable = collectVariables(batchNode);
				        BatchRunner.runPreCase(varTable, caseName);
				        applyVariables(batchNode, varTable);
					}
					// 执行脚本
					testCase = new TestCase2(caseNode.getName(), caseName.substring(0, caseName.indexOf(':')));
					int result = executeScript();
					// caseIndex is incremented right after the script, so the closing lines below
					// print caseIndex - 1 for the case just run.
					caseIndex++;
					if (batchCase.javaProgram)
				    {
				    	String[] varTable = collectVariables(batchNode);
				        // The after-case hook's return steers the walk: an empty string moves to
				        // the next case, "gotoback" reruns the same case, "quitbatch" prints the
				        // summary and leaves the loop.
				        afterCaseResult = BatchRunner.runAfterCase(varTable, caseName);
				        applyVariables(batchNode, varTable);
				        System.out.println("tmpret:" + afterCaseResult);
				        if (afterCaseResult.compareTo("gotoback") == 0)
						{
				        	System.out.println("gotoback");
						}
				        else
						{
				        	System.out.println("no set gotoback and quitbatch");
						}
				    }
					
					// executeScript returns only 0 or 1, so the two branches below cover every
					// outcome.
					if (result == 0) {
						// 记录成功结果
						String fileName = caseNode.getName(); 
						
						// Takes the last path segment of the case directory as the folder name,
						// ignoring a trailing separator: "/p/demo/" gives link 7 equal to length -
						// 1, is cut to "/p/demo" and yields "demo"; "/p/demo" yields "demo"
						// directly.
						int link = fileName.lastIndexOf(File.separator);
						if ( link == fileName.length() - 1) {
							
							fileName = fileName.substring(0, link);
							link = fileName.lastIndexOf(File.separator);
							fileName = fileName.substring(link + 1,fileName.length());
						} 
						else 
							fileName = fileName.substring(link + 1,fileName.length());
						// The target is split at its first ':' so "login:3" reports case "login"
						// with "3" as the third argument.
						link = caseNode.getTarget().indexOf(":");
						ReportWriter.updateTestCaseStatus(caseNode.getTarget().substring(0, link), fileName, caseNode.getTarget().substring(link + 1,caseNode.getTarget().length()),
								batchCase.getBatchName(), true);
						
						// currentNode still points at this case here, so for a non-null node this
						// returns -10 only when the run was aborted meanwhile.
						if (canContinue())
							return -10;
						
						if (afterCaseResult.trim().length() == 0)
						{
							// go next case if return ""
							System.out.println("return ok, next step");
							currentNode = caseNode.getNextSibling();
						}
						else
						{	
							// to goto backstep
						 	if (afterCaseResult.compareTo("gotoback") == 0)
						 	{
						 		System.out.println("retrun ok, set gotoback");
						 		currentNode = caseNode;
						 	}
						 	else if (afterCaseResult.compareTo("quitbatch") == 0)
						 	{
						 		onStop();
						 		break;
						 	}
						}
					}
					else if (result == 1) {
						String fileName = caseNode.getName(); 
						
						int link = fileName.lastIndexOf(File.separator);
						if ( link == fileName.length() - 1) {	
							fileName = fileName.substring(0, link);
							link = fileName.lastIndexOf(File.separator);
							fileName = fileName.substring(link + 1,fileName.length());
						} 
						else 
							fileName = fileName.substring(link + 1,fileName.length());
						link = caseNode.getTarget().indexOf(":");
						ReportWriter.updateTestCaseStatus(caseNode.getTarget().substring(0, link), fileName, caseNode.getTarget().substring(link + 1,caseNode.getTarget().length()),
								batchCase.getBatchName(), false);
						// A failed script counts toward failCount, which onStop prints as the
						// batch's failed-item total.
						failCount++;
						// 载入异常处理案例恢复现场
						TestCase2 recoveryCase = new TestCase2(recoveryDir, recoveryCaseName);				
						
						if (!recoveryCase.load())
						{
							MessageBox.showMessage(AppContext.getInstance(), "异常处理案例" +recoveryCaseName + "错误，请检查");
							return 1;
						}
		 			    // The recovery case is expanded into its own level-3 tree and run with
		 			    // initEnvironment to bring the terminal back to a known state before the
		 			    // batch continues.
		 			    FlowNode recoveryRoot = new FlowNode(null, 3, 0);
		 			    recoveryCase.toTree(recoveryRoot);
		 			    errorState = 0;
		 			    
		 	    		synchronized (this)
		 				{
		 					aborted = false;
		 				}
		 	    		
		 	    		// save the origin envCount
		 	    		int myEnvCount = envCount;
		 	    		// The recovery run may change the progress total, fail count and case
		 	    		// index, so all three are saved and restored afterwards; only envCount is
		 	    		// restored when recovery itself fails.
		 	    		int myFailCount = failCount;
		 	    		int myCaseIndex = caseIndex;
		 	    		TarTest.getInstance().reset();
		 	    		// TarTest is reset first so the recovery run does not inherit data from
		 	    		// the failed script.
		 	    		if (!initEnvironment(recoveryRoot))
		 	    		{
		 	    			synchronized (this)
		 					{
		 						aborted = true;
		 					}
		 		    		
		 		    		errorState = 1;
		 		    		envCount = myEnvCount;
		 		    		System.out.println("special back to env error!");
		 		    		return 1;
		 	    		}

		 	    		// restore the origin envCount
		 	    		envCount = myEnvCount;
		 	    		// After restoring, the walk resumes from the failed case node itself, and
		 	    		// the next-step decision below uses the same after-case result rules as a
		 	    		// passed case.
		 	    		failCount = myFailCount;
		 	    		caseIndex = myCaseIndex;
		 	    		
		 	    		currentNode = caseNode;
		 	    		// A non-zero code on the failed case node ends the whole batch: the
		 	    		// after-batch hook runs, the summary is printed and the method returns 1.
		 	    		if (currentNode.getCode() != 0)
		 	    		{
		 	    			if (batchCase.javaProgram)
		 				    {
		 				    	String[] varTable = collectVariables(batchNode);
		 				        BatchRunner.runAfterBatch(varTable, batchCase.getBatchName());
		 				        applyVariables(batchNode, varTable);
		 				    }   			    	

		 	    			// stop and return
		 	    			onStop();
		 	    			outPut = "批测试案例【" + getBatchName() + "】异常结束" + "\r\n";
		 	    			writeOutput(outPut);
		 	    			outPut = "</a>\n";
		 	    			writeOutput(outPut);

		 	    			//控制器参数化面板上*****************************
		 	    			outPut = "批测试案例【" + getBatchName() + "】异常结束" + 
		 	                         "\n\r"; 
		 					printToController(outPut);
		 	    			return 1;
		 	    		}

						// In the failure branch an empty after-case result still moves to the next
						// sibling, so one failing case does not stop the batch.
						if (afterCaseResult.trim().length() == 0)
						{
							System.out.println("next in error mode");
							currentNode = caseNode.getNextSibling();
						}
						else
						{	
							// to goto backstep
						 	if (afterCaseResult.compareTo("gotoback") == 0)
						 	{
						 		System.out.println(" in error continue, set gotoback");
						 		currentNode = caseNode;
						 	}
						 	else if (afterCaseResult.compareTo("quitbatch") == 0)
						 	{
						 		onStop();
						 		break;
						 	}
						}
					}

					// Closing lines for a case are written after both branches; the continue
					// restarts the loop with whatever currentNode the branch chose.
					outPut = "第[" + Integer.toString(caseIndex - 1) 
    			                     + "]个测试案例【" + caseNode.getTarget() + "】结束" +
    			                     "\r\n";
					writeOutput(outPut);
					outPut = "</a>\n";
					writeOutput(outPut);

					//控制器参数化面板上*****************************
					outPut = "第[" + Integer.toString(caseIndex - 1) 
                        + "]个测试案例【" + caseNode.getTarget() + "】结束" + 
                        "\r\n"; 
					printToController(outPut);
					continue;
				}
				//若是批功能节点则用此方法
				else if (currentNode.getLevel() == 3 &&
						currentNode.getNodeType() == 6				
				)
				{
					//开始标签
					onStart();

					//当前节点已经指向下一个
					currentNode = currentNode.getNextSibling();

					// Type-6 and type-7 case-level nodes print the batch heading and the batch
					// summary; both advance to the next sibling without running a script.
					continue;
				}
				else if (currentNode.getLevel() == 3 &&
						 currentNode.getNodeType() == 7				
				)
				{

					//结束标签
					onStop();

					//当前节点已经指向下一个
					currentNode = currentNode.getNextSibling();

					continue;
				}
				
				else if (currentNode.getLevel() == 5 &&
						 currentNode.getNodeType() == 0
				)
				{
					// A level-5 node reached here is run by onStepInto, which also moves
					// currentNode to its sibling or the next node in the tree.
					onStepInto();
				}
			}
			// The after-batch hook and summary run once after the loop ends normally or through
			// quitbatch; the abnormal-end path above runs them itself and returns.
			if (batchCase.javaProgram)
			{ 	
				String[] varTable = collectVariables(batchNode);
				BatchRunner.runAfterBatch(varTable, batchCase.getBatchName());
				applyVariables(batchNode, varTable);
			}
			String outPut = "批测试案例【" + getBatchName() + "】结束" + "\r\n";
			writeOutput(outPut);
			//控制器参数化面板上*************************************
			outPut = "批测试案例【" + getBatchName() + "】结束" + 
			         "\n\r"; 
			printToController(outPut);

			return 0;
		}
		
		// Reached when currentNode is not a level-2, type-0 batch root.
		MessageBox.showMessage(AppContext.getInstance(), "系统错误001！");
		
		
		return -1;
	}
	
	/**
	 * 执行案例文件包
	 * @param				filePack   文件包名
	 * @return void
	 */
	public void runBatchFile(String filePack)
	{
		// Like the other starters, stopped is cleared before the running check.
		stopped = false;
		if (running)
			return;

		//启动案例加载
		batchFile = new TestCaseLoader(filePack, ConfigLoader.serverAddress);
		// The case pack is loaded from the given file name together with ConfigLoader's server
		// address; on failure nothing else changes.
		if (!batchFile.load())
			return;

		//清除终端屏幕
	    clearScreen();

		//初始化
	    synchronized (this)
	    {	    	
			running = true;
			aborted = false;
		}

		//log action
		mode = MODE_NORMAL;
		notifyListeners(false);
		updateMenus();

		//执行清理
		setFileNames(resolvePath(Config.projectName), Config.backtoEnvName);
		// The cleanup worker is given this runner after the recovery case settings are stored, so
		// the recovery case is known to whatever runs the pack.
		new CleanupWorker(this).start();
	}

	public void onLoadEvent(String fl)
	{
			
	}
	
	/**
	 * 执行所有测试案例
	 * @return void
	 */
	public void runAllCases()
	{
		// Runs every batch listed in the loaded pack in order, then writes one report row per
		// record with its status. Each record's kind is set to 2 when runBatch returns 0, 1 when
		// the tree cannot be built or runBatch fails, and 3 when the batch cannot be loaded.
		DbHelper.open();
		
		Vector vector = batchFile.getCases();
		for (int i = 0; i < vector.size(); i++)
	    {
			// An abort stops the remaining records from running, but the reporting loop below
			// still registers every record.
			if (aborted)
				break;
			TypedParam record = (TypedParam)vector.get(i);
			if (record.getName() == null ||
				record.getName().length() == 0)
				continue;

			// Record names have the form "project.batch" and are split at the last '.';
			// "demo.nightly" loads batch "nightly" from project "demo".
			int sep = record.getName().lastIndexOf(".");
			int flg = 0;
			int depend;
			for (int j = 0; j < record.getValueCount(); j++)
			{
				// Dependency values are 1-based record positions and a value of 0 or less is
				// ignored; with values {0, 2} only record index 1 is checked, and the record is
				// skipped when that record's kind is 0 or 1.
				depend = record.values[j];
				depend--;
				if (depend < 0)
					continue;

				TypedParam depended = (TypedParam)vector.get(depend);
				// A skipped record keeps its current kind, so anything depending on it is also
				// skipped if that kind is 0 or 1.
				if (depended.getKind() == 1 ||
					depended.getKind() == 0)
				{
					flg = -1;
					break;
				}
			}
			if (flg == -1)
				continue;
			if (!loadBatch(record.getName().substring(0, sep),
					             record.getName().substring(sep + 1)))
			{
				record.setKind(3);
				continue;
			}

			// The sequence counter follows the record's 1-based position so report rows line up
			// with the pack order.
			ReportWriter.seqCounter = i + 1;
			ready = runBatchCase();
			if (ready == false)
			{
				//log action
				record.setKind(1);
				continue;
			}

			//当前节点置批案例，即从案例开始执行
			currentNode = batchRoot;

		    // Each batch gets its own log named after the whole record name, and closeLog writes
		    // its footer after runBatch returns.
		    openLog(ConfigLoader.logDir + File.separator + ReportWriter.testId + File.separator + record.getName() + ".html"); 

		    //调用逻辑
			if (runBatch() == 0)
				record.setKind(2);
			else
				record.setKind(1);
		
			closeLog();
		}
	    
	    // The reporting pass covers every record, including skipped ones; only kinds 2 and 1
	    // receive a pass or fail status update.
	    for (int i = 0; i < vector.size(); i++)
	    {
	    	
	    	TypedParam record = (TypedParam)vector.get(i);
	    	String caseContent = record.getName();
	    	int link = caseContent.lastIndexOf(".");
	    	String caseName;
	    	String caseFolder;
	    	// A name without '.' is used as both case name and folder when registering the report
	    	// row.
	    	if (link == -1)
	    	{
	    		caseName = caseContent;
	    		caseFolder = caseContent;
	    	}
	    	else
	    	{
	    		caseName = caseContent.substring(link + 1,caseContent.length());
	    		caseFolder = caseContent.substring(0, link);
	    	}
	      	// Rows are registered under the same testId/folder.name.html link layout used for the
	      	// log files opened above.
	      	ReportWriter.replaceTestBatch(caseName, caseFolder, ReportWriter.toolName, i + 1, ReportWriter.testId + "/" + caseFolder +
 	      		 "." + caseName + ".html");
	      	if (record.getKind() == 2)
	      		ReportWriter.updateTestBatchStatus(caseName, caseFolder, ReportWriter.toolName, true);
	      	else if (record.getKind() == 1)
	      		ReportWriter.updateTestBatchStatus(caseName, caseFolder, ReportWriter.toolName, false);
	    }
	    DbHelper.close();
	}
	
	/**
	 * 执行，支持日志
	 */
	public void runCaseWithLog(String projectName, String caseName, String env)
	{
		// Unlike runCase, the case tree is not built here; the ScriptRunner worker is started with
		// this runner directly after the log is opened.
		if (running)
			return;

		if (env.length() == 0)
			env = "default_value";
		if (!loadTestCaseFile(resolvePath(projectName),
						      caseName, env))
		{
			MessageBox.showMessage(AppContext.getInstance(), "装载测试案例失败，请检查文件！");
			return;
		}

		//计数器置0
		caseIndex = 0;

		//清除终端屏幕
		clearScreen();

		//初始化
		synchronized (this)
		{
			running = true;
			aborted = false;
		}

		//指定信息输出文件
		openLog(resolvePath(projectName) + File.separator + "testcases" + File.separator + caseName + ".html");

		//启动初始化线程
		Thread t = new ScriptRunner(this);
		// stopped is cleared only after the log is open, immediately before the worker starts.
		stopped = false;
		t.start();
	}

	/**
	 * 是否存在报告选项
	 * @return boolean  存在为true，否则为false
	 */
	public boolean hasOptions()
	{
		// Masking with ~0 keeps every bit, so this is true whenever any report flag is set.
		if ((flags & ~0) != 0)
			return true;

	    return false;
	}

	/**
	 * 执行跳过的处理
	 * @return void
	 */
	public void onSkip()
	{
		
	}

	/**
	 * 执行重置的处理
	 * @return void
	 */
	public void onStepReset()
	{
		
	}

	/**
	 * 请求跳过
	 * @return void
	 */
	public synchronized void requestStepOver()
	{
		//如果已有请求在执行
		if (stepOverRequested ||
			stepIntoRequested ||
			stepOutRequested)
		{
			// Only one step request can be pending; further requests are ignored until the
			// matching onStep method clears its flag.
			return;
		}

		synchronized (this)
		{
			stepOverRequested = true;
		}
	}

	/**
	 * 请求跳入
	 * @return void
	 */
	public synchronized void requestStepInto()
	{
		if (stepOverRequested ||
			stepIntoRequested ||
			stepOutRequested)
			return;

		synchronized (this)
		{
			stepIntoRequested = true;
		}
	}

	/**
	 * 请求跳出
	 * @return void
	 */
	public synchronized void requestStepOut()
	{
		// Step-out requests are announced on standard output before the pending check, so ignored
		// requests are printed too.
		System.out.print("debugStepOut\r\n");
		if (stepOverRequested ||
			stepIntoRequested ||
			stepOutRequested)
			return;

		synchronized (this)
		{
			stepOutRequested = true;
		}
	}

	public boolean isStepOverRequested()
	{
		return stepOverRequested;
	}

	public boolean isStepIntoRequested()
	{
		return stepIntoRequested;
	}

	public boolean isStepOutRequested()
	{
		return stepOutRequested;
	}

	/**
	 * 逐节点执行，直到有输出或无法继续
	 * @return void
	 */
	public void onStepOver()
	{
		//复位要求
		synchronized (this)
		{
			// Clearing the flag first lets a new step request be queued while this one runs.
			stepOverRequested = false;
		}

		//测试进行中
		resumeRequested = false;

		// Each pass executes currentNode once. A finished node moves on to its first child, else
		// its next sibling, else the next node in tree order; an unfinished node is left as
		// current and the method returns, so the next step request executes it again.
		while (true)
		{
			//如果正在停止，则退出
			if (ready == false)
				return;

			//如果当前执行树节点被归为空
			if (currentNode == null)
				return;

			//执行当前节点
			stepNode(currentNode);

			// Descending into children here means a step-over visits every node of the tree in
			// order rather than skipping subtrees.
			if (currentNode.isDone())
			{
				//如果有子节点，则执行子节点
				if (currentNode.hasChildren())
					currentNode = currentNode.getChild(0);
				//如果有兄弟节点，则执行兄弟节点
				else if (currentNode.hasNextSibling())
					currentNode = currentNode.getNextSibling();
				//如果有下一个节点，则执行下一个节点
				else
					currentNode = currentNode.getNextNode();
			}
			else
			{
				// stop execute the node until the execution of the child node done.
				return;
			}
			//如果已有输出，退出
			if (resumeRequested)
				break;
		}
		//测试暂停
		resumeRequested = false;
	}

	/**
	 * 执行当前节点及其子节点和兄弟节点
	 * @return void
	 */
	public void onStepOut()
	{
		//复位要求
		synchronized (this)
		{
			// Clears the request flag and announces it on standard output.
			stepOutRequested = false;
		}
		System.out.print(" then clear flag\r\n");

		//如果正在停止，则退出
		if (ready == false)
			return;

		//如果当前执行树节点被归为空
		if (currentNode == null)
			return;

		// Runs the current node until it is done or the run aborts, then its whole subtree and
		// every following sibling before moving to the next node in tree order.
		while (true)
		{
			//如果当前节点没有执行完毕，则执行本节点
			if (aborted || currentNode.isDone())
				break;

			//执行当前节点
			stepNode(currentNode);

		}

		//如果进程异常中止，退出
		if (aborted)
			return;

		//如果有子节点没有处理，则先处理子节点
		if (currentNode.hasChildren())
		{
			//如果所有子节点执行失败
			if (initEnvironment(currentNode) == false)
				return;
		}

		//如果当前节点有兄弟节点，依照上述流程执行兄弟节点
		if (currentNode.hasNextSibling())
		{
			// When runSiblings parks on a skipping node in step mode, it sets currentNode there
			// and the method returns without moving further.
			if (!runSiblings(currentNode))
				return;
		}

		// Reached only when children and siblings all completed, so the walk resumes after the
		// current branch.
		currentNode = currentNode.getNextNode();
	}

	/**
	 * 执行当前节点及其子节点
	 * @return void
	 */
	public void onStepInto()
	{
		//系统复位
		synchronized (this)
		{
			// errorState is reset so a failure recorded by an earlier step does not influence how
			// this step's children are handled.
			stepIntoRequested = false;
			errorState = 0;
		}

		//如果不是准备状态，退出
		if (ready == false)
			return;

		// The current node is run until done, then all of its children through initEnvironment;
		// afterwards currentNode moves to the next sibling or, lacking one, the next node in tree
		// order.
		while (true)
		{
			//如果当前节点没有执行完毕，则执行本节点
			if (aborted || currentNode.isDone())
				break;

			//执行当前节点
			stepNode(currentNode);
		}

		//如果系统中断，退出测试
		if (aborted)
			return;

		//如果有子节点没有处理，则先处理子节点
		if (currentNode.hasChildren())
		{
			//如果所有子节点执行失败
			if (!initEnvironment(currentNode) &&
				currentNode.getLevel() == 3 && 
				errorState == 1
			)
			{
				// A failed child run on a level-3 case node with errorState 1 stays on the current
				// node when there is no sibling to move to.
				System.out.println("init the env, if ok,");
				System.out.println("set current to next brother");
				if (currentNode.hasNextSibling() == false)
					return;
			}
		}

		//如果当前节点有兄弟节点，则转到兄弟节点
		if (currentNode.hasNextSibling())
			currentNode = currentNode.getNextSibling();
		else
			currentNode = currentNode.getNextNode();
	}

	/**
	 * 清洗缓冲区内容（不需要实现）
	 */
	public void flushBuffers()
	{
		//No waiting.
	}

	/**
	 * 中断运行（由外部调用）
	 */
	public synchronized void abort()
	{
		// Only sets the flag; the execution loops in initEnvironment, runSiblings and the onStep
		// methods check it between node executions.
		aborted = true;
	}

	/**
	 * 回退缓冲区到初始位置
	 */
	public void rewind()
	{
	}

	/**
	 * 发送应答
	 */
	public void sendAck()
	{
	}

	/**
	 * 判断光标是否在指定位置
	 * @param				row                  光标行数
	 * @param				col                  光标列数
	 */
	public boolean isCursorAt(int row, int col)
	{
	    // Compares against the inherited cursor position kept by the terminal emulator.
	    if ((cursorRow == row) &&
	    	(cursorCol == col))
	      return true;
	    return false;
	}

	/**
	 * 判断指定范围内是否包含焦点
	 * @param				row                  光标行数
	 * @param				beginCol             光标开始列数
	 * @param				endCol               光标结束列数
	 */
	public boolean isCursorInRange(int row, int beginCol, int endCol)
	{
	    // Both column bounds are inclusive: row 5 with columns 10 to 20 matches cursor column 10
	    // and column 20.
	    if ((cursorRow == row) &&
	    	(cursorCol >= beginCol) &&
	    	(cursorCol <= endCol))
	      return true;
	    return false;
	}

	/**
	 * 判断指定范围内是否包含焦点
	 * @param				sRow                 光标上行数
	 * @param				sCol                 光标左列数
	 * @param				eRow                 光标下行数
	 * @param				eCol                 焦点右列数
	 */
	public boolean isCursorInRect(int sRow, int sCol, int eRow, int eCol)
	{
	    // All four bounds are inclusive, so a rectangle from (2,3) to (2,3) matches only that one
	    // cell.
	    if ((cursorRow >= sRow) &&
	    	(cursorRow <= eRow) &&
	    	(cursorCol >= sCol) &&
	    	(cursorCol <= eCol))
	      return true;
	    return false;
	}

	@Override
	public int getCursorCol()
	{
		return cursorCol;
	}

	@Override
	public int getCursorRow()
	{
		return cursorRow;
	}

	/**
	 * 指定位置标签
	 * @param				row                  字符串映射的行数
	 * @param				col                  字符串起始的列数
	 * @param				label                标签映射的字符串
	 */
	public boolean matchesLabel(int row, int col, String label)
	{
	    // A null label always matches; a label that cannot be encoded or starts off the screen
	    // never matches.
	    if (label == null)
	      return true;
	    // The label is encoded to GB2312 and clipped at the right edge, so only the part that fits
	    // on the row is compared.
	    byte[] labelBytes = encodeText(row, col, label);
	    if (labelBytes == null)
	      return false;
	    // Each encoded byte must equal the screen byte at the same offset from the start column.
	    for (int i = 0; i < labelBytes.length; i++) {
	      if (labelBytes[i] != screen.getChar(row, col + i))
	        return false;
	    }
	    return true;
	}

	public boolean matchesConnection(boolean ready)
	{
	    // With no connection object, the state counts as not ready, so only a request for ready ==
	    // false matches.
	    if (telnet == null)
	    	if (ready == false)
	    		return true;
	    	else
	    		return false;
	    
	    if (telnet.isReady() == ready)
	      return true;
	    return false;
	}

	/**
	 * wait until the cursor reaches the position
	 * @param				row                  光标行数
	 * @param				col                  光标列数
	 * @param				timeout              超时间隔
	 */
	public int waitForCursor(int row, int col, int timeout)
	{
	    // Polls every 20 ms until the deadline, which is timeout milliseconds from now; returns 1
	    // on a match and Integer.MIN_VALUE on timeout or when the sleep is interrupted.
	    Date timePoint = new Date(new Date().getTime() + timeout);
	    while (new Date().before(timePoint))
	    {
	      if (isCursorAt(row, col))
	        return 1;

	      try
	      {
	        Thread.sleep(20L);
	      }
	      catch (Exception ex)
	      {
	        return Integer.MIN_VALUE;
	      }
	    }

	    return Integer.MIN_VALUE;
	}

	/**
	 * wait until the label is displayed at the position
	 * @param				row                  字符串映射的行数
	 * @param				col                  字符串起始的列数
	 * @param				label                字符串字段
	 * @param				timeout              超时间隔
	 */
	public int waitForLabel(int row, int col, String label, int timeout)
	{
	    // Returns 0 for a null label or one that cannot be encoded at this position,
	    // distinguishing bad input from a timeout, which returns Integer.MIN_VALUE like the other
	    // wait methods.
	    if (label == null)
	      return 0;
	    byte[] labelBytes = encodeText(row, col, label);
	    if (labelBytes == null) {
	      return 0;
	    }
	    Date timePoint = new Date(new Date().getTime() + timeout);
	    while (new Date().before(timePoint))
	    {
	      if (matchBytes(row, col, labelBytes))
	        return 1;

	      try
	      {
	        Thread.sleep(20L);
	      }
	      catch (Exception ex)
	      {
	        return Integer.MIN_VALUE;
	      }
	    }

	    return Integer.MIN_VALUE;
	}

	/**
	 * 等待输入就绪状态达到指定值，必要时先发送文本或清除输入
	 * @param				ready                期望的就绪状态
	 * @param				timeout              超时间隔
	 */
	public int waitForConnection(boolean ready, int timeout)
	{
	    // If the connection is not already in the wanted state, a connect to the last host and
	    // port or a disconnect is started before polling.
	    if (!matchesConnection(ready)) {
	      if (ready)
	      {
	        // Asking for a connection when no host has been used before returns 0 without waiting.
	        if (lastHost == null)
	          return 0;
	        connect(lastHost, lastPort);
	      }
	      else
	      {
	        telnet.disconnect();
	      }

	    }

	    // The deadline starts after the connect or disconnect call returns, so time spent inside
	    // it does not count toward timeout.
	    Date timePoint = new Date(new Date().getTime() + timeout);
	    while (new Date().before(timePoint))
	    {
	      if (matchesConnection(ready))
	        return 1;

	      try
	      {
	        Thread.sleep(20L);
	      }
	      catch (Exception ex)
	      {
	        return Integer.MIN_VALUE;
	      }
	    }

	    return Integer.MIN_VALUE;
	}

	//*******************************************************************
	/**
	 * 编码文本
	 * @param label 标签字符串
	 * @return byte[] 文本字节列
	 */
	private byte[] encodeText(int row, int col, String label)
	{
	    // Returns null for a null label, a start position outside the screen, or an encoding
	    // failure, which callers treat as no usable label.
	    if (label == null)
	      return null;

	    if ((row < 0) || (row >= rows) || (col < 0) || (col >= cols))
	    {
	      return null;
	    }

	    byte[] labelBytes;
	    try {
	      // GB2312 is used so that each Chinese character takes two bytes, matching the
	      // byte-per-cell screen buffer.
	      labelBytes = label.getBytes("GB2312");
	    } catch (Exception ex) {
	      return null;
	    }
	    // Clips to the cells left on the row: on an 80-column screen at column 78, a 5-byte label
	    // becomes its first 2 bytes.
	    if (col + labelBytes.length > cols) {
	      byte[] clipped = new byte[cols - col];
	      System.arraycopy(labelBytes, 0, clipped, 0, clipped.length);
	      return clipped;
	    }

	    return labelBytes;
	}

	/**
	 * 匹配文本
	 * @param labelBytes 文本字节列
	 * @return boolean 是否匹配文本
	 */
	private boolean matchBytes(int row, int col, byte[] labelBytes)
	{
	    // A null byte array matches; a start position outside the screen does not.
	    if (labelBytes == null)
	      return true;

	    if ((row < 0) || (row >= rows) || (col < 0) || (col >= cols))
	    {
	      return false;
	    }

	    if (col + labelBytes.length >= cols) {
	      return false;
	    }

	    // Compares byte by byte against the screen buffer, failing on the first difference.
	    for (int i = 0; i < labelBytes.length; i++) {
	      if (labelBytes[i] != screen.getChar(row, col + i))
	        return false;
	    }
	    return true;
	}

	/**
	 * 增加事件监听器
	 * @param listener 监听器
	 */
	public void addListener(StateListener listener)
	{
		//加入事件监听器
		synchronized (stateListeners) {
			// Guarded by the set's monitor, the same one fireEvent holds while copying, so
			// registration during dispatch does not disturb the iteration.
			stateListeners.add(listener);
		}
	}

	/**
	 * 执行节点的所有子节点，这里是递归处理
	 * @param node  当前处理节点
	 * @return boolean  执行成功为true，否则为false
	 */
	private boolean initEnvironment(FlowNode node)
	{
		//局部变量定义
		int flag = 1;
		// Runs every child of node in order, recursing into each child's own children after it is
		// done. Returns false when the run aborts, an error or return marker stops it, or step
		// mode parks on a skipping child; returns true when all children ran or a type-15 node
		// consumed a return marker.
		FlowNode cursor;

		//如果子节点为空，返回成功
		if (node.hasChildren() == false)
			return true;

		//逐各处理所有子节点
		cursor = node.getChild(0);
		// The loop stops when the run aborts or the last sibling has been handled.
		while ((aborted == false) &&
			   flag != 0)
		{
			//如果处于单步执行状态，设置当前节点并退出
			if (mode == MODE_STEP &&
				cursor.isSkipping()			
			)
			{
				// In step mode a child flagged as skipping becomes the current node and execution
				// stops there, so the next step request resumes at that child.
				currentNode = cursor;
				return false;
			}

			//执行节点，只要未结束，或者任务未告中断，重复执行
			while ((aborted == false) &&
				   cursor.isDone() == false
			)
				stepNode(cursor);

			//如果特殊返回，重设异常标记，并返回true
			if (errorState == 2 &&
				aborted == true)
			{
				//返回标志复位
				if (cursor.getNodeType() == 15)
				{
					// A return marker from markReturn, set together with aborted, is consumed only
					// by a type-15 node: both flags are cleared and the children count as done; on
					// any other node the marker propagates as failure.
					aborted = false;
					errorState = 0;
					cursor.getNextNode();
					return true;
				}
				else
					return false;
			}

			//如果异常标记置位则退出，返回false
			if (errorState == 1 &&
				aborted == true)
				return false;

			//如果子节点执行失败，且处于异常继续状态
			if (!initEnvironment(cursor) && errorState == 1)
			{
				// Only a failing child at case level gets recovery; a deeper failure with
				// errorState 1 is passed up to the caller.
				System.out.println("step children timeout, system will return false");
				if (cursor.getLevel() != 3)
									return false;
				System.out.println("lever testcase");
				System.out.println("init the env, if ok, next testcase, else return");
				// The recovery case is loaded and expanded into a separate tree each time a case
				// fails, so changes to the recovery files take effect on the next failure.
				TestCase2 recoveryCase = new TestCase2(recoveryDir, recoveryCaseName);				
				
				if (!recoveryCase.load())
				{
					MessageBox.showMessage(AppContext.getInstance(), "异常处理案例" +recoveryCaseName + "错误，请检查");
					return false;
				}
 			    FlowNode recoveryRoot = new FlowNode(null, 3, 0);
 			    recoveryCase.toTree(recoveryRoot);
 			    errorState = 0;
 			    aborted = false;
 			    
 			    // save the origin envCount
 			    int myEnvCount = envCount;
 			    // TarTest is reset before recovery so its data from the failed case does not leak
 			    // into the recovery run; envCount is restored whether recovery succeeds or not.
 			    TarTest.getInstance().reset();
 	    		if (!initEnvironment(recoveryRoot))
 	    		{
 		    		aborted = true;
 		    		
 		    		// restore the origin envCount
 		    		envCount = myEnvCount;
 		    		errorState = 1;
 		    		System.out.println("special back to env error!");
 		    		return false;
 	    		}
 	    		
 	    		// restore the origin envCount
 	    		envCount = myEnvCount;
 	    		// errorState is set back to 1 after a successful recovery, so later failing cases
 	    		// in this loop are also recovered and the caller still sees that an error
 	    		// happened.
 	    		errorState = 1;
			}

			//如果当前节点有兄弟，则执行下一个节点
			if (cursor.hasNextSibling())
				cursor = cursor.getNextSibling();

			//否则，退出
			else
				flag = 0;
		}

		//处理完成，返回成功
		if (aborted == true)
			return false;
		return true;
	}

	/**
	 * 执行兄弟节点
	 * @param node  当前处理节点
	 * @return boolean  执行成功为true，否则为false
	 */
	private boolean runSiblings(FlowNode node)
	{
		//如果节点没有兄弟节点，直接返回true
		if (!node.hasNextSibling())
			return true;

		//局部变量声明
		boolean flag = true;
		// Same execution pattern as initEnvironment but over the siblings that follow node, with
		// no recovery step; any child failure ends it with false.
		FlowNode cursor = node.getNextSibling();

		//异常未产生，且没有结束前执行
		while (aborted == false &&
			   flag == true
		)
		{
			//如果处于单步执行状态，则设置当前节点并退出
			if (mode == MODE_STEP &&
				cursor.isSkipping()			
			)
			{
				currentNode = cursor;
				return false;
			}

			//执行节点，只要未结束，或者任务未告中断，重复执行
			while (aborted == false &&
				 cursor.isDone() == false
			)
			{
				// Each step blocks until the node's executor thread has finished.
				stepNode(cursor);
			}

			//如果系统中断，则返回
			if (aborted)
				break;

			//执行子节点
			if (!initEnvironment(cursor))
				return false;

			//如果有兄弟节点，则执行兄弟节点
			if (cursor.hasNextSibling())
				cursor = cursor.getNextSibling();

			//否则，退出
			else
				flag = false;
		}

		//处理完毕，返回true
		if (aborted == true)
			return false;
		return true;
	}

	/**
	 * 执行测试控制结点，这里为原子操作，故不使用递归处理
	 * @param node  当前处理节点
	 */
	private void stepNode(FlowNode node)
	{
		//取得执行对象
		NodeExecutor executor = new NodeExecutor(this, testCase, node);
		
		//启动并等待
		try
		{
			// A new executor thread runs the node and the caller blocks on join, so node execution
			// is serialised even though it happens on another thread. Exceptions from start, join
			// or the 50 ms pause are ignored. When the executor then reports finished, aborted is
			// set and its result is written as a timeout record.
			executor.start();
			executor.join();
			
			Thread.sleep(50);
		}
		catch (Exception ex)
		{
		}

		//如果超时
		if (executor.isFinished())
		{
			//设置中断标记
			aborted = true;

			//打印超时记录
			logTimeout(executor.getResult());
		}
	}

	/**
	 * 停止测试
	 */
	public void resetRun()
	{
		//复位状态
		closeLog();

		//复位信息
		synchronized (this)
		{
		    // running and the progress counters are reset under the lock used when they were set;
		    // the progress, menu and listener updates follow so the UI sees the idle state.
		    running = false;
		    envCount = 0;
		    envIndex = 0;
		}

		//notify of windows' state
		notifyProgress();

		//update menubar state
		updateMenus();

		//log action
		notifyListeners(true);
	}

	/**
	 * 取得缺省的范围
	 * @return int 缺省的范围
	 */
	@Override
	public int getDefaultLimit()
	{
		return 2;
	}

	public void refreshCellValue(FieldDef cell)
	{
	    // A field position packs row and column as row*100 + col, so 1205 reads 12 bytes or fewer
	    // from row 12, column 5.
	    cell.setDefaultValue(
	        readScreenText(cell.getPosition() / 100, cell.getPosition() % 100, cell.getLength()));
	}

	/**
	 * Non-FieldDef entries are skipped; each field's default value is overwritten with the text
	 * currently on screen, or null if its position or length is out of range.
	 */
	public void refreshCells(Vector cells)
	{
	    if (cells == null) {
	      return;
	    }
	    for (int i = 0; i < cells.size(); i++)
	    {
	      Object obj = cells.get(i);
	      if (obj instanceof FieldDef) {
	        FieldDef cell = (FieldDef)obj;

	        cell.setDefaultValue(readScreenText(cell.getPosition() / 100, cell.getPosition() % 100, cell.getLength()));
	      }
	    }
	}

	 /**
	  * 计算验证规则
	 * @param check 验证规则
	 * @return boolean 验证结果
	 */
	public boolean evaluateCheck(VerifyRule check)
	{
	 		// Evaluates a verification rule by resolving the left operand to a field and taking
	 		// its default value, resolving the right operand to a field value or the operand's
	 		// literal text, and comparing the two by the left field's data type: 0 as int, 1 or 2
	 		// as string, 3 as double, anything else false.
	 		String effValue = "";

	 		DottedName leftOperand = check.getOperand(0);
	 		DottedName rightOperand = check.getOperand(1);
	 		// Missing operands or an invalid left operand fail the rule without touching the check
	 		// counters.
	 		if (leftOperand == null || rightOperand == null)
	 		{
	 			return false;
	 		}
	 		if (!leftOperand.isValid())
	 		{
	 			return false;
	 		}

	 	FieldDef firstField = null;
	 	String secondText = null;
	 		// A ':' in the left operand's full name marks a reference into another case of the
	 		// batch; the alias up to its first '.' is matched against case node targets under
	 		// batchRoot.
	 		if (leftOperand.getFullName().indexOf(":") != -1)
	 		{
	 			String fullName1 = leftOperand.getEffectiveAlias().substring(0, leftOperand.getEffectiveAlias().indexOf("."));
	 			FlowNode node1 = findCaseNode(batchRoot, fullName1,
	 					leftOperand.getQualifier(), leftOperand.getSimpleName());
	 			// If the referenced case or field cannot be found, the rule passes without being
	 			// counted or logged.
	 			if (node1 == null)
	 				return true;
	 			firstField = node1.getField();
	 			effValue = firstField.getDefault();
	 			String fullName2 = rightOperand.getEffectiveAlias();
	 			fullName2 = fullName2.substring(0, fullName2.indexOf("."));
	 			FlowNode node2 = findCaseNode(batchRoot, fullName2,
	 					rightOperand.getQualifier(), rightOperand.getSimpleName());
	 			// A right operand that resolves to no node or no field is compared as its display
	 			// text.
	 			if (node2 == null)
	 				secondText = rightOperand.getDisplayText();
	 			else
	 			{
	 				FieldDef field = node2.getField();
	 				if (field == null)
	 					secondText = rightOperand.getDisplayText();
	 				else
	 					secondText = field.getDefault();
	 			}
	 		}
	 		else
	 		{
	 			// For a single case the tree root is searched; during a batch rootNode is null, so
	 			// the search climbs from currentNode to its enclosing level-3 case node.
	 			FlowNode origin = rootNode;
	 			if (origin == null)
	 			{
	 				origin = currentNode;
	 				while (origin.getLevel() != 3)
	 				{
	 					origin = origin.getParent();
	 				}
	 			}
	 			// Within the case the left operand's qualifier names the screen and its simple
	 			// name the field.
	 			firstField = findNodeByName(origin,
	 					leftOperand.getQualifier(), leftOperand.getSimpleName()).getField();
	 			effValue = firstField.getDefault();
	 			if (!rightOperand.isValid())
	 				secondText = rightOperand.getDisplayText();
	 			else
	 				secondText = findNodeByName(origin,
	 						rightOperand.getQualifier(), rightOperand.getSimpleName()).getField().getDefault();
	 		}

	 		// evaluate the condition...
	 		int dataType = firstField.getDataTypeCode();
	 		// The left field's data type decides the comparison for both operands, so the right
	 		// value is parsed the same way.
	 		if (dataType == 0)
	 		{
	 			return checkInt(effValue, secondText,
	 					check.getOperator(), check.getOperandAlias(0), check.getOperandAlias(1));
	 		}
	 		else if (dataType == 1 ||
	 			     dataType == 2
	 		)
	 		{
	 			return checkString(effValue, secondText,
	 					check.getOperator(), check.getOperandAlias(0), check.getOperandAlias(1));
	 		}
	 		else if (dataType == 3)
	 		{
	 			return checkDouble(effValue, secondText,
	 					check.getOperator(), check.getOperandAlias(0), check.getOperandAlias(1));
	 		}
	 		else
	 			return false;
	}

	/**
	 * 单步模式下输出按键流
	 * @param step 按键流
	 * @return void
	 */
	public void logStep(ExpressionTemplate step)
	{
	    // Prints the step stream only in step mode and ignores a null stream.
	    if (mode != MODE_STEP)
	      return;

	    if (step == null) {
	      return;
	    }
	    printToController("----- step stream: " + step.toString() + "\r\n");
	}

	 /**
	  * 发送连续按健流
	 * @param stream 连续按健流
	 * @return void 无
	 */
	public void sendInput(ExpressionTemplate stream)
	{
		if (debugMode)
			System.out.println("SendInputStream:" + stream);
	    int i;
	    Object part;
	    if (stream == null)
	      return;

	    logStep(stream);
	    // Key strokes go to the terminal, sleep commands pause this thread for their delay, and
	    // card commands are submitted; any other part is skipped.
	    for (i = 0; i < stream.getPartCount(); i++)
	    {
	      part = stream.getPart(i);
	      if (part instanceof KeyStroke)
	      {
	        sendKey((KeyStroke)part);
	      }
	      else if (part instanceof Command)
	      {
	        // An interrupted sleep is ignored and the rest of the stream is still sent.
	        if (part instanceof SleepCommand)
	        {
	          try {
	            Thread.sleep(((SleepCommand)part).getDelay());
	          }
	          catch (Exception ex) {
	          }
	        }
	        else if (part instanceof McCardCommand)
	        {
	          McCardCommand processor = (McCardCommand)part;
	          processor.submit();
	        }
	      }
	    }
	}

	 /**
	  * 发送按键序列
	 * @param keyStream 按键序列
	 * @return void
	 */
	public void sendKeys(KeySequence keyStream)
	{
	    int i;
	    KeyStroke keyStroke;
	    if (keyStream == null) {
	      return;
	    }
	    // The sequence is printed in step mode before any key is sent.
	    logKeys(keyStream);
	    for (i = 0; i < keyStream.size(); i++)
	    {
	      keyStroke = keyStream.get(i);
	      sendKey(keyStroke);
	    }
	}

	/**
	 * send key stroke
	 * @param keyStroke 按健项
	 * @return void 无
	 */
	public void sendKey(KeyStroke keyStroke)
	{
	    if (keyStroke == null) {
	      return;
	    }
	    // Keys are dropped silently unless a connection exists and is ready.
	    if ((telnet != null) && (telnet.isReady()))
	    {
	      // Code 0 means the stroke carries a character; any other code is sent as a terminal key
	      // code through sendKeycode.
	      if (keyStroke.getCode() == 0)
	      {
	    	// Characters above 256 are encoded to GB2312 and each resulting byte is sent as its
	    	// own character; an encoding failure prints a stack trace and sends nothing.
	    	if (keyStroke.getCharacter() > 256)
	    	{
	    		try
	    		{
	    			byte[] bytes = Character.toString(keyStroke.getCharacter()).getBytes("GB2312");
	    			for(int i = 0; i < bytes.length; i++)
	    			{
	    				telnet.sendChar((char)bytes[i]);
	    				if(debugMode)
	    					System.out.println("senkey!!!!");
	    			}
	    		}
	    		catch(Exception ex)
	    		{
	    			ex.printStackTrace();
	    		}
	    	}
	    	else
			    telnet.sendChar(keyStroke.getCharacter());
	      }
	      else {
	        this.sendKeycode(keyStroke.getCode());
	      }
	    }
	}

	public void notifyListeners(boolean change)
	{
		fireEvent(
			new StateEvent(this, 0, change)
		);
	}

	/**
	 * 触发状态事件
	 * @param event 状态事件
	 */
	private void fireEvent(StateEvent event)
	{
		Iterator iter;
		StateListener listener;

		// Listeners are copied under the set's lock and notified outside it, so a listener may
		// register another listener without blocking or breaking the iteration.
		synchronized (stateListeners) {
			iter = new HashSet(stateListeners).iterator();
		}
		while (iter.hasNext())
		{
			listener = (StateListener)iter.next();

			//处理事件
			if (event.getCode() == 0)
			{
				// Only events with code 0 are delivered; notifyListeners always creates events
				// with that code.
				listener.onState(event);
			}
		}
	}

	/**
	 * 验证整型
	 * @param action   实际值
	 * @param effect   期望值
	 * @param operator 逻辑符
	 * @param actMsg   左值名称
	 * @param effMsg   右值名称
	 * @return boolean 验证结果，如果错误，为false，否则为true
	 */
	private boolean checkInt(String action, String effect,
							 CompareOperator operator,
							 String actMsg, String effMsg
	)
	{
		int value1, value2;
		boolean result = false;
		try {
			// A value that does not parse as an int leaves result false, and the check is still
			// counted, as a failure.
			value1 = Integer.parseInt(action);
			value2 = Integer.parseInt(effect);
			// Operator codes: 0 equal, 1 less, 2 less or equal, 3 greater, 4 greater or equal, 5
			// not equal; any other code leaves the result false.
			switch (operator.getCode())
			{
			case 0:
				result = (value1 == value2) ? true : false;
				break;

			case 1:
				result = (value1 < value2) ? true : false;
				break;

			case 2:
				result = (value1 <= value2) ? true : false;
				break;

			case 3:
				result = (value1 > value2) ? true : false;
				break;

			case 4:
				result = (value1 >= value2) ? true : false;
				break;

			case 5:
				result = (value1 != value2) ? true : false;
				break;

			//无效操作
			default:
				break;
			}
		}
		catch (Exception ex)
		{
		}

		//计数
		stepChecks++;
		// Every check updates three counters: per step, cumulative, and per test case instance;
		// failures update the three matching fail counters.
		totalChecks++;
		caseChecks++;
		if (result == false)
		{
			failCount++;
			totalFails++;
			caseFails++;
		}

		//报告日志
		String info;
		// Bit 8 of the report flags writes a formatted row with the left name, operator symbol,
		// right name, actual value and verdict to both the log and the controller.
		if ((flags & 8) != 0)
		{
			info = formatRow(
				actMsg, operator.getSymbol(), effMsg,
				action, result ? "正确" : "错误"
			);
			writeOutput(info);
			printToController(info);
		}

		return result;
	}

	/**
	 * 验证字符串
	 * @param value1   左值
	 * @param value2   右值
	 * @param operator 逻辑符
	 * @param action   左值名称
	 * @param effect   右值名称
	 * @return boolean 验证结果，如果错误，为false，否则为true
	 */
	private boolean checkString(String value1, String value2,
								CompareOperator operator,
								String action, String effect
	)
	{
		// A null operand returns false before counting, so it adds no check and no failure.
		if (value1 == null || value2 == null)
			return false;

		boolean result = false;
		try {
			switch (operator.getCode())
			{
			case 0:
				// Code 0 matches by regular expression instead of testing equality; codes 1 to 5
				// compare lexicographically with compareTo.
				result = PatternMatcher.matchesRegex(value1, value2);
				break;

			case 1:
				result = value1.compareTo(value2) < 0 ? true : false;
				break;

			case 2:
				result = value1.compareTo(value2) <= 0 ? true : false;
				break;

			case 3:
				result = value1.compareTo(value2) > 0 ? true : false;
				break;

			case 4:
				result = value1.compareTo(value2) >= 0 ? true : false;
				break;

			case 5:
				result = value1.compareTo(value2) != 0 ? true : false;
				break;

			//无效操作
			default:
			}
		}
		catch (Exception ex)
		{
			// The finally block still counts this check as a failure and logs it before the false
			// is returned.
			return false;
		}
		finally
		{
			// Counting and logging sit in finally so they run both on normal completion and after
			// an exception.
			stepChecks++;
			totalChecks++;
			caseChecks++;
			if (result == false)
			{
				failCount++;
				totalFails++;
				caseFails++;
			}

			//报告日志
			String info;
			if ((flags & 8) != 0)
			{
				info = formatRow(
					action, operator.getSymbol(), effect,
					value1, result ? "正确" : "错误"
				);
				writeOutput(info);
				printToController(info);
			}
		}

		return result;
	}

	/**
	 * 比较双精度
	 * @param value1   左值
	 * @param value2   右值
	 * @param operator 逻辑符
	 * @param action   左值名称
	 * @param effect   右值名称
	 * @return boolean 验证结果，如果错误，为false，否则为true
	 */
	private boolean checkDouble(String value1, String value2,
								CompareOperator operator,
								String action, String effect
	)
	{
		double number1, number2;
		boolean result = false;
		try {
			// Parse failures leave result false, as in checkInt, and the check is counted as
			// failed.
			number1 = Double.parseDouble(value1);
			number2 = Double.parseDouble(value2);

			switch (operator.getCode())
			{
			case 0:
				result = (number1 == number2) ? true : false;
				break;

			case 1:
				result = (number1 < number2) ? true : false;
				break;

			case 2:
				result = (number1 <= number2) ? true : false;
				break;

			case 3:
				result = (number1 > number2) ? true : false;
				break;

			case 4:
				result = (number1 >= number2) ? true : false;
				break;

			case 5:
				result = (number1 != number2) ? true : false;
				break;

			//无效操作
			default:
				break;
			}
		}
		catch (Exception ex)
		{
		}

		//计数
	    stepChecks++;
	    totalChecks++;
	    caseChecks++;
	    if (result == false)
	    {
	      failCount++;
	      totalFails++;
	      caseFails++;
	    }

	    //报告日志
	    String info;
	    if ((flags & 8) != 0)
	    {
	    	info = formatRow(
				action, operator.getSymbol(), effect,
				value1, result? "正确" : "错误"
			);
	        writeOutput(info);
	        printToController(info);
	    }

	    return result;
	}

	/**
	 * 清屏幕
	 */
	private void clearScreen()
	{
		controller.clear();
	}

	/**
	 * 打印行
	 * @param line 行文本
	 * @return void
	 */
	public void printToController(String line)
	{
	    controller.print(line);
	    // Every controller print marks that output happened, which is what ends an onStepOver
	    // pass.
	    resumeRequested = true;
	}

	/**
	 * get the text with row,col and length, display default value by the text.
	 * @param row    读取行数
	 * @param col    读取列数
	 * @param length 读取字串长度
	 * @return String 读取的字串
	 */
	public synchronized String readScreenText(int row, int col, int length)
	{
	    // Returns null for a start outside the screen, a length below 1 or above the row width, or
	    // a span past the end of the row; on 80 columns, row 3, column 70 and length 15 reaches
	    // column 85 and yields null.
	    if ((row < 0) || (row >= rows) || (col < 0) || (col >= cols))
	    {
	      return null;
	    }
	    if ((length < 1) || (length > cols)) {
	      return null;
	    }
	    if (col + length > cols) {
	      return null;
	    }

	    byte[] bytes = new byte[length];
	    for (int i = 0; i < length; i++) {
	      bytes[i] = screen.getChar(row, col + i);
	    }

	    try{
	      // Screen bytes are decoded as GB2312, the same encoding used to match and send text.
	      return new String(bytes, "GB2312");
	    }
	    catch (Exception ex) {
	    }
	    return null;
	}	

	public String resolvePath(String projectName)
	{
		// The registry is reloaded on every call; a registry that fails to load or an unknown
		// project yields null.
		ProjectRegistry projectMgr = new ProjectRegistry();
		if (!projectMgr.load())
			return null;

		Profile project = projectMgr.findProject(projectName);
		if (project == null)
			return null;

	    return project.getDirectory();
	}

	@Override
	public boolean isInputReady()
	{
		return telnet != null && telnet.isReady();
	}

	/**
	 * 批测试开始
	 */
	public void onStart()
	{
	    // Clears the step counters so the following summary counts only this batch's results.
	    stepChecks = 0;
		failCount = 0;	 

		//控制器参数化面板 ******************************************
        String outPut = "测试批开始" + TextUtils.spaces(68) + "\r\n"; 
        writeOutput(outPut);
        printToController(outPut);
	}

	/**
	 * 批测试结束
	 */
	public void onStop()
	{	
		// Prints the number of cases run, taken as caseIndex - 1, and the fail count, then resets
		// failCount for the next batch.
		String message;

		//控制器参数化面板上*****************************
		message = "\r\n\r\n" + TextUtils.spaces(19)
		          + "批测试结果: " 
		          + padNumber(caseIndex - 1) 
				  + " 项, 失败项目个数: " 
				  + padNumber(failCount) 
				  + " 个"
				  + "\r\n";
		writeOutput(message);
		printToController(message);
		failCount = 0;
	}

	/**
	 * 执行测试案例复位处理
	 * @return void
	 */
	public void onReset()
	{
		// Clears the cumulative counters; the per-step and per-instance counters are reset
		// elsewhere.
		caseCount = 0;
		totalChecks = 0;
		totalFails = 0;
	}

	/**
	 * 测试案例编号递增
	 * @return void
	 */
	public void onNextCase()
	{
	    caseIndex++;
	}

	/**
	 * 测试案例实例开始
	 */
	public void onInstanceStart()
	{
	    // Each instance gets a new number and fresh per-instance check and failure counts before
	    // its header is printed.
	    caseCount++;
		caseChecks = 0;
		caseFails = 0;

		//控制器参数化面板 ******************************************
        String outPut 
        	= TextUtils.spaces(60) + "[测试案例实例: " + padNumber(caseCount) + "]\r\n\r\n";
        writeOutput(outPut);
        printToController(outPut);
	}

	/**
	 * 测试案例实例结束
	 */
	public void onInstanceEnd()
	{
	    //控制器参数化面板 ******************************************
        String outPut 
            = TextUtils.spaces(56) + "[测试案例实例 " + padNumber(caseCount) + " 结束]\r\n";
        writeOutput(outPut);
        printToController(outPut);
	}
	
	/**
	 * 复位实例计数并输出验证结果头
	 */
	public void onChecksStart()
	{
	    // Resets the per-instance counters again so checks logged after the header start from
	    // zero.
	    caseChecks = 0;
	    caseFails = 0;

	    printCheckHeader();		
	}
	
	/**
	 * 输出分隔线
	 */
	public void onSeparator()
	{
	    printRule();
	}

	/**
	 * 输出验证结果行头记录
	 */
	public void printColumnHeader()
	{
	    String outPut =
		     " 对象                     期望(值)                  实际值                结果 \r\n";
	    writeOutput(outPut);
        printToController(outPut);

	    outPut = "--------------------------------------------------------------------------------\r\n";
	    writeOutput(outPut);
        printToController(outPut);
	}

	/**
	 * 打印测试结果
	 * @return void
	 */
	public void printCaseSummary()
	{
	    String outPut = "--------------------------------------------------------------------------------\r\n";
	    writeOutput(outPut);
	    printToController(outPut);

	 	outPut = TextUtils.spaces(32)
				+ "测试案例实例验证项目: " + padNumber(caseChecks)
				+ " 项, 其中失败: " + padNumber(caseFails)
			    + " 项\r\n";
	 	writeOutput(outPut);
	    printToController(outPut);
	    // failCount grows by one per instance with any failed check, not by the number of failed
	    // checks.
	    if (caseFails != 0)
	    	failCount++;
	}

	/**
	 * write the verify result info to the normal log source...(HTML)
	 * @param cursor 字段节点
	 */
	public void logCheckResult(FlowNode cursor)
	{
		String outPut;
		// The field's default value holds the text read from the screen and getValue the expected
		// value, as shown by the column order in the rows below.
		String name = cursor.getField().getDefaultValue();
		String value = cursor.getField().getValue();
		//如果期望值为空，则忽略
		if (value.length() == 0) {
			// An empty expected value is logged as ignored but still counts as a check, never as a
			// failure.
			outPut = cursor.getField().getName() +
					 TextUtils.spaces(26 - cursor.getField().getName().getBytes().length) +	
					 value +
					 TextUtils.spaces(27 - value.getBytes().length) +
		   	         name +
			  		 TextUtils.spaces(21 - name.getBytes().length) +
			  		 "忽略" + "\r\n";
		}

		//按通配符匹配
		else if (PatternMatcher.matchesWildcard(name, value))
		{
			// Column padding uses the byte length of each string in the platform's default
			// encoding, aiming for widths of 26, 27 and 21 bytes.
			outPut = cursor.getField().getName() +
			     TextUtils.spaces(26 - cursor.getField().getName().getBytes().length) +
			     value + 
			     TextUtils.spaces(27 - value.getBytes().length) +
			     name +
			     TextUtils.spaces(21 - name.getBytes().length) +
			     "正确" + "\r\n";
		}
		else
		{
			outPut = cursor.getField().getName() +
			     TextUtils.spaces(26 - cursor.getField().getName().getBytes().length) +
			     value + 
			     TextUtils.spaces(27 - value.getBytes().length) +
			     name +
			     TextUtils.spaces(21 - name.getBytes().length) +
			     "错误" + "\r\n";
			// Only a wildcard mismatch increases the instance failure count.
			caseFails++;
		}
		writeOutput(outPut);
	    printToController(outPut);
		// caseChecks grows for ignored, passed and failed fields alike.
		caseChecks++;
	}

	/**
	 * 输出标题
	 * @param title 标题
	 */
	public void printTitle(String title)
	{
		 String outPut 
		     = "--------------------------------------------------------------------------------\r\n" +
		     	   "  " +
		     	   title + 
		     	   TextUtils.spaces(78 - title.getBytes().length) + "\r\n" +
			       "--------------------------------------------------------------------------------\r\n";
		 // The title block and a text dump of the current screen go only to the log file, not to
		 // the controller.
		 String screenText = screen.toText();
		 writeOutput(outPut);
		 writeOutput(screenText);
	}

	/**
	 * 单步模式下输出按键序列
	 * @param keyStream 按键序列
	 * @return void
	 */
	public void logKeys(KeySequence keyStream)
	{
	    if (mode != MODE_STEP) {
	      return;
	    }
	    printToController("----- step keys: " + KeyCodes.formatSequence(keyStream) + "\r\n");
	}	
	
	/**
	 * format a report row, wrapping long columns onto following lines
	 * @param name     test object name
	 * @param operator check operator
	 * @param value1   test expect value
	 * @param value2   test result value
	 * @param result   check result
	 * @return String
	 */
	private String formatRow(String name, String operator,
						     String value1, String value2,
						     String result
	)
	{
	    // Builds one or more fixed-width lines for a check row. Each pass takes from every column
	    // the characters that fit its byte width, pads the rest with spaces and keeps the
	    // remainder for the next line, until all five strings are empty.
	    String outRow = "";
	    String object = "";
	    int maxWidth = 0;
	    boolean lead = true;
	    String border = " ";
	    int extent = 72;

	    //按列宽分行拼接
	    while (	(name.length() > 0) ||
	    		(operator.length() > 0) ||
	    		(value1.length() > 0) ||
	    		(value2.length() > 0) ||
	    		(result.length() > 0))
	    {
	      // The first line gives the name column 24 bytes; continuation lines give it 23 plus an
	      // extra leading space so wrapped text is indented by one.
	      border = TextUtils.spaces(1);
	      extent = 24;
	      if (!lead)
	        extent = 23;

	      // measureWidth returns how many characters fit: a 30-character ASCII name fills 24 on
	      // the first line and leaves 6 for the second.
	      maxWidth = measureWidth(name, extent);
	      if (name.length() > maxWidth)
	      {
	        object = border + (lead ? "" : " ");
	        String text = name.substring(0, maxWidth);
	        object = object + text + TextUtils.spaces(extent - text.getBytes().length);
	        name = name.substring(maxWidth, name.length());
	      }
	      else
	      {
	        object = border + (lead ? "" : " ");
	        object = object + name;
	        object = object + TextUtils.spaces(extent - name.getBytes().length);
	        name = "";
	      }

	      // The remaining columns are 3 bytes for the operator, 21 for each value and 4 for the
	      // verdict, separated by fixed spaces.
	      object = object + "  ";

	      extent = 3;

	      maxWidth = measureWidth(operator, extent);
	      if (operator.length() > maxWidth)
	      {
	        String text = operator.substring(0, maxWidth);
	        object = object + text + TextUtils.spaces(extent - text.getBytes().length);
	        operator = operator.substring(maxWidth, operator.length());
	      }
	      else
	      {
	        object = object + operator;
	        object = object + TextUtils.spaces(extent - operator.getBytes().length);
	        operator = "";
	      }

	      object = object + " ";

	      extent = 21;
	      maxWidth = measureWidth(value1, extent);
	      if (value1.length() > maxWidth)
	      {
	        String text = value1.substring(0, maxWidth);
	        object = object + text + TextUtils.spaces(extent - text.getBytes().length);
	        value1 = value1.substring(maxWidth, value1.length());
	      }
	      else
	      {
	        object = object + value1;
	        object = object + TextUtils.spaces(extent - value1.getBytes().length);
	        value1 = "";
	      }

	      object = object + " ";

	      extent = 21;
	      maxWidth = measureWidth(value2, extent);
	      if (value2.length() > maxWidth)
	      {
	        String text = value2.substring(0, maxWidth);
	        object = object + text + TextUtils.spaces(extent - text.getBytes().length);
	        value2 = value2.substring(maxWidth, value2.length());
	      }
	      else
	      {
	        object = object + value2;
	        object = object + TextUtils.spaces(extent - value2.getBytes().length);
	        value2 = "";
	      }

	      object = object + " ";

	      extent = 4;
	      maxWidth = measureWidth(result, extent);
	      if (result.length() > maxWidth)
	      {
	        String text = result.substring(0, maxWidth);
	        object = object + text + TextUtils.spaces(extent - text.getBytes().length);
	        result = result.substring(maxWidth, result.length());
	      }
	      else
	      {
	        object = object + result;
	        object = object + TextUtils.spaces(extent - result.getBytes().length);
	        result = "";
	      }

	      outRow = outRow + object + " \r\n";

	      // lead only ever changes from true to false, after the first line is built.
	      if (lead != true)
	        continue;
	      lead = false;
	    }

	    return outRow;
	}

	/**
	 * 打印验证结果头
	 */
	private void printCheckHeader()
    {
		String outPut =
		     " 对象                     操作 期望(值)              实际值                结果 \r\n";
	    this.writeOutput(outPut);
        printToController(outPut);

	    outPut = "--------------------------------------------------------------------------------\r\n";
	    writeOutput(outPut);
        printToController(outPut);
    }

	private void printRule()
	{
		String outPut 
		    = "--------------------------------------------------------------------------------\r\n";
		writeOutput(outPut);
		printToController(outPut);
	}

	/**
	 * 超时记录
	 * @param expect 期望条件
	 */
	private void logTimeout(ConfirmStep expect)
	{
		if (expect == null)
			return;

		String record = "[超时] " + expect + "\r\n";
		writeOutput(record);
		printToController(record);
	}
	
	/**
	 * 格式化4位数字
	 * @param number    原始数字
	 * @return String   以4位数字格式化后的字串
	 */
	private String padNumber(int number)
	{
	    // Left-pads to four characters: 7 becomes "   7"; a number with more than four digits
	    // keeps only its last four, so 12345 becomes "2345".
	    String originString = "   " + number;
	    return originString.substring(originString.length() - 4, originString.length());
	}

	/**
	 * 计算不超过指定字节宽度（GB2312）的字符个数
	 */
	private int measureWidth(String text, int maxBytes)
	{
		// Null or the literal empty string yields 0.
		if ((text == null) ||
			(text == ""))
			return 0;

		try {
			int length = text.length();
			int count = 0;
			int i = 0;

			// Counts characters until the running GB2312 byte count reaches maxBytes; for "ab中"
			// and 3 bytes the count goes 1, 2, 4 and the loop stops after the third character.
			for (; (i < length) && (count < maxBytes); i++) {
				String element = text.substring(i, i + 1);
				byte[] container = element.getBytes("GB2312");
				count += container.length;
			}
			// If the last character pushed the count past the limit it is excluded, so the example
			// above returns 2 rather than 3.
			if (count > maxBytes)
				return i - 1;
			else
				return i;
		}
		catch (Exception ex)
		{
		}

		//长度失败
		return 0;
	}

	/**
	 * 通知当前案例信息
	 */
	public void showCaseInfo()
	{
		if (testCase == null)
			return;

		handle(new ModelEvent(this, testCase.getName()));
	}

	//****************************************************************
	//*****************  操作输出部分  *****************
	//****************************************************************
	/**
	 * 创建日志文件目录并打开日志文件
	 * @param path 日志文件路径
	 */
	private void openLog(String path)
	{
		System.out.println("open log:" + path);
		try {
			// A path whose last separator is missing or before index 2 leaves the runner without a
			// log file.
			int sep = path.lastIndexOf(File.separator);
			if (sep == -1 || sep < 2 ) {
				htmlWriter = null;
				return;
			}

			path.substring(0, sep);

			sep = path.lastIndexOf(File.separator);
			if (sep == -1 || sep < 2 ) {
				htmlWriter = null;
				return;
			}
			String parent = path.substring(0, sep);

			File target = new File(parent);
			// Only the last directory level is created; if its parent does not exist, mkdir fails
			// and no log is opened.
			if (!target.exists() && !target.mkdir()) {
				System.err.println("创建目录[" + parent + "]失败!");
				printToController(
					"创建测试日志目录[" + parent + "]失败!" + "\n"
				);
				htmlWriter = null;
				return;
			}

			if (!target.isDirectory()) {
				System.err.println("[" + parent + "]不是目录!\n");
				printToController(
						"[" + parent + "]不是目录!");
				htmlWriter = null;
				return;
			}

			// The log is written in GBK and starts with an HTML head and an open pre block, which
			// closeLog closes.
			htmlWriter = new OutputStreamWriter(new FileOutputStream(path), "GBK");
			String head = "<html> \n\r<head>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=gb2312\">\n<title>测试记录</title>\n<link rel=\"stylesheet\" href=\"/text.css\">\n</head>\n" +
		    "<body   topmargin=3 marginheight=3 >" +
		    "<ul><ul><pre>";
	
			writeOutput(head);
		}
		catch (IOException ex) {
			htmlWriter = null;
		}
	}

	 /**
	  * 写缓冲区
	 * @param outPut 输出内容
	 * @return void
	 */
	public synchronized void writeOutput(String outPut)
	{
		//write to screen.
		System.out.print(outPut);
		
	    // Text always goes to standard output first; the file write is skipped when no log is
	    // open, and write errors are ignored.
	    if (htmlWriter == null)
	      return;

	    if (outPut == null) {
	      return;
	    }
	    try
	    {
	    	htmlWriter.write(outPut);
	    }
	    catch (IOException ex)
	    {
	    }
	}

	public static void runFromFile(String[] args)
	{
		// Uses the no-argument constructor, so no controller is attached and sendKey sends nothing
		// unless the inherited connection is ready.
		ExpressionTemplate stream = ExpressionTemplate.parse("[02]11111");
		TestRunner runner = new TestRunner();
		runner.sendInput(stream);
	}


	 /**
	  * 将打印内容追加到文件
	 * @param outPut 打印内容
	 * @return void
	 */
	public static synchronized void printToFile(String outPut)
	{
		System.out.println("printer to file!");
		try
		{
			// Appends to printer.txt in the working directory, opening and closing the file on
			// each call.
			FileWriter fileWriter = new FileWriter("printer.txt", true);
			if (fileWriter == null)
				return;

			if (outPut == null)
				return;

			char[] dataBuffer;
			dataBuffer = outPut.toCharArray();
			for (int i = 0; i < dataBuffer.length; i++)
			{
				fileWriter.append(dataBuffer[i]);
			}
			fileWriter.close();
		}
		catch(IOException ex)
		{
			System.out.println("print the content of printer into file error!");
			ex.printStackTrace();
		}
	}

	public void closeLog()
	{
		if (htmlWriter != null)
		{
		    try {
			     // Writes the closing tags into the HTML log and closes the underlying stream;
			     // nothing happens when no log is open.
			     String tail = "</pre></ul></ul> \n<p> \n" +
			         "<div align=\"center\">\n" +
		             "</div>\n" +
		             "</body></html>";
			     writeOutput(tail);

			     htmlWriter.close();
		    }
		    catch (IOException ex) {
		    }
		}
	}

	public void refreshProgress()
	{
		notifyProgress();
	}
	
	//****************************************************************
	//**************************private method************************
	//****************************************************************

	/**
	 * 设置繁忙状态
	 * @param status 是否繁忙
	 */
	private void setBusy(boolean status)
	{
		controller.setBusy(status);
	}

	/**
	 * 更新窗口状态
	 */
	private void notifyWindowState()
	{
		handle(new FlagEvent(this, isInputReady()));
	}

	/**
	 * 更新进度状态
	 */
	private void notifyProgress()
	{
	    if (envCount > 0)
	    	handle(new SizeEvent(this, 0, envCount, envIndex));
	    else
	    	handle(new SizeEvent(this));
	}

	/**
	 * 更新菜单状态
	 */
	public void updateMenus()
	{
		// Builds the menu bitmask sent to the controller: 0x80 when input is ready and the
		// controller state is 30 or 31, 0x40 when input is ready and the state is 30, 8 while
		// running in normal mode, 4 while running in step mode.
		boolean ready = true;
		boolean prepare = true;
		if (!isInputReady())
			ready = prepare = false;

		//log action
		int state = controller.getState();
		// The two state values are compared as they stand; any other controller state clears the
		// first bit, and any state but 30 clears the second.
		if (state != 30 &&
			state != 31)
			ready = false;
		if (state != 30)
			prepare = false;

		//update state of running...
		boolean normalNode = false;
		boolean stepNode = false;
		// A run in debug mode sets neither running bit and does not clear the first two bits.
		if (running)
		{
			if (mode == MODE_NORMAL)
				normalNode = true;
			else if (mode == MODE_STEP)
				stepNode = true;
		}

		//如果正在运行，则停止准备提供可选
		if (normalNode ||
			stepNode)
		{
			ready = prepare = false;
		}

		//生成控制变量
		byte code = 0;
		// Worked example: input ready, state 30 and no run in progress gives 0x80 | 0x40 = 0xC0.
		if (ready == true)
			code |= 0x80;

		//如果正在准备
		if (prepare == true)
			code |= 0x40;

		//普通节点运行中
		if (normalNode == true)
			code |= 8;

		//单步运行中
		else if (stepNode == true)
			code |= 4;

		// The bitmask reaches the controller as a value event through the inherited handle method.
		handle(new ValueEvent(this, code));
	}

	@Override
	public void onCaretToggle(boolean caret)
	{
		// Gaining the caret republishes the menu bits, input flag, progress and case name; losing
		// it sends empty events, which clear the displayed state.
		if (caret)
	    {
	    	updateMenus();
	  	    notifyWindowState();
		    notifyProgress();
		    showCaseInfo();
	    }
		else
	    {
			handle(new ValueEvent(this));
			handle(new FlagEvent(this));
			handle(new SizeEvent(this));
	    }
	}

	public void onPage(BaseEvent event)
	{
		// Only label events trigger a menu refresh; other page events are ignored.
		if (event instanceof LabelEvent)
			updateMenus();
	}
	
	/**
	 * 取得批测试案例名称
	 * @return 批测试案例名称
	 */
	public String getBatchName()
	{
		return batchCase.getBatchName();
	}

	/**
	 * 进行返回标记
	 */
	public void markReturn()
	{
		// The return marker takes effect in initEnvironment only together with aborted, and only a
		// type-15 node clears it.
		errorState = 2;
	}

	/**
	 * 进行错误标记
	 */
	public void markError()
	{
		// Marks the run as failed, counts one failure and sets stopped; initEnvironment and
		// onStepInto react to errorState 1.
		errorState = 1;
		failCount++;
		stopped = true;
	}
	
    /**
     * check the node(target) with the id(name)
     * @param target    测试案例结点
     * @param reference 画面名
     * @param name      表对象名
     * @return 成功找到表对象的结点，若没找到为null
     */
    public FlowNode findNodeByName(FlowNode target, String reference, String name)
    {
    	// Searches a level-3 case node for a field: the first level-5 screen child whose text
    	// equals reference, then a level-7 field with that name directly under the screen or
    	// inside a level-6 group.
    	if (target == null ||
   			target.getLevel() != 3)
    		return null;
    	
    	 // find the screen
    	for (int i = 0; i < target.countSteps(); i++)
    	{
    		// Children are visited by index up to countSteps, so countSteps gives the number of
    		// direct children.
    		FlowNode node = target.getChild(i);
    		if (node != null &&
	            node.getLevel() == 5 &&
	            node.getText().compareTo(reference) == 0
    		)
    		{
    			// find the field name
    			for (int j = 0; j < node.countSteps(); j++)
    			{
    				FlowNode child = node.getChild(j);
    	            if (child == null)
    	            	continue;
    	            // A level-6 group is searched one level deep for level-7 fields, then the scan
    	            // moves on to the next screen child.
    	            if (child.getLevel() == 6)
    	            {
    	    			for (int k = 0; k < child.countSteps(); k++)
    	    			{
    	    				FlowNode fieldNode = child.getChild(k);
    	    				if (fieldNode.getLevel() == 7 &&
    	    					fieldNode.getField().getName().compareTo(name) == 0
    	    				)
    	    					return fieldNode;
    	    			}
    	    			continue;
    	            }
    	            if (child.getLevel() == 7 &&
       	                     child.getField().getName().compareTo(name) == 0
                    )
    	            	return child;
    			}
    			// Only the first screen with a matching name is searched; if the field is not
    			// there the result is null even when a later screen has it.
    			return null;
    		}
    	}

    	return null;
    }

    /**
     * check the node(target) with the id(name)
     * @param target    批案例结点
     * @param reference 测试案例名
     * @param action    画面名
     * @param name      表对象名
     * @return 成功找到表对象的结点，若没找到为null
     */
	private FlowNode findCaseNode(FlowNode target, String reference, String action, String name)
	{
    	// Requires a level-2 batch root; anything else yields null.
    	if (target == null ||
    		target.getLevel() != 2)
    		return null;
    	
    	 // 查找测试案例
    	FlowNode fieldNode = null;
    	for (int i = 0; i < target.countSteps(); i++)
    	{
    		FlowNode node = target.getChild(i);
    		// Case nodes without a target are skipped; the first case whose target equals
    		// reference is searched and its result returned, even if null.
    		if (node != null &&
  	            node.getLevel() == 3 &&
  	            node.getTarget() != null &&
  	            node.getTarget().length() != 0 &&
  	            node.getTarget().compareTo(reference) == 0
    		)
    		{
    			//找到测试案例，并继续查找其中的表对象
    			fieldNode = findNodeByName(node,
    					                   action, name);
    			return fieldNode;
    		}
    	}

    	return null;
	}
	
	public String[] collectVariables(FlowNode target)
	{
    	// The table has a fixed size from Config; unused slots stay null, and more fields than
    	// slots make the index run past the end and throw.
    	String[] varTable = new String[Config.variableTableSize];
    	int index = 0;
		
    	//变量定义与收集
    	FlowNode caseNode;
		FlowNode screenContainer = null;
		for (int i = 0; i < target.countSteps(); i++)
    	{
			caseNode = target.getChild(i);
    		if (caseNode == null ||
	            caseNode.getLevel() != 3 ||
	            caseNode.getTarget() == null ||
	            caseNode.getTarget().length() == 0
			)
    			continue;
    		// The case target prefixes each key so the same screen and field names in different
    		// cases stay distinct.
    		String caseId = caseNode.getTarget();

    		//遍历测试案例变量
    		FlowNode fieldNode = null;
    		for (int j = 0; j < caseNode.countSteps(); j++)
    		{
    			screenContainer = caseNode.getChild(j);
    	    	if (screenContainer == null ||
    	            screenContainer.getLevel() != 5
    			)
    				continue;
    			
    			String screenName = screenContainer.getText();
    			
      	        //遍历所有的表对象变量
    			FlowNode child;
				for (int k = 0; k < screenContainer.countSteps(); k++)
    			{
    				child = screenContainer.getChild(k);
    	            if (child == null)
    	            	continue;
    	            
    	            //如果为分组，则解析为分组中的所有对象
    	            if (child.getLevel() == 6)
    	            {
    	    			// Fields inside a level-6 group are collected under their screen's name,
    	    			// with the group itself adding no key segment.
    	    			for (int l = 0; l < child.countSteps(); l++)
    	    			{
    	    				fieldNode = child.getChild(l);
    	    				if (fieldNode.getLevel() == 7)
    	    				{
    	    					//控件存储
    	    					String fieldName = caseId + "." + screenName + "." + fieldNode.getField().getName();

    	    					//控件值
    	    					String fieldValue;
    	    					// A null default value is stored as an empty string, so every
    	    					// entry has text after the separator.
    	    					if (fieldNode.getField().getDefaultValue() != null
    	    					)
    	    						fieldValue = fieldNode.getField().getDefaultValue();
    	    					else
    	    						fieldValue = "";
    	    					// Entries look like "login:1.main.user@=@alice": case target,
    	    					// screen, field, then the value.
    	    					varTable[index++] = fieldName + "@=@" + fieldValue;
    	    				}
    	    			}
    	    			continue;
    	            }
    	            if (child.getLevel() == 7 &&
           	                 child.getField() != null		
                    )
    	            {
			            //控件存储
			            String fieldName = caseId + "." + screenName + "." + child.getField().getName();

			            //控件值
			            String fieldValue;
			            if (child.getField().getDefaultValue() != null
			            )
			                fieldValue = child.getField().getDefaultValue();
			            else
			            	fieldValue = "";
			            varTable[index++] = fieldName + "@=@" + fieldValue;
    	            }
    			}
    		}
    	}
    	
    	return varTable;
	}

	private void applyVariables(FlowNode outNode, String[] varTable)
    {
		//更新测试数据
    	for (int i = 0; i < Config.variableTableSize; i++)
    	{
    		if (varTable[i] == null)
    			continue;
    		
    		// Keys are split at the first "@=@", so values may contain that marker but keys may
    		// not.
    		int sep = varTable[i].indexOf("@=@");
    		if (sep == -1)
    			continue;
    		
    		String expression = varTable[i].substring(0, sep);
    		String value = varTable[i].substring(sep + 3, varTable[i].length());
    		
    		// The key is split from the right: the last '.' separates the field, the previous one
    		// the screen, and the rest is the case target, so "a.b:1.main.user" gives case
    		// "a.b:1", screen "main", field "user".
    		sep = expression.lastIndexOf(".");
    		if (sep == -1)
    			continue;
    		
    		String name = expression.substring(sep + 1, expression.length());
    		expression = expression.substring(0, sep);
    		
    		sep = expression.lastIndexOf(".");
    		if (sep == -1)
    			continue;

    		String action = expression.substring(sep + 1, expression.length());
    		String reference = expression.substring(0, sep);
    		
    		//获得表对象结点
    		FlowNode fieldNode = null;
    		FieldDef field = null;
			// A level-2 node is searched as a batch root by case target, a level-3 node as a
			// single case; for any other level field stays null and the entry is skipped.
			if (outNode.getLevel() == 2)
			{
	    		fieldNode = findCaseNode(outNode,
		                                 reference,
		                                 action,
		                                 name);
	    		field = fieldNode.getField();
			}
			else if (outNode.getLevel() == 3)
			{
	    		fieldNode = findNodeByName(outNode,
		                                   action,
		                                   name);
	    		field = fieldNode.getField();
			}
    		// The value becomes the field's default value, and nodes of type 3 or 2 also get the
    		// field's contributeTo call with their node.
    		if (field == null)
    			continue;

    		//更新字段当前值
    		field.setDefaultValue(value);

    		//写回
			if (fieldNode.getNodeType() == 3 ||
				fieldNode.getNodeType() == 2
			)
				field.contributeTo(fieldNode);
    	}
    }

	public void notifyCell(int row, int col)
	{
		// Forwards a row and column to the controller as a span event.
		handle(new SpanEvent(this, row, col));
	}
}
