/*
 * Holds the definition of one input field (name, sequence, screen position, length, data type,
 * default value, confirm key and flags), loaded from a field element by parseElement and written
 * back by toXml under the same attribute names. The same state is offered as a label/value
 * property table through toPropertyTable and updated from such a table through applyProperties,
 * which sends each row to the matching setter. Most setters check their input and return a
 * boolean, so callers chain them and stop at the first false. contributeTo and getConfirmation
 * turn the default value and the confirm rules into a key sequence for a FlowNode.
 */
package norbero.client;

import org.w3c.dom.Element;

import norbero.m.worker.FlowNode;
import norbero.keys.KeyCodes;
import norbero.keys.KeySequence;
import norbero.keys.KeyStroke;
import norbero.text.TextUtils;

public class FieldDef implements Cloneable {
    //===================类型常量定义===============
    public static final int TYPE_INT = 0; /*  整数  */
    public static final int TYPE_STRING = 1; /*  字串  */
    /**
     * toXml opens and closes the element with COLUMN_TAG once markAsColumn has been called, and
     * with FIELD_TAG otherwise.
     */
    public static final String FIELD_TAG = "field"; /* 域标记 */
    public static final String COLUMN_TAG = "column"; /* 列标记 */

    /**
     * These labels are the first cell of each toPropertyTable row, and applyProperty matches
     * incoming names against them ignoring case.
     */
    public static final String NAME_LABEL = "名称"; /* 名称标签 */
    public static final String DESCRIPTION_LABEL = "说明"; /* 说明标签 */
    public static final String SEQUENCE_LABEL = "顺序号"; /* 顺序号标签 */
    public static final String TYPE_LABEL = "类型"; /* 类型标签 */
    public static final String INPUT_CHECK_LABEL = "输入校验"; /* 输入校验标签 */
    public static final String ROW_LABEL = "行"; /* 行标签 */
    public static final String COLUMN_LABEL = "列"; /* 列标签 */
    public static final String LENGTH_LABEL = "长度"; /* 长度标签 */
    public static final String CURSOR_POS_LABEL = "光标位置"; /* 光标位置标签 */
    public static final String CONFIRM_KEY_LABEL = "确认键"; /* 确认键标签 */
    public static final String AUTO_CONFIRM_LABEL = "自动确认"; /* 自动确认标签 */
    public static final String VALUE_RANGE_LABEL = "取值范围"; /* 取值范围标签 */
    public static final String DEFAULT_LABEL = "缺省值"; /* 缺省值标签 */
    public static final String UNIQUE_LABEL = "唯一性"; /* 唯一性标签 */
    public static final String ENABLED_LABEL = "激活"; /* 激活标签 */
    public static final String FIELD_REF_LABEL = "栏位引用"; /* 栏位引用标签 */
    public static final String STATUS_LABEL = "状态"; /* 状态值标签 */

    /**
     * Appended after every element that toXml writes, so each field ends its own line.
     */
    private static String lineSeparator = "\r\n";

    /**
     * Kept apart from dataType: setType allows only 0 or 1 here, while dataType is checked against
     * the DataType kind range.
     */
    private int type = TYPE_INT; /*  域类型  */
    //  0 : 整数
    //  1 : 字符串

    private boolean isColumn = false; /* 是否以列标记输出 */

    private String name = ""; /*  域名  */
    private String description = ""; /* 域说明  */
    private int sequence = 0; /*  顺序号  */

    /**
     * Besides being stored, dataType decides how setDefaultValue trims, which object
     * toPropertyTable puts in the default row, and whether contributeTo builds keys at all.
     */
    private int dataType = TYPE_STRING; /*  数据类型  */
    //  0 : 整数
    //  1 : 字符串
    //  2 : 密码串
    //  3 : 标记
    //  4 : 数字

    private boolean retype = false; /* 输入校验标记         */
    /**
     * setPosition keeps row within 0 to 23 and column within 0 to 79; setRow and setColumn store
     * any int without that check.
     */
    private int row = 0; /*  行号  */
    private int column = 0; /*  列号  */
    /**
     * setLength refuses values below 1, so a parsed field always has a length of at least 1.
     */
    private int length = 1; /*  域长度    */
    /**
     * Replaced only by a key that KeyCodes can parse or by a KeyStroke given through the property
     * table.
     */
    private KeyStroke confirmKey = new KeyStroke( 10 ); /*  确认终止键，缺省为 ENTER */
    private boolean autoConfirm = true; /* 自动确认标记 */
    /**
     * Free text, stored unchecked by setValue; it is written to XML and shown in the table, but
     * nothing in this class checks input against it.
     */
    private String value = ""; /* 栏位取值描述或取值范围 */
    private String defaultValue = ""; /* 域缺省值， */
    private boolean unique = false; /* 唯一性标记 */
    private String reference = ""; /* 栏位引用 */
    /**
     * Public, so it can also be written directly without setEnabled.
     */
    public boolean enabled = true; /* 激活 */

    /**
     * Set only through setParent; clone copies the reference, so a clone shares the same parent
     * object.
     */
    private FieldDef parent = null; /* 父栏位 */
    /**
     * setStatus refuses anything outside -1 to 1, so a stored status is always -1, 0 or 1.
     */
    private int status = 0; /* 域状态, 取值 -1 到 1 */

    //=====================公开成员函数定义=====================

    public FieldDef() {
    }

    public FieldDef( String name ) {
        this.name = name;
    }

    public int getRow() {
        return this.row;
    }

    public int getColumn() {
        return this.column;
    }

    public void setRow( int row ) {
        this.row = row;
    }

    public void setColumn( int col ) {
        this.column = col;
    }

    public void markAsColumn() {
        this.isColumn = true;
    }

    /**
     * Stores the value with no check and still returns false, unlike the other setters.
     */
    public boolean setValue( String value ) {
        this.value = value;
        return false;
    }

    public String getValue() {
        return this.value;
    }

    public boolean clearValue() {
        this.value = "";
        return true;
    }

    /**
     * Object.clone copies fields one by one, so the copy shares confirmKey and parent with the
     * original; null is returned only if cloning is refused.
     */
    public Object clone() {
        Object temp = null;
        try {
            temp = super.clone();
        } catch( CloneNotSupportedException e ) {
            e.printStackTrace();
            return null;
        }
        return temp;
    }

    /**
     * Reads the attributes in a fixed order and returns false at the first one that is missing,
     * unparseable or refused by its setter. Fields set before that point keep their new values, so
     * a false result can leave the object partly updated. With the usual DOM behaviour of
     * returning an empty string for an absent attribute, name, sid, row, col and length are in
     * effect required, since an empty name is refused and an empty number fails Integer.parseInt.
     */
    public boolean parseElement( Element field ) {
        if( !setName( field.getAttribute( "name" ) ) ) return false;
        if( !setDescription( field.getAttribute( "alt" ) ) ) return false;
        String sid = field.getAttribute( "sid" );
        try {
            // A sid that is not an integer throws inside parseInt and a negative one is refused by
            // setSequence; both end parsing with false.
            if( !setSequence( Integer.parseInt( sid ) ) ) return false;
        } catch( Exception e ) {
            return false;
        }
        String typeString = field.getAttribute( "type" );
        if( typeString != null && typeString != "" ) {
            try {
                int typeID = Integer.parseInt( typeString );
                if( !setType( typeID ) ) return false;
            } catch( Exception e ) {
                return false;
            }
        } else {
            if( !setType( TYPE_INT ) ) return false;
        } // end - if
        // dataType must be set before the default value is read further down, because
        // setDefaultValue chooses whether to trim trailing characters from the current dataType.
        String dataTypeString = field.getAttribute( "datatype" );
        if( dataTypeString != null && dataTypeString != "" ) {
            try {
                int typeID = Integer.parseInt( dataTypeString );
                if( !setDataType( typeID ) ) return false;
            } catch( Exception e ) {
                return false;
            }
        } else {
            if( !setDataType( TYPE_STRING ) ) return false;
        } // end - if
        {
            // retype is optional; any text other than "true" (in any case) turns the flag off.
            String strRetype = field.getAttribute( "retype" );
            if( strRetype != null && strRetype != "" ) {
                try {
                    boolean retype = false;
                    if( strRetype.equalsIgnoreCase( "true" ) ) retype = true;
                    if( !setRetype( retype ) ) return false;
                } catch( Exception e ) {
                    return false;
                } // end - try
            } // end - if
        }   // end - block
        String strRow, strCol;
        strRow = field.getAttribute( "row" );
        strCol = field.getAttribute( "col" );
        // row and col are parsed and checked together by setPosition, so a bad value in either
        // leaves both unchanged.
        try {
            int row, col;
            row = Integer.parseInt( strRow );
            col = Integer.parseInt( strCol );
            if( !setPosition( row, col ) ) return false;
        } catch( Exception e ) {
            return false;
        } // end - try
        /* 输入域长度 */
        String strLength;
        strLength = field.getAttribute( "length" );
        try {
            int length;
            length = Integer.parseInt( strLength );
            if( !setLength( length ) ) return false;
        } catch( Exception e ) {
            return false;
        } // end - try
        // A confirm key the parser cannot read still passes, keeping the previous key, but an
        // empty attribute makes setConfirmKey return false and stops parsing.
        if( !setConfirmKey( field.getAttribute( "confirmkey" ) ) ) return false;
        { // 自动确认标记
            // autoconfirm is optional; when it is absent the current flag (true for a new object)
            // is kept.
            String strAutoConfirm = field.getAttribute( "autoconfirm" );
            if( strAutoConfirm != null && strAutoConfirm != "" ) {
                try {
                    boolean autoConfirm = false;
                    if( strAutoConfirm.equalsIgnoreCase( "true" ) ) autoConfirm = true;
                    if( !setAutoConfirm( autoConfirm ) ) return false;
                } catch( Exception e ) {
                    return false;
                } // end - try
            } // end - if
        }
        // The result is not checked because setValue returns false even after storing.
        setValue( field.getAttribute( "value" ) );
        /* 缺省值 */
        {
            String strDefault = field.getAttribute( "default" );
            if( !setDefaultValue( strDefault ) ) return false;
        }
        // unique is compared ignoring case, so "TRUE" and "true" both set it.
        setUnique( field.getAttribute( "unique" ).equalsIgnoreCase( "true" ) );
        String strEnabled = field.getAttribute( "enabled" );
        // enabled is compared case-sensitively and anything other than exactly "true", including
        // an absent attribute, turns the field off, even though a new object starts enabled.
        if( strEnabled.compareTo( "true" ) == 0 ) {
            this.enabled = true;
        } else {
            this.enabled = false;
        } // end - if
        /* 引用 */
        {
            String strReference = field.getAttribute( "reference" );
            // setReference trims the text and stores blanks as they come; getReference later
            // reports a blank reference as "".
            if( strReference != null ) {
                try {
                    if( !setReference( strReference ) ) return false;
                } catch( Exception e ) {
                    return false;
                } // end - try
            } else {
                setReference( "" );
            } // end - if
        }
        /* 状态字段 */
        {
            String strStatus = field.getAttribute( "status" );
            // status is optional; when present it must parse to -1, 0 or 1 or parsing fails.
            if( strStatus != null && strStatus != "" ) {
                try {
                    if( !setStatus( Integer.parseInt( strStatus ) ) ) return false;
                } catch( Exception e ) {
                    return false;
                } // end - try
            } // end - if
        }
        return true;
    }

    /**
     * 返回域的数据类型码.
     */
    public int getDataType() {
        // Returns the same field as getDataTypeCode.
        return this.dataType;
    }

    public String getDefault() {
        return this.defaultValue;
    }

    public String getName() {
        // Guards against a null name, which the one-argument constructor can store.
        if( this.name == null )
            return "";
        return this.name;
    }

    /**
     * Trims before checking, so a name made only of spaces is refused and the old name kept.
     */
    public boolean setName( String name ) {
        if( name == null )
            return false;
        name = name.trim();
        if( name.length() == 0 ) return false;
        this.name = name;
        return true;
    }

    /**
     * Never fails: null becomes "" and any other text is stored trimmed.
     */
    public boolean setDescription( String str ) {
        if( str == null ) {
            this.description = "";
            return true;
        }
        this.description = str.trim();
        return true;
    }

    public boolean setSequence( final int newSequence ) {
        if( newSequence < 0 ) return false;
        this.sequence = newSequence;
        return true;
    }

    public int getSequence() {
        return this.sequence;
    }

    /**
     * Example: setStatus(2) returns false and keeps the old status; setStatus(-1) stores -1.
     */
    public boolean setStatus( int status ) {
        if( status < -1 || status > 1 ) return false;
        this.status = status;
        return true;
    }

    public int getStatus() {
        return this.status;
    }

    /**
     * The accepted range is taken from DataType.INTEGER_KIND through DataType.STREAM_KIND, so new
     * kinds must fall inside those bounds to be stored.
     */
    public boolean setDataType( int type ) {
        if( type < DataType.INTEGER_KIND || type > DataType.STREAM_KIND ) return false;
        this.dataType = type;
        return true;
    }

    public int getDataTypeCode() {
        return this.dataType;
    }

    private String typeName( int type ) {
        switch( type ) {
        case TYPE_STRING:
            return "string";
        case TYPE_INT:
            return "int";
        case 2:
            return "password";
        }
        return "int";
    }

    /**
     * Both bounds are checked before either field is written, so a refused call leaves row and
     * column as they were.
     */
    public boolean setPosition( int row, int col ) {
        if( row < 0 || 23 < row ) return false;
        if( col < 0 || 79 < col ) return false;
        this.row = row;
        this.column = col;
        return true;
    }

    /**
     * Packs the position into one int as row times 100 plus column; row 5, column 12 gives 512.
     * Columns up to 79 stay below 100, so two positions set through setPosition never share a
     * code.
     */
    public int getPosition() {
        return this.row * 100 + this.column;
    }

    public int getLength() {
        return this.length;
    }

    public boolean setLength( int newLength ) {
        if( newLength < 1 ) return false;
        this.length = newLength;
        return true;
    }

    /**
     * Trims and upper-cases the text, then drops its first and last characters before passing the
     * rest to KeyCodes.parseKey, so the key name is expected to sit between one delimiter on each
     * side. Returns true whether or not the key parsed; only null or empty text returns false.
     */
    public boolean setConfirmKey( String strConfirmKey ) {
        if( strConfirmKey == null || strConfirmKey.length() == 0 ) return false;
        KeyStroke keyConfirm;
        keyConfirm = KeyCodes.parseKey( strConfirmKey.trim().toUpperCase().substring( 1, strConfirmKey.length() - 1 ) );
        if( keyConfirm != null ) this.confirmKey = keyConfirm;
        return true;
    }

    public String getDefaultValue() {
        return this.defaultValue;
    }

    /**
     * Depends on the current dataType: password and stream defaults are stored exactly as given,
     * so spaces inside them are kept, while all other kinds have trailing characters removed by
     * TextUtils.trimTrailing.
     */
    public boolean setDefaultValue( String newDefaultValue ) {
        if( newDefaultValue == null ) return false;
        if( dataType == DataType.PASSWORD_KIND ) {
            this.defaultValue = newDefaultValue;
        } else if( dataType == DataType.STREAM_KIND ) {
            this.defaultValue = newDefaultValue;
        } else {
            this.defaultValue = TextUtils.trimTrailing( newDefaultValue );
        }
        return true;
    }

    /**
     * 设置是否需要重新键入
     * @param retype true: 需要重新键入, false: 不需要重新键入
     */
    public boolean setRetype( boolean retype ) {

        this.retype = retype;
        return true;
    }

    /**
     * 设置是否需要自动确认标记
     * @param autoConfirm
     */
    public boolean setAutoConfirm( boolean autoConfirm ) {
        this.autoConfirm = autoConfirm;
        return true;
    }


    /**
     * Only TYPE_INT or TYPE_STRING are accepted; anything else returns false and keeps the old
     * type.
     */
    public boolean setType( int type ) {
        if( type != TYPE_INT && type != TYPE_STRING ) return false;
        this.type = type;
        return true;
    }

    /**
     * 设置唯一性标记
     * @param unique
     */
    public boolean setUnique( boolean unique ) {
        this.unique = unique;
        return true;
    }

    /**
     * 设置激活标记
     * @param enabled
     */
    public boolean setEnabled( boolean enabled ) {
        this.enabled = enabled;
        return true;
    }

    /**
     * 设置为引用栏位
     * @param reference 被引用栏位名
     */
    public boolean setReference( String reference ) {
        if( reference == null ) {
            this.reference = "";
        } else {
            this.reference = reference.trim();
        } // end - if
        return true;
    }

    public void setParent( FieldDef parent ) {
        this.parent = parent;
    }

    public FieldDef getParent() {
        return this.parent;
    }

    public String getReference() {
        // Treats a reference made only of spaces the same as none and returns "".
        if( this.reference == null || this.reference.trim().length() == 0 ) return "";
        return this.reference;
    }

    /**
     * 得到本域的XML描述
     *
     * @return String  本域的XML表示
     */
    public String toXml() {

        // Writes one element on one line, indented four spaces, with the attributes in the same
        // names that parseElement reads, so the output can be parsed back. Text fields go through
        // TextUtils.escapeHtml so quotes and markup in names or defaults do not break the
        // attribute; numbers and booleans are written directly.
        String xmlFields = "";
        if( this.isColumn )
            xmlFields += "    <" + COLUMN_TAG;
        else
            xmlFields += "    <" + FIELD_TAG;

        xmlFields += " name=\"" + TextUtils.escapeHtml( this.name ) + "\"";
        xmlFields += " alt=\"" + TextUtils.escapeHtml( this.description ) + "\"";
        xmlFields += " sid=\"" + this.sequence + "\"";

        xmlFields += " type=\"" + this.type + "\"";

        xmlFields += " datatype=\"" + this.dataType + "\"";

        xmlFields += " retype=\"" + this.retype + "\"";

        xmlFields += " row=\"" + row + "\"";
        xmlFields += " col=\"" + column + "\"";

        xmlFields += " length=\"" + length + "\"";

        // The key is written through KeyCodes.formatKey so it reads back through setConfirmKey.
        xmlFields += " confirmkey=\"" + TextUtils.escapeHtml( KeyCodes.formatKey( this.confirmKey ) ) + "\"";

        /* 自动确认标记 */
        xmlFields += " autoconfirm=\"" + autoConfirm + "\"";

        xmlFields += " value=\"" + TextUtils.escapeHtml( this.value ) + "\"";

        xmlFields += " default=\"" + TextUtils.escapeHtml( this.defaultValue ) + "\"";

        xmlFields += " unique=\"" + unique + "\"";
        xmlFields += " enabled=\"" + enabled + "\"";

        xmlFields += " reference=\"" + TextUtils.escapeHtml( reference ) + "\"";

        xmlFields += " status=\"" + status + "\"";

        if( this.isColumn )
            xmlFields += "></column>" + lineSeparator;
        else
            xmlFields += "></field>" + lineSeparator;
        return xmlFields;
    }

    /**
     * Each row needs a String label in column 0 and the value in column 1. Rows are applied in
     * order and the loop stops at the first one refused or throwing, such as a ClassCastException
     * from a wrong label or value type; earlier rows stay applied.
     */
    public boolean applyProperties( Object[][] table ) {
        /* 检查各项目是否可以正确setXXX */
        for( int i = 0; i < table.length; i++ ) {
            Object pair[] = table[i];
            try {
                if( applyProperty( (String) pair[0], pair[1] ) )
                    continue;
                else
                    return false;
            } catch( Exception ex ) {
                return false;
            }
        } // end - for
        return true;
    }

    /**
     * Accepts only the value types listed for each label and returns false for any other type.
     * Labels with no branch here, such as row, column and value range, also return false, so a
     * table holding them makes applyProperties stop there.
     */
    private boolean applyProperty( String name, Object val ) {
        /* 检查参数是否可以正确setXXX */
        if( name == null || name == "" ) return false; // 属性名为空
        if( name.equalsIgnoreCase( NAME_LABEL ) ) { // 名称
            if( ( val instanceof String ) ) {
                // An EncodedString name is stored through getRaw, while an EncodedString default
                // below is stored through getEncoded.
                return setName( (String) val );
            } else if( ( val instanceof EncodedString ) ) {
                return setName( ( (EncodedString) val ).getRaw() );
            } else
                return false;
        } else if( name.equalsIgnoreCase( DESCRIPTION_LABEL ) ) { // 说明
            if( !( val instanceof String ) ) {
                return false;
            } else
                return setDescription( (String) val );
        } else if( name.equalsIgnoreCase( TYPE_LABEL ) ) { // 类型
            if( !( val instanceof DataType ) ) {
                return false;
            } else {
                // The type row carries a DataType object; its kind goes through setDataType and so
                // through the same range check.
                return setDataType( ( (DataType) val ).getKind() );
            }
        } else if( name.equalsIgnoreCase( INPUT_CHECK_LABEL ) ) { // 输入校验
            if( !( val instanceof Boolean ) ) {
                return false;
            } else {
                return setRetype( ( (Boolean) val ).booleanValue() );
            }
        } else if( name.equalsIgnoreCase( CONFIRM_KEY_LABEL ) ) { // 确认键
            if( !( val instanceof KeyStroke ) ) {
                return false;
            } else {
                // A KeyStroke is stored as given, bypassing the text parsing of setConfirmKey.
                this.confirmKey = (KeyStroke) val;
                return true;
            }
        } else if( name.equalsIgnoreCase( AUTO_CONFIRM_LABEL ) ) {
            if( !( val instanceof Boolean ) )
                return false;
            else
                return setAutoConfirm( ( (Boolean) val ).booleanValue() );
        } else if( name.equalsIgnoreCase( DEFAULT_LABEL ) ) { // 缺省值
            // Each accepted default type is turned into text before setDefaultValue, so the stored
            // default is always a String and is trimmed by the current dataType.
            if( val instanceof Integer )
                return setDefaultValue( ( (Integer) val ).toString() );
            else if( val instanceof Token )
                return setDefaultValue( ( (Token) val ).getValue() );
            else if( val instanceof EncodedString )
                return setDefaultValue( ( (EncodedString) val ).getEncoded() );
            else if( val instanceof ExpressionTemplate )
                return setDefaultValue( ( (ExpressionTemplate) val ).toString() );
            else if( val instanceof String )
                return setDefaultValue( (String) val );
            else
                return false;
        } else if( name.equalsIgnoreCase( STATUS_LABEL ) ) { // 域状态
            if( !( val instanceof CheckResult ) ) {
                return false;
            } else
                return setStatus( ( (CheckResult) val ).getState() );
        } else if( name.equalsIgnoreCase( UNIQUE_LABEL ) ) { //唯一性
            if( !( val instanceof Boolean ) ) {
                return false;
            } else
                return setUnique( ( (Boolean) val ).booleanValue() );
        } else if( name.equalsIgnoreCase( ENABLED_LABEL ) ) { //激活
            if( !( val instanceof Boolean ) ) {
                return false;
            } else
                return setEnabled( ( (Boolean) val ).booleanValue() );
        } else if( name.equalsIgnoreCase( LENGTH_LABEL ) ) { // 长度
            if( val instanceof EncodedString ) {
                // Length and sequence arrive as text and are parsed here; a non-numeric value
                // throws NumberFormatException, which applyProperties turns into false.
                return setLength( Integer.parseInt( ( (EncodedString) val ).getRaw() ) );
            } else
                return setLength( Integer.parseInt( (String) val ) );
        } else if( name.equalsIgnoreCase( SEQUENCE_LABEL ) ) { // 顺序号
            if( val instanceof EncodedString ) {
                return setSequence( Integer.parseInt( ( (EncodedString) val ).getRaw() ) );
            } else
                return setSequence( Integer.parseInt( (String) val ) );
        } else if( name.equalsIgnoreCase( FIELD_REF_LABEL ) ) {
            if( val instanceof DottedName ) {
                return setReference( ( (DottedName) val ).getDisplayText() );
            } else if( val instanceof String ) {
                return true;
            } // end - if
        } // end - if
        return false;
    }

    /**
     * 得到栏位定义的属性表. 属性表(二维数组)的每一行依次为:
     * 名称, 值, 标记. 具体对象类型依具体的属性含义而定.
     *
     * @return 属性表
     */
    public Object[][] toPropertyTable() {
        // Builds a fixed table of 16 rows, each holding label, value and a Boolean flag. The value
        // objects are built new on each call from the current fields, except the text fields and
        // confirmKey, which are the stored objects themselves.
        Object[][] table = new Object[16][3];
        table[0][0] = NAME_LABEL;
        table[0][1] = this.name;
        table[0][2] = new Boolean( true );
        table[1][0] = TYPE_LABEL;
        table[1][1] = new DataType( this.dataType );
        table[1][2] = new Boolean( true );
        table[2][0] = DEFAULT_LABEL;
        // The default cell's type follows dataType: an integer kind with a non-empty default
        // becomes an Integer (a non-numeric default throws NumberFormatException here), currency
        // becomes a Token, stream is parsed as an ExpressionTemplate, string becomes an
        // EncodedString, and everything else stays a plain String.
        if( getDataTypeCode() == DataType.INTEGER_KIND && this.defaultValue.length() > 0 )
            table[2][1] = Integer.valueOf( this.defaultValue );
        else if( getDataTypeCode() == DataType.CURRENCY_KIND )
            table[2][1] = new Token( defaultValue );
        else if( getDataTypeCode() == DataType.STREAM_KIND )
            table[2][1] = ExpressionTemplate.parse( this.defaultValue );
        else if( getDataTypeCode() == DataType.STRING_KIND )
            table[2][1] = new EncodedString( this.defaultValue );
        else
            table[2][1] = this.defaultValue;
        table[2][2] = new Boolean( true );
        table[3][0] = VALUE_RANGE_LABEL;
        table[3][1] = this.value;
        table[3][2] = new Boolean( false );
        table[4][0] = INPUT_CHECK_LABEL;
        table[4][1] = new Boolean( retype );
        table[4][2] = new Boolean( true );
        table[5][0] = CONFIRM_KEY_LABEL;
        table[5][1] = this.confirmKey;
        table[5][2] = new Boolean( true );
        table[6][0] = AUTO_CONFIRM_LABEL;
        table[6][1] = new Boolean( this.autoConfirm );
        table[6][2] = new Boolean( true );
        table[7][0] = SEQUENCE_LABEL;
        table[7][1] = new Integer( sequence );
        table[7][2] = new Boolean( false );
        table[8][0] = DESCRIPTION_LABEL;
        table[8][1] = this.description;
        table[8][2] = new Boolean( true );
        table[9][0] = ROW_LABEL;
        table[9][1] = new Integer( row );
        table[9][2] = new Boolean( false );
        table[10][0] = COLUMN_LABEL;
        table[10][1] = new Integer( column );
        table[10][2] = new Boolean( false );
        table[11][0] = LENGTH_LABEL;
        table[11][1] = new Integer( length );
        table[11][2] = new Boolean( false );
        /* 唯一性 */
        table[12][0] = UNIQUE_LABEL;
        table[12][1] = new Boolean( unique );
        table[12][2] = new Boolean( true );
        /* 激活 */
        table[13][0] = ENABLED_LABEL;
        table[13][1] = new Boolean( enabled );
        table[13][2] = new Boolean( true );
        /* 引用 */
        table[14][0] = FIELD_REF_LABEL;
        table[14][1] = reference;
        table[14][2] = new Boolean( true );
        /* 栏位状态 */
        table[15][0] = STATUS_LABEL;
        table[15][1] = new CheckResult( status );
        table[15][2] = new Boolean( false );
        return table;
    }

    /**
     * Skips key building for stream defaults. Otherwise the default is split with
     * separateWideChars, its length measured, spaces collapsed and the result parsed into keys. If
     * parsing gives null the method returns at once, without setting keys or the repeat flag.
     */
    public void contributeTo( FlowNode flow ) {
        if( this.dataType != DataType.STREAM_KIND ) {
            String preparedDefault = TextUtils.separateWideChars( defaultValue );
            // The length is taken before collapseSpaces, so it counts every character of the
            // prepared default, spaces included.
            int defLength = preparedDefault.length();
            KeySequence defaultConfirm = KeyCodes.parse( TextUtils.collapseSpaces( preparedDefault ) );
            if( defaultConfirm == null ) return;
            /* 增加自动确认键或空格 */
            if( this.autoConfirm == false ) { /* 无自动确认 */
                defaultConfirm.add( this.confirmKey );
            } else {
                if( defLength < this.length ) {
                    // Example for a currency field of length 20: a default of length 10 gives 16 <
                    // 20, so KeyStroke(10) is appended; a default of length 15 gives 21, not below
                    // 20, so confirmKey is used instead.
                    if( ( defLength + 6 < this.length ) && getDataTypeCode() == DataType.CURRENCY_KIND ) { /* 特殊规则: 对于标记栏位, 长度大于缺省值长度+6时, 使用回车确认 */
                        defaultConfirm.add( new KeyStroke( 10 ) );
                    } else {
                        defaultConfirm.add( this.confirmKey );
                    }
                } // end - if
            } // end - if
            // Only a non-empty sequence replaces the flow's keys, so an empty default in a field
            // with no added key leaves the flow's keys as they were.
            if( defaultConfirm.size() > 0 ) {
                flow.setKeys( defaultConfirm );
            } // end - if
        } // end - if
        // Repeat is requested both for the retype flag and for every password field, whatever
        // retype holds.
        if( this.retype || this.dataType == DataType.PASSWORD_KIND ) flow.setRepeat( true );
        return;
    }

    /**
     * Builds the same key sequence as contributeTo, by the same steps, and returns it instead of
     * passing it to a flow. The result is null for stream defaults or when the default cannot be
     * parsed, and may be empty.
     */
    public KeySequence getConfirmation() {
        if( this.dataType != DataType.STREAM_KIND ) {
            String preparedDefault = TextUtils.separateWideChars( defaultValue );
            int defLength = preparedDefault.length();
            KeySequence defaultConfirm = KeyCodes.parse( TextUtils.collapseSpaces( preparedDefault ) );
            if( defaultConfirm == null ) return defaultConfirm;
            /* 增加自动确认键或空格 */
            if( this.autoConfirm == false ) { /* 无自动确认 */
                defaultConfirm.add( this.confirmKey );
            } else {
                if( defLength < this.length ) {
                    if( ( defLength + 6 < this.length ) && getDataTypeCode() == DataType.CURRENCY_KIND ) { /* 特殊规则: 对于标记栏位, 长度大于缺省值长度+6时, 使用回车确认 */
                        defaultConfirm.add( new KeyStroke( 10 ) );
                    } else {
                        defaultConfirm.add( this.confirmKey );
                    }
                } // end - if
            } // end - if
            return defaultConfirm;
        } // end - if
        return null;
    } // end - getConfirmation

}
