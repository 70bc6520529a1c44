/*
 * Stores one fixed-width byte-array column, where every slot holds exactly nBytes bytes, nBytes
 * being the data type's maximum length. Values enter through assign and set, are compared byte by
 * byte for equals and compare, and are moved between vectors by copyFrom, assign, copyValue and
 * vectorCopyImpl. The isNull, noNulls and isRepeating flags inherited from ColumnVector decide
 * which slots hold meaning; when isRepeating is set, slot 0 stands for every row. encode and
 * decode write and read each value's bytes after the shared header handled by the superclass, so
 * both sides must use the same nBytes.
 */
package com.norbevia.xqe.runtree.relational.vectorization;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueSizeInfo;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.util.xml.XMLWriter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * BytesColumnVector
 * Column vector holding fixed-length byte[] values.
 */

public class BytesColumnVector extends ColumnVector {

    public static final long NULL_VALUE = 1;

    public byte[][] vector;
    
    private int nBytes;

    /**
     * Every slot is allocated up front at nBytes, so set and assign copy into existing arrays
     * rather than allocating new ones.
     */
    public BytesColumnVector(IDataType dType, boolean isSorted, int vectorSize) {
        super(dType, isSorted, vectorSize);
        vector = new byte[vectorSize][];
        nBytes = dType.getMaxLength();
        for (int i = 0; i < vectorSize; i++) {
            vector[i] = new byte[nBytes];
        }
        noNulls = true;
    }

    @Override
    public void assign(int index, Object value) {
        // A null keeps the slot's old bytes and only raises the null flags; a non-null value does
        // not clear isNull here, which ColumnVector.assign(IValue) does after this call.
        if (value == null) {
            isNull[index] = true;
            noNulls = false;
        } else {
            // Any value that is not a ByteBuffer is cast to byte[], so other types fail with
            // ClassCastException.
            if (value instanceof ByteBuffer) {
                    set(index, (ByteBuffer)value);
            } else {
                    set(index, (byte[]) value);
            }
        }
    }
    
    public void set(int index, byte[] value) {
        // Copies exactly nBytes: a longer array is truncated, and a shorter one makes arraycopy
        // throw IndexOutOfBoundsException.
        System.arraycopy(value, 0, vector[index], 0, nBytes);
    }
    
    public void set(int index, ByteBuffer value) {
        // Copies at most nBytes and advances the buffer's position; if fewer bytes remain, the
        // rest of the slot keeps its previous contents.
        value.get(vector[index], 0, Math.min(value.remaining(), nBytes));
    }
  
    /*
     * For sorted vectors the vector is repeating when its first and last values are equal.
     * @see com.norbevia.xqe.runtree.relational.vectorization.ColumnVector#complete(int)
     */
    @Override
    public void complete(int nValues) {
        if (!isSorted) {
            return;
        }
        // nValues must be at least 1, since slot nValues - 1 is read. Because the values are
        // sorted, equal endpoints imply that every value in between is equal as well.
        if (!isNull[0] && !isNull[nValues - 1]) {
            isRepeating = compare(vector[0], vector[nValues - 1]) == 0;
        } else {
            isRepeating = isNull[0] && isNull[nValues - 1];
        }
    }

    @Override
    public void copyFrom(int dstIndex, ColumnVector srcVector, int inSrcIndex) {
        int srcIndex = inSrcIndex;
        // A repeating source keeps its only value in slot 0.
        if (srcVector.isRepeating) {
            srcIndex = 0;
        }
        if (srcVector.isNull[srcIndex]) {
            isNull[dstIndex] = true;
            noNulls = false;
        }
        // Shares the source slot's array instead of copying bytes, so a later in-place write
        // through either vector is seen by both.
        vector[dstIndex] = ((BytesColumnVector) srcVector).vector[srcIndex];
    }

    @Override
    public void assign(int dstIndex, ColumnVector srcVector, int inSrcIndex) {
        int srcIndex = inSrcIndex;
        if (srcVector.isRepeating) {
            srcIndex = 0;
        }
        if (srcVector.isNull[srcIndex]) {
            isNull[dstIndex] = true;
            noNulls = false;
        } else {
            // Unlike copyFrom, this copies the bytes into the destination's own slot array.
            System.arraycopy(
                    ((BytesColumnVector)srcVector).vector[srcIndex], 0,
                    vector[dstIndex], 0, nBytes);
        }
    }
    
    @Override
    public void vectorCopyImpl(ColumnVector srcVector, int size) {
        byte[][] inputVector = ((BytesColumnVector) srcVector).vector;
        // Tests this vector's isRepeating, which vectorCopy has already set from the source, so
        // only slot 0 is taken. Slot arrays are shared by reference, not copied.
        if (isRepeating) {
            vector[0] = inputVector[0];
        } else {
            System.arraycopy(inputVector, 0, vector, 0, size);
        }
    }
    
    @Override
    public Object getObject(int index) {
        return vector[index];
    }
    
    @Override
    public byte[] getBytes(int index) {
        return vector[index];
    }

    @Override
    public boolean equals(int index1, int index2) {
        // In repeating mode every index stands for slot 0, so any two indexes are equal.
        if(isRepeating){
            return true;
        }        
        if (isNull[index1] && isNull[index2]) {
            return true;
        }
        if ((!isNull[index1]) && (!isNull[index2])) {
            return compare(vector[index1], vector[index2]) == 0;
        }
        return false;
    }

    @Override
    public boolean equals(int inIndex1, ColumnVector v2, int inIndex2) {
        BytesColumnVector otherVector = ((BytesColumnVector) v2);
        int index1 = inIndex1;
        int index2 = inIndex2;
        if(isRepeating){
            index1 = 0;
        }
        if(v2.isRepeating){
            index2 = 0;
        }
        // Two nulls count as equal, while a null and a non-null never do.
        if (isNull[index1] && otherVector.isNull[index2]) {
            return true;
        }
        if ((!isNull[index1]) && (!otherVector.isNull[index2])) {
            return compare(vector[index1], otherVector.vector[index2]) == 0;
        }
        return false;
    }

    @Override
    public boolean equals(int index, Object value) {
        return false;
    }

    @Override
    public int compare(int index1, int index2) {
        if(isRepeating){
            return 0;
        }
        if (isNull[index1] && isNull[index2]) {
            return 0;
        }
        // Nulls sort before every non-null value.
        if (isNull[index1]) {
            return -1;
        }
        if (isNull[index2]) {
            return 1;
        }
        return compare(vector[index1], vector[index2]);
    }

    @Override
    public int compare(int inIndex1, ColumnVector v2, int inIndex2) {
        BytesColumnVector otherVector = ((BytesColumnVector) v2);
        int index1 = inIndex1;
        int index2 = inIndex2;
        if(isRepeating){
            index1 = 0;
        }
        if(v2.isRepeating){
            index2 = 0;
        }
        if (isNull[index1] && otherVector.isNull[index2]) {
            return 0;
        }
        if (isNull[index1]) {
            return -1;
        }
        if (otherVector.isNull[index2]) {
            return 1;
        }
        return compare(vector[index1], otherVector.vector[index2]);
    }
    
    @Override
    public int compareWithImplicitCast(int inIndex1, ColumnVector v2, int inIndex2) {
        throw new UnsupportedOperationException();
    }

    /**
     * Bytes are compared as signed Java values, so 0x80 (-128) sorts before 0x01. Only the first
     * nBytes of each array are examined.
     */
    private int compare(byte[] arr1, byte[] arr2) {
        for (int i = 0; i < nBytes; i++) {
            if (arr1[i] > arr2[i]) {
                return 1;
            } else if (arr1[i] < arr2[i]) {
                return -1;
            } // if they are equal then next byte
        }
        return 0;
    }

    @Override
    public boolean copyValue(int sIndex, int tIndex,
            ColumnVector targetVector, boolean addValue) {
        int sourceIndex = sIndex;
        int targetIndex = tIndex;
        BytesColumnVector target = (BytesColumnVector) targetVector;
        if (isRepeating) {
            sourceIndex = 0;
        }
        // A repeating target remains repeating when the source matches its single value, whether
        // both are equal non-nulls or both are null; nothing is written in that case.
        if (targetVector.isRepeating) {
            if (!isNull[sourceIndex]//source value not null
                    && !target.isNull[0] // target value not null
                    // source value equals to target value
                    && compare(vector[sourceIndex],
                            target.vector[0]) == 0) {
                return true;
            }
            if (isNull[sourceIndex]//source value is null
                    && target.isNull[0]) { // target real value is null
                return true;
            }
            // Target In Repeat mode, the target and the source are different
            // The target Real value is equals to the repeated value.
            if (targetIndex > 0 || !addValue) {// the repeated value existing
                // With addValue, slots 1 to targetIndex - 1 receive the repeated value. For
                // targetIndex 3, slots 1 and 2 are filled from slot 0 and slot 3 is written below.
                // With targetIndex 0 nothing is materialized and slot 0 is overwritten.
                if (addValue) {
                    //minus one will make sure not change the last value
                    targetVector.materializeRepeatingValues(targetIndex - 1);
                } else {
                    // Without addValue, every slot is filled from slot 0 first, so rows other than
                    // targetIndex keep the repeated value once repeating mode is cleared.
                    targetVector.materializeRepeatingValues(
                            target.vector.length - 1); //set all to real value
                }
            }
        }
        targetVector.isRepeating = false;
        // Null flags are copied even when the bytes are not, so a null source marks the target
        // slot null.
        if (vector[sourceIndex] != null) {
            System.arraycopy(vector[sourceIndex], 0, 
                    target.vector[targetIndex], 0, nBytes);
        }
        target.isNull[targetIndex] = isNull[sourceIndex];
        if (target.isNull[targetIndex]) {
            target.noNulls = false;
        }
        return true;
    }

    @Override
    protected boolean materializeRepeatingValues(int size) {
        if (isRepeating) {

            // size is the last index to fill, inclusive; slot 0 is the source. Returns false and
            // changes nothing when the vector is not repeating.
            for (int i = 1; i <= size; i++) {
                System.arraycopy(vector[0], 0, vector[i], 0, nBytes);
                isNull[i] = isNull[0];
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public ColumnVector copy(int size) {
        // The copy keeps full capacity even though only the first size slots, or slot 0 when
        // repeating, are filled.
        BytesColumnVector copy = new BytesColumnVector(dataType, isSorted, vector.length);

        copy.isRepeating = isRepeating;
        copy.noNulls = noNulls;

        if (isRepeating) {
            if (vector[0] != null) {
                System.arraycopy(vector[0], 0, copy.vector[0], 0, nBytes);
            }
            copy.isNull[0] = isNull[0];
        } else if (noNulls) {
            for (int i = 0; i < size; i++) {
                System.arraycopy(vector[i], 0, copy.vector[i], 0, nBytes);
            }
        } else {
            // The bytes of null slots are skipped, so those slots in the copy stay zero-filled.
            for (int i = 0; i < size; i++) {
                copy.isNull[i] = isNull[i];
                if (!isNull[i]) {
                    System.arraycopy(vector[i], 0, copy.vector[i], 0, nBytes);
                }
            }
        }
        return copy;
    }

    @Override
    public void expandImpl(int size) {
        // New slots are allocated like constructor slots, so set and assign can copy into them.
        byte[][] newVector = new byte[vector.length + size][];
        System.arraycopy(vector, 0, newVector, 0, vector.length);
        for (int i = vector.length; i < newVector.length; i++) {
            newVector[i] = new byte[nBytes];
        }
        vector = newVector;
    }

    @Override
    public void encode(XDataContext context, DataOutput oStream, int size, int[] selected) throws IOException {
        // The superclass writes the header and null flags first. Rows are then written at nBytes
        // each, skipping nulls, so the stream length is nBytes times the number of non-null rows
        // written.
        super.encode(context, oStream, size, selected);
        if (isRepeating) {
            if (!isNull[0]) {
                oStream.write(vector[0], 0, nBytes);
            }
        } else if (selected != null) {
            // With selected, rows are taken in the order the selected array gives, and size counts
            // entries in selected rather than in the vector.
            if (noNulls) {
            for (int i = 0; i < size; i++) {
                    int j = selected[i];
                oStream.write(vector[j], 0, nBytes);
            }
            } else {
                for (int i = 0; i < size; i++) {
                    int j = selected[i];
                    if (!isNull[j]) {
                        oStream.write(vector[j], 0, nBytes);
                    }
                }
            }
        } else {
        if (noNulls) {
                for (int i = 0; i < size; i++) {
                    oStream.write(vector[i], 0, nBytes);
                }
            } else {
                for (int i = 0; i < size; i++) {
                    if (!isNull[i]) {
                        oStream.write(vector[i], 0, nBytes);
                    }
                }
            }
        }
    }

    @Override
    public int decode(XDataContext context, DataInput iStream) throws IOException {
        // Must mirror encode: header first, then nBytes for each non-null slot from 0 to size - 1,
        // packed densely with no placeholders for null slots.
        int size = super.decode(context, iStream);
        if (isRepeating) {
            if (!isNull[0]) {
                iStream.readFully(vector[0], 0, nBytes);
            }
        } else if (noNulls) {
        for (int i = 0; i < size; i++) {
            if(!isNull[i]) {
                iStream.readFully(vector[i], 0, nBytes);
            }
        }
        } else {
            for (int i = 0; i < size; i++) {
                if (!isNull[i]) {
                    iStream.readFully(vector[i], 0, nBytes);
                }
            }
        }
        return size;
    }

    @Override
    public int sizeOf() {
        int result = super.sizeOf();
        // Assumes every slot has the length of slot 0 and counts all allocated slots, not only the
        // used ones, then adds one int for nBytes.
        result += ValueSizeInfo.byteArraySize(vector[0]) * vector.length;
        result += ValueSizeInfo.getSizeOf(ValueSizeInfo.ValueEntry.PRIMITIVEINT);
        return result;
    }

    @Override
    public int hashCode(int inIndex) {
        int index = inIndex;
        if(isRepeating){
            index = 0;
        }
        // All nulls hash to Integer.MIN_VALUE, so they fall into the same bucket.
        if(isNull[index]){
            return Integer.MIN_VALUE;
        }
        // Hashes the whole slot array, which matches compare as long as every slot is exactly
        // nBytes long.
        return Arrays.hashCode(vector[index]);
    }

    @Override
    public void valueToXMLStringImpl(XMLWriter writer, int index) {
    }

    @Override
    public void getValue(int index, Value value) {
        // The format id is set before the null check, so null results carry it as well.
        value.setFormatId(formatId);
        if(isNull[index]){
            value.setNull();
        } else {
            value.set(vector[index]);
        }
    }
}
