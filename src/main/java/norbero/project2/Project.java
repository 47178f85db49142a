package norbero.project2;

import norbero.client.ConfigLoader;
import norbero.client.DescribedValue;
import norbero.client.SimpleDescribedValue;
import norbero.util.xml.XmlLoader;
import norbero.util.file.ProjectFolder;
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
 * <p>自动化项目</p>
 *
 * directory/NAME.xml
 */
public class Project {
  public static final String  ROOT_TAG="project";

  private static final String LINE_SEPARATOR="\r\n";

  private boolean loaded=true;

  private String name;       // name by user
  private String id;         // unique identity
  private String directory;  // absolute directory

  private String host;
  private int port=23;

  private Vector testcases;
  private Vector testbatches;

  public Project(String name,String id,String directory,String host,int port){
    testcases=new Vector();
    testbatches=new Vector();

    setName(name);
    setId(id);
    setDirectory(directory);
    setHost(host);
    setPort(port);
  }

  public Project(String id,String directory,String host){
    this(id,id,directory,host,23);
  }

  public Project(String exportDir, String name){
    testcases=new Vector();
    testbatches=new Vector();

    setDirectory(exportDir);
    this.name=name;
  }

  // clears the project directory.
  public void initWorkspace(){
    ProjectFolder f=new ProjectFolder(directory);
    f.deleteProject();
  }

  public int getTestcaseCount(){ return testcases.size(); }
  public DescribedValue getTestcase(int index){
    return (index<0 || index >=getTestcaseCount()) ? null : (DescribedValue)testcases.get(index);
  }
  public DescribedValue findTestcase(String ref){
    if(ref==null || ref.length()==0) return null;

    for(int i=0; i<testcases.size(); i++){
      DescribedValue tc=(DescribedValue)testcases.get(i);
      if(ref.compareTo(tc.getValue())==0) return tc;
    }
    return null;
  }

  public int getTestbatchCount(){ return testbatches.size(); }
  public SimpleDescribedValue getTestbatch(int index){
    return (index<0 || index >=getTestbatchCount()) ? null : (SimpleDescribedValue)testbatches.get(index);
  }
  public SimpleDescribedValue findTestbatch(String name){
    for(int i=0; i<testbatches.size(); i++){
      SimpleDescribedValue v=(SimpleDescribedValue)testbatches.get(i);
      if(name.equalsIgnoreCase(v.getValue())) return v;
    }
    return null;
  }

  public boolean addTestcase(DescribedValue newTestcase){
    testcases.add(newTestcase);
    return true;
  }
  public void removeTestcase(String tcname){
    for(int i=0; i<testcases.size(); i++)
      if(tcname.compareTo(((DescribedValue)testcases.get(i)).getValue())==0)  testcases.remove(i);
  }

  public boolean addTestbatch(SimpleDescribedValue newTestbatch){
    testbatches.add(newTestbatch);
    return true;
  }
  public void removeTestbatch(String tbcname){
    for(int i=0; i<testbatches.size(); i++)
      if(tbcname.compareTo(((SimpleDescribedValue)testbatches.get(i)).getValue())==0)  testbatches.remove(i);
  }

  public boolean load(){
    loaded=false;
    final String projectFile=directory + File.separator + name + ".xml";
    System.out.println("project xmlname:"+projectFile);
    File pf=new File(projectFile);
    if(!pf.canRead()) return false;

    Document projectDoc=XmlLoader.parse(projectFile);
    if(projectDoc == null){
      System.out.println("readfile[" + projectFile + "] error!");
      return false;
    }

    Element projectEle=projectDoc.getDocumentElement();
    if(ROOT_TAG!=projectEle.getNodeName()) return false;

    setName(projectEle.getAttribute("name"));
    setId(projectEle.getAttribute("id"));
    setHost(projectEle.getAttribute("host"));
    parsePort(projectEle.getAttribute("port"));

    NodeList testcasesNodes=projectEle.getElementsByTagName("testcases");
    if(1!=testcasesNodes.getLength()) return false;

    NodeList items=((Element)testcasesNodes.item(0)).getElementsByTagName("testcase");
    testcases=new Vector(items.getLength());

    for(int i=0; i < items.getLength(); i++){
      DescribedValue newTestcase=new DescribedValue();

      if(!parseTestcase((Element)items.item(i), newTestcase))  return false;
      else testcases.add(newTestcase);
    }

    NodeList testbatchesNodes=projectEle.getElementsByTagName("testbatches");
    if(1==testbatchesNodes.getLength()){
      items=((Element)testbatchesNodes.item(0)).getElementsByTagName("testbatch");
      testbatches=new Vector(items.getLength());

      for(int i=0; i < items.getLength(); i++){
        SimpleDescribedValue newTestbatch=new SimpleDescribedValue();

        if(!parseTestbatch((Element)items.item(i), newTestbatch))  return false;
        else testbatches.add(newTestbatch);
      }
    }

   loaded=true;
   return loaded;
  }

  /**
   * 先把Testcases全部清除后再写入testcases,目前没有增加过滤功能.
   * @return boolean
   */
  public boolean save(){
    if(!loaded) return false;

    final String xmlName=directory + File.separator + name + ".xml";
    File xmlFile=new File(xmlName);

    try{
      PrintWriter output=new PrintWriter(new OutputStreamWriter(new FileOutputStream(xmlFile), "GB2312"));
      output.print("<?xml version=\"1.0\" encoding=\"GB2312\"?>" + LINE_SEPARATOR);
      output.print("<!--EXAMPLECO NORBERO Project-->" + LINE_SEPARATOR);
      output.print("<!--Version 1.0-->" + LINE_SEPARATOR);
      output.print("<!--CAUTION: DO NOT EDIT THIS FILE BY MANUAL OR YOU WILL LOSE DATA.-->" + LINE_SEPARATOR);
      output.print("<!--注意：不要手工修改该文件，否则可能造成数据丢失-->" + LINE_SEPARATOR);
      output.print("<" + ROOT_TAG);
      output.print(" name=\"" + TextUtils.escapeHtml(name) + "\"");
      output.print(" id=\"" + id + "\"");
      output.print(" host=\"" + TextUtils.escapeHtml(host) + "\"");
      output.print(" port=\"" + port + "\"");
      output.print(">" + LINE_SEPARATOR);

      output.print("  <testcases>" + LINE_SEPARATOR);
      for(int i=0; i<testcases.size(); i++)
        output.print(testcaseToXml((DescribedValue)testcases.get(i)));
      output.print("  </testcases>" + LINE_SEPARATOR);

      output.print("  <testbatches>" + LINE_SEPARATOR);
      for(int i=0; i<testbatches.size(); i++)
        output.print(testbatchToXml((SimpleDescribedValue)testbatches.get(i)));
       output.print("  </testbatches>" + LINE_SEPARATOR);

      output.print("</" + ROOT_TAG + ">" + LINE_SEPARATOR);
      output.close();
    }catch(Exception e){
      return false;
    }

    return true;
  }

  public boolean isValid(){
    if(null ==name || 0==name.length()) return false;
    if(null ==id || 0==id.length()) return false;
    if(null ==directory || 0==directory.length()) return false;
    if(null ==host || 0==host.length()) return false;

    return true;
  }

  public boolean setName(String name){
    if(null==name) return false;
    String trimmed=name.trim();
    if(trimmed.length()==0) return false;

    this.name=trimmed;
    return true;
  }

  public boolean setId(String id){
    if(null==id) return false;
    String tId=id.trim();
    if(tId.length()==0) return false;
    this.id=tId;

    if(null==name || 0==name.length())
      this.name=tId;

    return true;
   }

  public boolean setDirectory(String directory){
    if(null==directory) return false;
    String d=directory.trim();
    if(d.length()==0) return false;

    if(null !=this.directory && 0 != this.directory.length()) return false;
    this.directory=d;
    return true;
  }

  public boolean setHost(String host){
    if(null==host) return false;
    if(host.trim().length()==0) return false;

    this.host=host.trim();
    return true;
  }

  public boolean setPort(int port){
    if(port<=0 || port >=65535) return false;
    this.port=port;
    return true;
  }

  private boolean parsePort(String port){
   int p;
   try{
     p=Integer.parseInt(port);
   }catch(Exception e){
     return false;
   }

   return setPort(p);
  }

  public String getName(){ return name; }
  public String getId(){ return id; }
  public String getProjectDir(){
     return ConfigLoader.serverAddress+File.separator+getName()+File.separator;
   }

  public String getHost(){ return host; }
  public int getPort(){ return port; }

  public boolean createSubfolders(){
    try{
      final String testcasedir=directory + File.separator + "testcases";
      File tcd=new File(testcasedir);
      if(!tcd.mkdir()) return false;

      final String testbatchdir=directory + File.separator + "testbatches";
      File tbd=new File(testbatchdir);
      if(!tbd.mkdir()) return false;
    }catch(Exception e){
      return false;
    }

    return true;
  }

  /**
   *   <testcase name="" id="" instance="" refer=""/>
   */
  private String testcaseToXml(DescribedValue tc){
    if(tc==null) return "";

    String xml="    <testcase";
    xml=xml + " name=\"" + TextUtils.escapeHtml(tc.getValue()) + "\"";
    xml=xml + " id=\"" + tc.getDefaultValue() + "\"";
    xml=xml + " instance=\"" + TextUtils.escapeHtml(tc.getDescription()) + "\"";
    xml=xml + " refer=\"" + TextUtils.escapeHtml(tc.getLabel()) + "\"";

    xml=xml + "/>" + LINE_SEPARATOR;

    return xml;
  }

  private String testbatchToXml(SimpleDescribedValue tc){
    if(tc==null) return "";

    String xml="    <testbatch";
    xml=xml + " name=\"" + TextUtils.escapeHtml(tc.getValue()) + "\"";
    xml=xml + " id=\"" + tc.getDefaultValue() + "\"";

    xml=xml + "/>" + LINE_SEPARATOR;

    return xml;
  }

  private boolean parseTestcase(Element testcase, DescribedValue newTestcase){
    String name=testcase.getAttribute("name").trim();
    if(name==null || ""==name) return false;
    newTestcase.setValue(name);

    String id=testcase.getAttribute("id").trim();
    newTestcase.setDefaultValue(id);

    String instance=testcase.getAttribute("instance").trim();
    if(instance==null)
      newTestcase.setDescription("defalut_value");
    else
      newTestcase.setDescription(instance);

    String refer=testcase.getAttribute("refer").trim();
    if(refer==null)
      newTestcase.setLabel("");
    else
      newTestcase.setLabel(refer);

    return true;
  }

  private boolean parseTestbatch(Element testbatch, SimpleDescribedValue tb){
    return parseTestcase(testbatch, tb);
  }

}
