/*
 * Describes a switch step: a type (single or multi), an optional key template and an ordered list
 * of ConfirmStep entries. parseElement fills it from a switch element and its confirm children,
 * toXml writes the same shape back, and contributeTo hands the keys and confirms to a FlowNode. A
 * switch counts as usable only while it holds at least one confirm: parsing fails without one and
 * toXml writes nothing for it.
 */
package norbero.client;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import norbero.m.worker.ConfirmStep;
import norbero.m.worker.FlowNode;
import norbero.text.TextUtils;

public class SwitchDef implements Cloneable {
    public static final int TYPE_SINGLE = 0;
    public static final int TYPE_MULTI = 1;

    private static final String LINE_SEPARATOR = "\r\n";

    private int type = TYPE_SINGLE; /* 开关类型 */
    /**
     * null when no keys attribute was given; toXml then writes an empty keys attribute.
     */
    private ExpressionTemplate keys = null; /* 按键 */
    private Vector confirms = new Vector(); /* 按键对应的确认 */

    public SwitchDef() {
    }

    /**
     * An out-of-range type is ignored and the switch stays TYPE_SINGLE, with no error reported.
     */
    public SwitchDef( int type ) {
        if( type < TYPE_SINGLE || type > TYPE_MULTI ) return;
        this.type = type;
    }

    /**
     * Unlike the shallow Object.clone, this also clones the key template and each ConfirmStep into
     * a new Vector, so editing the copy's confirms does not change the original.
     */
    public Object clone() {
        SwitchDef other = null;
        try {
            other = (SwitchDef) super.clone();
        } catch( CloneNotSupportedException e ) {
            e.printStackTrace();
            return null;
        }
        if( this.keys != null ) {
            other.keys = (ExpressionTemplate) this.keys.clone();
        }
        other.confirms = new Vector();
        for( int i = 0; i < this.confirms.size(); i++ ) {
            ConfirmStep confirm = (ConfirmStep) this.confirms.get( i );
            other.confirms.add( confirm.clone() );
        }
        return other;
    }

    public int getType() {
        return this.type;
    }

    public void setKeys( final ExpressionTemplate keys ) {
        this.keys = keys;
    }

    public ExpressionTemplate getKeys() {
        return this.keys;
    }

    public int getConfirmCount() {
        return confirms.size();
    }

    /**
     * Stores the caller's Vector itself, and getConfirms returns the same live Vector, so changes
     * through either reference are seen here.
     */
    public void setConfirms( final Vector confirms ) {
        this.confirms = confirms;
    }

    public Vector getConfirms() {
        return this.confirms;
    }

    public ConfirmStep getConfirm( final int index ) {
        if( index < 0 || index >= this.getConfirmCount() ) return null;
        return (ConfirmStep) this.confirms.get( index );
    }

    /**
     * null is ignored, so the list never holds a null entry added through this method.
     */
    public void addConfirm( ConfirmStep confirm ) {
        if( confirm == null ) return;
        confirms.add( confirm );
    }

    /**
     * The type attribute must parse to 0 or 1, or false is returned. getElementsByTagName finds
     * confirm elements at any depth below the node, not just direct children. Found confirms
     * replace the whole list, and a single confirm that fails to load ends parsing with false.
     * When the element has no confirms the earlier list is kept, and the result is true only if
     * that list is not empty.
     */
    public boolean parseElement( Element node ) {
        try {
            if( !setType( Integer.parseInt( node.getAttribute( "type" ) ) ) ) return false;
        } catch( Exception ex ) {
            return false;
        }
        String strKeys = node.getAttribute( "keys" );
        if( strKeys != null && strKeys.length() > 0 ) {
            this.keys = ExpressionTemplate.parse( strKeys );
        }
        NodeList confirmNodes = node.getElementsByTagName( "confirm" );
        if( confirmNodes.getLength() > 0 ) {
            confirms = new Vector( confirmNodes.getLength() );
            for( int index = 0; index < confirmNodes.getLength(); index++ ) {
                ConfirmStep cStep = new ConfirmStep();
                if( !cStep.loadXml( (Element) confirmNodes.item( index ) ) ) return false;
                confirms.add( cStep );
            }
        } // end - if..
        if( confirms.size() > 0 ) return true;
        return false;
    } // end - parseElement

    public String toXml() {
        // A switch with no confirms writes no element at all, which matches parseElement refusing
        // such a switch.
        if( this.confirms.size() == 0 ) return "";
        String xmlProcess = "";
        xmlProcess += "    <switch";
        xmlProcess += " type=\"" + this.type + "\"";
        if( this.keys == null ) {
            xmlProcess += " keys=\"\"";
        } else
            xmlProcess += " keys=\"" + TextUtils.escapeHtml( this.keys.toString() ) + "\"";
        xmlProcess += ">" + LINE_SEPARATOR;
        if( this.confirms != null ) {
            /* 输出confirm段 */
            Iterator confirmIter = this.confirms.iterator();
            while( confirmIter.hasNext() ) {
                ConfirmStep confirm = (ConfirmStep) confirmIter.next();
                xmlProcess += "      " + confirm.toXml() + LINE_SEPARATOR;
            } // end - while
        } // end - if
        xmlProcess += "    </switch>" + LINE_SEPARATOR;
        return xmlProcess;
    }

    public void contributeTo( FlowNode flow ) {
        // The stream is set only when the template has at least one part, so an empty template
        // leaves the flow's stream as it was.
        if( this.keys != null && keys.getPartCount() != 0 ) flow.setStream( this.keys );
        // Confirms are handed over in list order and as the same objects, not copies.
        for( int i = 0; i < confirms.size(); i++ )
            flow.addConfirm( (ConfirmStep) confirms.get( i ) );
    } // end - contributeTo

    public String toString() {
        if( this.keys == null )
            return "[确认条目数:" + this.confirms.size() + "]";
        return this.keys.toString() + " " + "[确认条目数:" + this.confirms.size() + "]";
    }

    /**
     * Private, so after construction the type can change only through parseElement.
     */
    private boolean setType( int type ) {
        if( type < TYPE_SINGLE || type > TYPE_MULTI ) return false;
        this.type = type;
        return true;
    }

}
