package com.norbevia.cdms.ds.sforce.soql.cursors;

import com.norbevia.cdms.ds.sforce.request.SForceException;

/**
 * A leaf holding one value per row; initialize must run before addValue or getRecord.
 */
public class SForceTableColumn implements ISForceRecord {
    private int currentIndex = 0;
    private ISForceColumnValue[] data;

    @Override
    /**
     * Returns an record of size 1 containing the value for a given row number.
     * 
     * @return ISForceColumnValue[]
     */
    public ISForceColumnValue[] getRecord(int index) {

        return new ISForceColumnValue[] { data[index] };
    }

    public void addValue(ISForceColumnValue value) {
        // Writes in order; initialize creates a new array and starts again from the first
        // index; going past the size given to initialize throws.
        data[currentIndex++] = value;
    }

    @Override
    public int getSize() {

        // The number for records in the column is always 1 for
        // the cross product algorithm. So we can use the number of rows as the
        // total number of records in this column.
        return data.length;
    }

    @Override
    public SForceRecordType getType() {
        return SForceRecordType.COLUMN;
    }

    @Override
    public void initialize(int size) {
        data = new ISForceColumnValue[size];
        currentIndex = 0;
    }

    @Override
    public void addChildRecord(SForceRecordType recordType, String name) {
        // Columns have no children, so both child methods always throw.
        throw new SForceException("Method not supported");
    }

    @Override
    public ISForceRecord getChildRecord(SForceRecordType recordType, String name) {
        throw new SForceException("Method not supported");
    }

}
