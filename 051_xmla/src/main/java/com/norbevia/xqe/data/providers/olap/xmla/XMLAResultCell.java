package com.norbevia.xqe.data.providers.olap.xmla;

import com.norbevia.xqe.data.providers.ProviderCellBase;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.util.xml.XMLWriter;

import java.util.Map;

/**
 * XMLAResultCell -- a single cell of an XML/A result.
 */
final class XMLAResultCell extends ProviderCellBase {
    // Bytes counted for the ordinal in sizeOf().
    private static final int LONG_SIZE = 4;
    private static final int HASH_BIT_SHIFT = 32;
    private static final IDataType DEFAULT_DATA_TYPE = DataTypeFactory.getDoubleType();

    /**
     * Constructor.
     */
    XMLAResultCell() {
        // A default cell starts as a null double value so toXML and sizeOf never meet a missing
        // value.
        value = DEFAULT_DATA_TYPE.createValue();
        value.setNull();
    }

    /**
     * Constructor.
     *
     * @param aOrdinal The cellOrdinal for the cell.
     * @param aValue   The "raw" data value associated with the cell's cellOrdinal.
     */
    XMLAResultCell(long aOrdinal, IValue aValue) {
        // Rejects null at once so value is never null after this constructor.
        assertValueNotNull(aValue);
        ordinal = aOrdinal;
        value = aValue;
    }

    private String formatString = null;
    private Map<String, Object> properties = null;

    /**
     * Retrieve the format string.
     *
     * @return The format string.
     */
    public String getFormatString() {
        return formatString;
    }

    /**
     * Set the format string.
     *
     * @param aFormatString The format string.
     */
    public void setFormatString(String aFormatString) {
        formatString = aFormatString;
    }

    /**
     * Copies the data of another value into this cell. A cell of the same
     * class also passes on its format string; any other cell passes on its
     * ordinal and value.
     *
     * @param aValue The value from which to copy.
     */
    public void copyFrom(IValue aValue) {
        if (aValue instanceof XMLAResultCell) {
            super.copyFrom(aValue);
            XMLAResultCell cellValue = (XMLAResultCell) aValue;
            formatString = cellValue.formatString;
        } else if (aValue instanceof ICell) {
            ICell cellValue = (ICell) aValue;
            ordinal = cellValue.getOrdinal();
            value = cellValue.getValue();
        } else if (null != aValue) {
            setValue(aValue);
        }
    }

    /**
     * Returns a rough guess as to the number of bytes contained in this
     * object (and only this object), ignoring referenced objects.
     *
     * @return The number of bytes in this object.
     */
    public int sizeOf() {
        // Ordinal bytes plus the value's own estimate, for example 4 + 8 = 12 when the value
        // reports 8.
        int count = LONG_SIZE;
        count += value.sizeOf();
        return count;
    }

    public void toXML(XMLWriter xmlWriter) {
        xmlWriter.beginElement("Cell", -1);
        xmlWriter.attribute("CellOrdinal", getOrdinal());
        if (null != value) {
            value.toXML(xmlWriter);
        } else {
            // Reached only when value has been cleared, since both constructors set it.
            xmlWriter.attribute("xsi:nil", true);
        }
        if (null != formatString) {
            xmlWriter.beginElement("FormatString", -1);
            xmlWriter.data(formatString);
            xmlWriter.endElement();
        }
        if (null != properties) {
            for (Map.Entry<String, Object> entry : properties.entrySet()) {
                xmlWriter.beginElement(entry.getKey(), -1);
                ((IValue) entry.getValue()).toXML(xmlWriter);
                xmlWriter.endElement();
            }
        }
        xmlWriter.endElement();
    }

    /**
     * Compares this object to the specified object. The result is negative if
     * and only if this object is less sorted than the specified object, and
     * positive if and only if this object is after the specified object in sort
     * order, in other words "greater than."
     *
     * @param obj The object to compare to.
     *
     * @return Negative value if less then, 0 if equal, and a positive value if
     *         greater than the comparison object.
     */
    public int compareTo(Object obj) {
        if (!(obj instanceof ICell)) {
            return -1;
        }

        ICell cell = (ICell) obj;
        long thatOrdinal = cell.getOrdinal();
        if (ordinal < thatOrdinal) {
            return -1;
        } else if (ordinal > thatOrdinal) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Indicates whether some other object is "equal to" this one.
     *
     * @param obj The object to compare to.
     *
     * @return True if the object is a cell with the same ordinal.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof ICell)) {
            return false;
        }

        ICell cell = (ICell) obj;
        return (ordinal == cell.getOrdinal());
    }

    /**
     * Creates a strong hash code. Used in Maps or any other places that need
     * to store and retrieve the hash code. This is distinct from "fastHash()"
     * which may be faster but provide weaker hash results.
     *
     * @return The hash code.
     */
    public int hashCode() {
        return (int) (ordinal ^ (ordinal << HASH_BIT_SHIFT));
    }

    /**
     * Uses a fast algorithm to make a hash key value.
     *
     * @return The hash code.
     */
    public int fastHash() {
        // hashCode is already cheap, so just use it.
        return hashCode();
    }

    /**
     * Makes a clone of this object.
     *
     * @return An object clone.
     */
    public Object copy() {
        // Goes through copyFrom, so the clone takes the ordinal, value and format string but not
        // the properties map.
        XMLAResultCell cell = new XMLAResultCell();
        cell.copyFrom(this);
        return cell;
    }

    /**
     * Release any resources.
     */
    public void release() {
        // Clears the format string after the superclass releases its state; properties are left as
        // they are.
        super.release();
        formatString = null;
    }

    private static void assertValueNotNull(IValue aValue) {
        if (null == aValue) {
            throw new IllegalArgumentException("aValue" + " was null.");
        }
    }

}
