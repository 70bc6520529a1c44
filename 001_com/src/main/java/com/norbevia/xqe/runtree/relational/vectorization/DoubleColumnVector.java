/*
 * Holds one column of double values for vectorized row processing, alongside the null flags and
 * the isRepeating and noNulls flags it inherits from ColumnVector. While isRepeating is set, only
 * index 0 is meaningful, and the comparison, copy and hash methods redirect their indexes to it.
 * Values come in through set, assign and the copy methods, and are read back as typed values,
 * compared or hashed. encode and decode let the base class handle its part of the stream first,
 * then write or read one double per non-null row, so both sides must see the same flags.
 */
package com.norbevia.xqe.runtree.relational.vectorization;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueConversionException;
import com.norbevia.xqe.data.values.ValueSizeInfo;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.util.xml.XMLWriter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

public class DoubleColumnVector extends ColumnVector
{
    /**
     * Backing values indexed by row position; a slot whose isNull flag is set holds no meaningful
     * value.
     */
    public double[]	vector;
    public static final long NULL_VALUE      = 1;

    public DoubleColumnVector(IDataType dType, boolean isSorted, int vectorSize)
    {
        super(dType, isSorted, vectorSize);
        // The array length is the row capacity; expandImpl is what grows it later.
        vector = new double[vectorSize];

        // Starts with no nulls; the assign and copy methods clear this flag when they write a null
        // row.
        noNulls = true;
    }

    /**
     * Writes a value and marks the row non-null; noNulls is left unchanged.
     */
    public void set(int elementNum, double value)
    {
        vector[elementNum] = value;
        this.isNull[elementNum] = false;
    }

    @Override
    public void complete(int rowCount)
    {
        // Only sorted columns are checked: if the first and last rows are equal, every row between
        // them is equal too, so the column can be flagged repeating. For example, rowCount 4 with
        // 2.0 at both ends gives isRepeating true. If either end is null, the column counts as
        // repeating only when both ends are null.
        if (!isSorted)
            return;
        if (isNull[0] || isNull[rowCount - 1])
        {
            isRepeating = isNull[0] && isNull[rowCount - 1];
        }
        else
        {
            isRepeating = (vector[0] == vector[rowCount - 1]);
        }
    }

    @Override
    public void copyFrom(int destIndex, ColumnVector sourceVector, int sourceIndex)
    {
        // A repeating source keeps its only value at index 0.
        if (sourceVector.isRepeating)
            sourceIndex = 0;
        if (sourceVector.isNull[sourceIndex])
        {
            this.isNull[destIndex] = true;
            noNulls = false;
        }
        // Reading goes through the source's getDouble, so the source may be any column vector
        // type; the value is written even for a null row.
        vector[destIndex] = sourceVector.getDouble(sourceIndex);
    }

    @Override
    public void assign(int destIndex, IValue value)
    {
        if (value.isNull())
        {
            isNull[destIndex] = true;
            noNulls = false;
        }
        else
        {
            vector[destIndex] = ((Value) value).getDouble();
        }
    }

    @Override
    public void assign(int elementNum, Object value)
    {
        if (value == null)
        {
            isNull[elementNum] = true;
            noNulls = false;
        }
        else
            if (value instanceof String)
            {
                // Strings are parsed with Double.valueOf, which throws NumberFormatException on
                // non-numeric text; any other non-null object must be a Number.
                vector[elementNum] = Double.valueOf((String) value);
            }
            else
            {
                vector[elementNum] = ((Number) value).doubleValue();
            }
    }

    @Override
    public void assign(int destIndex, ColumnVector sourceVector, int sourceIndex)
    {
        if (sourceVector.isRepeating)
            sourceIndex = 0;
        if (sourceVector.isNull[sourceIndex])
        {
            this.isNull[destIndex] = true;
            noNulls = false;
        }
        // Unlike copyFrom, this cast requires the source to be a DoubleColumnVector.
        this.vector[destIndex] = ((DoubleColumnVector) sourceVector).vector[sourceIndex];
    }

    @Override
    public void vectorCopyImpl(ColumnVector vector, int rowCount)
    {
        // When this vector is repeating, only slot 0 is copied; otherwise the first rowCount
        // values are. Null flags are not touched here.
        double[] input = ((DoubleColumnVector) vector).vector;
        if (isRepeating)
        {
            this.vector[0] = input[0];
        }
        else
        {
            System.arraycopy(input, 0, this.vector, 0, rowCount);
        }
    }

    /**
     * Turns the vector into one repeating non-null value; the other slots keep stale data, which
     * is ignored while isRepeating holds.
     */
    public void fill(double value)
    {
        noNulls = true;
        isRepeating = true;
        isNull[0] = false;
        vector[0] = value;
    }

    /**
     * Copies each row to the same index in output: all of the first size rows, or, when
     * selectedInUse, only the rows listed in sel. For example, sel {1,4} with size 2 copies only
     * rows 1 and 4. Null flags are copied only when this vector may hold nulls.
     */
    public void copySelected(boolean selectedInUse, int[] sel, int size, DoubleColumnVector output)
    {
        output.noNulls = noNulls;
        // Reset first because output may still be flagged repeating from earlier use; the
        // repeating branch sets it again.
        output.isRepeating = false;
        if (isRepeating)
        {
            output.vector[0] = vector[0];
            output.isNull[0] = isNull[0];
            output.isRepeating = true;
        }
        else
        {
            if (selectedInUse)
            {
                for (int j = 0; j < size; j++)
                {
                    int i = sel[j];
                    output.vector[i] = vector[i];
                }
            }
            else
            {
                System.arraycopy(vector, 0, output.vector, 0, size);
            }
            if (!noNulls)
            {
                if (selectedInUse)
                {
                    for (int j = 0; j < size; j++)
                    {
                        int i = sel[j];
                        output.isNull[i] = isNull[i];
                    }
                }
                else
                {
                    System.arraycopy(isNull, 0, output.isNull, 0, size);
                }
            }
        }
    }

    @Override
    public Object getObject(int elementNum)
    {
        return vector[elementNum];
    }

    @Override
    public byte[] getBytes(int elementNum)
    {
        // Uses the raw IEEE bits, so the eight bytes keep the exact value, including NaN payloads.
        return ColumnVector.longToByteArray(Double.doubleToRawLongBits(vector[elementNum]));
    }

    @Override
    public long getLong(int elementNum)
    {
        // The cast truncates toward zero; NaN becomes 0 and out-of-range magnitudes clamp to
        // Long.MIN_VALUE or Long.MAX_VALUE.
        return (long) vector[elementNum];
    }

   
    @Override
   public float getFloat(int elementNum) throws ValueConversionException
    {
        // Magnitudes at or above Float.MAX_VALUE throw instead of being narrowed; NaN passes the
        // check because the comparison is false.
        double num = vector[elementNum];

        // Conversion may result in positive or negative infinity.
        if (Math.abs(num) >= Float.MAX_VALUE)
            throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, "double", Double.toString(num), "float");

        return (float) num;
    }

    @Override
    public double getDouble(int elementNum)
    {
        return vector[elementNum];
    }

    @Override
    public BigDecimal getBigDecimal(int elementNum)
    {
        // BigDecimal.valueOf goes through Double.toString, so 0.1 becomes 0.1 rather than its full
        // binary expansion.
        return BigDecimal.valueOf(vector[elementNum]);
    }

    @Override
    public BigDecimal getBigDecimal(int elementNum, int precision, int scale)
    {
        // Rounds to precision significant digits first, then to scale, both HALF_DOWN. For
        // example, 123.456 with precision 4 and scale 2 becomes 123.5, then 123.50. NaN or
        // infinity makes the BigDecimal constructor throw NumberFormatException.
        BigDecimal b = new BigDecimal(Double.toString(vector[elementNum]), new MathContext(precision, RoundingMode.HALF_DOWN));
        return b.setScale(scale, RoundingMode.HALF_DOWN);
    }

    @Override
    public String getString(int elementNum)
    {
        if(isNull[elementNum])
            return null;
        else
            return Double.toString(vector[elementNum]);
    }

    @Override
    public boolean equals(int elementNumV1, int elementNumV2)
    {
        // In a repeating vector every row holds the same value.
        if (isRepeating)
            return true;

        // Two null rows count as equal here.
        if (isNull[elementNumV1] && isNull[elementNumV2])
            return true;

        if (isNull[elementNumV1] || isNull[elementNumV2])
            return false;

        // Primitive == is used, so NaN never equals itself while 0.0 equals -0.0.
        return vector[elementNumV1] == vector[elementNumV2];
    }

    @Override
    public boolean equals(int elementNumV1, ColumnVector v2, int elementNumV2)
    {
        DoubleColumnVector other = (DoubleColumnVector) v2;

        if (isRepeating)
        {
            elementNumV1 = 0;
        }

        if (v2.isRepeating)
        {
            elementNumV2 = 0;
        }

        if (isNull[elementNumV1] && other.isNull[elementNumV2])
            return true;

        if (isNull[elementNumV1] || other.isNull[elementNumV2])
            return false;

        return vector[elementNumV1] == other.vector[elementNumV2];
    }
    
    @Override
    public boolean equals(int index, Object value)
    {
        // No null check is made; value must be a Number.
        return vector[index] == ((Number)value).doubleValue();
    }

    @Override
    public int compare(int elementNumV1, int elementNumV2)
    {
        // Nulls sort before every value. Only > and == are tested, so a NaN on either side falls
        // through to -1.
        if (isRepeating)
            return 0;

        if (isNull[elementNumV1] && isNull[elementNumV2])
            return 0;

        if (isNull[elementNumV1])
            return -1;

        if (isNull[elementNumV2])
            return 1;

        if (vector[elementNumV1] > vector[elementNumV2])
        {
            return 1;
        }
        else
            if (vector[elementNumV1] == vector[elementNumV2])
            {
                return 0;
            }
        return -1;
    }

    @Override
    public int compare(int elementNumV1, ColumnVector v2, int elementNumV2)
    {
        DoubleColumnVector other = (DoubleColumnVector) v2;

        if (isRepeating)
        {
            elementNumV1 = 0;
        }

        if (v2.isRepeating)
        {
            elementNumV2 = 0;
        }

        if (isNull[elementNumV1] && other.isNull[elementNumV2])
            return 0;

        if (isNull[elementNumV1])
            return -1;

        if (other.isNull[elementNumV2])
            return 1;

        if (vector[elementNumV1] > other.vector[elementNumV2])
        {
            return 1;
        }
        else
            if (vector[elementNumV1] == other.vector[elementNumV2])
            {
                return 0;
            }
        return -1;
    }
    
    @Override
    public int compareWithImplicitCast(int leftIndex, ColumnVector rightVector, int rightIndex)
    {
        int leftElement = leftIndex;
        int rightElement = rightIndex;
        if(this.isRepeating)
            leftElement = 0;
        if(rightVector.isRepeating)
            rightElement = 0;
        
        if(this.isNull[leftElement] && rightVector.isNull[rightElement])
            return 0;
        if(this.isNull[leftElement])
            return -1;
        if(rightVector.isNull[rightElement])
            return 1;

        // The right side is read through its own getDouble, so any vector type that converts to
        // double can be compared.
        double value = rightVector.getDouble(rightElement);
        if (vector[leftElement] > value)
        {
            return 1;
        }
        else 
            if (vector[leftElement] == value)
        {
            return 0;
        }
        return -1;
    }
    
    /**
     * Copies one row into a double target and returns false for any other target type. If the
     * target is repeating and the incoming value matches its repeated value, or both are null,
     * nothing is written and the target stays repeating. Otherwise the repeated value is first
     * spread into earlier slots, so they keep their value once the flag is dropped.
     */
    @Override
    public boolean copyValue(int sourceIndex, int destIndex, ColumnVector targetVector, boolean incrementTarget)
    {
        if (!(targetVector instanceof DoubleColumnVector))
            return false;
        
        int sourceElement = sourceIndex;
        int destElement = destIndex;
        DoubleColumnVector tv = (DoubleColumnVector) targetVector;
        if (isRepeating)
        {
            sourceElement = 0;
        }

        if (targetVector.isRepeating)
        {
            if (!isNull[sourceElement] && !tv.isNull[0] && vector[sourceElement] == tv.vector[0])
            {
                return true;
            }
            if (isNull[sourceElement] && tv.isNull[0])
            {
                return true;
            }
            // target not same, convert to not repeating
            else
            {
                // With incrementTarget, slots 1 to destElement-1 are filled: for destElement 3
                // that is slots 1 and 2, and destElement 0 has nothing before it. Without it, the
                // whole array is filled.
                if (destElement > 0 || !incrementTarget)
                {
                    if (incrementTarget)
                        targetVector.materializeRepeatingValues(destElement - 1);
                    else
                        targetVector.materializeRepeatingValues(tv.vector.length - 1);
                }
            }
        }
        // Cleared on every write path, whether or not the target was repeating.
        targetVector.isRepeating = false;
        tv.vector[destElement] = vector[sourceElement];
        tv.isNull[destElement] = this.isNull[sourceElement];
        if(tv.isNull[destElement])
            tv.noNulls = false;
        
        return true;
    }

    /**
     * rowCount is the last index filled, inclusive; the return value tells whether anything was
     * spread.
     */
    @Override
    protected boolean materializeRepeatingValues(int rowCount)
    {
        if (isRepeating)
        {
            // copy the repeated value at index 0 into positions 1..rowCount
            for (int index = 1; index <= rowCount; index++)
            {
                vector[index] = vector[0];
                isNull[index] = isNull[0];
            }
            return true;
        }
        return false;
    }
    
    @Override
    public ColumnVector copy(int rowCount)
    {
        // The copy has the same capacity, and all slots are copied whatever rowCount is.
        DoubleColumnVector cp = new DoubleColumnVector(dataType, isSorted, vector.length);
        
        cp.isRepeating = this.isRepeating;
        cp.noNulls = this.noNulls;

        if (isRepeating)
        {
            cp.vector[0] = vector[0];
            cp.isNull[0] = isNull[0];
        }
        else
        {
            for(int i = 0; i < vector.length; i++)
            {
                cp.vector[i] = vector[i];
                cp.isNull[i] = isNull[i];
            }
        }
    
        return cp;

    }
    
    @Override
    public void expandImpl(int newSize)
    {
        // newSize is the amount of growth, not the final length; for example, 1024 plus 512 gives
        // 1536 slots.
        double[] newVector = new double[vector.length + newSize];
        System.arraycopy(vector, 0, newVector, 0, vector.length);
        vector = newVector;
    }

    @Override
    public void encode(XDataContext context, DataOutput output, int rowCount, int[] selection) throws IOException
    {
        // The base class writes its part of the stream first; the doubles follow it.
        super.encode(context, output, rowCount, selection);

        if (isRepeating)
        {
            // A null repeating value writes no double; decode checks the same condition and reads
            // none.
            if(isNull[0])
                return;
            output.writeDouble(vector[0]);
        }
        else
        {
            // Output position i takes row selection[i], and null rows are left out of the stream
            // entirely.
            if(selection != null)
            {
                if(noNulls)
                {
                    for (int i = 0; i < rowCount; i++)
                        output.writeDouble(vector[selection[i]]);
                }
                else
                {
                    for (int i = 0; i < rowCount; i++)
                    {
                        if(!isNull[selection[i]])
                            output.writeDouble(vector[selection[i]]);
                    }
                }
            }
            else if (noNulls)
            {
                for (int i = 0; i < rowCount; i++)
                    output.writeDouble(vector[i]);
            }
            else
            {
                for (int i = 0; i < rowCount; i++)
                {
                    if(!isNull[i])
                        output.writeDouble(vector[i]);
                }
            }
        }
    }

    @Override
    public int decode(XDataContext context, DataInput input) throws IOException
    {
        // The flags left after the base class read decide how many doubles follow and where they
        // go.
        int rowCount = super.decode(context, input);

        if (isRepeating)
        {
            if(isNull[0])
                return rowCount;
            
            vector[0] = input.readDouble();
        }
        else
        {
            if (noNulls)
            {
                for (int i = 0; i < rowCount; i++)
                    vector[i] = input.readDouble();
            }
            else
            {
                for (int i = 0; i < rowCount; i++)
                {
                    // Values land at positions 0 to rowCount-1 in order, so rows picked by a
                    // selection during encode arrive compacted.
                    if (!isNull[i])
                        vector[i] = input.readDouble();
                }
            }
        }
        return rowCount;
    }

    @Override
    public int sizeOf()
    {
        int size = super.sizeOf();
        // Counts the full array capacity, not just the rows in use.
        size += ValueSizeInfo.getSizeOf(ValueSizeInfo.ValueEntry.PRIMITIVEDOUBLE) * vector.length;
        return size;
    }

    @Override
    public int hashCode(int elementNum)
    {
        if (isRepeating)
            elementNum = 0;

        // Every null row hashes to Integer.MIN_VALUE.
        if (isNull[elementNum])
            return Integer.MIN_VALUE;

        return Double.hashCode(vector[elementNum]);
    }
    
    @Override
    public void getValue(int elementNum, Value value)
    {
        // The format id is set before the null check, so a null value carries it too.
        value.setFormatId(formatId);
        if(isNull[elementNum])
            value.setNull();
        else
            value.set(vector[elementNum]);
    }

	@Override
	public void valueToXMLStringImpl(XMLWriter writer, int elementNum) 
	{
         // Written as attribute "v" using the default double text form.
         writer.attribute("v", String.valueOf(vector[elementNum]));
	}
}
