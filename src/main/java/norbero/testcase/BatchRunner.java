/*
 * Loads one batch class from a compiled class file and invokes its hook methods by reflection,
 * keeping the loaded class and instance in static fields shared by all calls. loadBatch must run
 * first; each run method then calls the public method of its hook name taking a String array and a
 * String, and returns its String result. Any failure is printed and turns into an empty string.
 */
package norbero.testcase;

import java.lang.reflect.Method;

public class BatchRunner {
	static Class batchClass = null;
	static Object batchInstance = null;
	static FileClassLoader loader = null;
	static BatchRunner instance = null;
	
	public static boolean loadBatch(String path,String batchName){
		try {
		    // A fresh loader per call means each load defines the class anew instead of reusing
		    // one loaded earlier.
		    loader = new FileClassLoader ();
		    batchClass = loader.loadFileClass (path + java.io.File.separator + "testbatches" + java.io.File.separator + batchName +".class", 
		    		batchName);
		    // Needs an accessible no-argument constructor; on any failure both fields are cleared,
		    // and the method still returns true.
		    batchInstance = batchClass.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("class file not exist!");
			batchClass = null;
			batchInstance = null;
		}		
		
		return true;
	}
	public static String runAfterBatch(String[] args, String initDate) {
		try {
			if(batchClass==null || batchInstance == null) return "";
			// Looked up by exact parameter types String[] and String; a missing method, a null
			// argument or a non-String result ends in the catch and an empty string.
			Method method = batchClass.getMethod("afterBatch",new Class[]{args.getClass(),initDate.getClass()});
			return (String) method.invoke(batchInstance,new Object[]{args,initDate});
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return "";
	}
	public static String runPreBatch(String[] args, String initDate) {
		try {
			if(batchClass==null || batchInstance == null) return "";
			Method method = batchClass.getMethod("preBatch",new Class[]{args.getClass(),initDate.getClass()});
			return (String) method.invoke(batchInstance,new Object[]{args,initDate});
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return "";
	}
	public static String runAfterCase(String[] args, String initDate) {
		try {
			if(batchClass==null || batchInstance == null) return "";
			Method method = batchClass.getMethod("afterCase",new Class[]{args.getClass(),initDate.getClass()});
			return (String) method.invoke(batchInstance,new Object[]{args,initDate});
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return "";
	}
	public static String runPreCase(String[] args, String initDate) {
		try {
			if(batchClass==null || batchInstance == null) return "";
			Method method = batchClass.getMethod("preCase",new Class[]{args.getClass(),initDate.getClass()});
			return (String) method.invoke(batchInstance,new Object[]{args,initDate});
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return "";
	}
}
