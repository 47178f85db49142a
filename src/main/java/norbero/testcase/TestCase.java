package norbero.testcase;

import norbero.ui.AppContext;
import norbero.ui.GlobalText;
import norbero.project.MessageBox;
import norbero.client.FieldDef;
import norbero.client.Grid;
import norbero.client.ConfigLoader;
import norbero.client.Screen;
import norbero.grid.Digester;
import norbero.grid.IdGenerator;
import norbero.util.xml.XmlLoader;
import norbero.util.uuid.UuidFactory;
import norbero.text.TextUtils;
import norbero.input.ScreenBuffer;
import norbero.casedit.CharBoard;
import norbero.l.b.a.VerifyZone;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Vector;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TestCase {

	private String title = ""; // 标题
	private static String LINE_SEPARATOR = "\r\n";
	public static final String TESTCASE_TAG = "testcase";
	private boolean loaded = true; // 标记是否已成功读取测试案例
	private String name = ""; // 案例流水号
	private String id = ""; // 案例代码
	private String directory = ""; // 测试案例的存储位置
	private byte reportMode = -1; // 报表模式
	private String note = ""; // 测试案例说明
	private String refer;
	private Vector screens = new Vector(); // 测试案例包括的屏幕
	private VerifyZone verifyZone = new VerifyZone(); // 该案例的校验区

	public TestCase(String dir,String name){
		directory = dir;
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	public void setDirectory(String dir){
		directory = dir;
	}

	//重命名测试案例
	public boolean setName(String new_name) {
		if (new_name == null)
			return false;
		new_name = new_name.trim();
		if (new_name.length() == 0)
			return false;
		name = new_name;
		return true;
	}

	public String getId(){
		return id;
	}

   public String getDirectory(){
	   return directory;
   }

	//直接从传递进来的TestCase copy其成员屏幕（复制用）
	public boolean copyFrom(TestCase tc) {
		screens = tc.screens;
		this.verifyZone = tc.verifyZone;
		reportMode = tc.reportMode;
		return true;
	}

	//从磁盘上删除该测试案例
	public void deleteFiles() {
		String filename = directory + "\\testcases\\" + name + ".xml";
		File f = new File(filename);
		if (f.exists())
			f.delete();
		filename = directory + "\\testcases\\" + name + ".xls";
		f = new File(filename);
		if (f.exists())
			f.delete();
		filename = directory + "\\testcases\\" + name + ".bsh";
		f = new File(filename);
		if (f.exists())
			f.delete();
		filename = directory + "\\testcases\\" + name + ".csv";
		f = new File(filename);
		if (f.exists())
			f.delete();
	}

	//清除所有的测试案例屏幕（清除其内部的屏幕区）
	public void clearScreens() {
		screens = new Vector();
	}

	//返回屏幕总数
	public int getScreenCount() {
		return screens.size();
	}

	//返回指定屏幕的名字
	public String getScreenName(int screenIndex) {
		if (screenIndex >= 0 && screenIndex < this.getScreenCount())
			return ((Screen) screens.get(screenIndex)).getName();
		return "";
	}

	//判断指定屏已有指定字段
	//此函数是在屏幕内进行判断
	public boolean hasCellAt(int screenIndex, int row, int col) {
		if (screenIndex < 0 || screenIndex >= this.getScreenCount())
			return false;
		return ((Screen) screens.get(screenIndex)).hasFieldAt(row, col);
	}

	//返回指定屏幕指定位置的字段
	public FieldDef getCell(String screen_name, int row, int col) {
		return getCell(indexOfScreen(screen_name), row, col);
	}

	//返回指定屏幕指定名字的字段
	public FieldDef getCell(String screen_name, String cell_name) {
		return getCell(indexOfScreen(screen_name), cell_name);
	}

	//返回指定屏幕指定位置的字段
	public FieldDef getCell(int screenIndex, int row, int col) {
		if (!this.hasCellAt(screenIndex, row, col))
			return null;
		return ((Screen) screens.get(screenIndex)).findFieldAt(row, col);
	}
	
	//返回指定屏幕指定位置的表格对象
    public Grid getGrid(int screenIndex, int row, int col) {
    	return ((Screen) screens.get(screenIndex)).findGridAt(row, col);
    }

    // 返回指定屏幕指定名字的字段
    public FieldDef getCell(int screenIndex, String cell_name) {
            if (screenIndex < 0 || screenIndex >= this.getScreenCount())
                    return null;
            return ((Screen) screens.get(screenIndex)).findFieldByName(cell_name);
    }

    //返回整个测试案例的字段数
    public int countCells() {
            int total = 0;
            for (int i = 0; i < screens.size(); i++) {
                    Screen s = this.getScreen(i);
                    if (s.getType() == 1) {
                            for (int j = 0; j < s.getItems().size(); j++)
                                    if (s.getItems().get(j) instanceof FieldDef)
                                            total++;

                    } else {
                            for (int j = 0; j < s.getItems().size(); j++) {
                                    Object obj = s.getItems().get(j);
                                    if (obj instanceof FieldDef)
                                            total++;
                                    else
                                            total += ((Grid) obj).getColumns().size();
                            }
                    }
            }
            return total;
    }

    //返回测试案例的脚本文件名（包括路径）
    public String getScriptPath() {
            return directory + "\\testcases\\" + name + ".bsh";
    }

	//载入测试案例（读取该案例的XML文档内容）
	public boolean load() {
		loaded = false; // 清除载入标记
		Document doc = XmlLoader.parse(getDirectory());
		if (doc == null)
			return false;
		Element top = doc.getDocumentElement();
		if (TESTCASE_TAG != top.getNodeName())
			return false;
		// 读取测试案例的流水号
		String attr = top.getAttribute("name");
		if (attr != null) {
			attr = attr.trim();
			if (attr.length() > 0)
				name = attr;
		}
		attr = top.getAttribute("id");
		if (attr != null) {
			id = attr.trim();
		}
		// 读取报表模式
		attr = top.getAttribute("reportmode");
		if (attr != null) {
			try {
				setReportMode(Byte.parseByte(attr));
			} catch (Exception e) {
			}
		}
		// 读取案例引用（如果存在）
		this.setRefer(top.getAttribute("refer"));
		if (refer!=null&&(refer.trim().length())!=0) {
			
				String savedName=this.getName();
				String savedRefer=this.refer;
				String savedDirectory=this.directory;
			int dotPos = refer.indexOf(".");
			if (dotPos == -1)
				return false;
			String folder = refer.substring(0, dotPos);
			String caseName = refer.substring(dotPos + 1, refer.length());
			
			
			this.directory=ConfigLoader.serverAddress+File.separator+folder+File.separator+"testcases"+File.separator+caseName+".xml";
			this.name=caseName;
			refer=null;
			boolean referLoaded=this.load();
			this.setRefer(savedRefer);
			this.setName(savedName);
			this.directory=savedDirectory;
			return referLoaded;
		}
		// 读取所有的屏幕
		NodeList nl = top.getElementsByTagName("screen");
		for (int i = 0; i < nl.getLength(); i++) {
			Screen s = new Screen();
			if (!s.load((Element) nl.item(i)))
				return false;
			screens.add(s);
		}
		// 读取验证区
		nl = top.getElementsByTagName("verifyzone");
		if (nl.getLength() > 0) {
			this.verifyZone = new VerifyZone();
			if (!this.verifyZone.parseXml((Element) (nl.item(0))))
				return false;
		}
		loaded = true;
		// 关联引用（如果存在）
		this.linkReferences();
		return loaded;
}
	
	public void setRefer(String refer) {
		this.refer=refer;
	}
	
	public String getRefer() {
		return refer;
	}
	
    private void linkReferences() {
        // 遍历所有的字段
        for (int screen_no = 0; screen_no < screens.size(); screen_no++) {
            Screen aScreen = this.getScreen(screen_no);
            for (int item_no = 0; item_no < aScreen.getItems().size(); item_no++) {
                Object item = aScreen.getItems().get(item_no);
                if (item instanceof FieldDef) {
                    FieldDef cell = (FieldDef) item;
                    if (cell.getReference().length()==0)
                    	continue; // 不是引用字段
                    int dotPos = cell.getReference().indexOf(".");
                    if (dotPos == -1)
                    	continue; // 引用信息错误
                    String reference = cell.getReference();
                    String refCellName = reference.substring(dotPos + 1, reference.length());
                    FieldDef refCell = getCell(reference.substring(0,dotPos),refCellName);
                    if ( refCell == null)
                    	cell.setReference(""); // 引用信息错误
                    else
                    	cell.setParent(refCell);
                }
            }
        }
    }	
	
	
	// 载入测试案例（读取该案例的XML文档内容）
	public boolean loadXml() {
		loaded = false; // 清除载入标记
		Document doc = XmlLoader.parse(directory + "\\" + name + ".xml");
		if (doc == null)
			return false;
		Element top = doc.getDocumentElement();
		if (TESTCASE_TAG != top.getNodeName())
			return false;
		// 读取测试案例的流水号
		String attr = top.getAttribute("name");
		if (attr != null) {
			attr = attr.trim();
			if (attr.length() > 0)
				name = attr;
		}
		// 读取报表模式
		attr = top.getAttribute("reportmode");
		if (attr != null) {
			try {
				setReportMode(Byte.parseByte(attr));
			} catch (Exception e) {
			}
		}
		// 读取所有的屏幕
		NodeList nl = top.getElementsByTagName("screen");
		for (int i = 0; i < nl.getLength(); i++) {
			Screen s = new Screen();
			if (!s.load((Element) nl.item(i)))
				return false;
			screens.add(s);
		}
		// 读取验证区
		nl = top.getElementsByTagName("verifyzone");
		if (nl.getLength() > 0) {
			this.verifyZone = new VerifyZone();
			if (!this.verifyZone.parseXml((Element) (nl.item(0))))
				return false;
		}
		loaded = true;
		return loaded;
	}

	//在指定的位置插入一个屏幕
	public boolean insertScreen(int screenIndex, Screen aScreen) {
		if (screens == null)
			screens = new Vector();
		if (!(screenIndex >= 0 && screenIndex <= this.getScreenCount()))
			return false;
		if (!this.isUniqueName(aScreen.getName())) {
			aScreen.setName(this.newScreenName());
		}
		screens.add(screenIndex, aScreen);
		return true;
	}

	// 添加一个屏幕（当前仅从屏幕缓冲区）
	// 与最后一屏内容相同时不添加，返回false
	public boolean addScreen(ScreenBuffer buf, int Length, int Position) {
		if (screens == null)
			screens = new Vector();

		if ((this.getScreenCount() > 0) && buf.equals(((Screen) screens.get(this.getScreenCount()-1)).getBuffer()))
		    return false;
		
		Screen aScreen = new Screen();
		aScreen.setName(this.newScreenName());
		if (aScreen.loadFromSource(buf)) {
			screens.add(aScreen);
		}
		return true;
	}

	// 添加一个屏幕
	public boolean addScreen(Screen s) {
		screens.add(s);
		return true;
	}

	//从指定的屏幕缓冲区中的指定区域中识别出所有的字段
	public void scanCells(Screen aScreen, ScreenBuffer aScreenBuffer,
			int row1, int col1, int row2, int col2) {
		int firstline, lastline, left, right;
		// 确定要分析的报文范围
		// 以当前位置为基准，查找上下左右的边界线以确定分析区域
		// 查找起始行
		for (firstline = row1; firstline >= 0; firstline--) {
			if (aScreenBuffer.isHighAttrSet(firstline, col1)
					&& (aScreenBuffer.getChar(firstline, col1) == (byte) 'q' ||
							 aScreenBuffer.getChar(firstline, col1) == (byte) 'l' ||
							 aScreenBuffer.getChar(firstline, col1) == (byte) 'k'))
				break; // 边界线
		}
		// 找到（或翻到起始位置）firstline
		for (lastline = row1; lastline <= 23; lastline++) {
			if (aScreenBuffer.isHighAttrSet(lastline, col1)
					&& (aScreenBuffer.getChar(lastline, col1) == (byte) 'q' ||
							 aScreenBuffer.getChar(lastline, col1) == (byte) 'm' ||
							 aScreenBuffer.getChar(lastline, col1) == (byte) 'j'))
				break; // 边界线
		}
		// 找到（或翻到终止位置）lastline
		for (left = col1; left >= 0; left--) {
			if (aScreenBuffer.isHighAttrSet(firstline, left)
					&& aScreenBuffer.getChar(firstline, left) == (byte) 'l')
				break; // 边界线
		}
		// 找到（或翻到起始位置）left
		for (right = col1; right <= 79; right++) {
			if (aScreenBuffer.isHighAttrSet(firstline, right)
					&& aScreenBuffer.getChar(firstline, right) == (byte) 'k')
				break; // 边界线
		}
		// 找到（或翻到终止位置）right
		if (left < 0 && right > 79) {
			// 左右边界都没找到，取全屏
			firstline = 0;
			lastline = 23;
			left = 0;
			right = 79;
		}
		if (firstline < 0 || lastline > 23 || left < 0 || right > 79) {
			// 界线没找到，区域不明
			firstline = 0;
			lastline = 23;
			left = 0;
			right = 79;
		}
		// 轮询各行，从左到右找到所有的黄色字段，字段名在左。（不考虑跨多行字段）
		int recordnum = 0;
		int r = right;
		int my_col1, my_col2;
		for (int row = firstline; row < row2; row++) {
			for (int col = left; col <= right; col++) {
				// 寻找黄色字段
				while (col <= right && !aScreenBuffer.isUnderline(row, col))
					col++;
				if (col > right)
					continue; // 没找到黄色字段
				// 找到第一个黄色字段
				my_col1 = col; // 记录当前黄色字段开始
				while (col <= right && aScreenBuffer.isUnderline(row, col))
					col++; // 循环找到非黄色字符
				col--; // 记录黄色字段结束
				my_col2 = col;
				// 至此找到黄色区域（my_col1-my_col2）
				// 定义字段，字段标题取黄色字段前面的文字
				FieldDef aDef = new FieldDef();
				aDef.setName(readText(aScreenBuffer, row, my_col1 - 1));// 设置字段的标题
				aDef.setPosition(row, my_col1);// 设置字段的位置坐标
				aDef.setLength(my_col2 - my_col1 + 1); // 设置字段的长度
				aDef.setDefaultValue(aScreenBuffer.readGb2312(row, my_col1, my_col2
						- my_col1 + 1));// 设置字段内容
				aScreen.addField(aDef);
			}
		}
		// 寻找最后一行中的字段
		int col;
		for (col = left; col >= 0 && col <= col2 && !aScreenBuffer.isUnderline(row2, col)
				&& !aScreenBuffer.isInverse(row2, col); col++)
			;
		int start = col;
		while (col <= col2 && aScreenBuffer.isUnderline(row2, col)
				&& !aScreenBuffer.isInverse(row2, col))
			col++;
		if (col < col2 && !aScreenBuffer.isInverse(row2, col)) {
			FieldDef aDef = new FieldDef();
			aDef.setName(readText(aScreenBuffer, row2, start - 1));
			aDef.setPosition(row2, start);
			aDef.setLength(col - start + 1);
			aDef.setDefaultValue(aScreenBuffer.readGb2312(row2, start, col
					- start + 1));
			aScreen.addField(aDef);
		}
		FieldDef aDef = new FieldDef();
		if ((col2 - 1) >= 0) // 找到值所在字段的名字
			aDef.setName(readText(aScreenBuffer, row2, start));
		else
			aDef.setName("");
		aDef.setPosition(row2, start);
		int length = 1;
		while (aScreenBuffer.isInverse(row2, start + length))
			length++;
		aDef.setLength(length);
		aDef.setDefaultValue(aScreenBuffer.readGb2312(row2, start + 1, length));
		aScreen.addField(aDef);
	}

	//从指定的位置读取一段文字（可能是字段的名字）
	public static String readText(ScreenBuffer aScreenBuffer, int row, int col) {
		// 找到col前不是空和冒号的第一个字符（不能越界）
		col--;
		while (col >= 0
				&& (aScreenBuffer.isSpace(row, col) || aScreenBuffer.isColon(
						row, col)))
			col--;
		if (col < 0)
			return null;
		// 从col按此向前追溯
		if (!aScreenBuffer.isIdentifierChar(row, col)) {
			// 当前字符不是标识符文字
			return null;
		}
		// 找到标识符的前一个空格，或者前面8个字符以内（不能越界）
		int temp = col - 1;
		boolean sp = false;
		while (temp >= 0
				&& ((sp == true && (col - temp < 8)) || (sp == false))) {
			if (!aScreenBuffer.isIdentifierChar(row, temp)) {
				if (!aScreenBuffer.isSpace(row, temp))
					break;
				else
					sp = true;
			}
			temp--;
		}
		if (temp < 0)
			temp = 0;
		// 得到文字
		if (temp < col) {
			byte[] buf = new byte[col - temp + 1];
			int j = 0;
			for (int i = 0; i < col - temp + 1; i++) {
				if (aScreenBuffer.isIdentifierChar(row, temp + i))
					buf[j++] = aScreenBuffer.getChar(row, temp + i);
			}
			try {
				// 此结果可能为文字，也可能是自定格式（如F1）
				return new String(buf, 0, j, "GB2312");
			} catch (Exception ex) {
				return null;
			}
		}
		return null;
	}

	// 删除无用的屏幕
	public boolean removeScreen(int index) {
		if (screens == null)
			return false;
		if (!(index >= 0 && index < this.getScreenCount()))
			return false;
		screens.remove(index);
		return true;
	}

	// 重命名指定的屏幕（新名字须合法且不重复）
	public boolean renameScreen(int screenIndex, String new_name) {
		Screen aScreen = getScreen(screenIndex);
		if (aScreen == null)
			return false;
		if (!isUniqueName(new_name))
			return false;
		return aScreen.setName(new_name);
	}

	// 返回指定屏幕对象
	public Screen getScreen(int index) {
		if (!(index >= 0 && index < this.getScreenCount()))
			return null;
		return (Screen) screens.get(index);
	}

	// 返回指定屏幕的数据区（用屏幕对象实现）
	public CharBoard getScreenRegion(int screenIndex) {
		Screen aScreen = getScreen(screenIndex);
		if (aScreen == null)
			return null;
		return aScreen.getBuffer();
	}

	// 返回指定屏幕的所有字段（用屏幕对象实现）
	public Vector getScreenCells(int screenIndex) {
		Screen aScreen = getScreen(screenIndex);
		if (aScreen == null)
			return null;
		return aScreen.getItems();
	}

	//在指定屏幕中加一个字段
	public int addCell(int screenIndex, FieldDef aCell) {
		Screen aScreen = getScreen(screenIndex);
		if (aScreen == null)
			return -1;
		int index = aScreen.addField(aCell);
		//将其加入到屏幕中去
		return index;
	}
	
	//在指定屏幕中加一个Grid
	public int addGridAt(int screenIndex, Grid grid) {
		Screen aScreen = getScreen(screenIndex);
		if (aScreen == null)
			return -1;
		int index = aScreen.addGrid(grid);
		//将其加入到屏幕中去
		insertGridColumn(aScreen, grid, index);
		return index;
	}	

	/**
	  从指定的屏幕中删除指定字段对象
	  */
	public boolean removeCell(int screenIndex, FieldDef aCell) {
		Screen aScreen = getScreen(screenIndex);
		if (aScreen == null)
			return false;
		return aScreen.removeField(aCell);
	}

	// 从指定屏幕中删除一个表格对象，并删除Excel中对应的列
	public boolean removeGrid(int screenIndex, Grid aGrid) {
		Screen aScreen = getScreen(screenIndex);
		if (aScreen == null)
			return false;
		for( int i=0;i<aGrid.getColumns().size();i++){
		FieldDef ht=(FieldDef)aGrid.getColumns().get(i);
		//删除Excel中的那一列
		
		removeColumn(aScreen.getName()+"."+"grid."+ht.getName());
		
		}
		return aScreen.removeGrid(aGrid);
	}

	//设置指定区域内的内容为指定字段（理解为测试案例编辑中的区域块选取功能）
	public void markRegion(int screenIndex, int row1, int col1, int row2,
			int col2, boolean isForScript) {
		Screen aScreen = getScreen(screenIndex);
		if (aScreen == null)
			return;
		aScreen.markRegion(row1, col1, row2, col2, isForScript);
	}

	//清除指定区域内的块选取标记
    public void unmarkRegion(int screenIndex, int row1, int col1,
                             int row2, int col2, boolean isForScript) {
        Screen aScreen = getScreen(screenIndex);
        if (aScreen == null)
            return;
        aScreen.unmarkRegion(row1, col1, row2, col2, isForScript);
    }
    
	
	// 保存测试案例
    public boolean save() {
            if (!loaded)
                    return false;

            String fileName = directory;
            File f = new File(fileName);
            PrintWriter pw;
            try {
                    pw = new PrintWriter(new FileWriter(f));
                    pw.print("<?xml version=\"1.0\" encoding=\"GB2312\"?>"
                                    + LINE_SEPARATOR);
                    pw.print("<!--ACMESOFT NORBERO Test Case-->" + LINE_SEPARATOR);
                    pw.print("<!--Version 1.0-->" + LINE_SEPARATOR);
                    pw.print("<!--CAUTION: DO NOT EDIT THIS FILE BY MANUAL OR YOU WILL LOSE DATA.-->"
                                    + LINE_SEPARATOR);
                    pw.print("<!--注意：不要手工修改该文件，否则可能造成数据丢失-->" + LINE_SEPARATOR);
                    pw.print("<testcase");
                    pw.print(" name=\"" + TextUtils.escapeHtml(name) + "\"");
                    // 案例代码无效时重新生成
                    if (id == null || id.length() != 52){
                    	Digester d = new Digester();
                    	id = UuidFactory.newUuid(1);
                    	id += d.digest(id).substring(0, 16);
                    }
                    pw.print(" id=\"" + id + "\"");
                    pw.print(" reportmode=\"" + reportMode + "\"");
                    if(refer!=null&&refer.trim().length()!=0)
                    pw.print(" refer=\"" + refer + "\"");
                    pw.print(">" + LINE_SEPARATOR);

                    // 保存所有的屏幕
                    for (int i = 0; i < screens.size(); i++) {
                            pw.print(((Screen) screens.get(i)).toXml(i));
                    }
                    // 保存验证区
                    if (verifyZone != null)
                            pw.print(verifyZone.toXml());

                    pw.print("</testcase>" + LINE_SEPARATOR);
                    pw.close();
            } catch (Exception e) {
            	MessageBox.showMessage(AppContext.getInstance(),"xml正在被打开，不允许写！");
                    e.printStackTrace();
                    return false;
            }
            return true;
    }

	// 返回该案例的验证区对象
	public VerifyZone getVerifyZone() {
		return verifyZone;
	}

	// 设置案例的报表方式
	public void setReportMode(byte mode) {
		reportMode = mode;
	}
	
    public byte getReportMode() {
            return reportMode;
    }

	// 寻找指定名字屏幕的序号
	public int indexOfScreen(String screen_name) {
		if (screen_name == null || screen_name.length() == 0)
			return -1;
		for (int i = 0; i < screens.size(); i++)
			if (screen_name
					.equalsIgnoreCase(((Screen) screens.get(i)).getName()))
				return i;
		return -1;
	}

	// 初始化一个新名字（屏幕名）
	private String newScreenName() {
		IdGenerator idGen = new IdGenerator("屏幕", 1);
		String id = idGen.next();
		while (!this.isUniqueName(id)) {
			id = idGen.next();
		}
		return id;
	}

	// 检测其他屏幕是否有重复名称
	private boolean isUniqueName(String aName) {
		if (!IdGenerator.isValidName(aName))
			return false;
		for (int i = 0; i < screens.size(); i++) {
			if (aName
					.equalsIgnoreCase(((Screen) screens.get(i)).getName()))
				return false;
		}
		return true;
	}
	
	// 读取本案例中全部字段名（为了区分引用字段）
	public boolean loadCellNames() {
		final int MAX_CELL_COUNT = 50;
		Screen aScreen;
		String[] cell_names = new String[MAX_CELL_COUNT];
		// 每个屏幕
		int screen_no = 0;
		int cell_no;
		int cell_count;
		Object obj;
		Vector items;
		GlobalText.clearText();
		for (screen_no = 0; screen_no < screens.size(); screen_no++) {
			aScreen = (Screen) screens.get(screen_no);
			cell_count = aScreen.getFieldCount();
			items = aScreen.getItems();
			// 每个字段
			cell_no = 0;
			for (int j = 0; j < MAX_CELL_COUNT; j++) // 清缓冲
				cell_names[j] = null;
			for (int item_no = 0; item_no < cell_count; item_no++) {
				obj = items.get(item_no);
				if (obj instanceof FieldDef) {
					FieldDef cell = (FieldDef) obj;
					cell_names[cell_no++] = cell.getName();
				} else //表格对象
					if (obj instanceof Grid) {
						Grid grid = (Grid) items.get(item_no);
						for (int i = 0; i < grid.getColumns().size(); i++) {
							FieldDef ht = (FieldDef) grid.getColumns().get(i);
							cell_names[cell_no++] = ht.getName();
						}
					}
			}
		}
		
		return false;
	}
	
	public void exportExcel(){
		String[] cellNames =new String[500];
		String[] cellValues=new String[500];
		String[] cellNames2=new String[100];
		String[] cellValues2=new String[100];
		int i=collectCellNames(cellNames,cellValues);
		int j=collectFixedNames(cellNames2,cellValues2);
		if(sheet==null){
			workbook = new HSSFWorkbook();
			sheet = workbook.createSheet("testcase");
		}
		
		HSSFRow row;
		HSSFRow row2;
        HSSFCell cell;
		 
        // 第一行为标题，第二行为默认值
        row = sheet.createRow(0); 
		row2 = sheet.createRow(1);
		cell = row.createCell((short) 0);
		cell.setEncoding(HSSFCell.ENCODING_UTF_16);
		cell.setCellValue("测试案例标识");
		row2.createCell((short)0).setCellValue("default_value");
		cell = row.createCell((short) 1);
		cell.setEncoding(HSSFCell.ENCODING_UTF_16);
		cell.setCellValue("案例行号");
		cell =row2.createCell((short)1);
		cell.setCellType(HSSFCell.CELL_TYPE_STRING);
		cell.setCellValue("1");
		
		int k;
		for(k=0;k<i;k++){
			cell=row.createCell((short)(k+2));
			cell.setCellType(HSSFCell.CELL_TYPE_STRING);
			cell.setEncoding(HSSFCell.ENCODING_UTF_16);
			cell.setCellValue(cellNames[k]);
			HSSFCell cell2=row2.createCell((short)(2+k));
			cell2.setCellType(HSSFCell.CELL_TYPE_STRING);
			cell2.setEncoding(HSSFCell.ENCODING_UTF_16);
			cell2.setCellValue(cellValues[k]);
		}
		HSSFCellStyle style = workbook.createCellStyle();
		HSSFFont font = workbook.createFont();
        font.setColor( HSSFFont.COLOR_RED );
        style.setFont(font);
		for(;k<i+j;k++){
			cell=row.createCell((short)(k+2));
			cell.setCellType(HSSFCell.CELL_TYPE_STRING);
				cell.setEncoding(HSSFCell.ENCODING_UTF_16);
				cell.setCellValue(cellNames2[k-i]);
				cell.setCellStyle(style);
				HSSFCell cell2=row2.createCell((short)(2+k));
				cell2.setCellType(HSSFCell.CELL_TYPE_STRING);
				cell2.setEncoding(HSSFCell.ENCODING_UTF_16);
				cell2.setCellValue(cellValues2[k-i]);
				cell2.setCellStyle(style);
		}
		
	}
	
	private int collectCellNames(String[] cellNames,String[] cellValues ) {
		Screen aScreen;
		String screen_name;
		int item_count;
		int screen_no;
		int i=0;
		for (screen_no = 0; screen_no < screens.size(); screen_no++) {
			aScreen = (Screen) screens.get(screen_no);
			if (aScreen.getType() != 0)
				continue;
			screen_name = aScreen.getName();
			item_count = aScreen.getFieldCount();
			Vector items = aScreen.getItems();
			for (int item_no = 0; item_no < item_count; item_no++) {
				
				Object obj =  items.get(item_no);
				if (obj instanceof FieldDef) {
					FieldDef f = (FieldDef) items
					.get(item_no);
					cellNames[i]=screen_name+"."+f.getName();
					cellValues[i++]=f.getDefaultValue();
				}
				else if(obj instanceof Grid) {
					Grid grid=(Grid)items.get(item_no);
					for(int k=0;k<grid.getColumns().size();k++){
						FieldDef ht=(FieldDef)grid.getColumns().get(k);
						cellNames[i]=screen_name+"."+"grid."+ht.getName();
						cellValues[i++]=ht.getDefaultValue();
					}
				}
				
			}
		}
		return i;
	}
	
	private int collectFixedNames(String[] cellNames,String[] cellValues) {
		Screen aScreen;
		String screen_name;
		int item_count;
		int screen_no;
		int i=0;
		for (screen_no = 0; screen_no < screens.size(); screen_no++) {
			aScreen = (Screen) screens.get(screen_no);
			if (aScreen.getType() != 1)
				continue;
			screen_name = aScreen.getName();
			item_count = aScreen.getFieldCount();
			Vector items = aScreen.getItems();
			for (int item_no = 0; item_no < item_count; item_no++) {
				
				Object obj =  items.get(item_no);
				if (obj instanceof FieldDef) {
					FieldDef f = (FieldDef) items
					.get(item_no);
					cellNames[i]=screen_name+"."+f.getName();
					cellValues[i++]=f.getDefaultValue();
				}
				else if(obj instanceof Grid) {
				}
				
			}
		}
		return i;
		
	}
	
	
	private HSSFWorkbook workbook;

	private HSSFSheet sheet;
	
	//表格的行数
	private int rowCount=0;
	
	//表格的列数
	private int columnCount=0;
	
	private void insertColumn(Screen aScreen, FieldDef aField, int aIndex){
		// 统计该屏幕之前所有屏幕的字段数
		short offset=0;
		for(int i=0;i<screens.size();i++){
			Screen s=(Screen)screens.get(i);
			if(aScreen.equals(s)){
				
				break;
			}else{
				for(int k=0;k<s.getFieldCount();k++){
					if(s.getItems().get(k) instanceof FieldDef)
						offset++;
					else{
						offset+=((Grid)(s.getItems().get(k))).getColumns().size();
					}
				}
			}
		}
		
		
		int newIndex=aIndex+offset;
		// 前两列为标识列和行号列
		newIndex=newIndex+2;
			
		HSSFRow row=sheet.getRow(0);
		HSSFRow row2=sheet.getRow(1);
		HSSFRow sheetRow;
		HSSFCell cell;
		// 插入位置之后的单元格右移一列
		for(int i=0;i<rowCount;i++){
			sheetRow=sheet.getRow(i);
			for(short j=(short)(columnCount-1);j>=newIndex;j--){
				cell=sheetRow.getCell(j);
				if(cell!=null)
				cell.setCellNum((short)(j+1));
			}
		}
		
		cell=row.createCell((short)newIndex);
		cell.setEncoding(HSSFCell.ENCODING_UTF_16);
		cell.setCellType(HSSFCell.CELL_TYPE_STRING);
		cell.setCellValue(aScreen.getName()+"."+aField.getName());
		
		HSSFCell cell2=row2.createCell((short)newIndex);
		cell2.setEncoding(HSSFCell.ENCODING_UTF_16);
		cell2.setCellType(HSSFCell.CELL_TYPE_STRING);
		cell2.setCellValue(aField.getDefaultValue());
		
		for(int i=2;i<rowCount;i++){
			HSSFRow dataRow=sheet.getRow(i);
			HSSFCell dataCell=dataRow.createCell((short)newIndex);
	            dataCell.setCellType(HSSFCell.CELL_TYPE_STRING);
	        	dataCell.setCellValue("");
		}
		columnCount++;
	}
	
	// 计算表格在Excel中的列位置
	public void insertGridColumn(Screen aScreen,Grid aGrid,int aIndex){
		short offset=0;
		for(int i=0;i<screens.size();i++){
			Screen s=(Screen)screens.get(i);
			if(aScreen.equals(s)){
				break;
			}else{
				for(int k=0;k<s.getFieldCount();k++){
					if(s.getItems().get(k) instanceof FieldDef)
						offset++;
					else{
						offset+=((Grid)(s.getItems().get(k))).getColumns().size();
					}
				}
			}
		}
		
		
		int newIndex=aIndex+offset;
		newIndex=newIndex+2;
	}
	
	public void removeColumn(String aFieldName){
		HSSFRow row=sheet.getRow(0);
		HSSFCell cell;
		short i=2;
		HSSFCell cell2;
		while(true){
			cell=row.getCell(i);
			if(cell==null){
				return;
			}
				if(cell.getStringCellValue().compareTo(aFieldName)==0)
					break;
			i++;
		}
		short j=i;
		 
		if(cell==null) return;
		else{ 
			// 将该列之后的单元格左移一列，并删除最后一列
			for(int k=0;k<rowCount;k++){
			row=sheet.getRow(k);
			for(short l=(short)(j+1);l<=columnCount-1;l++){
				cell2=row.getCell((short)(l-1));
				if(cell2==null){
					cell2=row.createCell((short)(l-1));
					
				}
				if(row.getCell(l)==null){
					cell2.setCellValue("");
				}else{
						cell2.setCellValue(row.getCell(l).getStringCellValue());
				}
			}
			cell=row.getCell((short)(columnCount-1));
			if(cell!=null)
			row.removeCell(cell);
			}
			
			columnCount--;
		}
	}
}
