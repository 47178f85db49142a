/*
 * Bridges a native request processor to the shared TestRunner terminal session. start() spawns a
 * thread whose run() calls init0 and then the blocking native runRequestProcessor with the port
 * and the cppTermInfo handle. The public synchronized methods read screen text, check the cursor,
 * wait for the terminal to go idle and send input or keys. Most of them lazily fetch the
 * TestRunner singleton into the terminal field and return null or false when it is absent. Waits
 * poll every 100 ms until Config.connectTimeout milliseconds have passed, a static value that
 * setTimeOut rewrites for every instance.
 */
package norbero.outsideinterface;

import norbero.ui.AppContext;
import norbero.client.Config;
import norbero.client.ConfigLoader;
import norbero.client.ExpressionTemplate;
import norbero.casedit.TestRunner;
import norbero.util.log.Logger;
import norbero.keys.KeyStroke;

import java.util.Date;

public class TermInfoImp implements Runnable	
{
	
	private static boolean initialized = false;
    /**
     * Shared counter of init() calls, used to give each call its own port offset.
     */
    private static int instanceCount = 0;
    /**
     * Handle passed to every native call; run() sets it back to 0 once the request processor
     * returns.
     */
    public int cppTermInfo = 0;
	/**
	 * start() creates a thread only while this is null, and stop() clears it so a later start()
	 * can launch again.
	 */
	private volatile Thread thread = null;
    private int port = 0;
    TestRunner terminal = TestRunner.getInstance();
    ////////////initial////////////begin
    static
    {
        //该函数 是加载一个 java 虚拟机上的库，是这样用的，首先库的名字前边要加  lib  后边还要加上后缀 .so   
        //类似于这样的库名字 libsharetars.so  就会报错。 必须去掉后缀 lib 和 .so  最后成 sharetars 即可。
        try
        {
        // Runs once at class initialisation, before any native method below can be called;
        // failures reaching this catch are only logged.
        System.loadLibrary("sharetars");
        }catch (Exception ex) { Logger.getInstance().write(ex.getMessage() + "\n"); }
        
    }
	
    /**
     * Manual sequence: an instance on fixed port 8007, then one on the configured port, each
     * started and stopped right away, then test().
     */
    public static void main(String argv[])
    {
        TermInfoImp tif = new TermInfoImp(8007);
        tif.start();
        tif.stop();
        
        TermInfoImp tif1 = new TermInfoImp();
        // ConfigLoader.port holds text, so a non-numeric value makes parseInt throw
        // NumberFormatException here.
        tif1.port = Integer.parseInt(norbero.client.ConfigLoader.port);
        System.out.println("tif.port:" + tif1.port);
        tif1.start();
        

        tif1.stop();
        System.out.println("product type:" + tif1.getProductType());
        
        
       test();
       
        
    }
    
    /**
     * Starts an instance and waits a second so the native side can set cppTermInfo. If the product
     * type is -1 the JVM exits with status -1; otherwise the type is stored as
     * ConfigLoader.configVersion.
     */
    public static void test()
    {
        TermInfoImp tif2 = new TermInfoImp();
        tif2.start();
        

        try
        {
            Thread.sleep(1000);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
 
        System.out.println("tif.cppTermInfo:" + tif2.cppTermInfo);

        
        if (tif2.getProductType() == -1) 
        { 
            System.err.println("license invalide, pd:" + tif2.getProductType());
            System.exit(-1);
            
        }
        
        norbero.client.ConfigLoader.configVersion = tif2.getProductType();
        System.out.println("product type:" + tif2.getProductType() + "\n");
        
    }
	
    public TermInfoImp()
    {
        cppTermInfo = 0;
    }
    
    public TermInfoImp(int port)
    {
        this.port = port;
        cppTermInfo = 0;
    }
    
	/**
	 * Repeated calls before stop() don't spawn a second processor thread.
	 */
	public void start()
	{
		
		if (thread == null)
		{
			thread = new Thread(this);
			thread.start();
		}
	}

	/**
	 * With a non-null host and a port other than -1 it reconnects there; otherwise it reads the
	 * runner's last host and port before shutdown() and reconnects to them. Returns true whenever
	 * a runner exists.
	 */
	public synchronized boolean resetTerm(String host, int hostPort)
	{
		Logger.getInstance().write("resetTerm(" + host + ", " + hostPort + ")" + "start");
		TestRunner runner = TestRunner.getInstance();
        if (runner == null) return false;
		if ((hostPort != -1) && (host != null))
		{
            runner.shutdown();
            TestRunner.getInstance().connect(host, hostPort);
		}
		else
		{
            String lastHost = runner.getLastHost();
            int lastPort = runner.getLastPort();
            runner.shutdown();
            TestRunner.getInstance().connect(lastHost, lastPort);
		}
        Logger.getInstance().write("resetTerm() end");
        return true;
	}
	
	/**
	 * Clears the thread reference and asks the native side to stop the processor for this handle;
	 * the running thread is not joined.
	 */
	public void stop()
	{
		thread = null;
        stop(this.cppTermInfo);
        
	}
	
	
    /**
     * Each call yields a distinct port of configured base plus instanceCount - 1. For example,
     * base 8007 gives 8007 on the first call and 8008 on the second. A value that fails to parse
     * becomes 0, shows an error, and still gets the offset added.
     */
    public void init()
    {
        instanceCount++;
        port = 0;
        try
        {
            port = Integer.parseInt(norbero.client.ConfigLoader.port);
        }
        catch(Exception ex) { port = 0; }
        
        if (port == 0)
        {
            AppContext.getInstance().showError("读取配置文件config.xml错误！");
        }
        
        
        port = port + instanceCount - 1;
        Logger.getInstance().write("instanceNum:" + instanceCount + "\n");
        Logger.getInstance().write("service port:" + port + "\n");
    }
    
    
	/**
	 * Runs on the thread from start(). runRequestProcessor blocks until the native processor ends,
	 * and afterwards the handle is reset to 0.
	 */
	public void run() 
	{
        
        init0();
        Logger.getInstance().write("run port:" + port + " cppTermInfo:" + cppTermInfo +  "\n");
        runRequestProcessor(port, cppTermInfo);
        Logger.getInstance().write("end run terminfoimp" + "\n");
        cppTermInfo = 0;
		return;
	}


	
	/**
	 * Concatenates, with no separator, right - left + 1 characters from each row top..bottom
	 * inclusive. For example, (0,0,1,9) reads 10 characters from row 0 and 10 from row 1, 20 in
	 * total.
	 */
	public String getText(int top, int left, int bottom, int right)
	{
        System.out.println("getText:" + top + "," + left + "," +  bottom + "," + right);
        if (terminal == null)
        {
          terminal =TestRunner.getInstance();
          if (terminal== null)
          {
              System.out.println("getText(), tcp is null");
              return null;
          }
        }
        
        System.out.println("getText:" + top + "," + left + "," +  bottom + "," + right);
        String ret = "";
        for (int i = top; i <= bottom; i++)
        
        {
            ret += terminal.readScreenText(i, left, right - left + 1);
        }

        log("getText: " +  ret);

        return ret;
        
	}
	
	/**
	 * Returns {row, col}; the top and bottom arguments are not used.
	 */
	public synchronized int[] getCursor(int top, int bottom)
	{
        if (terminal == null)
        {
          terminal = TestRunner.getInstance();
          if (terminal== null)
          {
              return null;
          }
        }
        int[] cursor = new int[2];
        cursor[0] = terminal.getCursorRow();
        cursor[1] = (terminal.getCursorCol());
        
        return cursor;
	}
	
	/**
	 * True when the cursor lies within the inclusive rectangle; otherwise a checkpoint error is
	 * reported through AppContext.
	 */
	public synchronized boolean checkCursor(int top, int left, int bottom, int right)
	{
    	System.out.println("checkCursor:" + top + "," + left + "," +  bottom + "," + right);
        if (terminal == null)
        {
          terminal = TestRunner.getInstance();
          if (terminal== null)
          {
              return false;
          }
        }

        int x = terminal.getCursorRow();
        int y = terminal.getCursorCol();
        System.out.println("x:" + x + "  y:" + y);
        if ((x < top) || (x > bottom) ||
        (y < left) || (y > right))
        {
            AppContext.getInstance().report("checkCursor(" + top + " ," + left + " ," + bottom + " ," + right + ") checkpoint error\n");
            return false;
        }
        
        return true;
	}

    
    public synchronized boolean canInput()
    {
        System.out.println("isInput():");
        // Uses idle level 3, the same level inputText uses for a single-row field.
        return checkInputState(3);
    }
	
	/**
	 * True once the telnet object's idle count has reached inputState. The count is read under the
	 * telnet object's monitor, so this takes that lock as well as this instance's.
	 */
	private synchronized boolean checkInputState(int inputState)
	{
        if (terminal == null)
        {
          terminal = TestRunner.getInstance();
          if (terminal== null)
          {
              return false;
          }
        }
        
        
		if (terminal.getTelnet() == null) return false;
		synchronized (terminal.getTelnet())
		{
			if (terminal.getTelnet().getIdleCount() < inputState)
            {
				return false;
            }
		}
		return true;	
	}
	
	/**
	 * Waits until the terminal is idle enough and the cursor sits inside the field, then sends the
	 * text. For a single-row field it adds an Enter key when the text is shorter than the field,
	 * or fills it exactly and autoTap is false.
	 */
	public synchronized boolean inputText(int top, int left, int bottom, int right,
			String text, boolean autoTap)
	{
        System.out.println("inputText:" + top + "," + left + "," +  bottom + "," + right + "," + text + "," + autoTap);
        System.out.flush();
        if (terminal == null)
        {
          terminal = TestRunner.getInstance();
          if (terminal== null)
          {
              return false;
          }
        }
        
        // From here right is exclusive, so right - left is the field width; for example, left 10
        // and right 19 become a width of 10. The timeout report subtracts 1 to show the caller's
        // value.
        right++;

        if (terminal == null)
        {
          terminal = TestRunner.getInstance();
          if (terminal== null)
          {
              System.out.println(" tcp is null, return false;");
              return false;
          }
        }
        
		// No input is sent while a card device or the printer is active.
		if (terminal.mcCardOpen || terminal.printerActive)
		{
            System.out.println(" device status error, return false;");
			return false;
		}
		long endTimeMillis = new Date().getTime() + 
            Config.connectTimeout;
        
        
        // A multi-row region waits for a higher idle count (6) than a single row (3).
        int nInputLevel = 3;
        if (top == bottom)
        {
            nInputLevel = 3;
        }
        else
        {
            nInputLevel = 6;
        }

        //下边这个while 循环标志时 与我们的程序交互的过程， 可以认为在这里面，可以判断，大机的内容已经显示完毕
        while (!checkInputState(nInputLevel)
			|| (terminal.getCursorRow() < top) || (terminal.getCursorRow() > bottom)
			|| (terminal.getCursorCol() < left) || (terminal.getCursorCol() > right))
        {
			// Past the deadline, it logs whether at least the cursor was in place, then reports a
			// checkpoint error.
			if (new Date().getTime() > endTimeMillis)
			{
                
                boolean locationOk =(terminal.getCursorRow() >= top) && (terminal.getCursorRow() <= bottom)
			        && (terminal.getCursorCol() >= left) && (terminal.getCursorCol() <= right);
                
                System.out.println( " location ok:" + locationOk);
                
                System.out.println( "tcp.isEditingComm():" + terminal.mcCardOpen);
                System.out.println("timeout, return false");
                AppContext.getInstance().report("input text(" + top + " ," + left + " ," + bottom + " ," + (right - 1) + ") checkpoint error\n");
                return false;
            }
            try
            {
                Thread.sleep(100);	
            }catch(Exception ex) {}
        }
        
        System.out.println("row:" + terminal.getCursorRow() + "  col:" + terminal.getCursorCol());
        
		if ((terminal.getCursorRow() < top) || (terminal.getCursorRow() > bottom)
			|| (terminal.getCursorCol() < left) || (terminal.getCursorCol() > right)) 
        {
            System.out.println("false!!, row:" + terminal.getCursorRow() + " col:" + terminal.getCursorCol());
			return false;
        }

        ExpressionTemplate template = ExpressionTemplate.parse(text);
		// Text containing '[' is sent as parsed, with no Enter added.
		if (text.indexOf('[') == -1)
		{
			if (top == bottom)
			{
				terminal.sendInput(template);
                
                // With a width of 10, ten characters and autoTap false add Enter, and seven
                // characters always add Enter. Ten characters with autoTap true add nothing.
                if ((text.length() == right - left) && !autoTap)
                {
					terminal.sendKey(new KeyStroke(10));
                    System.out.println("send entery fo no auto skip;");
                }
                else if ((text.length() < right - left))
                {
					terminal.sendKey(new KeyStroke(10));
                    System.out.println("send enter key for data short");
                }
			}
			else
            {
				terminal.sendInput(template);
            }
		}
		else
        {
			terminal.sendInput(template);
        }
        return true;
	}
	
	/**
	 * Waits up to the timeout for canInput(), then sends the keys parsed as an ExpressionTemplate.
	 * Returns false on timeout, a missing terminal or a busy device.
	 */
	public synchronized boolean pressKeys(String keys)
	{
        System.out.println("pressKeys:" + keys);
        if (terminal == null)
        {
          terminal = TestRunner.getInstance();
          if (terminal== null)
          {
              return false;
          }
        }
        
        if (terminal.mcCardOpen || terminal.printerActive) 
        {
            return false;
        }
		long endTimeMillis = new Date().getTime() + 
            Config.connectTimeout;
		while (!canInput())
		{
			if (new Date().getTime() > endTimeMillis)
				return false;
			try
            {
                Thread.sleep(100);
            } catch(Exception ex) {}
		}
		terminal.sendInput(ExpressionTemplate.parse(keys));
        
        System.out.println("pressKey: ok");
        return true;
	}

    private void log(String message)
    {
        Logger.getInstance().write(message);
    }
    
	/**
	 * First waits up to the timeout for idle level 6, then rereads the region every 100 ms until
	 * data appears, sharing the same deadline. The region is still read once even if the idle wait
	 * used up the time.
	 */
	public synchronized boolean checkTextEx(int top, int left, int bottom, int right,
			String data)
	{
        System.out.println("checkTextEx:top:" + top + " left:" + left + " bottom:" + bottom + " right:" + right);
        System.out.println("checkTextEx:data:" + data);
        log("checkTextEx:top:" + top + " left:" + left + " bottom:" + bottom + " right:" + right);
        if (terminal == null)
        {
          terminal = TestRunner.getInstance();
          if (terminal== null)
          {
              return false;
          }
        }
		long endTimeMillis = new Date().getTime() + 
            Config.connectTimeout;
		while (!checkInputState(6) && new Date().getTime() < endTimeMillis)
        {
			try
            {
                Thread.sleep(100);
            } catch(Exception ex) {}
		}
		while (true)
		{
			String text = "";
            // the check passes if the text appears anywhere in the region
            for (int i = top; i <= bottom; i++)
            {    
				text += terminal.readScreenText(i, left, right - left + 1);
            }
            
            log("checkTextEx: content:" + text);
            log("deadline:" + endTimeMillis);
            log("currenttime:" + (new Date().getTime()));
            
			// Substring match over the joined rows, so a match can span a row boundary.
			if (text.indexOf(data) != -1)
            {
				return true;
            }
            
            try
            {
                Thread.sleep(100);
            } catch(Exception ex) {}
            
			if (new Date().getTime() >= endTimeMillis)
            {
				log("checkText(" + top + " ," + left + " ," + right + " ," + bottom + ") checkpoint error\n" );
				return false;
			}
		}
	}
    
    public synchronized boolean checkText(String data)
	{
		// Covers the whole 24-row, 80-column screen.
		return checkTextEx(0, 0, 23, 79, data);
	}

    /**
     * Takes seconds and stores milliseconds in the static Config.connectTimeout, so every instance
     * and every later wait uses it.
     */
    public synchronized boolean setTimeOut(int timeout)
    {
        Config.connectTimeout = timeout * 1000;
        return true;
    }
    
    public int getProductType()
    {
        return getProductType(cppTermInfo);
    }
    
    public int getNumber()
    {
        return getCount(cppTermInfo);
    }
    
    public boolean getTestVar()
    {
        System.out.println("getTestVar()...");
        return false;
    }
    private native void runRequestProcessor(int port, int termInfo);
    private native void stop(int termInfo);
    private native int getProductType(int termInfo);
    private native int getCount(int termInfo);
    private native void init0();
    public native static void setDebug(boolean debug);
   
}
