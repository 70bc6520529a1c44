/*
 * Computes a coalesce over a batch: for each row, the output column takes the value of the first
 * listed input column that is not null at that row, and stays null if none is. Repeating input
 * columns are read at slot 0 for every row. The output is always marked non-repeating and as
 * possibly holding nulls. Only the selected rows, or rows 0 to size-1 when there is no selection,
 * are written.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions;

import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

public class XVectorCoalesce extends XVectorExpression {
    
    private static final long serialVersionUID = 1L;
    
    public static final String ELEMENT_COLUMNLIST = "ColumnList";
    public static final String ELEMENT_COLUMN     = "Column";
    
    /**
     * Column indexes into batch.columns, tried in this order for each row.
     */
    private int[] inputColumns;
    private int outputColumnNo;
    
    public XVectorCoalesce(int[] theInputColumns, int theOutputColumnNo) {
        inputColumns = theInputColumns;
        outputColumnNo = theOutputColumnNo;
    }
    
    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) {
        super.evaluate(context, batch);
        int n = batch.size;
        // An empty batch returns here and leaves the output vector's flags untouched.
        if (n == 0) {
           return;
        }
        
        int[] selected = batch.selected;
        ColumnVector outputVector = batch.columns[outputColumnNo];
       
        // This flag is set before the loops because any row may end up with no non-null input.
        outputVector.noNulls=false;
        outputVector.isRepeating = false;
        if( batch.selectedInUse ) {
            for(int j=0; j != n; j++) {
                int i = selected[j];
                // Each row starts as null and stays null if every input is null there.
                outputVector.isNull[i] = true;
                for( int k=0; k<inputColumns.length; k++) {
                    ColumnVector vector = batch.columns[inputColumns[k]];
                    // A repeating column holds one value for all rows, so its null flag and value
                    // are read at slot 0. noNulls lets the check skip the per-row null flag.
                    if( vector.isRepeating && (vector.noNulls || !vector.isNull[0]) ) {
                        outputVector.isNull[i] = false;
                        outputVector.assign(i, vector, 0);
                        break;
                    } else if( !vector.isRepeating && (vector.noNulls || !vector.isNull[i]) ) {
                        outputVector.isNull[i] = false;
                        outputVector.assign(i, vector, i);
                        break;
                    }
                }
            }
        } else {
            for(int i=0; i != n; i++) {
                outputVector.isNull[i] = true;
                // Example: with inputs {3, 5}, if column 3 is null at row 4 and column 5 holds 7
                // there, then output row 4 takes 7 from column 5 and the inner loop stops.
                for( int k=0; k<inputColumns.length; k++) {
                    ColumnVector vector = batch.columns[inputColumns[k]];
                    if( vector.isRepeating && (vector.noNulls || !vector.isNull[0]) ) {
                        outputVector.isNull[i] = false;
                        outputVector.assign(i, vector, 0);
                        break;
                    } else if( !vector.isRepeating && (vector.noNulls || !vector.isNull[i]) ) {
                        outputVector.isNull[i] = false;
                        outputVector.assign(i, vector, i);
                        break;
                    }
                }
            }
        }
    }
    
    @Override
    public int getColumnNo() {
        return outputColumnNo;
    }
    
    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        trace.attribute("outputColumnNo", String.valueOf(outputColumnNo));
        
        trace.beginElement(ELEMENT_COLUMNLIST);
        for(int i=0; i<inputColumns.length; i++) {
            trace.beginElement(ELEMENT_COLUMN);
            trace.attribute("columnNo", String.valueOf(inputColumns[i]));
            trace.endElement();
        }
        
        trace.endElement();
     }
}
