package com.norbevia.xqe.resultsets.md;

import com.norbevia.xqe.data.providers.ProviderCellBase;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DoubleValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.ValueMethodNotImplementedException;
import com.norbevia.xqe.data.values.ValueSizeInfo;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.util.xml.XMLWriter;
import com.ibm.icu.text.Collator;

import java.util.HashMap;

/**
 * 
 * A single cell
 * */

public class Cell extends ProviderCellBase {

    public Cell() {
    }

    /**
     * Simple construction that takes ordinal number and a value
     * 
     * @param pOrdinal
     *            ordinal number
     * @param pValue
     *            cell value
     */
	public Cell(long pOrdinal, IValue pValue) {
		this.ordinal = pOrdinal;
		this.value = pValue;
	}
    public Cell(long pOrdinal, double pValue) {
        this.ordinal = pOrdinal;
        DoubleValue d = DataValueFactory.createDoubleValue();
        d.set(pValue);
        this.value = d;
    }

    /**
     * Compares the ordinal of another Cell with this one, returning <0, 0 or >0
     * 
     * @return 0 if equal, <0 if this_ordinal < other, >0 otherwise
     */
    public int compareTo(Object o) {
        // The argument must be a Cell; any other type fails with a ClassCastException. Ordinals
        // are compared explicitly rather than subtracted, so differences beyond the int range
        // cannot overflow the result.
        if (getOrdinal() == ((Cell) o).getOrdinal()) {
            return 0;
        }

        if (getOrdinal() < ((Cell) o).getOrdinal()) {
            return -1;
        } else {
            return 1;
        }
    }

    /**
     * Send XML serialization to XMLWriter
     * 
     * @param xmlWriter
     *            XMLWriter object that receives XML Stream
     * */
    public void toXML(XMLWriter xmlWriter) {
        xmlWriter.beginElement("Cell", -1);
        xmlWriter.attribute("CellOrdinal", ordinal);
        value.toXML(xmlWriter);
        xmlWriter.endElement();
    }

    /**
     * Produces a copy of this Cell Object.
     * 
     * @return Object result Object
     */
    public Object copy() {
        Cell result = new Cell();
        result.copyFrom(this);
        return result;
    }
    /**
     * The argument must be an ICell. The value is shared by reference, while the properties map is
     * cloned shallowly so later puts on either cell do not affect the other.
     */
    public void copyFrom(IValue dValue) throws ValueMethodNotImplementedException
    {
        ICell anotherCell = (ICell) dValue;
        setOrdinal(anotherCell.getOrdinal());
        setValue(anotherCell.getValue());
        if(anotherCell.getCellProperties() != null)
        {
            cellProperties = (HashMap) anotherCell.getCellProperties().clone();
        } else
        {
            cellProperties = null;
        }

    }

    /**
     * Uses identity hashing, matching hashKey, which returns the cell itself.
     */
    public int fastHash() {
        return hashCode();
    }

    public Object hashKey() {
        return this;
    }

    public Object hashKey(Collator collator) {
        return hashKey();
    }
    public int sizeOf() {
        // Size is one object header plus the long ordinal, plus the value's own size when a value
        // is set.
        int size = ValueSizeInfo
                .getSizeOf(ValueSizeInfo.ValueEntry.OBJECTSIZE)
                + ValueSizeInfo
                        .getSizeOf(ValueSizeInfo.ValueEntry.PRIMITIVELONG);
        if (null != value) {
            size += value.sizeOf();
        }

        return size;
    }

    /**
     * @return A string representation of this object.
     */
    public String toString() {
        StringBuilder strBldr = new StringBuilder("Ordinal: ");
        strBldr.append(ordinal);
        strBldr.append(" ");
        strBldr.append(value);
        return strBldr.toString();
    }
}
