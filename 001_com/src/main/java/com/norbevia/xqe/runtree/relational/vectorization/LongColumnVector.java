/*
 * Stores one column of rows as longs for vectorized relational processing: integer and decimal
 * types as longs, and dates as epoch milliseconds. It also serves date readers through
 * getMilliseconds. Rows depend on three flags kept in ColumnVector: isNull per row, noNulls for
 * the whole column, and isRepeating, which means slot 0 holds the value of every row. Readers and
 * comparers remap any index to 0 when a column repeats. copyValue writes into a repeating target
 * by first filling in its earlier slots. encode and decode write and read only the non-null
 * values, after the base class has handled its own part of the stream.
 */
package com.norbevia.xqe.runtree.relational.vectorization;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DateTimeValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueSizeInfo;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.util.xml.XMLWriter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

/**
 * For DATE2 columns the slots hold epoch milliseconds, so getMilliseconds returns the raw slot and
 * getNanoseconds is always 0.
 */
public class LongColumnVector extends ColumnVector implements IDateColumnVector {
    /**
     * One slot per row, sized to the capacity given at construction. A slot's content has no
     * meaning while its isNull flag is set, and only slot 0 has meaning while isRepeating is set.
     */
    public long[] vector;

    public LongColumnVector(final IDataType dType, final boolean isSorted, final int vectorSize) {
        super(dType, isSorted, vectorSize);
        this.vector = new long[vectorSize];
        // A new column claims no nulls; the assign and copy methods clear this flag as soon as
        // they store a null.
        this.noNulls = true;
    }
    
    @Override
    public void complete(final int size) {
        // Columns that are not sorted keep their isRepeating flag unchanged.
        if (!isSorted) return;
        // Because the column is sorted, equal first and last values mean every row between them is
        // equal too. For example, sorted rows [3,3,3] repeat, but [3,4] do not. This needs size of
        // at least 1. If only one end is null, the column is not repeating.
        if ((! isNull[0]) && (! isNull[size - 1]))
            isRepeating = vector[0] == vector[size - 1];
        else
            isRepeating = isNull[0] && isNull[size - 1];
    }

    @Override
    public void copyFrom(final int dstIndex, ColumnVector srcVector, final int inSrcIndex) {
        int srcIndex = inSrcIndex;
        // A repeating source keeps its single value in slot 0, so any source index maps to 0.
        if (srcVector.isRepeating) {
            srcIndex = 0;
        }
        
        if (srcVector.isNull[srcIndex]) {
            isNull[dstIndex] = true;
            noNulls = false;
        }

        // Reading through getLong lets the source be any column type that supplies a long, unlike
        // the assign overload below, which reads the source array directly.
        vector[dstIndex] = srcVector.getLong(srcIndex);
    }

    @Override
    public void assign(final int index, final IValue value) {
        if (value.isNull()) {
            isNull[index] = true;
            noNulls = false;
            return;
        }

        // Date-time values are stored as their millisecond count. Any other IValue is unwrapped as
        // a Value and passed to the Object overload.
        if (value instanceof DateTimeValue) {
            vector[index] = ((DateTimeValue)value).getMilliseconds();
        } else {
            assign(index, ((Value)value).getObject());
        }
    }

    @Override
    public void assign(final int index, final Object value) {
        if (value == null) {
            isNull[index] = true;
            noNulls = false;
            return;
        }

        // Dates become epoch milliseconds. Strings are parsed as base-10 longs and throw
        // NumberFormatException on bad text. Anything else must be a Number and is cut down by
        // longValue, so 3.9 is stored as 3.
        if (value instanceof Date) {
            Date dt = (Date)value;
            vector[index] = dt.getTime();
        } else if (value instanceof String) {
            vector[index] = Long.parseLong((String)value);
        } else {
            vector[index] = ((Number)value).longValue();
        }
    }

    @Override
    public void assign(final int dstIndex, final ColumnVector srcVector, final int inSrcIndex) {
        int srcIndex = inSrcIndex;
        if (srcVector.isRepeating) {
            srcIndex = 0;
        }
        
        if (srcVector.isNull[srcIndex]) {
            isNull[dstIndex] = true;
            noNulls = false;
        }
        // The source must be a LongColumnVector, because the cast fails for any other column type.
        vector[dstIndex] = ((LongColumnVector)srcVector).vector[srcIndex];
    }

    @Override
    public void vectorCopyImpl(ColumnVector srcVector, final int size) {
        final long[] inputVector = ((LongColumnVector)srcVector).vector;
        // This branch tests this vector's own isRepeating flag, not the source's. When it is set,
        // only slot 0 is copied; otherwise the first size slots are copied in one bulk copy.
        if (isRepeating) {
            vector[0] = inputVector[0];
        } else {
            System.arraycopy(inputVector, 0, vector, 0, size);
        }
    }
    
    public void set(final int index, final long value) {
        vector[index] = value;
    }

    /**
     * Makes the whole column one non-null value; only slot 0 is written.
     */
    public void fill(final long value) {
        this.noNulls = true;
        this.isRepeating = true;
        this.isNull[0] = false;
        vector[0] = value;
    }

    /**
     * Each selected row is copied to the same index in output, not packed together. With selected
     * {2,5} and size 2, rows 2 and 5 go to output slots 2 and 5. When selectedInUse is false, rows
     * 0 to size-1 are copied.
     */
    public void copySelected(
            final boolean selectedInUse, final int[] selected, final int size,
            final LongColumnVector output) {

        // Output has nulls if and only if input has nulls.
        output.noNulls = noNulls;
        output.isRepeating = false;

        // Handle repeating case
        if (isRepeating) {
            output.vector[0] = vector[0];
            output.isNull[0] = isNull[0];
            output.isRepeating = true;
            return;
        }

        // Handle normal case

        // Copy data values over
        if (selectedInUse) {
            for (int j = 0; j < size; j++) {
                int i = selected[j];
                output.vector[i] = vector[i];
            }
        } else {
            System.arraycopy(vector, 0, output.vector, 0, size);
        }

        // Copy nulls over if needed
        if (!noNulls) {
            if (selectedInUse) {
                for (int j = 0; j < size; j++) {
                    int i = selected[j];
                    output.isNull[i] = isNull[i];
                }
            } else {
                System.arraycopy(isNull, 0, output.isNull, 0, size);
            }
        }
    }
    
    /**
     * Works the same as the long overload, except that each long is widened to a double. Values
     * above 2^53 in size can lose precision.
     */
    public void copySelected(
            final boolean selectedInUse, final int[] selected, final int size,
            final DoubleColumnVector output) {

        // Output has nulls if and only if input has nulls.
        output.noNulls = noNulls;
        output.isRepeating = false;

        // Handle repeating case
        if (isRepeating) {
            output.vector[0] = vector[0];
            output.isNull[0] = isNull[0];
            output.isRepeating = true;
            return;
        }

        // Handle normal case

        // Copy data values over
        if (selectedInUse) {
            for (int j = 0; j < size; j++) {
                int i = selected[j];
                output.vector[i] = vector[i];
            }
        } else {
            System.arraycopy(vector, 0, output.vector, 0, size);
        }

        // Copy nulls over if needed
        if (!noNulls) {
            if (selectedInUse) {
                for (int j = 0; j < size; j++) {
                    int i = selected[j];
                    output.isNull[i] = isNull[i];
                }
            } else {
                System.arraycopy(isNull, 0, output.isNull, 0, size);
            }
        }
    }

    @Override
    public Object getObject(final int index) {
        final long value = vector[index];
        // Integer and decimal type codes return a boxed Long, DATE2 returns a Date built from the
        // stored milliseconds, and every other type code throws.
        switch (dataType.getCCLTypeCode()) {
            case DataTypeCode.CCLDTYPEINT16:
            case DataTypeCode.CCLDTYPEINT32:
            case DataTypeCode.CCLDTYPEINT64:
            case DataTypeCode.CCLDTYPEDECIMAL:
                return value;
            case DataTypeCode.CCLDTYPEDATE2:
                return new Date(value);
            default:
                throw new XQERuntimeException(new IllegalArgumentException());
        }
    }
    
    @Override
    public byte[] getBytes(final int index) {
        return ColumnVector.longToByteArray(vector[index]);
    }

    @Override
    public long getLong(final int index) {
        return vector[index];
    }

    @Override
    public double getDouble(final int index) {
        return vector[index];
    }

    @Override
    public BigDecimal getBigDecimal(final int index) {
        return BigDecimal.valueOf(vector[index]);
    }
    
    @Override
    public BigDecimal getBigDecimal(int index, int precision, int scale) {
        return DecimalUtil.cast(DecimalUtil.getDecimalValue(vector[index]), precision, scale);
    }


    @Override
    public String getString(final int index) {
        if (isNull[index])
            return null;

        final int scale = dataType.getScale();
        final String result;
        // Scale 0 prints the long as it is. A negative scale multiplies by a power of ten, so 12
        // with scale -2 prints "1200". A positive scale divides by a power of ten and prints
        // through Double.toString.
        if (scale == 0) {
            result = Long.toString(vector[index]);
        } else if (scale < 0) {
            result = new BigInteger(String.valueOf(vector[index] * (long) com.norbevia.xqe.util.MathUtil.pow10(-scale))).toString();
        }
        else {
            result = Double.toString(vector[index] / com.norbevia.xqe.util.MathUtil.pow10(scale));
        }

        return result;
    }

    @Override
    public boolean equals(final int index1, final int index2) {
        // Every row of a repeating column holds the same value, so any two indexes are equal.
        if (isRepeating) {
            return true;
        }

        // check for nulls if needed
        if (isNull[index1] && isNull[index2]) {
            return true;
        }
        if (isNull[index1] || isNull[index2]) {
            return false;
        }

        return vector[index1] == vector[index2];
    }

    @Override
    public boolean equals(final int i1, final ColumnVector v2, final int i2) {
        LongColumnVector otherVector = (LongColumnVector)v2;

        int index1 = i1;
        int index2 = i2;
        if (isRepeating) index1 = 0;
        if (v2.isRepeating) index2 = 0;


        // check for nulls if needed
        if (isNull[index1] && otherVector.isNull[index2]) {
            return true;
        }
        if (isNull[index1] || otherVector.isNull[index2]) {
            return false;
        }

        return vector[index1] == otherVector.vector[index2];
    }
    
    @Override
    public boolean equals(final int index, final Object value) {
        return vector[index] == ((Number)value).longValue();
    }

    @Override
    public int compare(final int index1, final int index2) {
        if (isRepeating) {
            return 0;
        }

        // check for nulls if needed
        if (isNull[index1] && isNull[index2]) {
            return 0;
        }
        if (isNull[index1]) {
            return -1;
        }
        if (isNull[index2]) {
            return 1;
        }

        if (vector[index1] > vector[index2])
            return 1;
        else if (vector[index1] == vector[index2])
            return 0;
        else
            return -1;
    }

    @Override
    public int compare(final int i1, final ColumnVector v2, final int i2) {
        LongColumnVector otherVector = (LongColumnVector)v2;

        int index1 = i1;
        int index2 = i2;
        if (isRepeating) index1 = 0;
        if (v2.isRepeating) index2 = 0;


        // check for nulls if needed
        if (isNull[index1] && otherVector.isNull[index2]) {
            return 0;
        }
        if (isNull[index1]) {
            return -1;
        }
        if (otherVector.isNull[index2]) {
            return 1;
        }

        if (vector[index1] > otherVector.vector[index2])
            return 1;
        else if (vector[index1] == otherVector.vector[index2])
            return 0;
        else
            return -1;
    }
    
    @Override
    public int compareWithImplicitCast(int i1, ColumnVector v2, int i2) {
        int index1 = i1;
        int index2 = i2;
        if (isRepeating) index1 = 0;
        if (v2.isRepeating) index2 = 0;


        // check for nulls if needed
        if (isNull[index1] && v2.isNull[index2]) {
            return 0;
        }
        if (isNull[index1]) {
            return -1;
        }
        if (v2.isNull[index2]) {
            return 1;
        }
        
        // The other column converts its value to a long. If it cannot, it returns null, and this
        // row then orders after it.
        Long otherValueObj = v2.getLongImplicitCast(index2);
        if (otherValueObj == null) {
            return 1;
        }
        long otherValue = otherValueObj;

        if (vector[index1] > otherValue)
            return 1;
        else if (vector[index1] == otherValue)
            return 0;
        else
            return -1;
    }
    
    @Override
    public boolean copyValue(final int sIndex, final int tIndex, ColumnVector targetVector, final boolean addValue) {
        int sourceIndex = sIndex;
        int targetIndex = tIndex;
        
        if (!(targetVector instanceof LongColumnVector))
            return false;
        
        LongColumnVector target = (LongColumnVector)targetVector;
        if (isRepeating) sourceIndex = 0;
        if (targetVector.isRepeating) {
            // Writing a value the repeating target already holds, or a null into a repeating null,
            // changes nothing, so the target stays repeating.
            if ((! isNull[sourceIndex]) && (! target.isNull[0]) && vector[sourceIndex] == target.vector[0]) {
                // If the source value matches the current repeating value we can break early as nothing changes.
                return true;
            } else if(isNull[sourceIndex] && target.isNull[0]) {
                // If both this value and the repeating value are null we can break early as nothing changes
                return true;
            }
            // Before the target stops repeating, its slot-0 value is spread into the other slots
            // so those rows keep their value. With addValue, only the slots before targetIndex are
            // filled: a repeating 7 with targetIndex 3 fills slots 1 and 2 with 7, then slot 3
            // takes the new value. Without addValue, the whole capacity is filled. With addValue
            // and targetIndex 0, nothing is filled.
            if (targetIndex > 0 || !addValue) {
                if (addValue) {
                    targetVector.materializeRepeatingValues(targetIndex - 1);
                } else {
                    targetVector.materializeRepeatingValues(target.vector.length - 1);
                }
            }
        }
        targetVector.isRepeating = false;
        
        target.vector[targetIndex] = vector[sourceIndex];
        target.isNull[targetIndex] = isNull[sourceIndex];
        if (target.isNull[targetIndex]) target.noNulls = false;
        return true;
    }

    @Override
    protected boolean materializeRepeatingValues(int size) {
        if (isRepeating) {
            for (int i = 1; i <= size; i++) {
                vector[i] = vector[0];
                isNull[i] = isNull[0];
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public ColumnVector copy(int size) {
        // The copy has the full capacity of this column and copies every slot, or only slot 0 when
        // the column repeats.
        LongColumnVector copy = new LongColumnVector(dataType, isSorted, vector.length);
        copy.isRepeating = isRepeating;
        copy.noNulls = noNulls;
        if (isRepeating) {
            copy.vector[0] = vector[0];
            copy.isNull[0] = isNull[0];
        } else {
            for (int i = 0; i < vector.length; i++) {
                copy.vector[i] = vector[i];
                copy.isNull[i] = isNull[i];
            }
        }
        return copy;
    }

    @Override
    public void expandImpl(final int size) {
        // Grows the value array by size extra slots and keeps the existing values at their
        // indexes.
        long[] newVector = new long[vector.length + size];
        System.arraycopy(vector, 0, newVector, 0, vector.length);
        vector = newVector;
    }

    @Override
    public void encode(final XDataContext context,
                       final DataOutput oStream,
                       final int size, final int[] selected) throws IOException {
        super.encode(context, oStream, size, selected);

        // Null rows add no bytes, and a repeating column writes at most one long. With a selected
        // array, the chosen rows are written one after another, so on decode they land in slots 0
        // to size-1.
        if (isRepeating) {
            if (! isNull[0]) oStream.writeLong(vector[0]);
        } else if (selected != null) {
            if (noNulls) {
                for (int i = 0; i < size; i++) {
                    oStream.writeLong(vector[selected[i]]);
                }
            } else {
                for (int i = 0; i < size; i++) {
                    if (!isNull[selected[i]]) {
                        oStream.writeLong(vector[selected[i]]);
                    }
                }
            }
        } else if (noNulls) {
            for (int i = 0; i < size; i++) {
                oStream.writeLong(vector[i]);
            }
        }
        else {
            for (int i = 0; i < size; i++) {
                if (!isNull[i]) {
                    oStream.writeLong(vector[i]);
                }
            }
        }
    }

    @Override
    public int decode(final XDataContext context,
                      final DataInput iStream) throws IOException {
        int size = super.decode(context, iStream);

        // This reads isRepeating, noNulls and isNull right after super.decode. It therefore relies
        // on the base class having restored those flags, so that it reads exactly the longs encode
        // wrote.
        if (isRepeating) {
            if (! isNull[0]) vector[0] = iStream.readLong();
        } else if (noNulls) {
            for (int i = 0; i < size; i++) {
                vector[i] = iStream.readLong();
            }
        }
        else {
            for (int i = 0; i < size; i++) {
                if (!isNull[i]) {
                    vector[i] = iStream.readLong();
                }
            }
        }

        return size;
    }
    
    @Override
    public int sizeOf() {
        int result = super.sizeOf();
        // The byte count is based on the capacity, vector.length, not on how many rows are in use.
        result += ValueSizeInfo.getSizeOf(ValueSizeInfo.ValueEntry.PRIMITIVELONG) * vector.length;
        return result;
    }
    
    @Override
    public int hashCode(final int i) {
        int index = i;
        if (isRepeating) index = 0;
        if (isNull[index]) 
            return Integer.MIN_VALUE;        
        // Hashes the value widened to a double, while fastHash hashes the long itself, so the two
        // can differ for the same row. A null row hashes to Integer.MIN_VALUE in both.
        return Double.hashCode(vector[index]);
    }

    @Override
    public int fastHash(int i) {
        int index = i;
        if (isRepeating) index = 0;
        if (isNull[index])
            return Integer.MIN_VALUE;
        return Long.hashCode(vector[index]);
    }
    
    public static final long NULL_VALUE = 1L;
    
    @Override
    public long getMilliseconds(int index) {
        return vector[index];
    }
    
    @Override
    public int getNanoseconds(int index) {
        return 0;
    }

    @Override
    public void getValue(final int index, final Value value) {
        // The format id is set before the null check, so a null result also carries this column's
        // format.
        value.setFormatId(formatId);
        if (isNull[index
            ]) {
            value.setNull();
        } else {
            value.set(vector[index]);
        }
    }

    @Override
    public void valueToXMLStringImpl(XMLWriter writer, int index) {
        // Writes the raw long, which for date columns is the millisecond count.
        writer.attribute("v", String.valueOf(vector[index]));
    }
}
