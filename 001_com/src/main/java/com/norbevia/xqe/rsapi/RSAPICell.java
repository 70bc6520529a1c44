/*
 * Represents one cell, and the iterator reuses the same instance for every position. It holds a
 * coordinate for each edge, the cell's ordinal, and the cell value in slot 0 of the inherited
 * rowData. setCellValue turns each incoming value into a reusable Value cached per data type by
 * createNewValue, so a type is allocated only the first time it appears. A null input stores null,
 * and a non-numeric input stores an error unless non-numeric values are allowed.
 */
package com.norbevia.xqe.rsapi;

import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.types.DoubleType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.resultsets.ContextValue;
import com.norbevia.xqe.util.xml.XMLWriter;
import com.norbevia.xqe.xqejapi.IRSAPICell;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * RSAPICell object implementation
 */
public class RSAPICell extends RSAPIValue
                     implements IRSAPICell
{
    private static final long serialVersionUID = 1L;
    /**
     * Holds one entry per edge, sized when the cell is built; -1 marks an empty edge.
     */
    private   int[]    mCoordinates;
    private   int      mOrdinal;
    /**
     * Holds at most one Value per distinct data type instance, reused across cells to avoid
     * allocating on each cell.
     */
    private   ArrayList    mValues; // value objects reused per data type

    /**
     * Constructor for RSAPICell..
     */
    protected RSAPICell(RSAPICellRowset rowset, int nEdges)
    {
        super(rowset);
        mCoordinates = new int[nEdges];
        mValues = new ArrayList();
    }

    /**
     * Set the coordinate for the indicated edge.
     */
    protected void setCoordinate(int edgeOrdinal, int coordinate) {
    	// An edge index outside 0..nEdges-1 is silently ignored rather than raising an error.
    	if(edgeOrdinal<0 ||edgeOrdinal>=mCoordinates.length)
    	    return;
        mCoordinates[edgeOrdinal] = coordinate;
    }
    /**
     * Set the ordinal of the cell in the result set.
     */
    protected void setCellOrdinal(int ordinal) {
        mOrdinal = ordinal;
    }
    /**
     * @see com.norbevia.xqe.xqejapi.IRSAPICell#getEdgeCoordinates()
     */
    public int[] getEdgeCoordinates()
    {
        // Returns the internal array itself, so its contents change as the iterator moves to the
        // next cell.
        return mCoordinates;
    }

    /**
     * @see com.norbevia.xqe.xqejapi.IRSAPICell#getCellOrdinal()
     */
    public int getCellOrdinal()
    {
        return mOrdinal;
    }
    public void toXMLString( XMLWriter out) {
        out.beginElement("row", -1);
        out.attribute("rowNumber", getRowNumber());
        out.attribute("ordinal",getCellOrdinal());
        for (int i = 0; i < getEdgeCoordinates().length; i++) {
            out.beginElement("member", -1);
            out.attribute("edge",i);
            out.attribute("n",getEdgeCoordinates()[i]);
            out.endElement();
        }
        // Writes the single cell value held in slot 0 after one member element per edge.
        this.valueToXMLString((Value) rowData[0],null,out);
        out.endElement();

    }
    
    protected void setCellValue(IValue value, boolean allowNonNumericCellVals) {

        // A null value still needs a holder in slot 0, so a double value is created before it is
        // marked null.
        if(value== null) {
            if(rowData[0]== null)
                rowData[0]= createNewValue(DoubleType.DOUBLETYPE);
            setColumnValueToNull(0);
            return;
        }
        IDataType cellDataType = value.getDataType();
        // Without the allow flag, any value whose subtype is not numeric becomes an error marker
        // in a double holder instead of being stored.
        if(cellDataType.getSubType() != DataSubType.NUMERICTYPE && !allowNonNumericCellVals) {
            if(rowData[0]== null)
                rowData[0]= createNewValue(DoubleType.DOUBLETYPE);
            setColumnValueToError(0);
            return;
        }


        // The data types are compared by reference. A holder of the same type instance is reused,
        // and any other type swaps in the cached holder for that type.
        if(rowData[0]==null || ((Value) rowData[0]).getDataType() != cellDataType)
            rowData[0]= createNewValue(cellDataType);
        // A ContextValue is unwrapped so that only its inner value is assigned into the holder.
        if(value instanceof  ContextValue) {
            assignColumnValue(rowData[0], ((ContextValue) value).getValue());
        }
        else {
            assignColumnValue(rowData[0], value);
        }
    }

    public  IValue getValue() {
        return rowData[0];
    }
    public boolean isListReport(){
        return false;
    }
    protected boolean isDetailRow() {
        return false;
    }
    protected boolean isRow() {
        return false;
    }
    protected boolean isCell() {
        return true;
    }

    /**
     * Searches the cache linearly by identity of the data type. For example, with holders for
     * DOUBLETYPE and a string type cached, asking for DOUBLETYPE returns the first one and
     * allocates nothing, while a new type creates a value and appends it.
     */
    private IValue createNewValue(IDataType dataType)
    {
        Value value = null;

        Iterator i = mValues.iterator();
        boolean foundDataType = false;
        while (i.hasNext() && !foundDataType)
        {
            // Check if exact data type was found
            value = (Value)i.next();
            if (value.getDataType() == dataType)
            {
                foundDataType = true;
            }
        }
        if (!foundDataType)
        {
            value = ((Value)dataType.createValue());
            mValues.add(value );
        }
        return value;
    }


}
