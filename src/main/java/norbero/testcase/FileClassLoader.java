/*
 * Defines a class from the raw bytes of one class file, first returning any class of that name
 * this loader already defined.
 */
package norbero.testcase;

import java.io.FileInputStream;

class FileClassLoader extends ClassLoader {

  	static int BUFFER_SIZE = 10000;
  	
  public Class loadFileClass(String namefile, String classname) throws Exception {
    try {
      Class c = findLoadedClass(classname);
      if (c != null) {
        System.out.println(c.getName() + " is load");
        return c;
      }
    }
    catch (Exception e) {
      System.out.println(e);
    }
    System.out.println("namefile:[" + namefile + "]" + "classname:[" + classname + "]");
    FileInputStream fi = new FileInputStream(namefile);
    // The whole file is read into one array sized from the channel; read errors propagate to the
    // caller.
    byte[] classBytes = new byte[(int) fi.getChannel().size()];
    new java.io.DataInputStream(fi).readFully(classBytes);
    fi.close();
    return defineClass(classname, classBytes, 0, classBytes.length);
  }

  
}
