/*
 * Names of the XML elements matched by capture and written by dump for cell update nodes, rules
 * and cell specs, so captured plans and dumped traces share one vocabulary.
 */
package com.norbevia.xqe.runtree.v5.cellupdate;

/**
 * Constants for V5 cell update nodes.
 * 
 */
final class CellUpdateConstants
{
    static final String EDGENUM    = "EdgeNum";
    static final String ROWSETID   = "RowsetId";
    static final String COLUMNNUM  = "ColumnNum";
    static final String COLUMNNAM  = "ColumnNam";

    /**
     * Also the default rule name written by dump; capture of a cell update node rejects children
     * with this name.
     */
    static final String XCELLUPDATERULE = "XCellUpdateRule";
   
    static final String XALTERNATEMEASURECELLUPDATERULE = "XAlternateMeasureCellUpdateRule";
    
    public static final String XCELLSPEC = "XCellSpec";

    public static final String XPRIMARYCELLSPEC = "XPrimaryCellSpec";

    public static final String XINTERSECTINGCELLSPECS = "XIntersectingCellSpecs";
        
    public static final String XALTERNATEMEASURECELLSPEC = "XAlternateMeasureCellSpec";
}
