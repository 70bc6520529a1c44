/*
 * Forms the abstract base for one column of a vectorized batch, holding the data type, a format id
 * and the per-row null and mode flags that every subclass shares. isNull marks null rows, noNulls
 * is a quick check that no row is null, isRepeating means slot 0 stands for every row, and
 * isSorted tells complete whether repetition can be found by checking the ends. Subclasses store
 * the values; this class keeps the flags consistent in setNull, reset, vectorCopy and expand, and
 * writes the common header that every subclass encode and decode must extend in the same order.
 * Typed getters throw unless a subclass overrides them.
 */
package com.norbevia.xqe.runtree.relational.vectorization;

import com.norbevia.xqe.data.DataTypeComparator;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueConversionException;
import com.norbevia.xqe.data.values.ValueSizeInfo;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.util.xml.XMLWriter;
import com.ibm.icu.text.Collator;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * ColumnVector
 * Storage class for data in one data column.
 */

public abstract class ColumnVector {
    
    protected IDataType dataType;
    protected FormatId formatId;

    /**
     * When true, only slot 0's value and null flag have meaning, and callers redirect any index to
     * 0.
     */
    public boolean isRepeating;
    
    /** If this is true, then an entry is null. */
    public boolean[] isNull;

    /** If true, no entry has a null value. */
    public boolean noNulls;

    /** vector is sorted */
    public boolean isSorted;

    public ColumnVector(IDataType dType, boolean valuesAreSorted, int vectorSize) {
        dataType = dType;
        // Stays invalid until setFormatID is called.
        formatId = FormatId.INVALID_FORMAT_FID;
        isNull = new boolean[vectorSize];
        noNulls = true;
        isSorted = valuesAreSorted;
    }

    public void reset() {
        // Null flags are cleared only when some slot may be null, which relies on every path that
        // sets isNull also clearing noNulls, as setNull does. Values and isSorted are kept.
        if (!noNulls) {
            Arrays.fill(isNull, false);
        }
        noNulls = true;
        isRepeating = false;
    }

    /**
     * Get the data type
     * ColumnVector specific
     * 
     * @return the data type
     */
    public IDataType getDataType() {
        return dataType;
    }

    /**
     * Set the data type
     */
    public void setDataType(IDataType theDataType) {
        dataType = theDataType;
    }

    public FormatId getFormatId() {
        return formatId;
    }
    
    public void setFormatID(FormatId theFormatId) {
        formatId = theFormatId;
    }
    
    public void setFormatID(String keyword, FormatId... operandIds) {
        List<FormatId> ids = new ArrayList<FormatId>();
        for (FormatId operandId : operandIds) {
            ids.add(operandId);
        }
        // The result format is chosen by the format service from the keyword and the operand
        // formats, taken in argument order.
        formatId = FormatService.getInstance().formatResult(keyword, ids);        
    }
    
    public abstract Object getObject(int index);

    public abstract byte[] getBytes(int index);
    
    public long getLong(int index) {
        throw new UnsupportedOperationException();
    }

    public Long getLongImplicitCast(int index) {
        return getLong(index);
    }

    public float getFloat(int index) throws ValueConversionException {
        throw new UnsupportedOperationException();
    }

    public double getDouble(int index) {
        throw new UnsupportedOperationException();
    }

    public BigDecimal getBigDecimal(int index) {
        throw new UnsupportedOperationException();
    }

    public BigDecimal getBigDecimal(int index, int precision, int scale) {
        throw new UnsupportedOperationException();
    }

    public String getString(int index) {
        throw new UnsupportedOperationException();
    }

    public void setNull(int dstIndex) {
        isNull[dstIndex] = true;
        noNulls = false;        
    }

    public abstract void copyFrom(int dstIndex, ColumnVector srcVector,
            int inSrcIndex);

    public abstract void assign(int dstIndex, ColumnVector srcVector,
            int inSrcIndex);

    public void assign(int index, IValue value) {
        if(value.isNull()) {
            isNull[index] = true;
            noNulls = false;
        }
        else {
            // Value holds a null object although isNull reported false, so the subclass's null
            // path runs and the slot is then marked null explicitly.
            if (null == ((Value)value).getObject()) {
                assign(index, (Object)null);
                isNull[index] = true;
                noNulls = false;
            } else {
                assign(index, ((Value)value).getObject());
                // Subclass assign(Object) does not clear a stale null flag left from earlier use,
                // so it is cleared here.
                isNull[index] = false;
            }
        }
    }

    public abstract void assign(int index, Object value);

    public void vectorCopy(ColumnVector srcVector, int size) {
        noNulls = srcVector.noNulls;
        isRepeating = srcVector.isRepeating;
        // Only the first size null flags are copied, so size must fit both vectors; the subclass
        // then copies the values.
        System.arraycopy(srcVector.isNull, 0, isNull, 0, size);
        vectorCopyImpl(srcVector, size);
    }
    
    public abstract void vectorCopyImpl(ColumnVector srcVector, int size);

    /**
     * complete method
     * for ColumnVector type vector, isSorted and isRepeating are critical to improve performance,
     * complete method will calculate the two properties once a vector is ready to be used
     */
    public abstract void complete(int nValues);
    

    public abstract boolean equals(int index1, int index2);

    public abstract boolean equals(int inIndex1, ColumnVector v2,
            int inIndex2);

    public abstract boolean equals(int index, Object value);

    public abstract int compare(int index1, int index2);

    public abstract int compare(int inIndex1, ColumnVector v2, int inIndex2);

    public abstract int compareWithImplicitCast(int inIndex1, ColumnVector v2, int inIndex2);

    public abstract boolean copyValue(int sIndex, int tIndex,
            ColumnVector targetVector, boolean addValue);

    protected abstract boolean materializeRepeatingValues(int size);

    public abstract ColumnVector copy(int size);

    public void expand(int size) {
        // Grows the null flags by size extra slots, all false, before the subclass grows its value
        // storage by the same amount.
        boolean[] newIsNull = new boolean[isNull.length + size];
        System.arraycopy(isNull, 0, newIsNull, 0, isNull.length);        
        isNull = newIsNull;
        expandImpl(size);
    }
    
    public abstract void expandImpl(int size);

    public void encode(XDataContext context, DataOutput oStream, int size, int[] selected) throws IOException {
        // The header is a 4-byte size followed by one byte each for isRepeating, isSorted and
        // noNulls. Null flags come next only when noNulls is false: one flag when repeating,
        // otherwise size flags. For example, size 3, not repeating, with nulls, gives 4 + 3 + 3 =
        // 10 bytes.
        oStream.writeInt(size);
        oStream.writeBoolean(isRepeating);
        oStream.writeBoolean(isSorted);
        oStream.writeBoolean(noNulls);
        if(!noNulls) {
            if (isRepeating) {
                oStream.writeBoolean(isNull[0]);
            }
            else {
            
                // With selected, flag i comes from row selected[i], so the reader sees rows packed
                // densely from 0.
                if (selected != null) {
            for(int i = 0; i < size; i++) {
                oStream.writeBoolean(isNull[selected[i]]);
            }
                }
                else {
                    for(int i = 0; i < size; i++) {
                        oStream.writeBoolean(isNull[i]);
                    }                    
                }
            } // is not repeating
        }
    }

    public int decode(XDataContext context, DataInput iStream) throws IOException {
        // Reads the fields in encode's order. isNull must hold at least size entries, and the
        // returned size tells the subclass how many values follow.
        int size = iStream.readInt();
        isRepeating = iStream.readBoolean();
        isSorted = iStream.readBoolean();
        noNulls = iStream.readBoolean();
        if(!noNulls) {
            if (isRepeating) {
                isNull[0] = iStream.readBoolean();
            } 
            else {
                for(int i = 0; i < size; i++) {
                    isNull[i] = iStream.readBoolean();
                }
            }
        }
        return size;
    }

    public int sizeOf() {
        int result = 0;
        // calculate dataroom used by isNull[]
        result += ValueSizeInfo.getSizeOf(ValueSizeInfo.ValueEntry.PRIMITIVEBOOLEAN) * isNull.length;
        // calculate the df room used by three flags
        result += ValueSizeInfo.getSizeOf(ValueSizeInfo.ValueEntry.PRIMITIVEBOOLEAN)
                + ValueSizeInfo.getSizeOf(ValueSizeInfo.ValueEntry.PRIMITIVEBOOLEAN)
                + ValueSizeInfo.getSizeOf(ValueSizeInfo.ValueEntry.PRIMITIVEBOOLEAN);
        return result;
    }

    /** Returns 32 bit int hash code, taking into account the null flag. */
    public abstract int hashCode(int inIndex);

    public int fastHash(int index) {
        // By default this is identical to hashCode; subclasses may override it with a cheaper
        // hash.
        return hashCode(index);
    }

    public void valueToXMLString(XMLWriter writer, int index) {
        if (isNull[index]) {
            // A null row is written only as the attribute state="null", and the subclass writer is
            // not called.
            writer.attribute("state", "null");
        } else {
            valueToXMLStringImpl(writer, index);
        }
    }

    public abstract void getValue(int index, Value value);

    public abstract void valueToXMLStringImpl(XMLWriter writer, int index);

    /**
     * By default there is no collation: the setter ignores its argument and the getter returns
     * null.
     */
    public void setCollator(Collator collator) {}

    public Collator getCollator() {
        return null;
    }

    public boolean isNormalized() {
        return false;
    }
    
    public boolean isSorted() {
        return isSorted;
    }

    public static byte[] longToByteArray(long data) 
    {
        // Big-endian: the most significant byte comes first, so 0x0102 gives [0, 0, 0, 0, 0, 0, 1,
        // 2].
        return new byte[] {
            (byte)((data >> 56) & 0xff),
            (byte)((data >> 48) & 0xff),
            (byte)((data >> 40) & 0xff),
            (byte)((data >> 32) & 0xff),
            (byte)((data >> 24) & 0xff),
            (byte)((data >> 16) & 0xff),
            (byte)((data >> 8) & 0xff),
            (byte)((data >> 0) & 0xff)
        };
    }
    
    /**
     * For incompatible types, when vector2 is a LongColumnVector, the comparison is delegated to
     * it with the arguments swapped. The result is then negated so it reflects vector1's view.
     */
    public static int compareWithImplicitCast(ColumnVector vector1, int inIndex1,
            ColumnVector vector2, int inIndex2) {
        IDataType dt1 = vector1.getDataType();
        IDataType dt2 = vector2.getDataType();

        // For compatible types, and for incompatible pairs whose second vector is not a
        // LongColumnVector, vector1's own implementation decides the result.
        if( DataTypeComparator.areCompatibleDataTypes(dt1, dt2)) {
            return vector1.compareWithImplicitCast(inIndex1, vector2, inIndex2);
        }
        else {
            if (vector2 instanceof LongColumnVector) {
                return -vector2.compareWithImplicitCast(inIndex2, vector1, inIndex1);
             }
            else {
                return vector1.compareWithImplicitCast(inIndex1, vector2, inIndex2);
            }
        }
    }

}
