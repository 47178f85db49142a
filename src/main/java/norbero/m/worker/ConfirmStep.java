/*
 * Describes one expected condition a step checks (connection state, cursor position, cursor range,
 * or text shown at a screen position) together with a timeout. The type field decides which of
 * row, column, length, text and connecting matter, and getTypeName, getValueText, toXml and
 * toString all branch on it. loadXml fills an instance from a confirm element and toXml writes one
 * back. Between the two, length holds the end column rather than the attribute's span, so the two
 * methods must stay paired. clone gives a shallow copy of the whole step.
 */
package norbero.m.worker;

import norbero.client.Config;
import norbero.text.TextUtils;

import org.w3c.dom.Element;

/**
 * 
 * ConfirmStep 类型:<br>
 * 
 *  0=connecting 1=cursor position 
 *  2=cursor range 3=screen text 
 *
 */
public class ConfirmStep implements Cloneable {
   public static final int TYPE_CONNECTION = 0;
   public static final int TYPE_CURSOR = 1;
   public static final int TYPE_RANGE = 2;
   public static final int TYPE_SCREEN = 3;

   public static final String CONNECTION_LABEL = "连接状态";
   public static final String CURSOR_LABEL = "光标位置";
   public static final String RANGE_LABEL = "光标范围";
   public static final String SCREEN_LABEL = "屏幕显示";
   public static final String ONLINE_LABEL = "在线";
   public static final String OFFLINE_LABEL = "离线";

   private int row = 0;
   private int startRow = 0;
   private int column = 0;
   private int length = 0;
   private String text = "";
   private boolean connecting = true;
   /**
    * Starts at Config.connectTimeout as read when the instance is created.
    */
   private int timeout = Config.connectTimeout;
   private int type = TYPE_CONNECTION;// connection

   public ConfirmStep() {

   }

   public ConfirmStep(boolean connecting) {
      this.type = TYPE_CONNECTION;// connection
      this.connecting = connecting;
   }

   public ConfirmStep(int row, int column) {
      this.type = TYPE_CURSOR;// cursor
      // Cursor checks mirror row into startRow and column into length, so those fields repeat the
      // same position.
      this.row = this.startRow = row;
      this.column = this.length = column;
   }

   public ConfirmStep(int row, int firstCol, int lastCol) {
      this.type = TYPE_RANGE;// range
      this.row = this.startRow = row;
      this.column = firstCol;
      this.length = lastCol;
   }

   /**
    * Stores firstRow in column, lastRow in startRow and col in length; setRegion uses the same
    * mapping, and the getters read them back under the field names.
    */
   public ConfirmStep(int row, int firstRow, int lastRow, int col) {
      this.type = TYPE_RANGE;// range
      this.row = row;
      this.column = firstRow;
      this.startRow = lastRow;
      this.length = col;
   }

   public ConfirmStep(int row, int column, String text) {
      this.type = TYPE_SCREEN;// screen text
      this.row = row;
      this.column = column;
      // A null argument leaves text at its empty default.
      if (text != null) {
         this.text = text;
      }
   }

   @Override
   public Object clone() {
      ConfirmStep step = null;
      try {
         // Object.clone copies field by field; every field is a primitive or an immutable String,
         // so the copy shares nothing mutable. Null is returned only if the exception path runs.
         step = (ConfirmStep) super.clone();
      } catch (CloneNotSupportedException ex) {
         ex.printStackTrace();
      }
      return step;
   }

   public int getType() {
      return this.type;
   }

   public boolean setType(int type) {
      // Accepts only 0 through 3; any other value leaves type unchanged and returns false, which
      // loadXml turns into a load failure.
      if (type >= TYPE_CONNECTION && type <= TYPE_SCREEN) {
         this.type = type;
         return true;
      } else {
         return false;
      }
   }

   public boolean setTypeByName(String type) {
      // Compares against the label constants ignoring case; any unmatched name, empty included,
      // falls through to the screen type, so this always returns true. A null name throws
      // NullPointerException.
      if (type.equalsIgnoreCase(CONNECTION_LABEL)) {
         this.type = TYPE_CONNECTION;// connection
      } else if (type.equalsIgnoreCase(CURSOR_LABEL)) {
         this.type = TYPE_CURSOR;// cursor
      } else if (type.equalsIgnoreCase(RANGE_LABEL)) {
         this.type = TYPE_RANGE;// range
      } else {
         this.type = TYPE_SCREEN;// screen text
      }
      return true;
   }

   public int getTimeout() {
      return this.timeout;
   }

   public int setTimeout(int timeout) {
      int old = this.timeout;
      // Accepts 0 through 60000 inclusive and returns the previous timeout; e.g. with 5000 stored,
      // a call with 70000 returns -1 and keeps 5000, while a call with 3000 returns 5000.
      if (timeout >= 0 && timeout <= 60000) {
         this.timeout = timeout;
         return old;
      } else {
         return -1;
      }
   }

   public boolean setPosition(int row, int column) {
      // A negative row or column changes neither field; type, startRow and length are never
      // touched here.
      if (row >= 0 && column >= 0) {
         this.row = row;
         this.column = column;
         return true;
      } else {
         return false;
      }
   }

   public boolean setRange(int row, int firstCol, int lastCol) {
      if (row >= 0 && firstCol >= 0 && lastCol >= 0) {
         this.row = row;
         this.column = firstCol;
         this.length = lastCol;
         return true;
      } else {
         return false;
      }
   }

   public boolean setRegion(int row, int firstRow, int lastRow, int col) {
      if (row >= 0 && lastRow >= 0 && firstRow >= 0 && col >= 0) {
         this.row = row;
         this.column = firstRow;
         this.startRow = lastRow;
         this.length = col;
         return true;
      } else {
         return false;
      }
   }

   public boolean setText(String text) {
      // Unlike the screen-text constructor, null or empty input is refused and the old text kept.
      if (text == null || text.length() == 0) {
         return false;
      } else {
         this.text = text;
         return true;
      }
   }

   public String getTypeName() {
      switch (this.type) {
      case TYPE_CONNECTION:
         return CONNECTION_LABEL;
      case TYPE_CURSOR:
         return CURSOR_LABEL;
      case TYPE_RANGE:
         return RANGE_LABEL;
      default:
         return SCREEN_LABEL;
      }
   }

   public String getValueText() {
      switch (this.type) {
      case TYPE_CONNECTION:
         return this.connecting ? ONLINE_LABEL : OFFLINE_LABEL;
      case TYPE_CURSOR:
         return "" + row + ", " + column;
      case TYPE_RANGE:
         // For range checks the third number is length, which after loadXml is the end column, not
         // the span.
         return "" + row + ", " + column + ", " + this.length;
      default:
         return "" + row + ", " + column + ", \"" + this.text + "\"";
      }
   }

   public boolean isConnecting() {
      return this.connecting;
   }

   public String getConnectingText() {
      return this.connecting ? ONLINE_LABEL : OFFLINE_LABEL;
   }
   
   /**
    * 
    *  转换 ON/OFFLINE String => boolean
    */
   public static boolean  parseConnecting(String conn) {
      // Only the online label, ignoring case, yields true; the offline label and any other string
      // yield false, and null throws.
      return conn.equalsIgnoreCase(ONLINE_LABEL);
   }
   

   public void setConnecting(boolean connection) {
      this.connecting = connection;
   }

   public int getPositionKey() {
      // Packs the position into one int as row*100+column, e.g. row 3, column 12 gives 312; keys
      // stay distinct only while column is below 100.
      return row * 100 + column;
   }

   public int getRow() {
      return this.row;
   }

   public int getStartRow() {
      return this.startRow;
   }

   public int getColumn() {
      return this.column;
   }

   public int getLength() {
      return this.length;
   }

   public String getText() {
      return this.text;
   }

   /**
    * 
    *  加载确认结构 将 xml 结点转换成 ConfirmStep 实例
    */
   public boolean loadXml(Element item) {
      // 解析类型
      String attr = item.getAttribute("type");
      // The type attribute is required: a value parseInt rejects, or one outside 0 to 3, stops the
      // load with false before any other field changes.
      try {
         if (!this.setType(Integer.parseInt(attr))) {
            return false;
         }
      } catch (Exception ex) {
         return false;
      }

      // 解析行位置
      attr = item.getAttribute("row");
      if (attr != null && attr != "") {
         try {
            // Row also sets startRow, matching the cursor and range constructors; from here on a
            // rejected number aborts the load, but fields set earlier keep their new values.
            this.row = this.startRow = Integer.parseInt(attr);
         } catch (Exception ex) {
            return false;
         }
      }

      // 解析列位置
      attr = item.getAttribute("col");
      if (attr != null && attr != "") {
         try {
            this.column = Integer.parseInt(attr);
         } catch (Exception ex) {
            return false;
         }
      }

      // 解析长度
      attr = item.getAttribute("len");
      if (attr != null && attr != "") {
         try {
            this.length = Integer.parseInt(attr);
         } catch (Exception ex) {
            return false;
         }
      }

      // 解析显示字符串
      attr = item.getAttribute("str");
      // The string is taken as given, empty included, since only null is checked.
      if (attr != null) {
         this.text = attr;
      }

      // 解析在线状态
      attr = item.getAttribute("connecting");
      if (attr != null && attr != "") {
         try {
            // Boolean.valueOf does not throw: only "true" in any case gives true, every other
            // value false.
            this.connecting = Boolean.valueOf(attr).booleanValue();
         } catch (Exception ex) {
            return false;
         }
      }

      // 解析超时时间
      attr = item.getAttribute("timeout");
      if (attr != null && attr != "") {
         try {
            // The result of setTimeout is ignored, so a parsed value outside 0 to 60000 keeps the
            // current timeout and the load still succeeds.
            this.setTimeout(Integer.parseInt(attr));
         } catch (Exception ex) {
            return false;
         }
      }
      // 长度转换为结束列位置
      this.length += this.column;
      return true;
   }

   /**
    * 转换成xml
    * 
    * @return ConfirmStep Xml格式
    */
   public String toXml() {
      String code = "";
      code += "<confirm";
      code += " type=\"" + this.type + "\"";
      switch (this.type) {
      case TYPE_CONNECTION:
         code += " connecting=\"" + this.connecting + "\"";
         break;
      case TYPE_CURSOR:
         code += " row=\"" + this.row + "\"";
         code += " col=\"" + this.column + "\"";
         break;
      case TYPE_RANGE:
         code += " row=\"" + this.row + "\"";
         code += " col=\"" + this.column + "\"";
         // Converts the end column back to a span, undoing the addition made in loadXml.
         code += " len=\"" + (this.length - this.column) + "\"";
         break;
      case TYPE_SCREEN:
         code += " row=\"" + this.row + "\"";
         code += " col=\"" + this.column + "\"";
         // The text passes through TextUtils.escapeHtml before it goes inside the quoted
         // attribute.
         code += " str=\"" + TextUtils.escapeHtml(this.text) + "\"";
         break;
      default:
         return "";
      }
      // A timeout equal to the configured default is left out, so reloading picks up the current
      // Config.connectTimeout instead of a stored number.
      if (this.timeout != Config.connectTimeout) {
         code += " timeout=\"" + this.timeout + "\"";
      }
      code += "/>";
      return code;
   }

   @Override
   public String toString() {
      String info = "确认 " + this.getTypeName();
      switch (this.type) {
      case TYPE_CONNECTION:
         info += "=" + this.getConnectingText();
         break;
      case TYPE_CURSOR:
         info += " (行,列)=(" + this.row + "," + this.column + ")";
         break;
      case TYPE_RANGE:
         info += " (行,列1,列2)=(" + this.row + "," + this.column + "," + this.length + ")";
         break;
      case TYPE_SCREEN:
         info += " (行,列)=(" + this.row + "," + this.column + ")";
         info += " 显示=\"" + this.text + "\"";
         break;
      default:
         return "";
      }
      info += " 时限=" + this.timeout;
      return info;
   }
}
