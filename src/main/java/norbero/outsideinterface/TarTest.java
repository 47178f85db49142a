/*
 * Drives a terminal under test through one shared TarTerm, adding field-name lookups, abort checks
 * and exceptions on top of the native calls. setResource parses an XML file of screens into
 * fieldMap, keyed by field name, and setData supplies the values that inputField(String, boolean)
 * types. Both must run before the field-based methods, which otherwise dereference a null map. The
 * screen reading, checking, input and capture methods first test TestRunner's aborted flag and
 * return quietly when it is set, so a stopped run skips its remaining steps without failing. In
 * checkCursor, pressKeys, checkTextEx, checkText and setTimeOut a false native result becomes an
 * exception; input returns false instead, and inputField turns that into one.
 */
package norbero.outsideinterface;

import norbero.ui.AppContext;
import norbero.client.FieldDef;
import norbero.casedit.TestRunner;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class TarTest {
	/**
	 * Every terminal operation goes through this one native bridge, created with the instance.
	 */
	private TarTerm term;
	/**
	 * Field name to FieldDef, replaced as a whole by setResource and null until then.
	 */
	private Map fieldMap;
	/**
	 * Field name to the value to type, read only by inputField(String, boolean); the values are
	 * cast to String there.
	 */
	private Map dataMap;
	/**
	 * Prefix of screenshot file names; while it is unset the string concatenation gives names such
	 * as "null_login.jpg".
	 */
	private String caseName ;
	private static TarTest instance =null;

	/**
	 * The instance is created on the first call, and every later call returns the same object and
	 * therefore the same TarTerm.
	 */
	public static TarTest getInstance(){
		if(instance==null){
			instance = new TarTest();
		}
		return instance;
		
	}

	private TarTest () {
		caseName = null;
		this.term = new TarTerm();
	}
	public void setCaseName(String caseName){
		this.caseName=caseName;
		
	}
	private TarTest(String name) {	
		 caseName=name;
		this.term = new TarTerm();
	}
	public TarTerm getTarTerm() {
		return term;
	}

	/**
	 * Reads from the field's start column to column + length on its row, e.g. row 5, column 10,
	 * length 8 reads columns 10 to 18. It returns null when aborted, whereas getText returns "".
	 */
	public String getField(String name) throws Exception {
		if (TestRunner.getInstance().aborted) {
			return null;
		}
		
		FieldDef fd = (FieldDef)fieldMap.get(name);
		if (fd == null) {
			AppContext.getInstance().log("Field[" + name + "] not exist!\n");
			throw new Exception("Input Text Fialed");
		}
		
		return getText(fd.getRow(),fd.getColumn(),fd.getRow(),fd.getColumn() + fd.getLength());
	}
	
	public String getText(int row1, int col1 , int row2, int col2) throws Exception {
		if (TestRunner.getInstance().aborted) {
			return "";
		}
		
		return term.getText(row1, col1, row2, col2);
	}
	
	/**
	 * The native value packs the position as x * 100 + y, so 1234 gives x 12 and y 34; any
	 * negative value means there is no cursor.
	 */
	public Point getCursor() throws Exception {
		Point cursor = new Point();
		long cursorValue = term.getCursor();
		if(cursorValue<0){
			
			throw new Exception("No cursor found");
		}
		else{
		cursor.x = (int)cursorValue/100;
		cursor.y = (int)cursorValue%100;
		}
		return cursor;
	}
	
	public void checkCursor(int row1, int col1, int row2, int col2) throws Exception {
		if (TestRunner.getInstance().aborted) {
			return;
		}
		
		// Skipped when aborted; otherwise a cursor outside the given range is reported on stdout
		// and raised as an exception.
		if(!term.checkCursor(row1, col1, row2, col2)){		
			System.out.println("checkCursor error("+row1+","+col1+ ","+row2+","+col2);
			throw new Exception ("checkCursor error: "+ row1+ ","+col1+ "," +row2+","+col2);
		}
	}
	
	public boolean isInputEnabled() {
		return term.isInputEnabled();
	}
	
	/**
	 * Both an abort and a native failure return false rather than throwing, leaving the caller to
	 * decide whether that is an error.
	 */
	public boolean input(int row1, int col1, int row2, int col2, String data, boolean keyTrigger) throws Exception { 
		System.out.println("TarTest.input() start...");
		if (TestRunner.getInstance().aborted) {
			System.err.println("TarTerm.input() stopRunning == true");
			return false;
		}
		
		if (!term.input(row1, col1, row2, col2, data, keyTrigger)) {
			System.out.println("TarTerm.input() => false");
			return false;
		}
		
		return true;
	}
	
	public void pressKeys(String stringKey) throws Exception {
		System.out.println("pressKeys(" + stringKey + ")");		
		if (TestRunner.getInstance().aborted) {
			return;
		}
		
		// A false result from the native side means the keys were not sent, and it is raised as an
		// exception.
		if (!term.pressKeys(stringKey)) {
			throw new Exception("Input Text Fialed");
		}
	}
	
	public void checkTextEx(int row1, int col1 , int row2, int col2, String text) throws Exception {
		if (TestRunner.getInstance().aborted) {
			return;
		}
		
		// The text must appear inside the given rectangle; the exception message names the text
		// and the four bounds.
		if (!term.checkTextEx(row1, col1, row2, col2, text)) {
			throw new Exception("Text [" + text + " ] not in " + row1 + "," + col1 + "," + row2 + "," + col2);
		}
	}
	
	public void checkText(String text) throws Exception {
		if (TestRunner.getInstance().aborted) {
			return;
		}
		
		// Unlike checkTextEx, no range is given; the failure message refers to the whole screen.
		if (!term.checkText(text)) {
			throw new Exception("Text [" + text + "] dose not on Screen");
			
		}
	}
	
	public void setTimeOut(int time) throws Exception {
		// Runs even when the test is aborted, since there is no abort check here.
		if (!term.setTimeOut(time)) {
			AppContext.getInstance().log("setTimeOut failed!\n");
			throw new Exception("set Term Timeout" + time + " Failed");
		}
	}
	
	public void reset() {
		System.out.println("reset()");
		term.reset();
	}
	public void resetport(int port){
		term.resetport(port);
	}
	/**
	 * 使用指定的主机和端口重置终端
	 * @throws Exception
	 */
	public void resetTerm(String hostname, int port) throws Exception {
		// Exceptions from the native reset are printed and not rethrown, so the caller carries on
		// as if the reset worked.
		try {
			term.resetTerm(hostname, port);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 不给参数则使用默认的ip和端口
	 */
	public void resetTerm () throws Exception {
		term.resetTerm(null,-1);
	}

	public void inputField(String fieldName, String dataValue, boolean pressEnter) throws Exception {
		if (TestRunner.getInstance().aborted) {
			return;
		}
		//if don't need to input field, for example, the screen doesn't change
		//set the dataValue = [null], the input will not be executed.
		if (dataValue.equalsIgnoreCase("[null]")) {
			return;
		}
		
		FieldDef fd = (FieldDef)fieldMap.get(fieldName);
		if (fd == null) {
			AppContext.getInstance().log("Field[" + fieldName + "] not exist!\n");
			throw new Exception("Input Text Fialed");
		}
		// The end column is inclusive: column 20 with length 6 covers columns 20 to 25, one less
		// than the range getField reads.
		if (!input(fd.getRow(), fd.getColumn(), fd.getRow(), fd.getColumn() + fd.getLength() -1, dataValue, pressEnter)) {
			AppContext.getInstance().log("Field[" + fieldName + "] check point error!\n");
			throw new Exception("InputField[" + fieldName + "] check point error!");
		}
	}
	
	/**
	 * Works like the other inputField but takes its value from dataMap and has no "[null]" skip.
	 */
	public void inputField(String fieldName, boolean pressEnter) throws Exception {
		if (TestRunner.getInstance().aborted) {
			return;
		}
		
		System.out.println("inputField(" + fieldName + ", " + pressEnter + ") start...");
		FieldDef fd = (FieldDef)fieldMap.get(fieldName);
		if (fd == null) {
			AppContext.getInstance().log("Field[" + fieldName + "] not exist!\n");
			throw new Exception("Input Text Fialed");
		}
		System.out.println("\tdata:" + dataMap.get(fieldName));
		// A name missing from dataMap passes null as the data to the native input.
		if (!input(fd.getRow(), fd.getColumn(), fd.getRow(), fd.getColumn() + fd.getLength() - 1, (String)dataMap.get(fieldName), pressEnter)) {
			AppContext.getInstance().log("Field[" + fieldName + "] check point error!\n");
			throw new Exception("InputField[" + fieldName + "] check point error");
			
		}
		
	}
	
	
	public void captureScreen(String suffixName) throws Exception{
		if (TestRunner.getInstance().aborted) {
			return;
		}
		
		// Captures the whole default screen and writes it as a JPEG into the working directory,
		// named caseName_suffix.jpg.
		Robot robot = new Robot();  
		BufferedImage image = robot.createScreenCapture(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize()));  
		ImageIO.write(image, "jpg", new File(caseName + "_" + suffixName + ".jpg"));
	}
	
	
	/**
	 * @param fileName
	 * 读取字段定义文件, 以字段名称为键把所有页面上的字段定义存入fieldMap中．
	 */
	public void setResource(String fileName) throws Exception {
		SAXBuilder builder = new SAXBuilder();
		// External general and parameter entities are turned off, so the parser does not load
		// outside resources that the XML refers to.
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document doc = builder.build(new File(fileName));
		
		// LinkedHashMap keeps the document order; a name repeated on another screen overwrites the
		// earlier FieldDef but keeps its first position.
		Map screenMap = new LinkedHashMap();

		Element root = doc.getRootElement();
		// The root element name is compared ignoring case; any other root throws and leaves the
		// previous fieldMap in place.
		if(root.getName().equalsIgnoreCase("testcase")){
			List screenList = root.getChildren("screen");
			Iterator screen = screenList.iterator();
			while(screen.hasNext()){
				List fieldsList=((Element)screen.next()).getChildren("field");
				Iterator it = fieldsList.iterator();
				while(it.hasNext()) {
					//收集字段信息．
					FieldDef fd = new FieldDef();
					Element el = (Element)it.next();
					// A missing or non-numeric row, col or length attribute makes parseInt throw
					// NumberFormatException, ending the load before fieldMap is replaced.
					fd.setRow(Integer.parseInt(el.getAttributeValue("row")));
					fd.setColumn(Integer.parseInt(el.getAttributeValue("col")));
					fd.setLength(Integer.parseInt(el.getAttributeValue("length")));
					fd.setName(el.getAttributeValue("name"));
					screenMap.put(fd.getName(), fd);
				}		
			}
			// Assigned only after every screen parses, so a failed load never leaves a partial
			// map.
			this.fieldMap = screenMap;

		}
		else{
 			throw new Exception ("unknown file format");
		}	
	}
	
	public void setData(Map dataMap){
		// The caller's map is stored as given, so later changes to it are seen by inputField.
		this.dataMap = dataMap;
	}
	
		

}
