/*
 * Writes log text to the console and to termlog.txt in the working directory through one lazily
 * created shared instance. Creating the instance truncates the file and writes a start timestamp;
 * each later write is echoed to the console, appended and flushed at once.
 */
package norbero.util.log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;

public class Logger{
    
    final static int LOG_LEVEL = 3;   
    static Logger instance = null;   
    
    private FileWriter writer = null;   
    private boolean enabled = true;
	
    private Logger(){
    	try{
    		File logFile = new File("termlog.txt");
    		
    		// The old log is removed so each run starts with an empty file.
    		if(logFile.exists()){	//	删除之前的数据
    			logFile.delete();
    		}
    		
    		writer = new FileWriter("termlog.txt");
    	}catch(Exception ex){
    		ex.printStackTrace();
    		writer = null;
    	}
    	if(!enabled)
    		return;
    	
		Calendar cal = Calendar.getInstance();   
		int year = cal.get(Calendar.YEAR);   //获取年   
		// Calendar.MONTH counts from zero, hence the +1.
		int month = cal.get(Calendar.MONTH) + 1;   //获取月份   
		int day = cal.get(Calendar.DAY_OF_MONTH);   //获取日   
		int hour = cal.get(Calendar.HOUR_OF_DAY);   //小时   
		int minute = cal.get(Calendar.MINUTE);   //分   
		int second = cal.get(Calendar.SECOND);   //秒   
	    
		// Fields are not zero-padded, so five minutes past the hour prints as ":5:" rather than
		// ":05:".
		String currentTime  = Integer.toString(year) + "-"+ Integer.toString(month)+ "-"+ Integer.toString(day)   
		   						+ "-"+ Integer.toString(hour)+ ":"+ minute+ ":"+ second + "\n";
	    
		System.out.println("log time:" +currentTime);
		
		try{
			writer.append( "log time:" +currentTime);
			writer.flush();
		}catch(Exception ex){
			ex.printStackTrace();
		}
    }

    public static Logger getInstance(){   
    	if(instance==null)   
    		instance = new Logger();   
    	return instance;   
    }
    public void setEnabled(boolean enabled)
    {
    	this.enabled = enabled;
    }

    public static void main(String[] args) {
    	Logger.getInstance().write("aaa");
    }

    /**
     * Synchronized so that writes from several threads do not interleave in the file.
     */
    public synchronized void write(String content){   
    	// Disabling suppresses the console echo as well as the file output.
    	if(!this.enabled)
    		return;
    	
    	// The console copy is printed even when the file could not be opened.
    	System.out.print(content);
    	
    	if(writer == null)
    		return;
    	
    	if(content == null)
    		return;
    	
    	try{
    		writer.append(content);
    		writer.flush();
    	}catch(IOException ioEx){}
    } 
    
    public void close()
    {
    	try{
    		if(writer != null)
    			writer.close();
    	}catch(IOException ex){
    		ex.printStackTrace();
    	}
    }
}
