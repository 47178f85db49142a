/*
 * Reads test cases from a spreadsheet under ConfigLoader.serverAddress into a Vector of
 * TypedParam, one per row. Each holds the case name and up to five dependency numbers. getCases
 * returns null until load has created the Vector. On failure load shows a message box and returns
 * false.
 */
package norbero.casedit;

import norbero.client.ConfigLoader;
import norbero.client.ExcelTable;
import norbero.project2.batch.TypedParam;
import norbero.ui.AppContext;
import norbero.project.MessageBox;

import java.io.File;
import java.util.Vector;

public class TestCaseLoader{
	private String fileName;
	private String description;
	private Vector cases;

	public TestCaseLoader(String fileName,String description){
		this.fileName = fileName;
		this.description = description;
	}
	public Vector getCases(){
		return cases;
	}
	public boolean load(){
		ExcelTable et = new ExcelTable(ConfigLoader.serverAddress + File.separator + fileName,6);
		if(!et.open()){
			MessageBox.showMessage(AppContext.getFrame(),"文件不存在");
			return false;
		}
		cases = new Vector(500);
		String szCaseName,szDepend;
		int k = 1;//k用于计数，k=1为实际第一行
		// Rows are looked up by their 1-based number as the key, and the loop ends at the first
		// number with no row.
		while(et.loadRows(Integer.toString(k))){//行号，实行主键查找
			// Blank dependency cells leave 0 in their slot. For example, only 依赖案例1 = "12" gives
			// {12,0,0,0,0}.
			int[] depends = new int[5];
			et.loadRows(Integer.toString(k));//加载其他参数
			szCaseName   = et.getValue("测试案例名称");
			//取依赖案例1-依赖案例5
			szDepend = et.getValue("依赖案例1");
			// A non-numeric dependency makes parseInt throw. The row number is then reported and
			// load returns false, with cases holding only the rows before it.
			try{
				if(szDepend.length() != 0)depends[0] = Integer.parseInt(szDepend);
				szDepend = et.getValue("依赖案例2");
				if(szDepend.length() != 0)depends[1] = Integer.parseInt(szDepend);
				szDepend = et.getValue("依赖案例3");
				if(szDepend.length() != 0)depends[2] = Integer.parseInt(szDepend);
				szDepend = et.getValue("依赖案例4");
				if(szDepend.length() != 0)depends[3] = Integer.parseInt(szDepend);
				szDepend = et.getValue("依赖案例5");
				if(szDepend.length() != 0)depends[4] = Integer.parseInt(szDepend);
			}
			catch(Exception e){
				MessageBox.showMessage(AppContext.getFrame(),
					"第" + Integer.toString(k) + "行错误，请检查！");
				return false;
			}
			TypedParam casetypedef = new TypedParam(szCaseName,0,depends);
			cases.add(casetypedef);
			k++;
		}
		et.close();
		et = null;
		return true;
	}
}
