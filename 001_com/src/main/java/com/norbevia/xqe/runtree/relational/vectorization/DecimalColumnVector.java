/*
 * Stores one BigDecimal per row of a batch, beside the per-row null flags and the repeating and
 * noNulls flags it inherits from ColumnVector. Values enter through set, the assign methods,
 * copyFrom and copyValue, and leave through the typed getters and getValue. equals, compare and
 * hashCode all judge values by compareTo, and hashCode and getBytes strip trailing zeros, so 1.0
 * and 1.00 agree everywhere. encode and decode first let the base class move the flags, then move
 * only the non-null decimals, each as scale, byte count and unscaled bytes. A repeating target is
 * spread into real slots by materializeRepeatingValues before copyValue writes a different value
 * into it.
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
import java.math.BigInteger;

/**
 * Column of decimals in a vectorized batch; when isRepeating is set, only slot 0 holds data and
 * stands for every row. A null row may hold a null reference in vector.
 */
public class DecimalColumnVector extends ColumnVector
{
    /**
     * Indexed by row. Its length is the batch capacity, which expandImpl grows and which copy and
     * sizeOf walk in full.
     */
    public BigDecimal[] vector;

    /** The scale of the column's decimal type (digits after the point), 0 without a type. */
    public int scale;

    /**
     * Allocates vectorSize empty slots. noNulls starts true and is cleared by each method that
     * stores a null.
     */
    public DecimalColumnVector(IDataType dType, boolean isSorted, int vectorSize)
    {
        super(dType, isSorted, vectorSize);
        vector = new BigDecimal[vectorSize];
        noNulls = true;
        scale = dType == null ? 0 : dType.getScale();
    }

    /**
     * Keeps scale in step with the new type in the same way the constructor does.
     */
    @Override
    public void setDataType(IDataType theDataType)
    {
        super.setDataType(theDataType);
        scale = theDataType == null ? 0 : theDataType.getScale();
    }

    /**
     * Unlike the assign methods, this clears the null flag, so a slot can be reused after holding
     * a null. A null reference is stored as a null row.
     */
    public void set(int elementNum, BigDecimal value)
    {
        if (value == null)
        {
            setNull(elementNum);
            return;
        }
        vector[elementNum] = value;
        this.isNull[elementNum] = false;
    }

    /**
     * Stores a double through its shortest decimal string, e.g. 0.1 gives 0.1; no precision or
     * scale is applied.
     */
    public void set(int elementNum, double value)
    {
        set(elementNum, BigDecimal.valueOf(value));
    }

    @Override
    public void complete(int rowCount)
    {
        // Only sorted columns are checked: equal first and last values in a sorted run mean every
        // row is equal.
        if (!isSorted)
            return;
        // When either end is null, the run repeats only if both ends are null; for example null
        // ... 5 gives false.
        if (isNull[0] || isNull[rowCount - 1])
        {
            isRepeating = isNull[0] && isNull[rowCount - 1];
        }
        else
        {
            // Because compareTo ignores scale, a sorted run from 2.0 to 2.00 still counts as
            // repeating.
            isRepeating = vector[0].compareTo(vector[rowCount - 1]) == 0;
        }
    }

    /**
     * Reads a repeating source at slot 0 and fetches the value through getBigDecimal, so any
     * column that supports it can be the source. A non-null copy leaves the destination's null
     * flag as it was; set is the method that clears it.
     */
    @Override
    public void copyFrom(int destIndex, ColumnVector sourceVector, int sourceIndex)
    {
        if (sourceVector.isRepeating)
            sourceIndex = 0;
        if (sourceVector.isNull[sourceIndex])
        {
            this.isNull[destIndex] = true;
            noNulls = false;
            vector[destIndex] = null;
            return;
        }
        vector[destIndex] = sourceVector.getBigDecimal(sourceIndex);
    }

    /**
     * Reads the decimal through a cast to Value. A null value only sets the flags and leaves the
     * slot's earlier reference in place.
     */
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
            vector[destIndex] = ((Value) value).getBigDecimal();
        }
    }

    /**
     * Dispatches on the runtime type. A String is trimmed, then parsed: " 12.50 " gives 12.50 with
     * scale 2. A BigInteger keeps scale 0. Any other object is cast to Number and converted by
     * DecimalUtil.getDecimalValue, so a Double such as 0.1 gives 0.1.
     */
    @Override
    public void assign(int elementNum, Object value)
    {
        if (value == null)
        {
            isNull[elementNum] = true;
            noNulls = false;
        }
        else if (value instanceof BigDecimal)
        {
            vector[elementNum] = (BigDecimal) value;
        }
        else if (value instanceof String)
        {
            vector[elementNum] = new BigDecimal(((String) value).trim());
        }
        else if (value instanceof BigInteger)
        {
            vector[elementNum] = new BigDecimal((BigInteger) value);
        }
        else
        {
            vector[elementNum] = DecimalUtil.getDecimalValue((Number) value);
        }
    }

    /**
     * Unlike copyFrom, requires the source to be a DecimalColumnVector. It copies the slot
     * reference even for a null row, so the destination slot mirrors the source slot.
     */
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
        this.vector[destIndex] = ((DecimalColumnVector) sourceVector).vector[sourceIndex];
    }

    /**
     * Copies one slot or rowCount slots depending on this column's own isRepeating flag, so that
     * flag must be set before the call.
     */
    @Override
    public void vectorCopyImpl(ColumnVector vector, int rowCount)
    {
        BigDecimal[] input = ((DecimalColumnVector) vector).vector;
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
     * Turns the column into a constant in which slot 0 stands for every row and no row is null.
     */
    public void fill(BigDecimal value)
    {
        noNulls = true;
        isRepeating = true;
        vector[0] = value;
        isNull[0] = false;
    }

    /**
     * When selectedInUse is set, copies only the rows named in sel[0..size), each to the same
     * index in output; otherwise it copies rows 0..size-1. Null flags are copied only when this
     * column has nulls, because output.noNulls is then false too.
     */
    public void copySelected(boolean selectedInUse, int[] sel, int size, DecimalColumnVector output)
    {
        output.noNulls = noNulls;
        output.isRepeating = false;
        // A repeating input gives a repeating output that holds just slot 0 and its null flag.
        if (isRepeating)
        {
            output.vector[0] = vector[0];
            output.isNull[0] = isNull[0];
            output.isRepeating = true;
            return;
        }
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

    @Override
    public Object getObject(int elementNum)
    {
        return vector[elementNum];
    }

    @Override
    public byte[] getBytes(int elementNum)
    {
        // Trailing zeros are stripped so that values equal under compareTo (1.0 and 1.00) give
        // the same bytes, as bloom filters built from them need.
        BigDecimal value = vector[elementNum];
        // Writes a zero of any scale as "0". Other values are written plainly, without an
        // exponent: 12.500 gives "12.5" and 1E+3 gives "1000".
        String text = value.signum() == 0 ? "0" : value.stripTrailingZeros().toPlainString();
        return text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    @Override
    public long getLong(int elementNum)
    {
        // Truncates toward zero, e.g. 2.9 gives 2 and -2.9 gives -2.
        return vector[elementNum].longValue();
    }

    /**
     * Rejects a value whose double magnitude reaches Float.MAX_VALUE instead of letting it become
     * infinity. Smaller values are narrowed and may lose digits.
     */
    @Override
    public float getFloat(int elementNum) throws ValueConversionException
    {
        double num = vector[elementNum].doubleValue();
        if (Math.abs(num) >= Float.MAX_VALUE)
            throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, "decimal",
                vector[elementNum].toString(), "float");
        return (float) num;
    }

    @Override
    public double getDouble(int elementNum)
    {
        return vector[elementNum].doubleValue();
    }

    @Override
    public BigDecimal getBigDecimal(int elementNum)
    {
        return vector[elementNum];
    }

    /**
     * Fits the value with DecimalUtil.cast. With precision 5 and scale 2, 1.235 rounds half down
     * to 1.23, while 1234.5 has 4 integer digits, more than 3, and throws.
     */
    @Override
    public BigDecimal getBigDecimal(int elementNum, int precision, int scale)
    {
        return DecimalUtil.cast(vector[elementNum], precision, scale);
    }

    /**
     * toString may use exponent form (for example 1E+3). A null row gives null.
     */
    @Override
    public String getString(int elementNum)
    {
        if (isNull[elementNum])
            return null;
        return vector[elementNum].toString();
    }

    /**
     * In a repeating column every pair of rows counts as equal. Two nulls count as equal to each
     * other, and a null never equals a value.
     */
    @Override
    public boolean equals(int elementNumV1, int elementNumV2)
    {
        if (isRepeating)
            return true;
        if (isNull[elementNumV1] && isNull[elementNumV2])
            return true;
        if (isNull[elementNumV1] || isNull[elementNumV2])
            return false;
        // compareTo ignores the scale, so 1.0 and 1.00 are equal.
        return vector[elementNumV1].compareTo(vector[elementNumV2]) == 0;
    }

    /**
     * Reads a repeating column on either side at slot 0. v2 must be a DecimalColumnVector.
     */
    @Override
    public boolean equals(int elementNumV1, ColumnVector v2, int elementNumV2)
    {
        DecimalColumnVector other = (DecimalColumnVector) v2;
        if (isRepeating)
            elementNumV1 = 0;
        if (v2.isRepeating)
            elementNumV2 = 0;
        if (isNull[elementNumV1] && other.isNull[elementNumV2])
            return true;
        if (isNull[elementNumV1] || other.isNull[elementNumV2])
            return false;
        return vector[elementNumV1].compareTo(other.vector[elementNumV2]) == 0;
    }

    /**
     * Converts value with DecimalUtil.getDecimalValue, so an Integer 3 matches a row holding 3.00.
     */
    @Override
    public boolean equals(int index, Object value)
    {
        return vector[index].compareTo(DecimalUtil.getDecimalValue((Number) value)) == 0;
    }

    /**
     * Nulls sort before every value, and the result is reduced to -1, 0 or 1.
     */
    @Override
    public int compare(int elementNumV1, int elementNumV2)
    {
        if (isRepeating)
            return 0;
        if (isNull[elementNumV1] && isNull[elementNumV2])
            return 0;
        if (isNull[elementNumV1])
            return -1;
        if (isNull[elementNumV2])
            return 1;
        return Integer.signum(vector[elementNumV1].compareTo(vector[elementNumV2]));
    }

    /**
     * Follows the same order as the single-column compare, with repeating sides read at slot 0.
     */
    @Override
    public int compare(int elementNumV1, ColumnVector v2, int elementNumV2)
    {
        DecimalColumnVector other = (DecimalColumnVector) v2;
        if (isRepeating)
            elementNumV1 = 0;
        if (v2.isRepeating)
            elementNumV2 = 0;
        if (isNull[elementNumV1] && other.isNull[elementNumV2])
            return 0;
        if (isNull[elementNumV1])
            return -1;
        if (other.isNull[elementNumV2])
            return 1;
        return Integer.signum(vector[elementNumV1].compareTo(other.vector[elementNumV2]));
    }

    /**
     * Accepts a right column of another numeric type. DecimalUtil.getDecimalValue reads a decimal
     * column's slot directly and any other column through getBigDecimal.
     */
    @Override
    public int compareWithImplicitCast(int leftIndex, ColumnVector rightVector, int rightIndex)
    {
        int leftElement = isRepeating ? 0 : leftIndex;
        int rightElement = rightVector.isRepeating ? 0 : rightIndex;

        if (this.isNull[leftElement] && rightVector.isNull[rightElement])
            return 0;
        if (this.isNull[leftElement])
            return -1;
        if (rightVector.isNull[rightElement])
            return 1;

        // The right column's value is widened to a decimal before the comparison.
        BigDecimal value = DecimalUtil.getDecimalValue(rightVector, rightElement);
        return Integer.signum(vector[leftElement].compareTo(value));
    }

    /**
     * Returns false without writing when the target is not a decimal column. Otherwise it copies
     * the source row (slot 0 if this column repeats) to destIndex of the target, together with its
     * null flag.
     */
    @Override
    public boolean copyValue(int sourceIndex, int destIndex, ColumnVector targetVector, boolean incrementTarget)
    {
        if (!(targetVector instanceof DecimalColumnVector))
            return false;

        int sourceElement = isRepeating ? 0 : sourceIndex;
        int destElement = destIndex;
        DecimalColumnVector tv = (DecimalColumnVector) targetVector;

        // A repeating target stays repeating when the incoming value matches its slot 0.
        if (targetVector.isRepeating)
        {
            if (!isNull[sourceElement] && !tv.isNull[0] && vector[sourceElement].compareTo(tv.vector[0]) == 0)
            {
                return true;
            }
            if (isNull[sourceElement] && tv.isNull[0])
            {
                return true;
            }
            // Before a different value is written, the target's constant must be spread into real
            // slots. When appending (incrementTarget), rows 1..destIndex-1 are filled; otherwise
            // the whole capacity is filled. For example, a repeating 5 receiving 7 at row 3 gets
            // rows 1 and 2 set to 5 first.
            if (destElement > 0 || !incrementTarget)
            {
                if (incrementTarget)
                    targetVector.materializeRepeatingValues(destElement - 1);
                else
                    targetVector.materializeRepeatingValues(tv.vector.length - 1);
            }
        }
        // Once isRepeating is cleared, each slot is read on its own, so the spreading above must
        // come first.
        targetVector.isRepeating = false;
        tv.vector[destElement] = vector[sourceElement];
        tv.isNull[destElement] = this.isNull[sourceElement];
        if (tv.isNull[destElement])
            tv.noNulls = false;
        return true;
    }

    /**
     * Copies slot 0's value and null flag into slots 1..rowCount inclusive. isRepeating is left
     * unchanged, and the result says whether any copying was done.
     */
    @Override
    protected boolean materializeRepeatingValues(int rowCount)
    {
        if (isRepeating)
        {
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
        // The copy gets arrays of the full capacity but shares the BigDecimal objects. BigDecimal
        // is immutable, so neither column can change the other's values through them.
        DecimalColumnVector cp = new DecimalColumnVector(dataType, isSorted, vector.length);
        cp.formatId = this.formatId;
        cp.scale = this.scale;
        cp.isRepeating = this.isRepeating;
        cp.noNulls = this.noNulls;
        if (isRepeating)
        {
            cp.vector[0] = vector[0];
            cp.isNull[0] = isNull[0];
        }
        else
        {
            System.arraycopy(vector, 0, cp.vector, 0, vector.length);
            System.arraycopy(isNull, 0, cp.isNull, 0, isNull.length);
        }
        return cp;
    }

    @Override
    public void expandImpl(int newSize)
    {
        // Grows by newSize, not to it.
        BigDecimal[] newVector = new BigDecimal[vector.length + newSize];
        // Preserves the existing slots; for example, 1024 slots with newSize 1024 become 2048.
        System.arraycopy(vector, 0, newVector, 0, vector.length);
        vector = newVector;
    }

    /**
     * Writes the scale, then the byte count, then the unscaled value as two's-complement bytes.
     * readDecimal reads them in that order, so 12.50 (unscaled 1250, scale 2) comes back with its
     * scale.
     */
    private static void writeDecimal(DataOutput output, BigDecimal value) throws IOException
    {
        byte[] unscaled = value.unscaledValue().toByteArray();
        output.writeInt(value.scale());
        output.writeInt(unscaled.length);
        output.write(unscaled);
    }

    private static BigDecimal readDecimal(DataInput input) throws IOException
    {
        int scale = input.readInt();
        byte[] unscaled = new byte[input.readInt()];
        input.readFully(unscaled);
        return new BigDecimal(new BigInteger(unscaled), scale);
    }

    @Override
    public void encode(XDataContext context, DataOutput output, int rowCount, int[] selection) throws IOException
    {
        // The base class writes the flags first; decode reads them back in the same order. Null
        // rows write no bytes.
        super.encode(context, output, rowCount, selection);

        if (isRepeating)
        {
            if (isNull[0])
                return;
            writeDecimal(output, vector[0]);
            return;
        }
        for (int i = 0; i < rowCount; i++)
        {
            // With a selection, the i-th value written is row selection[i], so decode places it at
            // index i and the selected rows arrive packed.
            int row = selection != null ? selection[i] : i;
            // decode applies the same test to the flags the base class read back, so both sides
            // skip the same rows.
            if (noNulls || !isNull[row])
                writeDecimal(output, vector[row]);
        }
    }

    @Override
    public int decode(XDataContext context, DataInput input) throws IOException
    {
        // The base class restores the flags and the row count, and the loops below depend on both.
        int rowCount = super.decode(context, input);

        if (isRepeating)
        {
            if (!isNull[0])
                vector[0] = readDecimal(input);
            return rowCount;
        }
        for (int i = 0; i < rowCount; i++)
        {
            if (noNulls || !isNull[i])
                vector[i] = readDecimal(input);
        }
        return rowCount;
    }

    @Override
    public int sizeOf()
    {
        int size = super.sizeOf();
        // Each slot is counted as one object reference plus the decimal it holds, when present.
        for (BigDecimal value : vector)
        {
            size += ValueSizeInfo.getSizeOf(ValueSizeInfo.ValueEntry.OBJECTREFERENCE);
            if (value != null)
                size += ValueSizeInfo.getSizeOf(ValueSizeInfo.ValueEntry.BIGDECIMAL);
        }
        return size;
    }

    @Override
    public int hashCode(int elementNum)
    {
        if (isRepeating)
            elementNum = 0;
        // A null hashes to Integer.MIN_VALUE. A zero of any scale hashes to 0, matching equals,
        // where 0 and 0.00 compare equal.
        if (isNull[elementNum])
            return Integer.MIN_VALUE;
        // Trailing zeros are stripped so that values equal under compareTo hash alike.
        BigDecimal value = vector[elementNum];
        // For example, 1.50 and 1.5 both hash as 1.5.
        return value.signum() == 0 ? 0 : value.stripTrailingZeros().hashCode();
    }

    /**
     * Does not redirect a repeating column to slot 0, so callers pass 0 for such a column. The
     * column's formatId goes with the value.
     */
    @Override
    public void getValue(int elementNum, Value value)
    {
        value.setFormatId(formatId);
        if (isNull[elementNum])
            value.setNull();
        else
            value.set(vector[elementNum]);
    }

    /**
     * Writes the value's toString form, for example 12.50, as the attribute v.
     */
    @Override
    public void valueToXMLStringImpl(XMLWriter writer, int elementNum)
    {
        writer.attribute("v", vector[elementNum].toString());
    }
}
