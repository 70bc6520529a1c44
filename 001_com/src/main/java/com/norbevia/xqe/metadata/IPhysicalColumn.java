package com.norbevia.xqe.metadata;

import java.util.List;

/**
 * A model object representing a physical column.
 * This object is unique for a given PhysicalSource even if it is used by more than one PhysicalTable
 * Multiple table can define the same column, and so these a different PhysicalColumn objects
 */
public interface IPhysicalColumn extends IPhysicalMetadata {
    /**
     * Indicates whether this is nullable or not
     * @return
     */
    boolean isNullable ();
    
    /**
     * Indicates whether this column is a hidden attribute.  Not currently known.  (ie. .. hidden in the metadata).
     * 
     * @return true if this column is hidden.
     */
    @Override
	boolean isHidden();

    /**
     * Indicates whether this is a key of this column nor not
     * @return
     */
    boolean isKey ();
    
    /**
     * Indicates if this column is a pseudoColumn -- which is a column defined in the GET DATA information 
     *--- NOT in the physical tables (cl.SQL_SPECIFIC_INFO.PSEUDO_COLUMN_COUNT) 
     */
    boolean isPseudoColumn();

    /**
     * Returns the name of all columns that depend on the current column (i.e. they would be
     * stale if you changed the current column)
     */
    List<String> getDependentColumns();
}
