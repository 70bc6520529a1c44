package com.norbevia.cdms.ds.sforce.soql.cursors;

/**
 * A node in the record tree: tables hold child tables and columns, and each row is the cross
 * product of those levels.
 */
public interface ISForceRecord {
    /**
     * Returns the record for the given index
     * @param index
     * @return
     */
    ISForceColumnValue[] getRecord(int index);
    
    /**
     * Returns the size of this record
     * @return int
     */
    int getSize();
    
    /**
     * Returns the type of SForce record
     * @return
     */
    SForceRecordType getType();
    
    /**
     * Returns the child record specified for the parameters passed.
     * 
     * @param recordType
     * @param name
     * @return ISForceRecord
     */
    ISForceRecord getChildRecord(SForceRecordType recordType, String name);
    
    /**
     * Adds the child record for the parameters passed.
     * 
     * @param recordType
     * @param name
     */
    void addChildRecord(SForceRecordType recordType, String name);
    
    /**
     * Initializes the record type.
     * @param size
     */
    void initialize(int size) ;
}
