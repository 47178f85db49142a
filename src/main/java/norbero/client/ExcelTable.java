/*
 * Reads the first sheet of an .xls workbook with Apache POI HSSF, where row 0 holds the headers
 * and column 0 holds a key. loadRows collects the rows from the first to the last one matching a
 * key into header and value arrays, taken from columns 1 through columnCount. The expected call
 * order is open, then listKeys or loadRows, then getValue with nextRow and rewind, then close.
 * currentRow stays -1 until loadRows succeeds, and while it does, the cursor methods report no
 * data.
 */
package norbero.client;

import norbero.ui.GlobalText;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

//Excel表格
public class ExcelTable {
	private String filePath;   //文件路径名
	/**
	 * Counts every row in the span from the first to the last matching row, including any rows in
	 * between that have other keys.
	 */
	private int rowCount; //行数（key匹配行数）
	private int columnCount; //列数
	private int currentRow=-1; //当前行数
	private String[][] headers ; //表头
	private String[][] values;  //数据记录
	HSSFWorkbook workbook;
	HSSFSheet sheet;
	/**
	 * The stream is kept open after open() so that close() can release it.
	 */
	FileInputStream stream=null;
	
    public ExcelTable(String filePath,int columnCount) {
    	this.filePath=filePath;
    	this.columnCount=columnCount;
    }
    
    public boolean open() {
    	File f=new File(filePath);
    	if(!f.exists()) {  //excel数据文件不存在
    		return false;
    	}
    	
    	try {
    		stream=new FileInputStream(f);
    		workbook=new HSSFWorkbook(stream);
    		sheet=workbook.getSheetAt(0);
    	}catch(IOException e) {
    		e.printStackTrace();
    		GlobalText.setText(filePath);
    	}
    	
    	if(sheet!=null)
    			return true;
    	else
    			return false;
    }
    
    public void close() {
    	try {
    		if(stream!=null)
    		   stream.close();
    	}catch(IOException e) {
    		e.printStackTrace();
    	}
    	
    	// Resetting currentRow to -1 makes getValue, nextRow and rewind report no data after
    	// close.
    	sheet=null;
    	workbook=null;
    	currentRow=-1;
    	columnCount=-1;
    	headers=null;
    	values=null;
    	rowCount=-1;
    }
    
    /**
     * Numeric cells are cut to int, so 3.7 gives "3"; strings are trimmed; formula, blank and
     * other cell types give "".
     */
    public static String cellText(HSSFCell cell) {
    	if(cell==null)
    		return "";
    	switch(cell.getCellType()) {
    	case HSSFCell.CELL_TYPE_NUMERIC:
    		return Integer.toString((int)cell.getNumericCellValue());
    	case HSSFCell.CELL_TYPE_STRING:
    		return cell.getStringCellValue().trim();
    	default:
    		return "";
    	}
    }
    
    /**
     * Scans from the row after the first one and stops at the first row with no key cell. Blank
     * keys are skipped, and a key is added only when it differs from the previous non-blank key,
     * so adjacent repeats are dropped. Each key is inserted before the first stored key that is
     * less than or equal to it, which gives descending order; for example, keys B, A, C give [C,
     * B, A].
     */
    public Vector listKeys() {
    	Vector keys=new Vector();
    	String prevKey="";
    	int count=0;
    	for(int i=sheet.getFirstRowNum()+1;i<=sheet.getLastRowNum();i++) {
    		HSSFCell keyCell=sheet.getRow(i).getCell((short)0);
    		if(keyCell==null) break;
    		if(cellText(keyCell).trim().length()==0) 
    			continue;
    		if(prevKey.compareTo(cellText(keyCell))!=0) {
    			prevKey=cellText(keyCell);
    			int j;
    			for(j=0;j<count;j++) {
    				if(prevKey.compareTo((String)keys.get(j))>=0)
    					break;
    			}
    			keys.insertElementAt(prevKey, j);
    			count++;
    		}
    	}
    	
    	return keys;
    }
    
    /**
     * Finds the first and last rows whose column-0 text equals the trimmed key, stopping at the
     * first row with no key cell. Any exception during the scan is swallowed, and the indices
     * found so far are kept. Returns false when no row matches.
     */
    public boolean loadRows(String key) {
    	int i=sheet.getFirstRowNum()+1;
    	int last=sheet.getLastRowNum();
    	int firstIndex=-1;
    	int lastIndex=-1;
    	HSSFCell keyCell;
    	
    	try {
    		
    	
    	for(;i<=last;i++) {
    		keyCell=sheet.getRow(i).getCell((short)0);
    		if(keyCell==null)
    			break;
    		
    		if(cellText(keyCell).compareTo(key.trim())==0) {
    			if(firstIndex==-1)
    				firstIndex=i;
    			else
    				lastIndex=i;
    		}
    	}
    	}catch(Exception e) {
    		
    	}
    	
    	if(firstIndex==-1)
    		return false;
    	if(lastIndex==-1)
    		lastIndex=firstIndex;
    	
    	rowCount=lastIndex-firstIndex+1;
    	headers=new String[rowCount][];
    	values=new String[rowCount][];
    	
    	// Headers always come from row 0, and columns 1..columnCount fill indices
    	// 0..columnCount-1, so the key column is left out; for example, with columnCount 3,
    	// columns 1, 2 and 3 are read.
    	for(i=firstIndex;i<=lastIndex;i++) {
    		HSSFRow headerRow=sheet.getRow(0);
    		HSSFRow valueRow=sheet.getRow(i);
    		headers[i-firstIndex]=new String[columnCount];
    		values[i-firstIndex]=new String[columnCount];
    		for(short k=1;k<=columnCount;k++) {
    			headers[i-firstIndex][k-1]=cellText(headerRow.getCell(k));
    			values[i-firstIndex][k-1]=cellText(valueRow.getCell(k));
    		}
    	}
    	
    	// Places the cursor on the first loaded row.
    	currentRow=0;
    	
    	return true;
    }
    
    public String[] getRowValues(int offset) {
    	// Offsets at or past rowCount give null.
    	if(offset >= rowCount)
    		return null;
    	else
    		return values[offset];
    }
    
    //返回指定表头字段名的值字段值
    public String getValue(String headerName) {
    	// Compares the exact, case-sensitive header text in the current row, and the first
    	// matching column wins; returns "" when nothing matches or no rows are loaded.
    	if(currentRow<0 || currentRow >=rowCount)
    		return "";
    	for(int i=0;i<columnCount;i++) {
    		if(headerName.compareTo(headers[currentRow][i])==0) {
    			return values[currentRow][i];
    		}
    	}
    	
    	return "";
    }
    
    //读入下一行数据
    public boolean nextRow() {
    	// At the last row the method returns false without moving, so a do-while loop ending in
    	// nextRow() visits each loaded row once.
    	if(currentRow==-1)
    		return false;
    	if(currentRow+1>=rowCount)
    		return false;
    	currentRow++;
    	
    	return true;
    }
    
    public void rewind() {
    	if(currentRow==-1) return;
    	
    	currentRow=0;
    }
    
    public int getRowCount() {
    	return rowCount;
    }
    
    //功能：判断两个Excel文件的表头字段是否匹配
    //输入：第一和第二个excel文件路径名
    //输出：匹配返回true;不匹配返回false
    public static boolean filesMatch(String file1,String file2) {
    	FileInputStream stream1=null,stream2=null;
    	
    	HSSFWorkbook workbook1=null,workbook2=null;
    	
    	//文件对象打开
    	File f1=new File(file1);
    	if(!f1.exists()) return false;
    	File f2=new File(file2);
    	if(!f2.exists()) return false;
    	try {  
    		  stream1=new FileInputStream(file1);
    		  stream2=new FileInputStream(file2);
    		 
    		  POIFSFileSystem system=new POIFSFileSystem(stream1);
    		  workbook1=new HSSFWorkbook(system);
    		  POIFSFileSystem system2=new POIFSFileSystem(stream2);
    		  workbook2=new HSSFWorkbook(system2);
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    	
    	HSSFSheet sheet1=workbook1.getSheetAt(0);
    	HSSFSheet sheet2=workbook2.getSheetAt(0);
    	
    	HSSFRow row1=sheet1.getRow(0);
    	HSSFRow row2=sheet2.getRow(0);
    	// Columns 0 and 1 are not compared.
    	int i=2;
    	HSSFCell cell1;
    	HSSFCell cell2;
    	String headerName1;
    	
    	while(true) {
    		cell1=row1.getCell((short)i);
    		cell2=row2.getCell((short)i);
    		if(cell1==null || cell2==null) break;
    	    headerName1=cell1.getStringCellValue();
    	    if(headerName1.compareTo(cell2.getStringCellValue())!=0) return false;
    	    i++;
    	    // This test comes after the equality check, so an empty header shared by both files
    	    // ends the comparison as a match.
    	    if(headerName1.compareTo("")==0) {
    	    	try {
    	    		stream1.close();
    	    		stream2.close();
    	    	}catch(IOException e) {
    	    		e.printStackTrace();
    	    	}
    	    	return true;
            }	    
    	}
    	 
    	if(cell2==null && cell1==null) {return true;}
    	 return false;
    }
}
