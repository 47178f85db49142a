/*
 * Models one node of an execution tree: a level, an action type code, an optional key sequence,
 * expression, field or verification rule as input, a list of ConfirmStep checks, and a repeat
 * count. The parent is fixed in the constructor and addChild does not set it, so a child must be
 * built with the node it is added to for sibling and next-node navigation to find it. The type
 * code decides which input applies: type 1 uses the stream, types 2 to 4 the field, type 5 the
 * verifier. Callers run advance after each execution and test isDone against the repeat count,
 * while countSteps totals repeat counts over the subtree.
 */
package norbero.m.worker;

import norbero.client.ExpressionTemplate;
import norbero.client.FieldDef;
import norbero.client.VerifyRule;
import norbero.keys.KeyCodes;
import norbero.keys.KeySequence;

import java.util.Vector;

public class FlowNode {
   /**
    * Several action names share one code, e.g. ACTION_WAIT, ACTION_PAUSE and ACTION_SLEEP are all
    * 3, so a type value cannot be mapped back to a single name.
    */
   public static final int ACTION_START = 0;
   public static final int ACTION_NONE = 0; 
   public static final int ACTION_CLICK = 1;
   public static final int ACTION_INPUT = 2;
   public static final int ACTION_WAIT = 3;
   public static final int ACTION_PAUSE = 3;
   public static final int ACTION_SLEEP = 3;
   public static final int ACTION_READ = 4;
   public static final int ACTION_VERIFY_VALUE = 4;
   public static final int ACTION_LABEL = 4;
   public static final int ACTION_SWITCH = 5;
   public static final int ACTION_FIELD_SET = 5; 
   public static final int ACTION_SEND = 5;
   public static final int ACTION_KEYS = 6;
   public static final int ACTION_SCREEN = 6;
   public static final int ACTION_STREAM = 6;
   public static final int ACTION_CHECK = 7;
   public static final int ACTION_ERROR = 5;
   public static final int ACTION_REPEAT = 6;
   public static final int ACTION_GROUP = 6;
   public static final int ACTION_RETRY = 6;
   public static final int ACTION_EXPECT = 7; 
   public static final int ACTION_DELAY = 8;
   public static final int ACTION_CONFIRM = 9;
   public static final int ACTION_RECOVER = 9;
   
   public static final int NO_ACTION = -1; // 无操作
   
   /**
    * MODE_NONE and MODE_SINGLE share 0, and MODE_EXIT and MODE_END share 18.
    */
   public static final int MODE_NONE = 0;
   public static final int MODE_SINGLE=0;
   public static final int MODE_ONCE = 1;
   public static final int MODE_SKIP = 2;
   public static final int MODE_RETRY = 3;
   public static final int MODE_SCAN = 4;
   public static final int MODE_LOOP = 5;
   public static final int MODE_WAIT = 6;
   public static final int MODE_WRITE = 7;
   public static final int MODE_FALLBACK = 8;
   public static final int MODE_DONE = 9;
   public static final int MODE_ALERT = 10;
   public static final int MODE_FAIL = 11;
   public static final int MODE_RECONNECT = 12;
   public static final int MODE_CLOSE = 13;
   public static final int MODE_LOG = 14;
   public static final int MODE_TIMEOUT = 15;
   public static final int MODE_INFO = 16;
   public static final int MODE_NOTE = 17;
   public static final int MODE_EXIT = 18;
   public static final int MODE_END = 18;
   
   public static final int FLAG_ON = 1;
   public static final int FLAG_OFF = 0;
   
   private int level = 7; // 所在流程层级
   /**
    * Stays NO_ACTION (-1) when the constructor gets a type outside 0 to 18; none of the has-source
    * checks match that value.
    */
   private int nodeType = NO_ACTION; // 结点操作类型
   private boolean paused =false;
   private boolean skipping = false;
   
   Vector children = new Vector();
   private FlowNode parent;
   private KeySequence keys = null;  // 键序列
   private ExpressionTemplate stream = null;  // 表达式
   private VerifyRule verifier = null; // 对象验证器
   private FieldDef field = null; // 界面元素
   /**
    * Holds ConfirmStep objects; setConfirms may replace it with a caller's Vector.
    */
   private Vector confirms = new Vector();
   private String name;
   private String value;
   private String target;
   public String label;
   private String source;
   private String description;
   /**
    * isDone compares doneCount against this; setRepeat and setVerifier both overwrite it, so
    * setVerifier after setRepeat(true) drops the repeat.
    */
   private int repeatCount = 1; // 应执行次数
   private int doneCount = 0; // 已执行次数
   private String text = "";
   private int code = 0;

   /**
    * FlowNode 执行流程树结点
    * 
    * @param parent 父结点
    * @param level 所处执行流程树深度
    * @param type 结点操作类型定义
    */
   public FlowNode(FlowNode parent, int level, int type) {
      this.parent = parent;
      // Levels are accepted only in 0 to 9 and types only in 0 to 18; e.g. level 12 keeps the
      // default 7 and type 20 keeps -1.
      if (level >= 0 && level <= 9) {
         this.level = level;
      }
      if (type >= 0 && type <= 18) {
         this.nodeType = type;
      }
   }

   public int getLevel() {
      return this.level;
   }

   public int getNodeType() {
      return this.nodeType;
   }
   
   public void setText(String text) {
      if (text == null) {
         return;
      }
      this.text = text;
   }
   
   public String getText() {
      return this.text;
   }

   public boolean hasStreamSource() {
      // Only type 1 nodes with an expression count as stream sources; the keys field is not
      // consulted here, though NodeExecutor sends keys first for such nodes.
      if (this.stream != null && this.nodeType == 1) {
         return true;
      } else {
         return false;
      }
   }

   public boolean hasFieldSource() {
      if (this.field != null && (this.nodeType == 2 || this.nodeType == 3 || this.nodeType == 4)) {
         return true;
      } else {
         return false;
      }
   }

   public boolean hasVerifier() {
      // Only type 5 nodes with a rule qualify, so getVerifier returns null for any other type even
      // when a rule is stored.
      if (this.nodeType == ACTION_SWITCH && this.verifier != null) {
         return true;
      } else {
         return false;
      }
   }
   
   public boolean isSkipping() {
      return this.skipping;
   }
   public void setSkipping(boolean skipping) {
      this.skipping = skipping;
   }

   public FlowNode getParent() {
      return this.parent;
   }

   public int getChildCount() {
      return this.children.size();
   }

   public FlowNode getChild(int index) {
      if (index >= 0 && index < this.getChildCount()) {
         return (FlowNode) this.children.get(index);
      } else {
         return null;
      }
   }

   public void addChild(FlowNode child) {
      if (child == null) {
         return;
      }
      this.children.add(child);
   }

   public void setKeys(KeySequence keys) {
      this.keys = keys;
   }

   public KeySequence getKeys() {
      return keys;
   }

   public boolean hasKeys() {
      if (this.keys == null) {
         return false;
      }
      // An empty sequence counts as no keys.
      if (this.keys.size() > 0) {
         return true;
      } else {
         return false;
      }
   }

   public void setVerifier(VerifyRule verifier) {
      this.verifier = verifier;
      this.repeatCount = 1;
      // Turns this node into a type 5 verification node run once, whatever type it was built with.
      this.nodeType = ACTION_SWITCH;
   }

   public VerifyRule getVerifier() {
      if (hasVerifier()) {
         return this.verifier;
      } else {
         return null;
      }
   }

   public void setField(FieldDef field) {
      this.field = field;
   }

   public FieldDef getField() {
      return this.field;
   }

   public void setRepeat(boolean repeat) {
      // The flag is stored as a count: true means 2 runs before isDone, false means 1.
      this.repeatCount = repeat ? 2 : 1;
   }

   public boolean isRepeating() {
      if (this.repeatCount > 1) {
         return true;
      } else {
         return false;
      }
   }

   public boolean isDone() {
      // E.g. with repeatCount 2, isDone is false after one advance and true after two; advance has
      // no upper bound, so extra calls keep it true.
      if (doneCount >= this.repeatCount) {
         return true;
      } else {
         return false;
      }
   }

   public void advance() {
      this.doneCount += 1;
   }

   public boolean hasChildren() {
      if (getChildCount() > 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * 在父结点中的索引号
    * @return 在父结点中的索引号
    */
   private int indexInParent() {
      // Matches by identity, not equals; MAX_VALUE signals no parent or a node absent from its
      // parent's list.
      if (this.parent == null) {
         return Integer.MAX_VALUE;
      }
      for (int i = 0; i < this.parent.getChildCount(); i++) {
         if (this.parent.getChild(i) == this) {
            return i;
         }
      }
      return Integer.MAX_VALUE;
   }

   /**
    * 存在下一兄弟结点
    * @return 存在下一兄弟结点
    */
   public boolean hasNextSibling() {
      if (this.parent == null) {
         return false;
      }
      // MAX_VALUE from indexInParent fails this test, so a node missing from its parent's list
      // reports no next sibling.
      if (this.indexInParent() < this.parent.getChildCount() - 1) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * 获取下一兄弟结点
    * @return 下一兄弟结点
    */
   public FlowNode getNextSibling() {
      if (this.parent == null) {
         return null;
      }
      // If indexInParent returns MAX_VALUE, adding 1 overflows to Integer.MIN_VALUE, which
      // getChild's range check turns into null; the last child also gets null.
      return this.parent.getChild(this.indexInParent() + 1);
   }

   /**
    * 下一结点 (多层)
    */
   public FlowNode getNextNode() {
      if (this.parent == null) {
         return null;
      }
      // Continues from the parent's following sibling, not this node's own; e.g. for a child of P
      // where P has a next sibling Q, the result is Q, and when no ancestor has a next sibling the
      // climb ends at the root with null.
      FlowNode next = parent.getNextSibling();
      if (next != null) {
         return next;
      }
      return parent.getNextNode();
   }

   /**
    * 统计可执行结点数 
    */
   public int countSteps() {
      int sum = 0;
      for (int i = 0; i < this.children.size(); i++) {
         // Counts each child's repeatCount plus everything below it, excluding this node itself;
         // e.g. children A (repeat 2, one leaf child) and B (repeat 1, no children) give
         // (2+1)+(1+0)=4.
         sum += ((FlowNode) children.get(i)).repeatCount + ((FlowNode) children.get(i)).countSteps(); // 当前项(重复数) 下级项数
      }
      return sum;
   }

   public void setName(String name) {
      this.name = name;
   }

   public void setValue(String value) {
      this.value = value;
   }

   public void setTarget(String target) {
      this.target = target;
   }

   public String getName() {
      return this.name;
   }

   public String getValue() {
      return this.value;
   }

   public String getDescription() {
      return this.description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public void setSource(String source) {
      this.source = source;
   }
   
   public String getSource() {
      return this.source;
   }

   public String getTarget() {
      return this.target;
   }

   /**
    * 打印流程树(递归)
    */
   public void printTree() {
      // 打印缩进
      for (int i = 0; i < this.level; i++) {
         // Indents three spaces per stored level, so the layout follows level values rather than
         // actual depth in the tree.
         System.out.print("   ");
      }
      // 打印本结点
      System.out.print(this + "\r\n");
      // 打印 子结点
      for (int i = 0; i < this.getChildCount(); i++) {
         this.getChild(i).printTree();
      }
   }

   /**
    * 添加验证项到确认列表
    * @param confirm 确认项
    */
   public void addConfirm(ConfirmStep confirm) {
      // Null and duplicate entries are added as given.
      this.confirms.add(confirm);
   }
   
   /**
    * 设置确认列表
    * @param confirms 验证项列表
    */
   public void setConfirms(Vector confirms) {
      if (confirms == null) {
         return;
      }
      for (int i = 0; i < confirms.size(); i++) {
         // Any element that is not a ConfirmStep rejects the whole list and keeps the current one;
         // an accepted Vector is stored by reference, so the caller's later changes show up here.
         if (!(confirms.get(i) instanceof ConfirmStep)) {
            return;
         }
      }
      this.confirms = confirms;
   }

   /**
    * 返回确认标准个数
    */
   public int getConfirmCount() {
      return this.confirms.size();
   }

   /**
    * getConfirm 获取第i个确认结构
    */
   public ConfirmStep getConfirm(int index) {
      if (index >= 0 && index < getConfirmCount()) {
         return (ConfirmStep) confirms.get(index);
      } else {
         return null;
      }
   }

   /**
    * 打印键序列
    * @param keys
    */
   private void printKeys(KeySequence keys) {
      if (keys == null) {
         return;
      }
      System.out.print(KeyCodes.formatSequence((keys)));
   }

   @Override
   public String toString() {
      // The type branches read field for types 2 to 4 and verifier for type 5 without null checks,
      // so those must be set before such nodes are printed.
      String result = "level: " + this.level + ", type: " + this.nodeType;
      if (this.nodeType == 1) {
         result += ", switch keys: \"" + this.keys + "\"";
      } else if (this.nodeType == 2) {
         result += ", field: " + this.field.getName() + " keys: \"" + keys + "\"";
      } else if (this.nodeType == 3) {
         result += ", field: " + this.field.getName() + " stream: \"" + getStream().toString() + "\"";
      } else if (this.nodeType == 4) {
         result += ", get field: " + this.field.getName() + " actual value";
      } else if (this.nodeType == 5) {
         result += ", verify: " + this.verifier.getOperandAlias(0);
      }
      result += ", confirm count: " + getConfirmCount();
      result += ", repeat: " + this.repeatCount;
      result += ", child: " + this.getChildCount();
      return result;
   }

   public void setCode(int code) {
      this.code = code;
   }

   public int getCode() {
      return this.code;
   }

   public void setStream(ExpressionTemplate expression) {
      this.stream = expression;
   }
   
   public ExpressionTemplate getStream() {
      // With a field set, builds a fresh template from the field's default value on every call and
      // ignores the stored stream; without one, returns the stored stream, possibly null.
      if (this.field == null) {
         return this.stream;
      } else {
         return ExpressionTemplate.parse(field.getDefaultValue());
      }
   }
}
