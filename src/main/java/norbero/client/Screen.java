/*
 * Models one terminal screen as a character buffer plus two ordered lists: switches (SwitchDef
 * entries typed optional or exit) and items, a mix of FieldDef and Grid objects kept sorted by
 * screen position, with each item's sequence or sid equal to its index. XML load and toXml move a
 * screen in and out of storage. addField, addGrid and the remove methods keep the item order and
 * numbering in step. buildScript turns switches and items into a FlowNode tree. appendBshScript
 * and insertBshScript write matching script lines into the shared ScriptArea.
 */
package norbero.client;

import norbero.casedit.CharBoard;
import norbero.grid.IdGenerator;
import norbero.text.TextUtils;
import norbero.m.worker.ConfirmStep;
import norbero.m.worker.FlowNode;
import norbero.input.ScreenBuffer;
import norbero.ui.ScriptArea;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Screen implements Cloneable{
	/**
	 * Type codes shared by the screen's own type and by SwitchDef types; setType accepts only
	 * these two values.
	 */
	public static final int SWITCH_OPTIONAL = 0;
	public static final int SWITCH_EXIT = 1;

	@Override
	public Object clone(){
		Screen that;
		try {
			that = (Screen)super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();//不会有的
			return null;
		}
		
		that.buffer = (CharBoard)this.buffer.clone();
		
		that.switches = new Vector();
		for(int i=0; i<switches.size(); i++){
			that.switches.add(((SwitchDef)switches.get(i)).clone());
		}

		that.items = new Vector();
		for(int i=0; i<items.size(); i++) {
			if(items.get(i) instanceof FieldDef){
				that.items.add(((FieldDef)items.get(i)).clone());
			}else if(items.get(i) instanceof Grid){
				that.items.add(((Grid)items.get(i)).clone());
			}
		}
			
		return that;
	}

	/**
	 * A fresh screen is optional-type, 24x80, with an empty buffer and no switches or items.
	 */
	private int type = SWITCH_OPTIONAL;
	private String name = "屏幕";
	private int rows = 24;
	private int cols = 80;
	/**
	 * Sized from the default rows and cols at construction; load later changes rows and cols but
	 * keeps this same buffer object and only asks it to read the element.
	 */
	private CharBoard buffer=new CharBoard(rows, cols);
	private Vector switches = new Vector();
	//每项可以是FieldDef, Grid
	private Vector items = new Vector();

	// line terminator
	private static final String NEWLINE = "\r\n";

	public String getName() {
		return name;
	}

	/**
	 * Blank or null names are rejected with false and the current name is kept.
	 */
	public boolean setName(String name) {
		if (name != null && name.length() != 0) {
			this.name = name;
			return true;
		} else {
			return false;
		}
	}

	public boolean setType(int type) {
		switch (type) {
		case SWITCH_OPTIONAL:
		case SWITCH_EXIT:
			this.type = type;
			return true;
		default:
			return false;
		}
	}

	public int getType() {
		return type;
	}
	/**
	 * When no optional switch exists, a new unattached SwitchDef is returned so callers such as
	 * getSummaryTable always get an object; it is not added to the list.
	 */
	private SwitchDef getOptionalSwitch(){
		SwitchDef sw = findSwitch(SWITCH_OPTIONAL);
		if(sw == null)
			return new SwitchDef(SWITCH_OPTIONAL);
		else
			return sw;
	}
	private SwitchDef getExitSwitch(){
		SwitchDef sw = this.findSwitch(SWITCH_EXIT);
		if(sw == null)
			return new SwitchDef(SWITCH_EXIT);
		else
			return sw;
	}
	/**
	 * Appends sw only when no exit switch is present; otherwise the list is left as it is and sw
	 * is not stored.
	 */
	public void addExitSwitchIfAbsent(SwitchDef sw){
		SwitchDef presentSwitch = findSwitch(Screen.SWITCH_EXIT);
		if(presentSwitch == null)
			this.switches.add(sw);
		else
			sw = presentSwitch;
	}
	public int getSwitchCount(){
		if (switches == null)
			return 0;
		else
			return switches.size();
	}
	/**
	 * Returns the first switch of the given type in list order, or null when there is none.
	 */
	public SwitchDef findSwitch(int type){
		if (switches == null || switches.size() == 0)
			return null;
		for(int i=0; i<switches.size(); i++){
			SwitchDef sw = (SwitchDef)switches.get(i);
			if(sw.getType() == type){
				return sw;
			}
		}
		return null;
	}

	/**
	 * A switch with no confirms is ignored entirely, so it neither replaces nor removes an
	 * existing switch of its type.
	 */
	public void putSwitch(SwitchDef sw){
		if(sw.getConfirmCount()==0)
			return;

		if(this.switches==null)
			this.switches=new Vector();

		// Existing entries of the same type are removed before the new one is appended at the end,
		// so the new switch becomes the last one in the list.
		for(int i=0; i<this.switches.size(); i++){
			if(((SwitchDef)switches.get(i)).getType()==sw.getType())
				switches.remove(i);
		}

		this.switches.add(sw);
	}
	/**
	 * Rows are name, optional switch, exit switch and item count; column 1 holds the value, column
	 * 2 a Boolean flag, and column 3 is left null. The count comes from getFieldCount, which
	 * includes grids.
	 */
	public Object[][] getSummaryTable(){
		Object[][] fields = new Object[4][4];
		fields[0][0] = "名称";
		fields[0][1] = name;
		fields[0][2] = new Boolean(true);
		fields[1][0] = "可选屏幕";
		fields[1][1] = getOptionalSwitch();
		fields[1][2] = new Boolean(true);
		fields[2][0] = "离开键";
		fields[2][1] = getExitSwitch();
		fields[2][2] = new Boolean(true);
		fields[3][0] = "字段数";
		fields[3][1] = new Integer(getFieldCount());
		fields[3][2] = new Boolean(false);
		return fields;
	}
	/**
	 * String entries are skipped and each SwitchDef goes through putSwitch; the result is true in
	 * every case, including a null vector.
	 */
	public boolean addSwitches(Vector v){
		if(v == null)
			return true;
		for(int i=0; i<v.size(); i++){
			if(v.get(i) instanceof String){
			}else if(v.get(i) instanceof SwitchDef){
				SwitchDef sw = (SwitchDef) v.get(i);
				putSwitch(sw);
			}
		}
		return true;
	}

	/**
	 * Positions pack row and column as row*100+col, so 512 is row 5, column 12. The scan stops
	 * early once a field lies past (row, col), which relies on fields being stored in position
	 * order; grids are ignored.
	 */
	public boolean hasFieldAt(int row, int col) {
		int n=items.size();
		for(int i=0; i<n; i++){
			Object obj = items.get(i);
			if(obj instanceof FieldDef){
				FieldDef f = (FieldDef)obj;
				int r = f.getPosition()/100;
				int c = f.getPosition()%100;
				// Example: a field at 512 with length 8 covers columns 12 to 19 of row 5, so
				// (5,19) is found and (5,20) is not.
				if (r > row || (r == row && c > col)) {
					//忘了esl要求屏幕元素按顺序写
					return false;
				} else if (r == row && c <= col && c+f.getLength()-1 >= col) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Plain inclusive rectangle test against every grid; unlike the field scan, it does not rely
	 * on ordering and never stops early.
	 */
	public boolean hasGridAt(int row, int col){
		//遍历所有grids
		int n=items.size();
		for(int i=0; i<n; i++){
			Object obj = items.get(i);
			if(obj instanceof Grid){
				Grid g = (Grid)obj;
				if(row >= g.startRow && row <= g.endRow && col >= g.startCol && col <= g.endCol){
					return true;
				}
			}
		}
		return false;
	}

	public FieldDef findFieldAt(int row, int col) {
		int n=items.size();
		for(int i=0; i<n; i++){
			Object obj = items.get(i);
			if(obj instanceof FieldDef){
				FieldDef f = (FieldDef)obj;
				int r = f.getPosition()/100;
				int c = f.getPosition()%100;
				if (r > row || (r == row && c > col)) {
					//忘了esl要求屏幕元素按顺序写
					return null;
				} else if (r == row && c <= col && c+f.getLength()-1 >= col) {
					return f;
				}
			}
		}
		return null;
	}
	
	/**
	 * The two continue checks skip grids that cannot contain the point before the full inclusive
	 * rectangle test runs.
	 */
	public Grid findGridAt(int row, int col){
		for (int i = 0; i < items.size(); i++) {
			Object obj = items.get(i);
			if(obj instanceof Grid){
				Grid g = (Grid)obj;
				if(row > g.endRow)continue;
				if(row == g.startRow && col > g.endCol)continue;
				if (row >= g.startRow && row <= g.endRow && col >= g.startCol && col <= g.endCol){
					return g;
				}
			}
		}
		return null;
	}

	/**
	 * Case-insensitive match on the name; grids are skipped and a blank or null name returns null.
	 */
	public FieldDef findFieldByName(String fname){
		if (fname == null || fname.length() == 0)
			return null;

		int n=items.size();
		for(int i=0; i<n; i++){
			FieldDef f;
			if(items.get(i) instanceof FieldDef){
				f=(FieldDef)items.get(i);
				if (fname.equalsIgnoreCase(f.getName())){
					return f;
				}
			}
		}

		return null;
	}

	/**
	 * Used to load a screen from an xml representation.
	 */
	public boolean load(Element node) {
		String tmps; //either a Screen att or a field att
		// get identifier attribute
		String pname = node.getAttribute("name").trim();
		if (pname.length() == 0)
			return false;
		// The name is assigned before rows and cols are checked, so a false return further down
		// can still leave the new name in place.
		name = pname;

		// get rows and cols, both required
		try {
			// An absent or non-numeric value throws from parseInt and is turned into a false
			// return.
			rows = Integer.parseInt(node.getAttribute("rows"));
			cols = Integer.parseInt(node.getAttribute("cols"));
			if (rows <= 0 || cols <= 0)
				return false;
		} catch (Exception ex) {
			return false;
		}

		// check the type, keep the current one if we
		// find garbage
		tmps = node.getAttribute("type");
		// An unparsable number is swallowed, and a number other than the two type codes is
		// rejected by setType, so in both cases the current type stays.
		if (tmps != null && tmps.length() > 0)
			try {
				setType(Integer.parseInt(tmps));
			} catch (Exception ex) {
				// an unparsable type is ignored
			}

		// The buffer reads its own content from the same screen element; failure aborts the load.
		if (!buffer.readElement(node))
			return false;

		// Iterate over the switches, if any exist.
		NodeList switchList = node
				.getElementsByTagName("switch");
		// Switches are replaced only when the element has some; without switch elements the
		// current list is kept.
		if (switchList.getLength() > 0) {
			switches = new Vector(switchList.getLength());
			for (int i = 0; i < switchList.getLength(); i++) {
				SwitchDef sw = new SwitchDef();
				if (!sw.parseElement((Element) switchList.item(i)))
					return false;
				switches.add(sw);
			}
		}

		// Iterate over the fields, if any exist
		NodeList fieldList = node
				.getElementsByTagName("field");
		// The items list is always replaced, and fields are appended in document order.
		items = new Vector();
		for (int i = 0; i < fieldList.getLength(); i++) {
			Element curnode = (Element) fieldList.item(i);
			FieldDef f = new FieldDef();
			if (!f.parseElement(curnode))
				return false;
			items.add(f);
		}

		//if it's a grid
		NodeList gridList = node
				.getElementsByTagName("grid");
		for (int i = 0; i < gridList.getLength(); i++) {
			Element curnode = (Element) gridList.item(i);
			Grid grid = new Grid();
			if (!grid.readXml(curnode))
				return false;
			// Each grid is inserted at its stored sid, so sids must already interleave correctly
			// with the fields; a sid larger than the current item count makes Vector.add throw.
			int idx = grid.getSid();
			this.items.add(idx, grid);
		}
			
		return true;
	}
	
	public boolean loadFromSource(ScreenBuffer sourceScreen){
		return buffer.copyFrom(sourceScreen);
	}

	public CharBoard getBuffer() {
		return buffer;
	}

	/**
	 * Counts every item, grids included, and is 0 when the list is null.
	 */
	public int getFieldCount() {
		return (items == null) ? 0 : items.size();
	}
	public Vector getItems(){
		return this.items;
	}

	/**
	 * Matches the first field whose name equals f's ignoring case, then renumbers everything after
	 * it.
	 */
	public boolean removeField(FieldDef f) {
		boolean isfound=false;
		int i;
		for (i = 0; i < items.size(); i++) {
			if(items.get(i) instanceof Grid)continue;
			FieldDef ff = (FieldDef) items.get(i);
			if (f.getName().equalsIgnoreCase(ff.getName())) {
				items.remove(i);
				isfound = true;
				break;
			}
		}
		//更新序号
		for(int m=i; m<items.size(); m++){
			// If nothing matched, i equals the size and this loop does nothing; otherwise each
			// later item moves down one index, so its sequence or sid is lowered by one to match.
			if(items.get(m) instanceof Grid){
				Grid grid = (Grid)items.get(m);
				grid.setSid(grid.getSid() - 1);
			}else{
				FieldDef ff = (FieldDef)items.get(m);
				ff.setSequence(ff.getSequence() - 1);
			}
		}
		return isfound;
	}
	public boolean removeGrid(Grid grid){
		boolean isfound=false;
		int i;
		for (i = 0; i < items.size(); i++) {
			if(items.get(i) instanceof FieldDef)continue;
			Grid g = (Grid) items.get(i);
			if (g.startRow == grid.startRow && g.endRow==grid.endRow 
				&& g.startCol == grid.startCol && g.endCol==grid.endCol) {
				items.remove(i);
				isfound = true;
				break;
			}
		}
		//更新序号
		for(int m=i; m<items.size(); m++){
			if(items.get(m) instanceof Grid){
				Grid g2 = (Grid)items.get(m);
				g2.setSid(g2.getSid() - 1);
			}else{
				FieldDef ff2 = (FieldDef)items.get(m);
				ff2.setSequence(ff2.getSequence() - 1);
			}
		}
		return isfound;
	}

	/**
	 * Used to add a field to the list of fields
	 * that comprise this screen. Note that we choose the
	 * sequence number at this time and ignore the old value,
	 * which my not be correct.
	 *
	 * @param f Reference to the field to be inserted.
	 * @return The sequence number assigned to that field.
	 */
	public int addField(FieldDef f) {
		int usq;
		int i, m ,n;

		//先颁发名称 进行唯一名字验证
		assignUniqueName(f);

		// Finds the first item placed after f: a field by its position, a grid by its cell key.
		// Equal positions do not stop the scan, so f goes after items at the same spot.
		n = items.size();
		for ( i = 0; i < n; i++) {
			Object item = items.get(i);
			if (item instanceof FieldDef) {
				FieldDef f2 = (FieldDef) item;
				if (f2.getPosition() > f.getPosition()) {
					//i now points at the insertion point
					break;
				}
			} else if (item instanceof Grid) {
				Grid grid = (Grid) item;
				if (grid.getCellKey() > f.getPosition()) {
					//i now points at the insertion point
					break;
				}
			}
		}

		// Example: fields at 305 and 510 with a new field at 400 give i = 1, so the new field gets
		// sequence 1 and the field at 510 is renumbered to 2.
		usq = i;
		
		f.setSequence(usq);
		items.add(usq, f);
		// increment the sequence in the following
		// nodes that have them
		for (m = usq + 1, n = n + 1; m < n; m++) {
			// The bound n+1 is the new list size, so every item after the insert point gets its
			// new index as sequence or sid.
			if (items.get(m) instanceof FieldDef) {
				FieldDef f2 = (FieldDef) items.get(m);
				f2.setSequence(m);
			} else {
				Grid grid = (Grid) items.get(m);
				grid.setSid(m);
			}
			//只更新sequence or sid
		}

		return usq;
	}
	/**
	 * Same ordered insert as addField, keyed on the grid's cell key, but without assigning a name;
	 * the grid's sid and every later item's number become their list index.
	 */
	public int addGrid(Grid grid){
		int usq;
		int i,m,n;
		n=items.size();
		for(i=0;i<n;i++){
			Object item = items.get(i);
			if(item instanceof FieldDef){
				FieldDef f2 = (FieldDef) item;
				if(f2.getPosition() > grid.getCellKey()){
					//i now points at the insertion point
					break;
				}
			}else if(item instanceof Grid){
				Grid sg = (Grid) item;
				if(sg.getCellKey() > grid.getCellKey()){
					//i now points at the insertion point
					break;
				}
			}
		}
		
		usq=i;
		grid.setSid(usq);
		items.add(usq, grid);
		for (m = usq + 1, n= n+1; m < n; m++) {
			if (items.get(m) instanceof Grid) {
				Grid sg = (Grid) items.get(m);
				sg.setSid(m);
			} else {
				FieldDef ff = (FieldDef) items.get(m);
				ff.setSequence(m);
			}
			//只更新sequence or sid
		}
		return usq;
	}

	/**
	 * idx is written as the sid attribute. Optional switches are emitted before exit switches
	 * whatever their list order, followed by the items in list order.
	 */
	public String toXml(int idx) {
		String result = "";
		result = result+"  <screen";
		result=result+" name=\""+TextUtils.escapeHtml(getName())+"\"";
		result = result+" sid=\""+idx+"\"";
		result = result+" rows=\""+rows+"\"";
		result = result+" cols=\""+cols+"\"";
		result = result+" type=\""+type+"\"";
		result = result+">"+NEWLINE;
		
		result=result+this.buffer.toXml();
		
		if(switches!=null){
			Iterator ie = switches.iterator();
			SwitchDef sd;
			while(ie.hasNext()){
				sd = (SwitchDef) ie.next();
				if(sd.getType() != SWITCH_OPTIONAL) continue;
				result=result+sd.toXml();
			}
		}
		if(switches!=null){
			Iterator i2 = switches.iterator();
			SwitchDef scd;
			while(i2.hasNext()){
				scd=(SwitchDef)i2.next();
				if(scd.getType()!=SWITCH_EXIT) continue;
				result=result+scd.toXml();
			}
		}
		
		// Anything that is not a FieldDef is cast to Grid, so the list must hold only these two
		// types.
		if (items != null) {
			Iterator fi = items.iterator();
			while (fi.hasNext()) {
				Object obj = fi.next();
				if(obj instanceof FieldDef){
					FieldDef f = (FieldDef) obj;
					result = result + f.toXml();
				}else{
					Grid grid = (Grid)obj;
					result = result + grid.toXml();
				}
			}
		}
		result=result+"  </screen>"+NEWLINE;
		return result;
	}
	/**
	 * Thin pass-throughs to the buffer's underline and inverse region setters.
	 */
	public void markRegion(int startRow, int startCol, int endRow, int endCol, boolean single) {
		buffer.setRowUnderline(startRow, startCol, endRow, endCol, single);		
	}
	public void unmarkRegion(int startRow, int startCol, int endRow, int endCol, boolean single) {
		buffer.setRowInverse(startRow, startCol, endRow, endCol, single);	
	}
		
	/**
	 * Builds children of root in a fixed order: optional switches, then field or grid nodes
	 * (shaped by the screen type), then an exit marker named after the screen, then one node per
	 * exit switch. The numeric arguments to FlowNode come straight from this code.
	 */
	public void buildScript(FlowNode root){
		for(int i=0; i<switches.size(); i++){
			SwitchDef sw = (SwitchDef)switches.get(i);
			if(sw.getType() == Screen.SWITCH_OPTIONAL){
				FlowNode node = new FlowNode(root, 6, 15);
				sw.contributeTo(node);
				root.addChild(node);
			}
		}
		
		// On an optional-type screen, each field and each grid column becomes a sibling directly
		// under root.
		if(this.type == Screen.SWITCH_OPTIONAL){
			if(this.getFieldCount() > 0){
				FlowNode parent = root;
				for(int i=0; i<getItems().size(); i++){
					Object item = getItems().get(i);
					if (item instanceof FieldDef) { 
						FieldDef f = (FieldDef)item;
						FlowNode node;
						//数据类型4为标签
						if(f.getDataTypeCode() == DataType.STREAM_KIND){
							node = new FlowNode(parent, 7, 3);
						}else{
							node = new FlowNode(parent, 7, 2);
						}
						f.contributeTo(node);
						node.setField(f);
						// Enabled fields confirm on their own span on the screen; the first field
						// (sequence 0) also confirms on the label to its left, which may be null
						// when findLabelCheck finds none.
						if(f.enabled){
							node.addConfirm(this.fieldRange(f));
						}
						if(f.getSequence()==0){
							node.addConfirm(this.findLabelCheck());
						}
						parent.addChild(node);
					}else if(item instanceof Grid){
						Grid g = (Grid)item;
						Iterator it = g.getColumns().iterator();
						int count = g.getMaxColumnIndex();
						//如果底行有填写值enterGrid
						if(g.getEnterGrid()!=null && g.getEnterGrid().trim().compareTo("")!=0){
							// A non-blank enter value becomes a synthetic stream-kind field node
							// placed before the grid's columns and confirmed against the grid's
							// rectangle.
							FieldDef enterField = new FieldDef();
							enterField.setDataType(DataType.STREAM_KIND);
							enterField.setDefaultValue(g.getEnterGrid());
							FlowNode enterNode = new FlowNode(parent, 7, 3);
							enterField.contributeTo(enterNode);
							enterNode.setField(enterField);
							enterNode.addConfirm(new ConfirmStep(g.startRow,g.startCol,g.endRow,g.endCol));
							parent.addChild(enterNode);
						}
						while(it.hasNext()){
							FieldDef f = (FieldDef)it.next();
							FlowNode node;
							if(f.getDataTypeCode() == DataType.STREAM_KIND){
								node = new FlowNode(parent, 7, 3);
							}else{
								node = new FlowNode(parent, 7, 2);
							}
							f.contributeTo(node);
							node.setField(f);
							// The column number is padded to two characters, so sequence 7 gives "
							// 7" while 12 stays "12".
							String columnNumTip=Integer.toString(f.getSequence());
							if(columnNumTip.length()==1){
								columnNumTip=" "+columnNumTip;
							}
							//如果栏位号所在行填写，栏位编号匹配标记
							if(g.colNumRow==0){
								// A colNumRow of 0 means the number is looked for on the row just
								// below the grid.
								node.addConfirm(new ConfirmStep(g.endRow+1,g.colStart,columnNumTip));
							}else{
								node.addConfirm(new ConfirmStep(g.colNumRow,g.colStart,columnNumTip));
							}
							node.addConfirm(new ConfirmStep(g.startRow,g.startCol,g.endRow,g.endCol));
							parent.addChild(node);
							
							//if this is a last column, add leave new row current
							if(f.getSequence()==count
								&& g.getLeaveRow()!=null && g.getLeaveRow().trim().compareTo("")!=0){
								// After the column whose sequence equals the highest column index,
								// a non-blank leave-row value adds a synthetic node for that key
								// input.
								FieldDef leaveField = new FieldDef();
								leaveField.setDataType(DataType.STREAM_KIND);
								leaveField.setDefaultValue(g.getLeaveRow());
								FlowNode leaveNode = new FlowNode(parent, 7, 3); 
								leaveField.contributeTo(leaveNode);
								leaveNode.setField(leaveField);
								leaveNode.addConfirm(new ConfirmStep(g.startRow,g.startCol,g.endRow,g.endCol));
								parent.addChild(leaveNode);
							}
						}

						//add leaveGrid current
						if(g.getLeaveGrid()!=null && g.getLeaveGrid().trim().compareTo("")!=0){
							// A non-blank leave-grid value adds one final synthetic node after all
							// columns of this grid.
							FieldDef leaveGrid = new FieldDef();
							leaveGrid.setDataType(DataType.STREAM_KIND);
							leaveGrid.setDefaultValue(g.getLeaveGrid());
							FlowNode leaveGridNode = new FlowNode(parent, 7, 3); 
							leaveGrid.contributeTo(leaveGridNode);
							leaveGridNode.setField(leaveGrid);
							leaveGridNode.addConfirm(new ConfirmStep(g.startRow,g.startCol,g.endRow,g.endCol));
							parent.addChild(leaveGridNode);
						}
					}
				}
			}
		}else if(this.type == Screen.SWITCH_EXIT){
			if(this.getFieldCount() > 0){
				// On an exit-type screen, one switch node carries the confirms of the first exit
				// switch that has any, falling back to the first-field label check; each field
				// becomes its child, and grids are skipped.
				FlowNode swNode = new FlowNode(root, 6, 0);
				Vector keys=this.getExitSwitchValues();
				if(keys==null){
					swNode.addConfirm(this.findLabelCheck());
				}else{
					swNode.setConfirms(keys);
				}
				root.addChild(swNode);
				
				//<field item>
				for(int i=0; i<getItems().size(); i++){
					Object item = getItems().get(i);
					if(!(item instanceof FieldDef))
						continue;
					FieldDef f = (FieldDef) item;
					FlowNode feNode = new FlowNode(swNode, 7, 4);
					f.contributeTo(feNode);
					feNode.setField(f);
					swNode.addChild(feNode);
				}
			}
		}
		
		//标记离开屏幕
		FlowNode exitRoot = new FlowNode(root, 6, 14);
		// This marker is added on every path; its confirms are null when no exit switch has
		// confirms.
		exitRoot.setText(this.getName());
		exitRoot.setConfirms(this.getExitSwitchValues());
    	root.addChild(exitRoot);
    			
		//<exit> one node per exit switch
		for(int i=0; i<switches.size(); i++){
			// Each exit switch adds its own node, even though the marker above uses only the first
			// exit switch that has confirms.
			SwitchDef sw = (SwitchDef)switches.get(i);
			if(sw.getType() == Screen.SWITCH_EXIT){
				FlowNode node = new FlowNode(root, 6, 1);
				sw.contributeTo(node);
				root.addChild(node);
			}
		}
		
		
	}

	

	/**
	 * A switch counts only when it has at least one confirm.
	 */
	public boolean hasOptionalSwitch(){
		return hasSwitchOfType(SWITCH_OPTIONAL);
	}
	private boolean hasExitSwitch(){
		return hasSwitchOfType(SWITCH_EXIT);
	}
	private boolean hasSwitchOfType(int type){
		//只考虑屏幕匹配标记
		for(int i=0; i<switches.size(); i++){
			SwitchDef sw = (SwitchDef)switches.get(i);
			if(sw.getType() != type)
				continue;
			if(sw.getConfirmCount() > 0)
				return true;
		}
		return false;
	}

	/**
	 * Returns the confirms of the first exit switch that has any, or null when none qualify.
	 */
	private Vector getExitSwitchValues(){
		//只考虑屏幕匹配标记
		for(int i=0; i<switches.size(); i++){
			SwitchDef sw = (SwitchDef)switches.get(i);
			if(sw.getType() != Screen.SWITCH_EXIT) continue;
			if(sw.getConfirmCount() > 0)
				return sw.getConfirms();
		}
		return null;
	}

	/**
	 * Wraps the span of the item at index 0 in a one-element vector.
	 */
	private Vector firstFieldLocation(){
		Vector result = new Vector();
		//扩张范围
		ConfirmStep conf = fieldRange(this.getFieldAt(0));
		result.add(conf);
		return result;
	}
	/**
	 * Returns null for an out-of-range index or for a grid at that index.
	 */
	private FieldDef getFieldAt(int index){
		if(index < 0 || index >= items.size())
			return null;
		if(items.get(index) instanceof FieldDef){
			return (FieldDef)items.get(index);
		}
		return null;
	}
	/**
	 * Example: position 512 with length 8 gives row 5, columns 12 to 19.
	 */
	private ConfirmStep fieldRange(FieldDef f){
		//扩张范围
		return new ConfirmStep(f.getPosition()/100, f.getPosition()%100, f.getPosition()%100+f.getLength()-1);
	}
	
	/**
	 * Walks left from the first field to pick up the label text in front of it, returning null
	 * when the first item is not a field or the field starts too near the left edge.
	 */
	private ConfirmStep findLabelCheck(){
		FieldDef f = this.getFieldAt(0);
		if (f == null)
			return null;
		int row = f.getPosition()/100;
		// col is the cell just before the field; the label search starts one further left, at
		// col-1.
		int col = f.getPosition()%100-1;//move left 1 position from first field.
		if(col <= 0)
			return null;
		// First skip the run of spaces, then extend left over characters other than 'x', 'q' and
		// space.
		int i=1;
		while(col-i >= 0){
			String ch = buffer.readGb2312(row, col-i, 1);
			if(ch.compareTo(" ") == 0){
				//一直skip空格
				i++;
			}else{
				break;
			}
		}
		// Example: field at column 20, so col is 19. With "Name:" at columns 13 to 17 and spaces
		// at 12 and 18, the space loop ends with i = 2 and this loop ends with i = 7.
		while(col-i >= 0){
			String ch = buffer.readGb2312(row, col-i, 1);
			if(ch.compareTo("x")!=0 && ch.compareTo("q")!=0 && ch.compareTo(" ")!= 0){
				i++;
			}else{
				break;
			}
		}
		// Pulls back one step when the scan ran off column 0; when it stopped on 'x', that
		// character is dropped from the label.
		if(col-i < 0)
			i--;
		//break at char. move forward 1 position
		if(buffer.readGb2312(row, col-i, 1).compareTo("x") == 0)
			i--;

		// The text spans i characters ending at column col-1; in the example that is columns 12 to
		// 18, " Name: ".
		return new ConfirmStep(row, col-i, buffer.readGb2312(row, col-i, i));
	}
	
	/**
	 * Blank names get a generated one, and any case-insensitive clash with an existing field's
	 * name draws the next generated name until none clash. The generator is new on each call, so
	 * generated names restart from its first value.
	 */
	private void assignUniqueName(FieldDef f){
		int j = items.size();
		IdGenerator gen=new IdGenerator("字段");
		if(f.getName()==null || f.getName().length()==0){
			f.setName(gen.next());
		}
		boolean dirty;
		do{
			dirty = false;
			for(int i=0; i<j; i++){
				if(items.get(i) instanceof Grid)
					continue;
				FieldDef f2=(FieldDef)items.get(i);
				if(f2.getName().equalsIgnoreCase(f.getName())){
					f.setName(gen.next());
					dirty=true;
					break;
				}
			}
		}while(dirty == true);
	}
	/**
	 * Removes grids as well as fields; switches and the buffer are kept.
	 */
	public void clearFields(){
		items.removeAllElements();
	}
	/**
	 * Appends script text at the end of the shared ScriptArea: a comment line, then one inputField
	 * call for each field with status 0, then commands built from the exit switch.
	 */
	public void appendBshScript(){
		System.out.println("addBSHScript");
		ScriptArea sa=ScriptArea.getInstance();
		sa.append("\t // screen "+getName()+"; \n");
		for(int i=0;i<items.size();i++){
			if(items.get(i) instanceof FieldDef){
				FieldDef field=(FieldDef)items.get(i);
				if(field.getStatus()==0){					
					sa.append("\ttarTest.inputField(\""+field.getName()+"\",true);\n");
				}
			}
		}
		// Without an exit switch, only a screen capture is written.
		SwitchDef sw=this.findSwitch(SWITCH_EXIT);
		if(sw==null){
			sa.append("\ttarTest.captureScreen(\""+this.getName()+"\");\n");
			return;
		}
		// Only the first confirm is used: type 1 checks the cursor at a single cell, type 2 passes
		// startRow and length, and type 3 checks text from the step's column to column 79. Nothing
		// more is written when that confirm is null.
		ConfirmStep step=sw.getConfirm(0);
		if(step!=null){
			if(step.getType()==1)
				sa.append("\ttarTest.checkCursor("+step.getRow()+", "+step.getColumn()+","+step.getRow()+","+step.getColumn()+");\n");
			if(step.getType()==2)
				sa.append("\ttarTest.checkCursor("+step.getRow()+", "+step.getColumn()+","+step.getStartRow()+","+step.getLength()+");\n");
			else if(step.getType()==3)
				sa.append("\ttarTest.checkTextEx("+step.getRow()+", "+step.getColumn()+","+step.getRow()+","+"79, \""+step.getText()+"\");\n");
			sa.append("\ttarTest.captureScreen(\""+this.getName()+"\");\n");
			sa.append("\ttarTest.pressKeys(\""+sw.getKeys().toString()+"\");\n");
		}
	}
	/**
	 * Writes the same lines as appendBshScript, but inserts each one at the caret position, which
	 * is read fresh for every insert.
	 */
	public void insertBshScript(){
		//在光标位置插入
		ScriptArea sa=ScriptArea.getInstance();
		System.out.println("addBSHScript, getCaretPosition:"+sa.getCaretPosition());
		sa.insert("\t // screen "+getName()+"; \n",sa.getCaretPosition());
		for(int i=0;i<items.size();i++){
			if(items.get(i) instanceof FieldDef){
				FieldDef field=(FieldDef)items.get(i);
				if(field.getStatus()==0){					
					sa.insert("\ttarTest.inputField(\""+field.getName()+"\",true);\n",sa.getCaretPosition());
				}
			}
		}
		SwitchDef sw=this.findSwitch(SWITCH_EXIT);
		if(sw==null){
			sa.insert("\ttarTest.captureScreen(\""+this.getName()+"\");\n",sa.getCaretPosition());
			return;
		}
		// The same confirm-type choice as in appendBshScript, followed by the capture and the key
		// press.
		ConfirmStep step=sw.getConfirm(0);
		if(step!=null){
			if(step.getType()==1)
				sa.insert("\ttarTest.checkCursor("+step.getRow()+", "+step.getColumn()+","+step.getRow()+","+step.getColumn()+");\n",sa.getCaretPosition());
			if(step.getType()==2)
				sa.insert("\ttarTest.checkCursor("+step.getRow()+", "+step.getColumn()+","+step.getStartRow()+","+step.getLength()+");\n",sa.getCaretPosition());
			else if(step.getType()==3)
				sa.insert("\ttarTest.checkTextEx("+step.getRow()+", "+step.getColumn()+","+step.getRow()+","+"79, \""+step.getText()+"\");\n",sa.getCaretPosition());
			sa.insert("\ttarTest.captureScreen(\""+this.getName()+"\");\n",sa.getCaretPosition());
			sa.insert("\ttarTest.pressKeys(\""+sw.getKeys().toString()+"\");\n",sa.getCaretPosition());
		}
	}

}
