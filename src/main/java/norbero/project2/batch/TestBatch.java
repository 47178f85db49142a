package norbero.project2.batch;

import norbero.grid.Digester;
import norbero.util.xml.XmlLoader;
import norbero.util.uuid.UuidFactory;
import norbero.m.worker.FlowNode;
import norbero.testdb.ReportWriter;
import norbero.testcase.TestCase2;
import norbero.l.b.a.VerifyZone;
import norbero.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 多TestCase的批量测试
 **/

public class TestBatch {
  private String note = "";
  private static String lineSeparator = "\r\n";
  
  public static final String TAG_BATCH = "testbatch";
  private static final String ATTR_JAVA_PROGRAM = "java_program";
  
  private boolean loaded	= true;
  
  private String	batchName = "";
  private String  batchId = "";
  private String	directory = "";
  private byte		errorMode = -1;
  private VerifyZone verifyZone = new VerifyZone();
  
  private Vector	testCaseItems = new Vector();
  
  //是否是javaProgram
  public boolean javaProgram = false;

  public TestBatch(String directory, String batchName, String id) { 
    this.directory = directory;
    this.batchName = batchName;
    this.batchId = id;
  }
  
  public TestBatch(String directory, String batchName) { 
  	this(directory, batchName, "");
  }
  
  public String getBatchName() { return(this.batchName); }
  public boolean setBatchName(String batchName){
    if (batchName == null) {
      return(false);
    }
    
    String name = batchName.trim();
    if (name.length() == 0) {
      return(false);
    }
    
    this.batchName = name;
    return(true);
  }
  
  public String getBatchId() { return(this.batchId); }
  public String getDirectory() { return(this.directory); }
  public Vector getTestCaseItems() { return(this.testCaseItems); }
  public boolean setTestCaseItems(Vector items) { 
    if (items == null) {
      return(false);
    }
    
    for (int i = 0; i < items.size(); i++) {
      if ((items.get(i) instanceof TestCaseItem) == false) {
        return(false);
      }
    }
    
    this.testCaseItems = items;
    return(true);
  }
  
  public boolean addTestCaseItem(TestCaseItem item) {
    this.testCaseItems.add(item);
    return(true);
  }
  
  public boolean removeTestCaseItem(int index) {
    if ((index < 0) || (index >= this.testCaseItems.size())) {
      return(false);
    }
    
    this.testCaseItems.remove(index);
    return(true);
  }
  
  public boolean copyFrom(TestBatch b) {
    testCaseItems = b.testCaseItems;
    errorMode = b.errorMode;
    return(true);
  }
  
  public VerifyZone getVerifyZone() { return(this.verifyZone); }
  public void deleteFile(){
  	String filename = this.directory + File.separator + "testbatches" + File.separator + this.batchName + ".xml";
  	File file = new File(filename);
  	file.delete();
 	}
  
  public boolean load() { // directory/testbatches/batchname.xml
  	Document doc = XmlLoader.parse(directory + File.separator + "testbatches" + File.separator + batchName + ".xml");
  	if (doc == null) {
  		return(false);
  	}
  	Element root = doc.getDocumentElement();
  	if (TAG_BATCH != root.getNodeName()) {
  		return(false);
  	}
  	String attr = root.getAttribute("name");
  	if (attr != null) {
  		attr = attr.trim();
  		if (attr.length() > 0) {
  			this.batchName = attr;
  		}
  	}
  	
  	attr = root.getAttribute("id");
  	if (attr != null) {
  		this.batchId = attr;
  	}
  	attr = root.getAttribute("errormode");
  	if (attr != null) {
      try {
        byte b = Byte.parseByte(attr);
        setErrorMode(b);
      } catch (Exception e) {
      }
  	}
  	//关于是否是javaprogram标志的赋值
  	attr = root.getAttribute(ATTR_JAVA_PROGRAM);
    if (attr != null && attr.length() > 0) {
      try {
        if (attr.trim().compareTo("1") ==0) {
          this.javaProgram = true;
        } else {
          this.javaProgram = false;
        }
      } catch (Exception e) {
      }
    } else {
      this.javaProgram = true;
    }
    
  	NodeList nodes = root.getElementsByTagName("testcaseitem");
  	for (int i = 0; i < nodes.getLength(); i++) {
  		Element testCaseRoot = (Element)nodes.item(i);
  		TestCaseItem item = new TestCaseItem();
  		if (item.parseXml(testCaseRoot) == false) {
  			return(false);
  		}
			//CHECK IF NOT EXIST ->MARK AS DELETE
  		item.setMarked((hasTestCaseFile(item.getCaseName())==false));
  		this.testCaseItems.add(item);
  	}
  	nodes = root.getElementsByTagName("verifyzone");
  	if (nodes.getLength() >0) {
  		Element verifyzoneNode = (Element)nodes.item(0);
  		this.verifyZone = new VerifyZone();
  		if (!this.verifyZone.parseXml(verifyzoneNode)) {
  			return(false);
  		}
  	}
  	
  	this.loaded = true;	
  	return(this.loaded);
  }
  
  private boolean hasTestCaseFile(String caseName) {
  	File file = new File(this.directory + File.separator + "testcases" + File.separator + caseName + ".xml");
  	if (file.isFile()) {
  		if (file.exists()) {
  			return(true);
  		}
  	}
  	return(false);
  }
  
  public boolean save() {
  	if (this.loaded == false) {
  		return(false);
  	}
  	
  	String fileName = this.directory + File.separator + "testbatches" + File.separator + this.batchName + ".xml";
  	File file = new File(fileName);
  	try {
  		PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "GB2312"));
  		out.print("<?xml version=\"1.0\" encoding=\"GB2312\"?>" + lineSeparator);
  		out.print("<!--ACME NORBERO Test Batch-->" + lineSeparator);
  		out.print("<!--Version 1.0-->" + lineSeparator);
  		out.print("<!--CAUTION: DO NOT EDIT THIS FILE BY MANUAL OR YOU WILL LOSE DATA.-->" + lineSeparator);
  		out.print("<!--注意：不要手工修改该文件，否则可能造成数据丢失-->" + lineSeparator);
  		out.print("<" + TAG_BATCH);
  		out.print(" name=\"" + TextUtils.escapeHtml(this.batchName) + "\"");
  		if ((this.batchId == null) || (this.batchId.length() != 52)) {
  			Digester digest = new Digester();
  			this.batchId = UuidFactory.newUuid(1);
  			this.batchId += digest.digest(this.batchId).substring(0, 16);
  		}
  		out.print(" id=\"" + this.batchId + "\"");
  		out.print(" errormode=\"" + this.errorMode + "\"");
  		//保存特殊属性
  		if (this.javaProgram) {
  		  out.print(" java_program=\"1\"");
  		} else {
        out.print(" java_program=\"0\""); 
      }
  		out.print(">" + lineSeparator);
  		for (int i = 0; i < this.testCaseItems.size(); i++) {
  			TestCaseItem item = (TestCaseItem)this.testCaseItems.get(i);
  			out.print("  " + item.toXml() + lineSeparator);
  		}
  		if (this.verifyZone != null) {
  			out.print(this.verifyZone.toXml());
  		}
  		out.print("</" + TAG_BATCH + ">" + lineSeparator);
  		out.close();
  		return(true);
  	} catch (Exception e) {
  		return(false);
  	}
  }
  
  public boolean appendTo(FlowNode parent) {
  	FlowNode batchBegin = new FlowNode(parent, 3, 6);
  	parent.addChild(batchBegin);
  	
  	for (int i = 0; i < this.testCaseItems.size(); i++) {
  		TestCaseItem item = (TestCaseItem)this.testCaseItems.get(i);
  		if (item.isMarked() || (item.isSelected() == false)) {
  			continue;
  		}
  		FlowNode testcaseBegin = new FlowNode(parent, 3, 0);
  		testcaseBegin.setName(this.directory);
  		testcaseBegin.setTarget(item.getCaseName() + ":" + item.getInstanceValue());
  		testcaseBegin.setCode(item.getErrorMode());
  		TestCase2 testCase = new TestCase2(this.directory, item.getCaseName());
  		testCase.toTree(testcaseBegin);
  		parent.addChild(testcaseBegin);
  		//创建报告HTML
  		  		
  		String workPath = this.getDirectory();
  		//取工作目录的最后一级目录名
  		int last;
  		String dirName; 
  		if ((last = workPath.lastIndexOf(File.separator)) == workPath.length() - 1) {
  			String subWorkPath = workPath.substring(0, last);
  			dirName = subWorkPath.substring(subWorkPath.lastIndexOf(File.separator) + 1, subWorkPath.length()); 
  		} else {
  			dirName = workPath.substring(last+1, workPath.length());
  		}
  		ReportWriter.replaceTestCase(item.getCaseName()
  		    , dirName
    		, item.getInstanceValue(), this.getBatchName(), i+1
    		, ReportWriter.seqCounter, ReportWriter.testId + "/" + dirName + "." + this.getBatchName() + ".html", Integer.toString(i+1));
  	}
  	
  	if (this.verifyZone != null) {	// 验证区间
  		FlowNode vpoint = new FlowNode(parent, 5, 0);
  		this.verifyZone.appendTo(vpoint);
  		parent.addChild(vpoint);
  	}
  	
  	FlowNode batchEnd = new FlowNode(parent, 3, 7);
  	parent.addChild(batchEnd);	
  	
  	return(true);
  }
  
	public void setErrorMode(byte errorMode) {
		this.errorMode = errorMode;
	}
	
	public byte getErrorMode() {
		return(this.errorMode);
	}

}
