/*
 * Holds one level of a nested query result as a tree whose named children are either columns,
 * holding one value per row of this level, or nested table records with their own rows. initialize
 * fixes this level's row count and resizes the column children. The row count seen from outside is
 * that number times the row counts of the non-empty nested tables. getRecord flattens one such
 * combined row into a single array, using a cross product matrix to pick which row of this level
 * and of each nested table to join.
 */
package com.norbevia.cdms.ds.sforce.soql.cursors;

import com.norbevia.cdms.ds.sforce.request.SForceException;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class SForceTableRecord implements ISForceRecord{
    /**
     * Insertion order fixes both the position of values in every flattened row and the order of
     * nested tables in the cross product; columns and tables share one name space.
     */
    private Map<String, ISForceRecord> children = new LinkedHashMap<String, ISForceRecord>();
    private String name;
    private int size = 0;
    /**
     * Cached on first getRecord and cleared by initialize, so sizes must be final before rows are read.
     */
    private int[][] crossProductMatrix;
    
    public SForceTableRecord(String name) {
        this.name = name;
    }
    
    @Override
    public void initialize(int size) {
        this.size = size;
        this.crossProductMatrix = null;
        initializeChildObjects();
    }
    

    /*
     * Traverses through all the child objects and determines if any
     * column data needs to be initialized;
     */
    private void initializeChildObjects() {
        
        Iterator<Map.Entry<String, ISForceRecord>> entryIterator = children.entrySet()
                .iterator();

        while (entryIterator.hasNext()) {
            ISForceRecord value = entryIterator.next().getValue();
            
            if (value.getType() == SForceRecordType.COLUMN) {
                // Only columns are resized, getting a fresh empty array; nested tables keep their
                // size until they are initialized themselves.
                value.initialize(this.size);
            } 
        }
    
    }
    
    public String getName() {
        return this.name;
    }
    
    private void addColumnRecord(String name) {
        // A name already used by any child, column or table, throws.
        if( !children.containsKey(name)) {
            children.put(name, new SForceTableColumn());
        }
        else {
            throw new SForceException("duplicate column");
        }
    }
    
    private ISForceRecord getColumnRecord(String name) {
        return children.get(name);
    }
    
    private void addTableRecord(String name) {
        if( !children.containsKey(name)) {
            children.put(name, new SForceTableRecord(name));
        }
        else {
            throw new SForceException("duplicae inner table");
        }
    }
    
    private ISForceRecord getTableRecord(String name) {
        return children.get(name);
    }

    @Override
    public ISForceColumnValue[] getRecord(int rowNumber) {
        int[][] matrix = getInnerTablesCrossProductMatrix();
        // Entry 0 is this level's own row and later entries are rows of the non-empty nested
        // tables in child order; with this.size 1 and nested tables of 2 and 3 rows, rowNumber 4
        // maps to [0,1,1].
        int[] rowIndexes =matrix[rowNumber];
        // Sized to every leaf column, including those inside nested tables, so each value has a
        // fixed position across rows.
        ISForceColumnValue[] record = new ISForceColumnValue[getNumberofColumns()];
        Iterator<String> iter = children.keySet().iterator();
        int dataCopied = 0;
        // Advances only for non-empty nested tables, matching the sizes collected for the matrix,
        // which skip empty ones.
        int tableIndex = 1;
        while(iter.hasNext()) {
            String columnName = iter.next();
            ISForceRecord recordValue = children.get(columnName);
            ISForceColumnValue[] data= null;
            if( recordValue.getSize() > 0) {
            
                if( recordValue.getType() == SForceRecordType.TABLE) {
                    data = recordValue.getRecord(rowIndexes[tableIndex++]);
                }
                else {     
                    // Columns are indexed by this level's own row, since they hold one value per
                    // row of this table.
                    data = recordValue.getRecord(rowIndexes[0]);
                }
                System.arraycopy(data, 0, record, dataCopied, data.length);
                dataCopied += data.length;
            }
            else if( recordValue.getType() == SForceRecordType.TABLE) {
                // An empty nested table still reserves the width of its columns, leaving those
                // slots null so later values land in their usual positions.
                dataCopied += ((SForceTableRecord)recordValue).getNumberofColumns();
            }
        }
        return record;
    }
    
    private int getNumberofColumns() {
        int noOfcols = 0;
        Iterator<Map.Entry<String, ISForceRecord>> entryIterator = children.entrySet()
                .iterator();

        while (entryIterator.hasNext()) {
            ISForceRecord value = entryIterator.next().getValue();
            
            if (value.getType() == SForceRecordType.TABLE) {
                noOfcols += ((SForceTableRecord)value).getNumberofColumns();
            } 
            else {
                noOfcols += 1;
            }
        }
        return noOfcols;
    }


    @Override
    public int getSize() {

        // For example, this.size 2 with nested tables of 3 and 0 rows gives 2 * 3 = 6; an empty
        // nested table counts as 1 rather than zeroing the total.
        return this.size * getInnerTablesSize();
    }
    
    /*
     * Returns the size of the inner tables
     */
    private int getInnerTablesSize() {
        int product = 1;
        Iterator<Map.Entry<String, ISForceRecord>> entryIterator = children.entrySet()
                .iterator();

        while (entryIterator.hasNext()) {
            ISForceRecord value = entryIterator.next().getValue();
            
            if (value.getType() == SForceRecordType.TABLE && value.getSize() >0) {
                product = product * value.getSize();
            } 
        }
        return product;
    }
    
    private int getNumberOfInnerTables(){
        int noOfTables = 0;
        Iterator<Map.Entry<String, ISForceRecord>> entryIterator = children.entrySet()
                .iterator();

        while (entryIterator.hasNext()) {
            ISForceRecord value = entryIterator.next().getValue();
            
            if (value.getType() == SForceRecordType.TABLE) {
                noOfTables++;
            } 
        }
        
        return noOfTables;
        
    }
    
    private int[][] getInnerTablesCrossProductMatrix() {
        if( crossProductMatrix != null) return crossProductMatrix;
        // One slot for this level plus one per nested table; slots of empty tables stay 0 at the
        // end, and the generator skips sizes of 0 or less, so the matrix width matches only the
        // non-empty tables.
        int[] sizes = new int[getNumberOfInnerTables() + 1];
        sizes[0] =this.size;
        
        Iterator<Map.Entry<String, ISForceRecord>> entryIterator = children.entrySet()
                .iterator();

        int index = 1;
        while (entryIterator.hasNext()) {
            ISForceRecord value = entryIterator.next().getValue();
            
            if (value.getType() == SForceRecordType.TABLE && value.getSize() > 0) {
                sizes[index++] = value.getSize();
            } 
        }
        crossProductMatrix = CrossProductMatrixGenerator.getMatrix(sizes);
        return crossProductMatrix;
    }

    @Override
    public SForceRecordType getType() {
        return SForceRecordType.TABLE;
    }

    @Override
    public void addChildRecord(SForceRecordType recordType, String name) {
        if( recordType == SForceRecordType.TABLE)
            this.addTableRecord(name);
        else
            this.addColumnRecord(name);
        
    }

    @Override
    public ISForceRecord getChildRecord(SForceRecordType recordType, String name) {
        // Both helpers read the same map by name, so the record type only picks the helper and
        // does not filter what is returned.
        if( recordType == SForceRecordType.COLUMN)
            return getColumnRecord(name);
        else
            return getTableRecord(name);
    }
    
   
}
