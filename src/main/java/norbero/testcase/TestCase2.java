package norbero.testcase;

import norbero.client.ConfigLoader;
import norbero.client.ExpressionTemplate;
import norbero.client.FieldDef;
import norbero.client.Grid;
import norbero.client.Screen;
import norbero.client.SwitchDef;
import norbero.casedit.CharBoard;
import norbero.casedit.ScreenController;
import norbero.grid.Digester;
import norbero.grid.IdGenerator;
import norbero.util.xml.XmlLoader;
import norbero.util.uuid.UuidFactory;
import norbero.text.TextUtils;
import norbero.m.worker.ConfirmStep;
import norbero.m.worker.FlowNode;
import norbero.input.ScreenBuffer;
import norbero.terminal.DialogRegistry;
import norbero.terminal.ScreenMatcher;
import norbero.terminal.ScreenRegion;
import norbero.l.b.a.VerifyZone;
import norbero.ui.AppContext;
import norbero.ui.GlobalText;
import norbero.ui.ScriptArea;
import norbero.project.MessageBox;

import java.awt.event.KeyEvent;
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

public class TestCase2
{
  private String comment = "";

  private static String lineSeparator = "\r\n";
  public static final String TESTCASE_TAG = "testcase";
  private boolean editable = true;
  private String name = "";
  private String id = "";
  private String directory = "";
  private byte reportMode = -1;
  private String caption = "";
  private String refer; // 引用案例的标识。格式为服务器端文件夹相对路径.案例名称
  private Vector screens = new Vector();
  private VerifyZone verifyZone = new VerifyZone();
  private HSSFWorkbook workbook;
  private HSSFSheet sheet;
  private int rowCount = 0;
  private int columnCount = 0;

  public TestCase2(String directory, String name)
  {
    this.directory = directory;
    this.name = name;
  }

  public String getName() {
    return this.name;
  }

  public boolean setName(String name)
  {
	  if(name == null){
		  return false;
	  }else if(name.trim().length() == 0){
		  return false;
	  }else{
	      this.name = name.trim();
	      return true;
	  }
  }

  public String getId()
  {
    return this.id;
  }

  public String getDirectory() {
    return this.directory;
  }

  public boolean copyFrom(TestCase2 src) {
    this.screens = src.screens;
    this.verifyZone = src.verifyZone;
    this.reportMode = src.reportMode;

    return true;
  }

  public void deleteFiles()
  {
    String pathname = this.directory + File.separator + "testcases" + File.separator + this.name + ".xml";
    File oldFile = new File(pathname);
    if (oldFile.exists())
      oldFile.delete();

    pathname = this.directory + File.separator + "testcases" + File.separator + this.name + ".xls";
    oldFile = new File(pathname);
    if (oldFile.exists())
      oldFile.delete();

    pathname = this.directory + File.separator + "testcases" + File.separator + this.name + ".bsh";
    oldFile = new File(pathname);
    if (oldFile.exists())
      oldFile.delete();

    pathname = this.directory + File.separator + "testcases" + File.separator + this.name + ".csv";
    oldFile = new File(pathname);
    if (oldFile.exists())
      oldFile.delete();
  }

  public void clearScreens() {
    this.screens = new Vector();
  }

  public int getScreenCount() {
    return this.screens.size();
  }

  public String getScreenName(int index) {
    if ((index < 0) || (index >= getScreenCount())) {
      return "";
    }
    return ((Screen)this.screens.get(index)).getName();
  }

  public boolean containsPoint(int index, int x, int y)
  {
    if ((index < 0) || (index >= getScreenCount())) {
      return false;
    }
    return ((Screen)this.screens.get(index)).hasFieldAt(x, y);
  }

  public FieldDef findCellByRef(String screenName, String refName)
  {
    return getCellByName(indexOfScreen(screenName), refName);
  }

  public FieldDef findCell(String screenName, int row, int col)
  {
    return getCellAt(indexOfScreen(screenName), row, col);
  }

  public FieldDef getCellAt(int screenIndex, int row, int col) {
    if (!containsPoint(screenIndex, row, col)) {
      return null;
    }
    return ((Screen)this.screens.get(screenIndex)).findFieldAt(row, col);
  }

  public Grid getGrid(int screenIndex, int row, int col){
    return ((Screen)this.screens.get(screenIndex)).findGridAt(row, col);
  }

  public FieldDef getCellByName(int screenIndex, String name) {
    if ((screenIndex < 0) || (screenIndex >= getScreenCount())) {
      return null;
    }
    return ((Screen)this.screens.get(screenIndex)).findFieldByName(name);
  }

  public int countCells()
  {
    int scount = 0;
    for (int i = 0; i < this.screens.size(); i++)
    {
      Screen scr = getScreen(i);
      if (scr.getType() == 1)
      {
        for (int j = 0; j < scr.getItems().size(); j++) {
          if ((scr.getItems().get(j) instanceof FieldDef))
            scount++;
        }
      }
      else
      {
        for (int j = 0; j < scr.getItems().size(); j++) {
          Object item = scr.getItems().get(j);
          if ((item instanceof FieldDef))
            scount++;
          else
            scount += ((Grid)item).getColumns().size();
        }
      }
    }
    return scount;
  }

  public String getScriptPath()
  {
    return this.directory + File.separator + "testcases" + File.separator + this.name + ".bsh";
  }

  public boolean load() {
    this.editable = false;
    Document doc = XmlLoader.parse(this.directory + File.separator + "testcases" + File.separator + this.name + ".xml");
    if (doc == null) {
      return false;
    }

    Element root = doc.getDocumentElement();
    if (TESTCASE_TAG != root.getNodeName()) {
      return false;
    }

    String v = root.getAttribute("name");
    if (v != null) {
      v = v.trim();
      if (v.length() > 0) {
        this.name = v;
      }
    }

    v = root.getAttribute("id");
    if (v != null) {
      this.id = v.trim();
    }

    v = root.getAttribute("reportmode");
    if (v != null) {
      try
      {
        setReportMode(Byte.parseByte(v));
      }
      catch (Exception e)
      {
      }
    }

    this.setRefer(root.getAttribute("refer"));

    if ((this.refer != null) && (this.refer.trim().length() != 0)) {
      String savedName = this.getName();
      String savedRefer = this.refer;
      String savedDirectory = this.directory;

      int sepIndex = this.refer.indexOf(".");
      if (sepIndex == -1) {
        return false;
      }

      String folder = this.refer.substring(0, sepIndex);
      String caseName = this.refer.substring(sepIndex + 1, this.refer.length());

      this.directory = (ConfigLoader.serverAddress + File.separator + folder + File.separator);
      this.name = caseName;
      this.refer = null;
      boolean referLoaded = this.load();

      this.setRefer(savedRefer);
      this.setName(savedName);
      this.directory = savedDirectory;

      return referLoaded;
    }

    NodeList elements = root.getElementsByTagName("screen");
    for (int i = 0; i < elements.getLength(); i++) {
      Screen scr = new Screen();
      if (!scr.load((Element)elements.item(i))) {
        return false;
      }
      this.screens.add(scr);
    }

    elements = root.getElementsByTagName("verifyzone");
    if (elements.getLength() > 0) {
      this.verifyZone = new VerifyZone();
      if (!this.verifyZone.parseXml((Element)elements.item(0))) {
        return false;
      }
    }

    this.editable = true;

    resolveReferences();
    openExcel();

    return this.editable;
  }

  public void setRefer(String refer) {
    this.refer = refer;
  }

  public String getRefer() {
    return this.refer;
  }

  private void resolveReferences()
  {
    for (int i = 0; i < this.screens.size(); i++) {
      Screen scr = getScreen(i);
      for (int j = 0; j < scr.getItems().size(); j++) {
        Object item = scr.getItems().get(j);
        if ((item instanceof FieldDef)) {
          FieldDef fld = (FieldDef)item;
          if (fld.getReference().length() == 0) {
            continue;
          }

          int sepIndex = fld.getReference().indexOf(".");
          if (sepIndex == -1) {
            continue;
          }

          String refCellName = fld.getReference().substring(sepIndex + 1, fld.getReference().length());
          FieldDef refCell = findCellByRef(fld.getReference().substring(0, sepIndex), refCellName);
          if (refCell == null)
            fld.setReference("");
          else
            fld.setParent(refCell);
        }
      }
    }
  }

  public boolean loadXml()
  {
    this.editable = false;
    Document doc = XmlLoader.parse(this.directory + "\\" + this.name + ".xml");
    if (doc == null) {
      return false;
    }

    Element root = doc.getDocumentElement();
    if (TESTCASE_TAG != root.getNodeName()) {
      return false;
    }

    String v = root.getAttribute("name");
    if (v != null) {
      v = v.trim();
      if (v.length() > 0) {
        this.name = v;
      }
    }

    v = root.getAttribute("reportmode");
    if (v != null) {
      try
      {
        setReportMode(Byte.parseByte(v));
      }
      catch (Exception e)
      {
      }

    }

    NodeList elements = root.getElementsByTagName("screen");
    for (int i = 0; i < elements.getLength(); i++) {
      Screen scr = new Screen();
      if (!scr.load((Element)elements.item(i))) {
        return false;
      }
      this.screens.add(scr);
    }

    elements = root.getElementsByTagName("verifyzone");
    if (elements.getLength() > 0) {
      this.verifyZone = new VerifyZone();
      if (!this.verifyZone.parseXml((Element)elements.item(0))) {
        return false;
      }
    }

    this.editable = true;

    return this.editable;
  }

  public boolean insertScreen(int index, Screen screen) {
    if (this.screens == null)
      this.screens = new Vector();
    if ((index < 0) || (index > getScreenCount()))
    {
      return false;
    }
    if (!isValidScreenName(screen.getName()))
      screen.setName(newScreenName());
    this.screens.add(index, screen);
    return true;
  }

  public boolean addScreen(ScreenBuffer screenData, int startX, int startY) {
    if (this.screens == null)
      this.screens = new Vector();
    if (getScreenCount() > 0) {
      CharBoard lastData = ((Screen)this.screens.get(getScreenCount() - 1)).getBuffer();
      if (screenData.equals(lastData)) {
        return false;
      }
    }

    Screen screen = new Screen();
    screen.setName(newScreenName());

    ScreenRegion region = new ScreenRegion();
    region = ScreenRegion.findFirst(screenData, 0, 0);
    if (screenData.isInverse(startX, startY)) {
      distinguishTsf(screen, screenData, region, startX, startY);
    }
    if (screen.loadFromSource(screenData)) {
      this.screens.add(screen);
    }
    return true;
  }

  public boolean appendScreen(Screen screen) {
    if (this.screens == null) {
      this.screens = new Vector();
    }
    screen.setName(newScreenName());
    this.screens.add(screen);

    SwitchDef sw = screen.findSwitch(1);
    int keyCode = ScreenController.getInstance().keyCode;
    char keyChar = ScreenController.getInstance().keyChar;
    if ((screen.getSwitchCount() == 0) || (sw == null)) {
      if ((screen.getFieldCount() > 0) && ((screen.getItems().get(screen.getFieldCount() - 1) instanceof FieldDef)))
      {
        FieldDef lastField = (FieldDef)screen.getItems().get(screen.getFieldCount() - 1);
        if (lastField.getDefaultValue().length() < lastField.getLength())
          lastField.setDefaultValue(lastField.getDefaultValue() + String.valueOf(keyChar));
      }
    }
    else {
      ExpressionTemplate keys = new ExpressionTemplate();
      if (((keyChar >= '0') && (keyChar <= '9')) || ((keyChar >= 'a') && (keyChar <= 'z')) || ((keyChar >= 'A') && (keyChar <= 'Z')))
      {
        keys = ExpressionTemplate.parse(String.valueOf(keyChar));
      } else
      if (keyChar == 27) {
        keys = ExpressionTemplate.parse("[ESCAPE]");
      } else
      if (keyChar == '\n') {
        keys = ExpressionTemplate.parse("[ENTER]");
      }
      else if (keyChar == ' ') {
        keys = ExpressionTemplate.parse(" ");
      }
      else
      {
        System.out.println("FFFFFFkey!!!");
        if (keyCode == KeyEvent.VK_F1)
          keys = ExpressionTemplate.parse("[F1]");
        else if (keyCode == KeyEvent.VK_F2)
          keys = ExpressionTemplate.parse("[F2]");
        else if (keyCode == KeyEvent.VK_F3)
          keys = ExpressionTemplate.parse("[F3]");
        else if (keyCode == KeyEvent.VK_F4)
          keys = ExpressionTemplate.parse("[F4]");
        else if (keyCode == KeyEvent.VK_F5)
          keys = ExpressionTemplate.parse("[F5]");
        else if (keyCode == KeyEvent.VK_F6)
          keys = ExpressionTemplate.parse("[F6]");
        else if (keyCode == KeyEvent.VK_F7)
          keys = ExpressionTemplate.parse("[F7]");
        else if (keyCode == KeyEvent.VK_F8)
          keys = ExpressionTemplate.parse("[F8]");
        else if (keyCode == KeyEvent.VK_F9)
          keys = ExpressionTemplate.parse("[F9]");
        else if (keyCode == KeyEvent.VK_F10)
          keys = ExpressionTemplate.parse("[F10]");
        else if (keyCode == KeyEvent.VK_F11)
          keys = ExpressionTemplate.parse("[F11]");
        else if (keyCode == KeyEvent.VK_F12)
          keys = ExpressionTemplate.parse("[F12]");
        else if (keyCode == KeyEvent.VK_UP)
          keys = ExpressionTemplate.parse("[UP]");
        else if (keyCode == KeyEvent.VK_DOWN) {
          keys = ExpressionTemplate.parse("[DOWN]");
        }
      }
      sw.setKeys(keys);
    }

    return true;
  }

  public ScreenRegion distinguishTsf(Screen screen, ScreenBuffer screenData, ScreenRegion tsf, int startX, int startY)
  {
    ScreenRegion responseRegion = new ScreenRegion();
    System.out.println("distinguishTSFFromCursor() start!");
    responseRegion.loadFrom(screenData, tsf, startX, startY);
    if (responseRegion.getType() == ScreenRegion.TYPE_UNKNOWN) 
    {
      System.out.println("UNKNOW: ignore it");
      return responseRegion;
    }
    if (responseRegion.getType() == ScreenRegion.TYPE_DIALOG) {
      System.out.println("DIALOG:");
      SwitchDef sw = new SwitchDef(1);
      ConfirmStep cs = new ConfirmStep(startX, startY);
      sw.addConfirm(cs);
      screen.addExitSwitchIfAbsent(sw);
      screen.setType(1);
      return responseRegion;
    }
    DialogRegistry registry = DialogRegistry.getInstance();
    if (registry.matchDialog(screenData)) {
      SwitchDef sw = new SwitchDef(1);
      sw.addConfirm(registry.getSelected());
      screen.addExitSwitchIfAbsent(sw);
      screen.setType(1);
      responseRegion.setType(ScreenRegion.TYPE_DIALOG);
      System.out.println("DIALOG: SPECAL");
      return responseRegion;
    }

    if (ScreenMatcher.matchRegion(screen, screenData, tsf, 
      startX, startY, tsf.getEndX(), tsf.getEndY()))
    {
      responseRegion.setType(ScreenRegion.TYPE_NONE);
      System.out.println("SCREEN: normal");
    } else {
      System.out.println("screen unknow!!!!!!!!!!!!!!!!!!!!!!!!");
      responseRegion.setType(ScreenRegion.TYPE_UNKNOWN);
    }
    
    return responseRegion;
  }

  public void scanCells(Screen screen, ScreenBuffer screenData, int startX, int startY, int endX, int endY)
  {
    // find the frame around the start point: top and bottom border rows, then the corner columns
    int tx;
    for (tx = startX; (tx >= 0) && 
      ((!screenData.isHighAttrSet(tx, startY)) || 
      ((screenData.getChar(tx, startY) != 113) && (screenData.getChar(tx, startY) != 108) && 
      (screenData.getChar(tx, startY) != 107))); tx--) {
    }
    int bx;
    for (bx = startX; (bx <= 23) && 
      ((!screenData.isHighAttrSet(bx, startY)) || 
      ((screenData.getChar(bx, startY) != 113) && (screenData.getChar(bx, startY) != 109) && 
      (screenData.getChar(bx, startY) != 106))); bx++) {
    }
    int ty;
    for (ty = startY; (ty >= 0) && ((!screenData.isHighAttrSet(tx, ty)) || (screenData.getChar(tx, ty) != 108)); ty--) {
    }
    int by;
    for (by = startY; (by <= 79) && ((!screenData.isHighAttrSet(tx, by)) || (screenData.getChar(tx, by) != 107)); by++) {
    }
    if ((ty < 0) && (by > 79)) {
      tx = 0;
      bx = 23;
      ty = 0;
      by = 79;
    }
    if ((tx < 0) || (bx > 23) || (ty < 0) || (by > 79)) {
      tx = 0; bx = 23; ty = 0; by = 79;
    }
    int currentY = 0;
    int startLineY = by;
    for (int x = tx; x < endX; x++) {
      int y = ty; 
      while (y <= by) {
        while ((y <= by) && (!screenData.isUnderline(x, y)))
          y++;
        if (y > by) {
          break;
        }
        currentY = y;
        while ((y <= by) && (screenData.isUnderline(x, y)))
          y++;
        y--;
        FieldDef cell = new FieldDef();
        cell.setName(readText(screenData, x, currentY - 1));
        cell.setPosition(x, currentY);
        cell.setLength(y - currentY + 1);
        cell.setDefaultValue(screenData.readGb2312(x, currentY, y - currentY + 1));
        screen.addField(cell);
        y++;
        currentY = y;
      }

    }

    int currentX = ty;
    while ((currentX >= 0) && (currentX <= endY) && 
      (!screenData.isUnderline(endX, currentX)) && 
      (!screenData.isInverse(endX, currentX)))
    {
      currentX++;
    }
    int startLineX = currentX;
    while ((currentX <= endY) && 
      (screenData.isUnderline(endX, currentX)) && 
      (!screenData.isInverse(endX, currentX)))
    {
      currentX++;
    }
    if ((currentX < endY) && (!screenData.isInverse(endX, currentX))) {
      FieldDef cell = new FieldDef();
      cell.setName(readText(screenData, endX, startLineX - 
        1));
      cell.setPosition(endX, startLineX);
      cell.setLength(currentX - startLineX + 1);
      cell.setDefaultValue(screenData.readGb2312(endX, startLineX, currentX - 
        startLineX + 1));
      screen.addField(cell);
    }

    FieldDef newAddCell = new FieldDef();
    if (endY - 1 >= 0) {
      newAddCell.setName(readText(screenData, endX, startLineX));
    }
    else {
      newAddCell.setName("");
    }
    newAddCell.setPosition(endX, startLineX);
    int dotcount;
    for (dotcount = 1; screenData.isInverse(endX, startLineX + dotcount); dotcount++) {
    }
    newAddCell.setLength(dotcount);
    newAddCell.setDefaultValue(screenData.readGb2312(endX, startLineX + 1, dotcount));
    screen.addField(newAddCell);
  }

  public static String readText(ScreenBuffer screenData, int startX, int startY)
  {
    int posY = startY - 1;
    while ((posY >= 0) && ((screenData.isSpace(startX, posY)) || (screenData.isColon(startX, posY))))
      posY--;
    if (posY < 0)
      return null;
    if (screenData.isIdentifierChar(startX, posY)) {
      int posLY = posY - 1;
      boolean spaceFound = false;
      while ((posLY >= 0) && (((spaceFound) && (posY - posLY < 8)) || (!spaceFound))) {
        if (screenData.isIdentifierChar(startX, posLY)) {
          posLY--;
        } else {
          if (!screenData.isSpace(startX, posLY)) {
            break;
          }
          spaceFound = true;
          posLY--;
        }
      }

      if (posLY < 0) {
        posLY = 0;
      }
      if (posLY >= posY) {
        return null;
      }

      int rlen = 0;
      byte[] chars = new byte[posY - posLY + 1];
      for (int i = 0; i < posY - posLY + 1; i++) {
        if (screenData.isIdentifierChar(startX, posLY + i)) {
          chars[(rlen++)] = screenData.getChar(startX, posLY + i);
        }
      }

      try
      {
        return new String(chars, 0, rlen, "GB2312");
      } catch (Exception e) {
        return null;
      }
    }
    return null;
  }

  public boolean removeScreen(int index)
  {
    if (this.screens == null)
      return false;
    if ((index < 0) || (index >= getScreenCount())) {
      return false;
    }
    this.screens.remove(index);
    return true;
  }

  public boolean renameScreen(int index, String name) {
    Screen screen = getScreen(index);
    if (screen == null) {
      return false;
    }
    if (!isValidScreenName(name)) {
      return false;
    }
    return screen.setName(name);
  }

  public Screen getScreen(int index) {
    if ((index < 0) || (index >= getScreenCount())) {
      return null;
    }
    return (Screen)this.screens.get(index);
  }

  public CharBoard getScreenData(int index) {
    Screen screen = getScreen(index);
    if (screen == null) {
      return null;
    }
    return screen.getBuffer();
  }

  public Vector getScreenCells(int index) {
    Screen screen = getScreen(index);
    if (screen == null) {
      return null;
    }
    return screen.getItems();
  }

  public int addCell(int screenIndex, FieldDef cell) {
    Screen screen = getScreen(screenIndex);
    if (screen == null) {
      return -1;
    }
    return screen.addField(cell);
  }

  public int addGrid(int screenIndex, Grid grid) {
    Screen screen = getScreen(screenIndex);
    if (screen == null) {
      return -1;
    }
    int index = screen.addGrid(grid);
    insertExcelGrid(screen, grid, index);
    return index;
  }

  public boolean removeCell(int screenIndex, FieldDef cell) {
    Screen screen = getScreen(screenIndex);
    if (screen == null) {
      return false;
    }
    return screen.removeField(cell);
  }

  public boolean removeGrid(int screenIndex, Grid grid) {
    Screen screen = getScreen(screenIndex);
    if (screen == null)
      return false;
    for (int i = 0; i < grid.getColumns().size(); i++) {
      FieldDef column = (FieldDef)grid.getColumns().get(i);
      removeExcelColumn(screen.getName() + "." + "grid." + column.getName());
    }

    return screen.removeGrid(grid);
  }

  public void markRegion(int screenIndex, int startRow, int startCol, int endRow, int endCol, boolean single)
  {
    Screen screen = getScreen(screenIndex);
    if (screen == null)
      return;
    screen.markRegion(startRow, startCol, endRow, endCol, single);
  }
  public void unmarkRegion(int screenIndex, int startRow, int startCol, int endRow, int endCol, boolean single)
  {
    Screen screen = getScreen(screenIndex);
    if (screen == null)
      return;
    screen.unmarkRegion(startRow, startCol, endRow, endCol, single);
  }
  public boolean save() {
    if (checkCells()) {
    	MessageBox.showMessage(AppContext.getMainFrame(), GlobalText.getText());
      return false;
    }

    if (!this.editable) {
      return false;
    }

    String filename = this.directory + File.separator + "testcases" + File.separator + this.name + ".xml";
    
    File nfile = new File(filename);
    try {
      PrintWriter ps = new PrintWriter(new java.io.OutputStreamWriter(new java.io.FileOutputStream(nfile), "GB2312"));

      ps.print("<?xml version=\"1.0\" encoding=\"GB2312\"?>" + lineSeparator);
      ps.print("<!--NORTHWIND NORBERO Test Case-->" + lineSeparator);
      ps.print("<!--Version 1.0-->" + lineSeparator);
      ps.print("<!--CAUTION: DO NOT EDIT THIS FILE BY MANUAL OR YOU WILL LOSE DATA.-->" + lineSeparator);
      ps.print("<!--注意：不要手工修改该文件，否则可能造成数据丢失-->" + lineSeparator);

      ps.print("<testcase");
      ps.print(" name=\"" + TextUtils.escapeHtml(this.name) + "\"");

      if (this.id == null || this.id.length() != 52) {
    	Digester digester = new Digester();
        this.id = UuidFactory.newUuid(1);

        this.id += digester.digest(this.id).substring(0, 16);
      }
      ps.print(" id=\"" + this.id + "\"");

      ps.print(" reportmode=\"" + this.reportMode + "\"");

      if ((this.refer != null) && (this.refer.trim().length() != 0)) {
        ps.print(" refer=\"" + this.refer + "\"");
      }

      ps.print(">" + lineSeparator);

      for (int i = 0; i < this.screens.size(); i++) {
        ps.print(((Screen)this.screens.get(i)).toXml(i));
      }

      if (this.verifyZone != null) {
        ps.print(this.verifyZone.toXml());
      }

      ps.print("</testcase>" + lineSeparator);
      ps.close();
      saveExcel();
    } catch (Exception e) {
    	MessageBox.showMessage(AppContext.getMainFrame(), "xml正在被打开，不允许写！");
      e.printStackTrace();
      return false;
    }

    return true;
  }

  public boolean toTree(FlowNode root)
  {
    if (!this.editable) {
      return false;
    }
    FlowNode testcaseNode = new FlowNode(root, 4, 8);
    testcaseNode.label = this.caption;
    root.addChild(testcaseNode);

    for (int i = 0; i < this.screens.size(); i++) {
      Screen screen = (Screen)this.screens.get(i);
      FlowNode screenNode = new FlowNode(root, 5, 0);
      screenNode.setText(screen.getName());
      screen.buildScript(screenNode);
      root.addChild(screenNode);
    }

    if (this.verifyZone != null) {
      FlowNode verifyZoneNode = new FlowNode(root, 5, 0);
      this.verifyZone.appendTo(verifyZoneNode);
      root.addChild(verifyZoneNode);
    }

    FlowNode exitScreenNode = new FlowNode(root, 5, 0);
    exitScreenNode.addChild(new FlowNode(exitScreenNode, 7, 16));

    for (int i = 0; i < this.screens.size(); i++) {
      Screen screen = (Screen)this.screens.get(i);

      if (screen.getType() == 1) {
        for (int j = 0; j < screen.getFieldCount(); j++)
          if ((screen.getItems().get(j) instanceof FieldDef)) {
            FieldDef fieldInSingle = (FieldDef)screen.getItems().get(j);
            FlowNode fieldInSingleNode = new FlowNode(exitScreenNode, 9, 18);
            fieldInSingleNode.setField(fieldInSingle);
            exitScreenNode.addChild(fieldInSingleNode);
          }
      }
    }

    exitScreenNode.addChild(new FlowNode(exitScreenNode, 8, 17));
    root.addChild(exitScreenNode);

    root.addChild(new FlowNode(root, 4, 9));

    return true;
  }

  public VerifyZone getVerifyZone() {
    return this.verifyZone;
  }

  public void setReportMode(byte reportMode) {
    this.reportMode = reportMode;
  }

  public byte getReportMode() {
    return this.reportMode;
  }

  public int indexOfScreen(String screenName)
  {
    if ((screenName == null) || (screenName.length() == 0)) {
      return -1;
    }
    for (int i = 0; i < this.screens.size(); i++) {
      if (screenName.equalsIgnoreCase(((Screen)this.screens.get(i)).getName()))
        return i;
    }
    return -1;
  }

  private String newScreenName()
  {
    String str = "";

    IdGenerator idGen = new IdGenerator("屏幕", 1);
    str = idGen.next();
    while (!isValidScreenName(str)) {
      str = idGen.next();
    }

    return str;
  }

  private boolean isValidScreenName(String name)
  {
    if (!IdGenerator.isValidName(name)) {
      return false;
    }
    for (int i = 0; i < this.screens.size(); i++) {
      if (name.equalsIgnoreCase(((Screen)this.screens.get(i)).getName())) {
        return false;
      }
    }
    return true;
  }

  public boolean checkCells()
  {
    String[] fields = new String[Math.max(50, countCells())];
    Vector items = null;
    int fcount = 0;

    int count = 0;
    GlobalText.clearText();
    for (int i = 0; i < this.screens.size(); i++) {
      Screen scr = (Screen)this.screens.get(i);
      count = scr.getFieldCount();
      items = scr.getItems();
      fcount = 0;
      for (int k = 0; k < fields.length; k++) {
        fields[k] = null;
      }
      for (int j = 0; j < count; j++)
      {
        Object d = items.get(j);
        if ((d instanceof FieldDef)) {
          FieldDef fdef = (FieldDef)d;
          fields[(fcount++)] = fdef.getName();
        }
        else if ((d instanceof Grid)) {
          Grid grid = (Grid)items.get(j);
          for (int k = 0; k < grid.getColumns().size(); k++) {
            FieldDef f = (FieldDef)grid.getColumns().get(k);
            fields[(fcount++)] = f.getName();
          }
        }
      }
    }
    return false;
  }

  public void writeExcel() {
    String[] mcells = new String[500];
    String[] mvalues = new String[500];
    String[] scells = new String[100];
    String[] svalues = new String[100];
    int mcount = collectCells(mcells, mvalues);
    int scount = collectSingleCells(scells, svalues);
    if (this.sheet == null) {
      this.workbook = new HSSFWorkbook();
      this.sheet = this.workbook.createSheet("testcase");
    }
    HSSFRow row = this.sheet.createRow(0);
    HSSFRow row2 = this.sheet.createRow(1);
    HSSFCell cell = row.createCell((short)0);
    cell.setEncoding(HSSFCell.ENCODING_UTF_16);
    cell.setCellValue("测试案例标识");
    cell = row2.createCell((short)0);
    cell.setCellValue("default_value");
    cell = row.createCell((short)1);
    cell.setEncoding(HSSFCell.ENCODING_UTF_16);
    cell.setCellValue("案例行号");
    cell = row2.createCell((short)1);
    cell.setCellType(HSSFCell.CELL_TYPE_STRING);
    cell.setCellValue("1");
    for (int i = 0; i < mcount; i++)
    {
      cell = row.createCell((short)(i + 2));
      cell.setCellType(HSSFCell.CELL_TYPE_STRING);
      cell.setEncoding(HSSFCell.ENCODING_UTF_16);
      cell.setCellValue(mcells[i]);

      cell = row2.createCell((short)(2 + i));
      cell.setCellType(HSSFCell.CELL_TYPE_STRING);
      cell.setEncoding(HSSFCell.ENCODING_UTF_16);
      cell.setCellValue(mvalues[i]);
    }
    HSSFCellStyle redStyle = this.workbook.createCellStyle();
    HSSFFont redFont = this.workbook.createFont();
    redFont.setColor(HSSFFont.COLOR_RED);
    redStyle.setFont(redFont);
    int i = mcount;
    for (; i < mcount + scount; i++)
    {
      cell = row.createCell((short)(i + 2));
      cell.setCellType(HSSFCell.CELL_TYPE_STRING);
      cell.setEncoding(HSSFCell.ENCODING_UTF_16);
      cell.setCellValue(scells[(i - mcount)]);
      cell.setCellStyle(redStyle);

      cell = row2.createCell((short)(2 + i));
      cell.setCellType(HSSFCell.CELL_TYPE_STRING);
      cell.setEncoding(HSSFCell.ENCODING_UTF_16);
      cell.setCellValue(svalues[(i - mcount)]);
      cell.setCellStyle(redStyle);
    }
  }

  /**
   * 打开数据表 testcases/<案例>.xls，不存在时按栏位和表格新建
   */
  private void openExcel() {
    File file = new File(this.directory + File.separator + "testcases" + File.separator + this.name + ".xls");
    this.workbook = null;
    this.sheet = null;
    if (file.exists()) {
      try {
        java.io.FileInputStream in = new java.io.FileInputStream(file);
        this.workbook = new HSSFWorkbook(in);
        in.close();
        this.sheet = this.workbook.getSheetAt(0);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    if (this.sheet == null) {
      writeExcel();
    }
    countExcel();
  }

  /**
   * 按当前栏位和表格重写表头和缺省值两行，数据行按列名从原文件取值，写入 testcases/<案例>.xls
   */
  private void saveExcel() throws java.io.IOException {
    String path = this.directory + File.separator + "testcases" + File.separator + this.name + ".xls";
    HSSFSheet old = null;
    if (new File(path).exists()) {
      java.io.FileInputStream in = new java.io.FileInputStream(path);
      old = new HSSFWorkbook(in).getSheetAt(0);
      in.close();
    }
    this.workbook = null;
    this.sheet = null;
    writeExcel();
    HSSFRow head = this.sheet.getRow(0);
    for (int i = 2; old != null && i <= old.getLastRowNum(); i++) {
      HSSFRow from = old.getRow(i);
      HSSFRow to = this.sheet.createRow(i);
      for (short j = 0; from != null && j <= head.getLastCellNum(); j++) {
        HSSFCell cell = to.createCell(j);
        cell.setEncoding(HSSFCell.ENCODING_UTF_16);
        cell.setCellValue(norbero.client.ExcelTable.cellText(from.getCell(findExcelColumn(old.getRow(0), head.getCell(j).getStringCellValue()))));
      }
    }
    countExcel();
    java.io.FileOutputStream out = new java.io.FileOutputStream(path);
    this.workbook.write(out);
    out.close();
  }

  private short findExcelColumn(HSSFRow row, String columnName) {
    for (short k = 0; row != null && k <= row.getLastCellNum(); k++) {
      if (columnName.equals(norbero.client.ExcelTable.cellText(row.getCell(k))))
        return k;
    }
    return -1;
  }

  private void countExcel() {
    this.rowCount = this.sheet.getPhysicalNumberOfRows();
    this.columnCount = this.sheet.getRow(0).getPhysicalNumberOfCells();
  }

  private int collectCells(String[] mcells, String[] mvalues)
  {
    int mcount = 0;
    for (int i = 0; i < this.screens.size(); i++) {
      Screen scr = (Screen)this.screens.get(i);
      if (scr.getType() == 0)
      {
        String screenName = scr.getName();
        int count = scr.getFieldCount();
        Vector items = scr.getItems();
        for (int j = 0; j < count; j++) {
          Object d = items.get(j);
          if ((d instanceof FieldDef)) {
            FieldDef fdef = (FieldDef)items.get(j);

            mcells[(mcount)] = (screenName + "." + fdef.getName());
            mvalues[(mcount++)] = fdef.getDefaultValue();
          }
          else if ((d instanceof Grid)) {
            Grid grid = (Grid)items.get(j);
            for (int k = 0; k < grid.getColumns().size(); k++) {
              FieldDef f = (FieldDef)grid.getColumns().get(k);
              mcells[(mcount)] = (screenName + "." + "grid." + f.getName());
              mvalues[(mcount++)] = f.getDefaultValue();
            }
          }
        }
      }
    }
    return mcount;
  }

  private int collectSingleCells(String[] scells, String[] svalues)
  {
    int scount = 0;
    for (int i = 0; i < this.screens.size(); i++) {
      Screen scr = (Screen)this.screens.get(i);
      if (scr.getType() == 1)
      {
        String screenName = scr.getName();
        int count = scr.getFieldCount();
        Vector items = scr.getItems();
        for (int j = 0; j < count; j++) {
          Object d = items.get(j);
          if ((d instanceof FieldDef)) {
            FieldDef fdef = (FieldDef)items.get(j);

            scells[(scount)] = (screenName + "." + fdef.getName());
            svalues[(scount++)] = fdef.getDefaultValue();
          }
          else if ((d instanceof Grid))
          {
          }
        }
      }
    }
    return scount;
  }

  private void insertExcelCell(Screen screen, FieldDef field, int index) {
    short precedingColumns = 0;
    for (int i = 0; i < this.screens.size(); i++) {
      Screen scr = (Screen)this.screens.get(i);
      if (screen.equals(scr)) {
        break;
      }
      for (int j = 0; j < scr.getFieldCount(); j++)
        if ((scr.getItems().get(j) instanceof FieldDef))
          precedingColumns = (short)(precedingColumns + 1);
        else
          precedingColumns = (short)(precedingColumns + ((Grid)scr.getItems().get(j)).getColumns().size());
    }
    index += precedingColumns;
    index += 2;

    HSSFRow row = this.sheet.getRow(0);
    HSSFRow row2 = this.sheet.getRow(1);
    for (int i = 0; i < this.rowCount; i++) {
      HSSFRow sheetRow = this.sheet.getRow(i);

      for (short j = (short)(this.columnCount - 1); j >= index; j = (short)(j + -1)) {
        HSSFCell rcell = sheetRow.getCell(j);
        if (rcell != null)
        {
          rcell.setCellNum((short)(j + 1));
        }
      }
    }

    HSSFCell cell = row.createCell((short)index);
    cell.setEncoding(HSSFCell.ENCODING_UTF_16);
    cell.setCellType(HSSFCell.CELL_TYPE_STRING);
    cell.setCellValue(screen.getName() + "." + field.getName());
    cell = row2.createCell((short)index);
    cell.setEncoding(HSSFCell.ENCODING_UTF_16);
    cell.setCellType(HSSFCell.CELL_TYPE_STRING);
    cell.setCellValue(field.getDefaultValue());
    for (int i = 2; i < this.rowCount; i++) {
      HSSFRow trow = this.sheet.getRow(i);
      cell = trow.createCell((short)index);
      cell.setCellType(HSSFCell.CELL_TYPE_STRING);
      cell.setCellValue("");
    }
    this.columnCount += 1;
  }

  public void insertExcelGrid(Screen screen, Grid grid, int index)
  {
    short precedingColumns = 0;
    for (int i = 0; i < this.screens.size(); i++) {
      Screen scr = (Screen)this.screens.get(i);
      if (screen.equals(scr)) {
        break;
      }
      for (int j = 0; j < scr.getFieldCount(); j++)
        if ((scr.getItems().get(j) instanceof FieldDef))
          precedingColumns = (short)(precedingColumns + 1);
        else
          precedingColumns = (short)(precedingColumns + ((Grid)scr.getItems().get(j)).getColumns().size());
    }
    index += precedingColumns;
    index += 2;

    HSSFRow row = this.sheet.getRow(0);
    HSSFRow row2 = this.sheet.getRow(1);
    for (int i = 0; i < this.rowCount; i++) {
      HSSFRow sheetRow = this.sheet.getRow(i);
      for (short j = (short)(this.columnCount - 1); j >= index; j = (short)(j + -1)) {
        HSSFCell rcell = sheetRow.getCell(j);
        if (rcell == null)
          rcell = sheetRow.createCell(j);
        rcell.setCellNum((short)(j + grid.getColumns().size()));
      }

    }

    for (int offset = 0; offset < grid.getColumns().size(); offset++) {
      FieldDef field = (FieldDef)grid.getColumns().get(offset);
      HSSFCell cell = row.createCell((short)index);
      cell.setEncoding(HSSFCell.ENCODING_UTF_16);
      cell.setCellType(HSSFCell.CELL_TYPE_STRING);
      cell.setCellValue(screen.getName() + "." + "grid." + field.getName());
      cell = row2.createCell((short)index);
      cell.setEncoding(HSSFCell.ENCODING_UTF_16);
      cell.setCellType(HSSFCell.CELL_TYPE_STRING);
      cell.setCellValue(field.getDefaultValue());
      for (int i = 2; i < this.rowCount; i++) {
        HSSFRow trow = this.sheet.getRow(i);
        cell = trow.createCell((short)index);
        cell.setCellType(HSSFCell.CELL_TYPE_STRING);
        cell.setCellValue("");
      }
      index++;
      this.columnCount += 1;
    }
  }

  public void removeExcelColumn(String columnName) {
    HSSFRow row = this.sheet.getRow(0);
    for (short i = 2; ; i = (short)(i + 1)) {
      HSSFCell cell = row.getCell(i);
      if (cell == null)
        break;
      if (cell.getStringCellValue().compareTo(columnName) != 0)
        continue;
      if (cell == null)
        break;
      for (int j = 0; j < this.rowCount; j++) {
        HSSFRow trow = this.sheet.getRow(j);
        for (short k = (short)(i + 1); k <= this.columnCount - 1; k = (short)(k + 1)) {
          HSSFCell rcell = trow.getCell((short)(k - 1));
          if (rcell == null)
            rcell = trow.createCell((short)(k - 1));

          if (trow.getCell(k) == null)
            rcell.setCellValue("");
          else {
            rcell.setCellValue(trow.getCell(k).getStringCellValue());
          }
        }
        HSSFCell rcell = trow.getCell((short)(this.columnCount - 1));
        if (rcell != null)
          trow.removeCell(rcell);
      }
      this.columnCount -= 1;
      break;
    }
  }
}
