/*
 * Holds strings that count as normalized and compares CHAR, VARCHAR, NCHAR and NVARCHAR values
 * with trailing-space padding. The shorter string is padded with padWhitespace to the longer
 * length before an ordinal compareTo, so "ab" and "ab  " compare equal. The collator is handed to
 * StringColumnVector and is not used for equality here. hashCode hashes the string with trailing
 * whitespace removed, which keeps hashes consistent with padded equality.
 */
package com.norbevia.xqe.runtree.relational.vectorization;

import com.norbevia.xqe.data.types.CharType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.NCharType;
import com.norbevia.xqe.data.types.NVarcharType;
import com.norbevia.xqe.data.types.VarcharType;
import com.ibm.icu.text.Collator;

public class NFDStringColumnVector extends StringColumnVector {
    public NFDStringColumnVector(final IDataType dType,
                              final boolean sorted,
                              final int vectorSize,
                              final Collator collator) {
        super(dType, sorted, vectorSize, collator);
    }

    @Override
    public boolean equals(final int i1, final int i2) {
        if (isRepeating) {
            return true;
        }

        // check for nulls if needed
        if (isNull[i1] && isNull[i2]) {
            return true;
        }
        if (isNull[i1] || isNull[i2]) {
            return false;
        }
        return compare(vector[i1], vector[i2], getDataType(), getDataType()) == 0;
    }

    @Override
    public boolean equals(final int i1, final ColumnVector v2, final int i2) {
        StringColumnVector otherVector = (StringColumnVector)v2;

        // The padded comparison is used only when both columns are normalized; otherwise the
        // StringColumnVector rules apply.
        if (!otherVector.isNormalized())
            return super.equals(i1, v2, i2);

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

        return compare(vector[index1], otherVector.vector[index2], getDataType(), otherVector.getDataType()) == 0;
    }
    
    @Override
    public boolean equals(final int index, final Object value) {
        return compare(vector[index], (String)value, getDataType(), getDataType()) == 0;
    }
    
    private int compare(String value1, String value2, IDataType thisDT, IDataType otherDT) {
        // Since && binds tighter than ||, a plain compareTo is used when either data type is not
        // one of the four string types.
        if (!(thisDT instanceof CharType)   && !(thisDT instanceof VarcharType) 
         && !(thisDT instanceof NCharType)  && !(thisDT instanceof NVarcharType)
         || !(otherDT instanceof CharType)  && !(otherDT instanceof VarcharType)
         && !(otherDT instanceof NCharType) && !(otherDT instanceof NVarcharType)) {
            // If at least one is not a string
            return value1.compareTo(value2);
        }
        int pLength = value1.length();
        int thisLength = value2.length();
        if (pLength < thisLength) {
            value1 = padWhitespace(value1, thisLength);
        } else if (pLength > thisLength) {
            value2 = padWhitespace(value2, pLength);
        }
        return value1.compareTo(value2);
    }

    @Override
    protected StringColumnVector newInstance() {
        // Any new instance keeps this subclass, so copies keep padded equality and report
        // isNormalized as true.
        return new NFDStringColumnVector(dataType, isSorted, vector.length, collator);
    }

    @Override
    public int hashCode(final int i) {
        int index = i;
        if (isRepeating) index = 0;

        /*
         * Java's implementation of hashCode caches the result.
         */
        if (hashCodes[index] == Integer.MIN_VALUE && ! isNull[index]) {
            final String s = vector[index];
            int end = s.length();
            while (end > 0 && Character.isWhitespace(s.charAt(end - 1))) {
                end--;
            }
            hashCodes[index] = s.substring(0, end).hashCode();
        }
        return hashCodes[index];
    }

    @Override
    public boolean isNormalized() {
        return true;
    }
}
