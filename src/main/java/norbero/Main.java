package norbero;

import norbero.casedit.TestRunner;
import norbero.client.ConfigLoader;
import norbero.util.log.Logger;
import norbero.outsideinterface.TermInfoImp;
import norbero.ui.AppContext;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.Calendar;
import java.util.Date;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class Main {
   /**
    * Minimum screen width
    */
   private final static int MIN_WIDTH = 800;

   /**
    * Minimum screen height
    */
   private final static int MIN_HEIGHT = 600;
   
   public static boolean autoConnect = false;
   public static String startHost;
   public static String startPort;
   public static TermInfoImp mainTerm;
   public static TermInfoImp secondaryTerm;
      
   private static void showMainFrame(){
      AppContext frame = new AppContext();
      frame.addWindowListener(frame);
      frame.display();
   }

	/**
    * Program entry
    * @param args start options
    * -debug : make the run more verbose
    * tar host port
    * tar 192.168.1.1 23
    */
   public static void main(String[] args){
   	// exit if the clock was set back since the last run
       Preferences pref = Preferences.userRoot().node("com/zhong/norbero/Main");   
       String lastUsingTime=pref.get("lastUsingTime", "");
       System.out.println("get lastUsingTime:"+lastUsingTime);      
       if(lastUsingTime!=null&&lastUsingTime.length()!=0)
       {                  	
           long lastTime=Long.parseLong(lastUsingTime);  
           Calendar lastCal = Calendar.getInstance();
           lastCal.setTimeInMillis(lastTime);
           int lastYear=lastCal.get(lastCal.YEAR);
           int lastDay=lastCal.get(lastCal.DAY_OF_YEAR);
                  	
           Calendar cal = Calendar.getInstance();
           System.out.println("current datetime: "+new Date().getTime()); 
               
           int yearNow=cal.get(cal.YEAR);
           int DayNow=cal.get(cal.DAY_OF_YEAR);
                	
           if(lastYear>yearNow||(yearNow==lastYear&&lastDay>DayNow))
           {
           	System.out.println("exit!");
           	System.exit(-1);
           }                	
       }
       pref.put("lastUsingTime",Long.toString(new Date().getTime()));		
   	
      for( int i = 0; i < args.length; i++)
      {
         String arg = args[i];
         if(arg.equalsIgnoreCase("-debug"))
            Logger.getInstance().setEnabled(TestRunner.debugMode = true);
         else
         {
            //check IP syntax
            char argchars[] = arg.toCharArray();
            int ii;
            int count =0;
            for(ii = 0; ii < argchars.length; ii++)
            {
               if( (argchars[ii] > '9' ) || (argchars[ii] <'0'))
               {
                  if(argchars[ii] == '.')
                     count++;
                  else
                     break;
               }
            }
            if(ii != argchars.length || count !=3)
            {
               Logger.getInstance().write("system args error, usage:\n\rtar 192.168.0.1 23\n\r or tar" );
               System.exit(-1);
            }
            startHost = arg;
            if(i == args.length - 1)
               startPort = "23";
            else
            {
               startPort = args[i+1];
               i++;
               //check port
               try
               {
                  Integer.parseInt(startPort);
               }
               catch(NumberFormatException e)
               {
                  Logger.getInstance().write("system args error, usage:\n\rtar 192.168.0.1 23\n\r or tar" );
                  System.exit(-1);
               }
            }
            autoConnect = true;
          }//-debug
      }
      
      ConfigLoader.loadConfig();

      try{
         UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      }catch(Exception e){
         e.printStackTrace();
      }
      
      //check screen size
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      if( MIN_WIDTH > screenSize.width|| MIN_HEIGHT > screenSize.height)
      {
         Logger.getInstance().write("***** Screen size is too small.\r\n");
         System.exit(0);
      }

      SwingUtilities.invokeLater(new Runnable(){
         public void run(){
            showMainFrame();
         }
      });
      
      if( autoConnect)
      	 for(;;)
      	 {      	 	                    
             TestRunner runner = TestRunner.getInstance();
             if(runner != null && runner.getTelnet() != null && runner.getView() != null && !runner.getView().needsInit)
             {
                 runner.connect(startHost, Integer.parseInt(startPort));
                 break;
             }
             else
             {
             	 //keep to wait
             	 try
             	   {
             	   	 Thread.sleep(1000);
             	   }
             	   catch(Exception e)
             	   {
             	   	 
             	   }
             }      	                    
         }
      
         
      // 获取终端信息
   	  try
	 	 {						
	 	   Thread.sleep( 2000 );
	 	 }
	 	 catch( Exception e )
	 	 {
	 	 }
	 	     	 	 	
	 	 mainTerm = new TermInfoImp();
         mainTerm.init();	

         mainTerm.start();
         
         System.out.println("product type:"+mainTerm.getProductType());
         
         try
         {
       	   Thread.sleep( 2000 );
         }
  	     catch( Exception e )
  	     {
    	 }
         
         ConfigLoader.configVersion  = mainTerm.getProductType();
         System.out.println("product type:"+mainTerm.getProductType()+"\n");
         System.out.println("tif0.cppTermInfo:"+mainTerm.cppTermInfo);	 	 
   }
}
