/*
 * Describes the shape of the cell rowset. capture registers a single nullable, variant-typed data
 * item named "value" at index 0 and sets the rowset id to 0. getColumns lazily builds one column
 * bound to the first data item and keeps it. XML output always writes the attributes, then writes
 * either the data items or the columns, depending on the flags.
 */
package com.norbevia.xqe.rsapi;

import com.norbevia.xqe.data.types.VariantType;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.util.xml.XMLWriter;
import com.norbevia.xqe.xqejapi.IRSAPICellRowset;

import java.util.Iterator;

import org.dom4j.Element;

/**
 * RSAPICellRowset object implementation
 */
public class RSAPICellRowset extends RSAPIRowset implements IRSAPICellRowset
{
    /**
     * Holds the one-element column array once built; it is not rebuilt if the data items change
     * later.
     */
    RSAPIColumn [] mColumns= null;
    private static final String STRING_VALUE = "value";

    public void toXMLString(XMLWriter out, boolean dumpColumns, boolean dumpDataItems) {
        toXMLString(out, dumpColumns, dumpDataItems, 0);
    }
    /**
     * The third parameter is the dumpDataItems flag passed in by the three-argument overload. When
     * it is true the data items are written; otherwise the columns are written, using cellSetNum.
     */
    public void toXMLString(XMLWriter out, boolean dumpColumns, boolean alreadyCaptured,
                            int cellSetNum) {
        out.beginElement("cellRowset", -1);
        dumpAttributes(out);
        // When columns are not requested, the element holds only the rowset attributes.
        if(!dumpColumns) {
            out.endElement();
            return;
        }
        if(alreadyCaptured) {
            dumpDataItems(out, dumpColumns, alreadyCaptured, null);
        }
        else {
           dumpRSAPIColumns(out, dumpColumns, alreadyCaptured, cellSetNum);
        }
        out.endElement();
    }
     /**
     * @see com.norbevia.xqe.xqejapi.IRSAPIRowset#toXMLString(XMLWriter)
     */
   public void toXMLString(XMLWriter out) {
        // The one-argument form writes the full content and chooses the data items over the
        // columns.
        toXMLString(out, true, true);       
    }
    public boolean isMeasureRowset() {
        return false;
    }
    public int getNumColumns() {
        // The column count is the number of data items, which is 1 after capture.
        return mDataItems.size();
    }
    public RSAPIColumn[] getColumns() {
        // Returns null rather than an empty array when no data item has been captured.
        if (getNumColumns()==0) return null;
        if (mColumns!=null) return mColumns;
        mColumns = new RSAPIColumn[1];
        mColumns[0] = new RSAPIColumn(this);
        Iterator iter = mDataItems.iterator();
        mColumns[0].setRefDataItem((RSAPIDataItem)iter.next(),null,true);
        return mColumns;
    } 
    
    /**
     * Ignores both the planning environment and the input node; the cell rowset always has the
     * same single value item.
     */
    protected  void  capture(PlanningEnvironment env, Element inputNode)
    {
        setRowsetId(0);
        RSAPIDataItem cellValue =  new RSAPIDataItem();
        cellValue.setDataType(VariantType.VARIANT);
        cellValue.setNullable(true);
        cellValue.setName(STRING_VALUE);
        cellValue.setLabel(STRING_VALUE);
        setDataItem(0, cellValue);
    }
    
 
}
