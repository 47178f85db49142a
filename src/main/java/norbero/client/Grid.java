/*
 * Holds one grid region of a template: its row and column bounds, its sid, three action strings,
 * three column settings and an ordered list of FieldDef columns. readXml fills it from a grid
 * element and toXml writes the same attribute names and column elements back, so the two must stay
 * matched. clone gives a copy with its own FieldDef list, and addToLayout turns each column into a
 * child FlowNode bounded by the grid's rows.
 */
package norbero.client;

import java.awt.Point;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 表格配置数据的POJO。
 */
public class Grid implements Cloneable {
	public static final String TAG = "grid";

	public int startRow; /* 网格开始行号 */
	public int endRow; /* 网格结束行号 */
	public int startCol; /* 网格开始列号 */
	public int endCol; /* 网格结束列号 */
	private String name; /* 名称 */
	private int sid; /* 模板内编号 */
	private String enterGrid; /* 进入表格时动作 */
	private String leaveGrid; /* 离开表格时动作 */
	private String leaveRow; /* 离开行时动作 */

	public int colStart; /* 列起始设置 */
	public int colEnd; /* 列结束设置 */
	public int colNumRow; /* 列行数设置 */

	private static String NEWLINE = "\r\n";
	/**
	 * Ordered column definitions; the order here is the order used by toXml and addToLayout.
	 */
	private Vector columns = new Vector();

	public Grid() {
	}

	public Grid(String name) {
		this.name = name;
	}

	public Vector getColumns() {
		return columns;
	}

	/**
	 * 修改表格区域
	 */
	public void setBounds(Point startRect, Point endRect) {
		// Point.x is read as a row and Point.y as a column, and each pair is sorted so start never
		// exceeds end; (5,2) and (1,8) give rows 1 to 5 and columns 2 to 8.
		if (startRect.x < endRect.x) {
			this.startRow = startRect.x;
			this.endRow = endRect.x;
		} else {
			this.startRow = endRect.x;
			this.endRow = startRect.x;
		}
		if (startRect.y < endRect.y) {
			this.startCol = startRect.y;
			this.endCol = endRect.y;
		} else {
			this.startCol = endRect.y;
			this.endCol = startRect.y;
		}
	}

	/**
	 * 设置进入表格时动作
	 */
	public void setEnterGrid(String s) {
		// A null action is stored as an empty string, though the getter still returns null if no
		// setter, readXml or toXml has set it.
		if (s == null) {
			s = "";
		}
		this.enterGrid = s;
	}

	/**
	 * 获取进入表格时动作
	 */
	public String getEnterGrid() {
		return this.enterGrid;
	}

	/**
	 * 设置离开表格时动作
	 */
	public void setLeaveGrid(String s) {
		if (s == null) {
			s = "";
		}
		this.leaveGrid = s;
	}

	/**
	 * 获取离开表格时动作
	 */
	public String getLeaveGrid() {
		return this.leaveGrid;
	}

	/**
	 * 设置离开行时动作
	 */
	public void setLeaveRow(String s) {
		if (s == null) {
			s = "";
		}
		this.leaveRow = s;
	}

	/**
	 * 获取离开行时动作
	 */
	public String getLeaveRow() {
		return this.leaveRow;
	}

	/**
	 * 为表格添加列定义
	 */
	public void addColumn(FieldDef def) {
		this.columns.add(def);
	}

	/**
	 * 设置模板内编号
	 */
	public boolean setSid(int sid) {
		// A negative sid is rejected with false and the previous sid is kept.
		if (sid < 0)
			return false;
		this.sid = sid;
		return true;
	}

	/**
	 * 获得模板内编号
	 */
	public int getSid() {
		return this.sid;
	}

	/**
	 * 利用起始行号和起始列号生成一个KEY
	 */
	public int getCellKey() {
		// Packs the start cell into one int, e.g. startRow 3 and startCol 12 give 312; keys stay
		// distinct only while startCol is below 100.
		return this.startRow * 100 + this.startCol;
	}

	/**
	 * 生成文件内容
	 */
	public String toXml() {
		String xml;

		// 空值替换为空串
		if (this.enterGrid == null)
			this.enterGrid = "";
		if (this.leaveRow == null)
			this.leaveRow = "";
		if (this.leaveGrid == null)
			this.leaveGrid = "";

		xml = "";
		// The opening tag is indented four spaces while the closing tag is not, and no line break
		// follows the closing tag.
		xml += "    <" + Grid.TAG;
		xml += " " + "name" + "=" + "\""
				+ norbero.text.TextUtils.escapeHtml(this.name) + "\"";

		xml += " " + "sid" + "=" + "\"" + this.sid + "\"";

		xml += " " + "startrow" + "=" + "\"" + this.startRow + "\"";
		xml += " " + "startcol" + "=" + "\"" + this.startCol + "\"";
		xml += " " + "endrow" + "=" + "\"" + this.endRow + "\"";
		xml += " " + "endcol" + "=" + "\"" + this.endCol + "\"";
		xml += " " + "entergrid" + "=" + "\""
				+ norbero.text.TextUtils.escapeHtml(this.enterGrid.toString())
				+ "\"";
		xml += " " + "leaverow" + "=" + "\""
				+ norbero.text.TextUtils.escapeHtml(this.leaveRow.toString())
				+ "\"";
		xml += " " + "leavegrid" + "=" + "\""
				+ norbero.text.TextUtils.escapeHtml(this.leaveGrid.toString())
				+ "\"";

		xml += " " + "colstart" + "=" + "\""
				+ norbero.text.TextUtils.escapeHtml(Integer.toString(colStart))
				+ "\"";
		xml += " " + "colend" + "=" + "\""
				+ norbero.text.TextUtils.escapeHtml(Integer.toString(colEnd))
				+ "\"";
		xml += " " + "colnumrow" + "=" + "\""
				+ norbero.text.TextUtils.escapeHtml(Integer.toString(colNumRow))
				+ "\"";

		xml += ">" + Grid.NEWLINE;
		// 列处理
		if (this.columns != null) {
			Iterator it = this.columns.iterator();
			while (it.hasNext()) {
				Object obj = it.next();
				// Entries that are not FieldDef are skipped silently.
				if (obj instanceof FieldDef) {
					FieldDef fld = (FieldDef) obj;
					// Each column is marked as a column before it writes itself, so its XML comes
					// out in column form.
					fld.markAsColumn();
					xml += fld.toXml();
				}
			}
		}

		xml += "</" + Grid.TAG + ">";

		return xml;
	}

	@Override
	public Object clone() {
		Grid g = null;
		try {
			g = (Grid) super.clone();
			if (this.columns != null) {
				// The list is copied by cloning each FieldDef, so edits to a copy's columns do not
				// reach the original.
				g.columns = new Vector();
				for (int i = 0; i < this.columns.size(); i++) {
					g.columns.add(((FieldDef) this.columns.get(i)).clone());
				}
			} else {
				g.columns = null;
			}
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			// Callers get null instead of an exception when cloning fails.
			return null;
		}
		return g;
	}

	public boolean setName(String name) {
		this.name = name;
		return true;
	}

	/**
	 * 从XML元素读取定义
	 */
	public boolean readXml(org.w3c.dom.Element e) {
		String s;
		NodeList nodeList;

		// 属性
		if (!this.setName(e.getAttribute("name"))) // 名称
			return false;

		s = e.getAttribute("sid");
		try {
			// The sid is required: a missing, non-numeric or negative value returns false, and
			// fields already set by this call stay set.
			if (!this.setSid(Integer.parseInt(s))) // 序号
				return false;
		} catch (Exception ee) {
			return false;
		}
		s = e.getAttribute("startrow");
		// The bound and action attributes only overwrite the current value when present, so a
		// missing one keeps what the object already held.
		if (s != null && s != "") { // 起始行号
			try {
				this.startRow = Integer.parseInt(s);
			} catch (Exception ee2) {
				return false;
			}
		}
		s = e.getAttribute("startcol");
		if (s != null && s != "") { // 起始列号
			try {
				this.startCol = Integer.parseInt(s);
			} catch (Exception ee2) {
				return false;
			}
		}
		s = e.getAttribute("endrow");
		if (s != null && s != "") { // 結束行号
			try {
				this.endRow = Integer.parseInt(s);
			} catch (Exception ee2) {
				return false;
			}
		}
		s = e.getAttribute("endcol");
		if (s != null && s != "") { // 结束列号
			try {
				this.endCol = Integer.parseInt(s);
			} catch (Exception ee2) {
				return false;
			}
		}
		s = e.getAttribute("entergrid");
		if (s != null && s != "") { // 进入表格时动作
			this.enterGrid = s;
		}
		s = e.getAttribute("leaverow");
		if (s != null && s != "") { // 离开行时动作
			this.leaveRow = s;
		}
		s = e.getAttribute("leavegrid");
		if (s != null && s != "") { // 离开表格时动作
			this.leaveGrid = s;
		}
		s = e.getAttribute("colstart");
		// Unlike the bounds, the three column settings are reset to 0 when their attribute is
		// absent.
		if (s != null && s != "") { // 列起始
			this.colStart = Integer.parseInt(s);
		} else {
			this.colStart = 0;
		}
		s = e.getAttribute("colend");
		if (s != null && s != "") { // 列结束
			this.colEnd = Integer.parseInt(s);
		} else {
			this.colEnd = 0;
		}
		s = e.getAttribute("colnumrow");
		if (s != null && s != "") { // 列行数
			this.colNumRow = Integer.parseInt(s);
		} else {
			this.colNumRow = 0;
		}

		// 列
		nodeList = e.getElementsByTagName("column");
		if (nodeList.getLength() > 0) {
			Element ee;
			FieldDef fld;

			// The list is replaced only when at least one column element exists; otherwise the
			// current columns are kept.
			columns = new Vector(nodeList.getLength());
			for (int i = 0; i < nodeList.getLength(); i++) {
				fld = new FieldDef();
				fld.markAsColumn();

				ee = (Element) nodeList.item(i);
				// The read stops at the first column that fails to parse, and the columns already
				// parsed are not added.
				if (!fld.parseElement(ee)) {
					return false;
				}
				columns.add(fld);
			}
		}

		return true;
	}

	/**
	 * 用于从模板生成列数据，并附加到指定的节点上。
	 * 
	 * @param rootNode
	 */
	public void addToLayout(norbero.m.worker.FlowNode rootNode) {
		if (this.getColumns().size() > 0) {
			// 加列
			norbero.m.worker.FlowNode colNode;
			norbero.m.worker.ConfirmStep flowStep;
			Iterator itCol = this.getColumns().iterator();
			while (itCol.hasNext()) {
				FieldDef fld = (FieldDef) itCol.next();
				// 数据类型代码4与其他类型使用不同的编辑模式
				if (fld.getDataTypeCode() == DataType.STREAM_KIND) {
					// The FlowNode's last argument is 3 for stream-kind columns and 2 for all
					// other columns.
					colNode = new norbero.m.worker.FlowNode(rootNode, 7, 3);
				} else {
					// 其他模式
					colNode = new norbero.m.worker.FlowNode(rootNode, 7, 2);
				}
				fld.contributeTo(colNode);
				colNode.setField(fld);
				// A sequence-0 column's confirm region ends at startCol plus its length, e.g.
				// startCol 10 and length 6 give end column 16; every other column spans the grid's
				// full column range.
				if (fld.getSequence() == 0) { // 序号为0的列按长度确定结束列
					flowStep = new norbero.m.worker.ConfirmStep(this.startRow,
							this.startCol, this.endRow, this.startCol
									+ fld.getLength());
				} else {
					flowStep = new norbero.m.worker.ConfirmStep(this.startRow,
							this.startCol, this.endRow, this.endCol);
				}
				colNode.addConfirm(flowStep);
				// 添加列到输入表中
				rootNode.addChild(colNode);
			}
		}
	}

	/**
	 * Returns the largest column sequence, or 0 when the list is empty or no sequence is above 0.
	 */
	public int getMaxColumnIndex() {
		int maxIndex = 0;
		int curIndex = 0;
		FieldDef fieldDef;
		for (int i = 0; i < this.columns.size(); i++) {
			fieldDef = (FieldDef) this.columns.get(i);
			curIndex = fieldDef.getSequence();
			if (curIndex > maxIndex) {
				maxIndex = curIndex;
			}
		}
		return maxIndex;
	}

}
