package com.ibm.cubeservices.advisor;

import java.util.ArrayList;
import java.util.List;

/**
 * This class contains the data for an index in the database.
 */

public class Index {

    // Index schema.
    private String mSchema = "";

    // Index name.
    private String mName = "";

    // Schema for the table on which the index is built.
    private String mTableSchema = "";

    // Name of the table on which the index is built.
    private String mTableName = "";

    // Index comment.
    private String mComment = "";

    // True if index is unique
    private boolean mUnique = false;
    
    // True if reverse scans are supported
    private boolean mReverseScans = false;
    
    // The list of columns in the index.
    private List<String> mColumnCol = new ArrayList<String>();

    /**
     * The string fields start empty rather than null, and the column list starts as a new empty
     * ArrayList.
     */
    public Index() {
    }

    /**
     * Set schema.
     * @param pSchema The schema to be assigned to this Index.
     */
    public void setSchema(String pSchema) {
        // No validation is done on the setters, so a null replaces the empty default.
        mSchema = pSchema;
    }
    
    /**
     * Get schema.
     * @return The schema for this Index.
     */
    public String getSchema() {
        return mSchema;
    }
    
    /**
     * Set index name.
     * @param pName The name to be assigned to this Index.
     */
    public void setName(String pName) {
        mName = pName;
    }
    
    /**
     * Get index name.
     * @return The name for this Index.
     */
    public String getName() {
        return mName;
    }
    
	/**
     * Set schema of base table on which index is defined.
     * @param pTableSchema The schema to be assigned to the base table.
     */
    public void setTableSchema(String pTableSchema) {
        mTableSchema = pTableSchema;
    }
    
    /**
     * Get schema of base table on which index is defined.
     * @return The schema for the base table.
     */
    public String getTableSchema() {
        return mTableSchema;
    }
    
    /**
     * Set name of base table on which index is defined.
     * @param pTableName The name to be assigned to the base table.
     */
    public void setTableName(String pTableName) {
        mTableName = pTableName;
    }
    
    /**
     * Get name of base table on which index is defined.
     * @return The name for the base table.
     */
    public String getTableName() {
        return mTableName;
    }
    
    /**
     * Set comment.
     * @param pComment Comment to be assigned to this Index.
     */
    public void setComment(String pComment) {
        mComment = pComment;
    }

    /**
     * Get comment.
     * @return The comment associated with this Index.
     */
    public String getComment() {
        return mComment;
    }
    	
    /**
     * Set index 'uniqueness'.
     * @param pUnique True if index is unique
     */
    public void setUnique(boolean pUnique) {
        // Uniqueness and reverse scans both default to false.
        mUnique = pUnique;
    }

    /**
     * Get index 'uniqueness'.
     * @return True if index is unique
     */
    public boolean getUnique() {
        return mUnique;
    }
	
    /**
     * Set index 'reverse scan'.
     * @param pReverseScans True if reverse scans are supported.
     */
    public void setReverseScans(boolean pReverseScans) {
        mReverseScans = pReverseScans;
    }

    /**
     * Get index 'reverse scan'.
     * @return True if reverse scans are supported.
     */
    public boolean getReverseScans() {
        return mReverseScans;
    }
    
    /**
     * Build index on columns.
     * @param pColumnCol List of columns to index.
     */
    public void setColumns(List<String> pColumnCol) {
        // Stores the caller's list itself, not a copy, so later changes made through either
        // reference are shared.
        mColumnCol = pColumnCol;
    }

    /**
     * Get columns in index.
     * @return List of column names.
     */
    public List<String> getColumns() {
        // Returns the internal list, so modifying it changes this Index.
        return mColumnCol;
    }

}
