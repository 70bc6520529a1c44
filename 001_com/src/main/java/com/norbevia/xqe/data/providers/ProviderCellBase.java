/*
 * Holds one result-set cell: a position ordinal, an IValue, and an optional map of named
 * properties created on first use. Value-centred methods such as data type, null state, comparison
 * and hashing delegate to the held value, while the cell itself serves as its own hash key. copy
 * builds an empty cell and fills it through copyFrom. release clears all three parts and resets
 * the ordinal. XML output writes the ordinal and, when present, the value with its data type; JSON
 * output is not supported.
 */
package com.norbevia.xqe.data.providers;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueSizeInfo;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.util.xml.XMLWriter;
import com.ibm.icu.text.Collator;

import java.util.HashMap;

public class ProviderCellBase implements ICell {
    // Do not change the serial version UID!
    protected static final long serialVersionUID = 1L;

    /**
     * Null until set through the constructor, setValue or copyFrom. getDataType, hashCode and
     * fastHash dereference it, so they need it to be non-null.
     */
    protected IValue value = null;

    /**
     * -1 marks an unset ordinal and is restored by release.
     */
    protected long ordinal = -1;

    /**
     * Stays null until the first non-null setCellProperty, so getCellProperties may return null.
     */
    protected HashMap<String, Object> cellProperties;

    public ProviderCellBase(long aOrdinal, IValue aValue) {
        this.ordinal = aOrdinal;
        this.value = aValue;
    }

    public ProviderCellBase() {
    }

    @Override
    public long getOrdinal() {
        return ordinal;
    }

    @Override
    public void setOrdinal(long o) {
        ordinal = o;
    }

    @Override
    public IValue getValue() {
        return value;
    }

    @Override
    public void setValue(IValue v) {
        // The cast requires a Value instance or null; any other IValue fails here.
        value = (Value) v;
    }

    @Override
    public IDataType getDataType() {
        return value.getDataType();
    }

    @Override
    public boolean isPrimitive() {
        return false;
    }

    @Override
    public boolean isMetadata() {
        return false;
    }

    @Override
    public void copyFrom(IValue other) {
        // For another cell, the same value object is shared and the property map is cloned.
        // HashMap.clone copies the map but not its keys or entries' objects. For any other IValue,
        // only the value is replaced, and it must be a Value; the ordinal and properties stay as
        // they are.
        if (other instanceof ProviderCellBase) {
            ProviderCellBase copyMe = (ProviderCellBase) other;
            this.value = copyMe.value;
            this.ordinal = copyMe.ordinal;
            if (copyMe.cellProperties != null) {
                this.cellProperties = (HashMap<String, Object>) copyMe.cellProperties.clone();
            } else {
                this.cellProperties = null;
            }
        } else {
            value = (Value) other;
        }
    }

    @Override
    public boolean isResultSet() {
        return false;
    }

    @Override
    public boolean isNull() {
        if (value != null) {
            return value.isNull();
        } else {
            return true; // The value has not been initialized yet
        }
    }

    @Override
    public void setNull() {
        if (value != null) {
            value.setNull();
        }
    }

    @Override
    public void toXML(XMLWriter xmlWriter) {
        xmlWriter.beginElement("Cell", -1); // No line number information is available here
        // The ordinal is written even when it is -1, and the Value element is left out when value
        // is null.
        xmlWriter.attribute("CellOrdinal", Long.valueOf(ordinal));
        if (value != null) {
            xmlWriter.beginElement("Value", -1);
            xmlWriter.attribute("dataType", value.getDataType());
            xmlWriter.data(value.toString());
            xmlWriter.endElement();
        }
        xmlWriter.endElement();

    }

    @Override
    public Object toJSON() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object copy() {
        // The copy shares the value object with this cell, because copyFrom assigns the reference.
        ProviderCellBase result = new ProviderCellBase();
        result.copyFrom(this);
        return result;
    }

    @Override
    public void setCellProperty(String name, Object input) {
        // A null input is ignored rather than stored, so an earlier entry under the same name
        // stays in place.
        if (null == input) {
            return;
        }
        if (cellProperties == null) {
            cellProperties = new HashMap<>();
        }
        cellProperties.put(name, input);
    }

    @Override
    public Object getCellProperty(String name) {
        if (cellProperties != null) {
            return cellProperties.get(name);
        } else {
            return null;
        }
    }

    @Override
    public HashMap<String, Object> getCellProperties() {
        return cellProperties;
    }

    @SuppressWarnings("nls")
    @Override
    public int compareTo(Object o) {
        // Nulls sort first. Both sides null gives 0, this value with a null input gives 1, and the
        // reverse gives -1. An argument that is neither an ICell nor an IValue counts as a null
        // input.
        IValue input = null;

        if (o instanceof ICell) {
            input = ((ICell) o).getValue();
        } else if (o instanceof IValue) {
            input = (IValue) o;
        }

        if ((value != null) && (input != null)) {
            return value.compareTo(input);
        } else if ((value == null) && (input == null)) {
            return 0;
        } else if (input == null) {
            return 1;
        } else {
            return -1;
        }
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return value.equals(obj);
    }

    @Override
    public int fastHash() {
        return value.fastHash();
    }

    @Override
    public Object hashKey() {
        // The cell is its own key; the collator overload also ignores its argument and returns
        // this.
        return this;
    }

    @Override
    public Object hashKey(Collator collator) {
        return hashKey();
    }

    @Override
    public int sizeOf() {
        return ValueSizeInfo.getSizeOf(ValueSizeInfo.ValueEntry.DEFAULT);
    }

    @Override
    public void release() {
        this.value = null;
        this.ordinal = -1;
        if (null != cellProperties) {
            cellProperties.clear();
            cellProperties = null;
        }
    }
}
