/*
 * Applies a per-row function to a decimal input column and writes the decimal results into an
 * output column of the same row batch, leaving the function itself to subclasses through
 * getResult. evaluate chooses among the repeating, selected and dense paths. When the input has
 * nulls, it copies each null flag to the output and calls getResult only for non-null rows.
 * Setters let either column index change after construction, and dumpExtraInfo traces both indexes
 * and the data type.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

public abstract class XVectorFunctionDecimalToDecimal extends XVectorExpression {

    private static final long serialVersionUID = 1L;
    private int inputColumnNo;
    private int outputColumnNo;

    /**
     * Subclasses compute one row: read inputColumnVector at row and store the result at the same
     * row of outputColumnVector; for a repeating input, row is 0.
     */
    protected abstract void getResult( DecimalColumnVector outputColumnVector, 
            DecimalColumnVector inputColumnVector,
            int row );

    public XVectorFunctionDecimalToDecimal( final int inColumnNo, int outColumnNo ) {
        this.inputColumnNo = inColumnNo;
        this.outputColumnNo = outColumnNo;
    }

   
    public void evaluate( XDataContext context, XVectorRowBatch batch ) {
        super.evaluate( context, batch );
        final int n = batch.size;

        if (n == 0) {
            return;
        }

        final DecimalColumnVector inputColumnVector = (DecimalColumnVector) batch.columns[inputColumnNo];
        final DecimalColumnVector outputColumnVector = (DecimalColumnVector) batch.columns[outputColumnNo];
        if ( outputColumnVector.getFormatId()==FormatId.INVALID_FORMAT_FID ) {
                // The output format is copied from the input only while the output still holds the
                // invalid marker.
                outputColumnVector.setFormatID(inputColumnVector.getFormatId());
        }
        boolean[] inputIsNull = inputColumnVector.isNull;
        boolean[] outputIsNull = outputColumnVector.isNull;
        int[] selected = batch.selected;

        outputColumnVector.isRepeating = inputColumnVector.isRepeating;
        // With no input nulls, the output is marked null-free and its isNull array is not touched.
        if (inputColumnVector.noNulls) {
            outputColumnVector.noNulls = true;
            if (inputColumnVector.isRepeating) {
                getResult( outputColumnVector, inputColumnVector, 0);
            } else if (batch.selectedInUse) {
                for(int j = 0; j != n; j++) {
                    int i = selected[j];
                    getResult( outputColumnVector, inputColumnVector, i);
                }
            } else {
                for(int i = 0; i != n; i++) {
                    getResult( outputColumnVector, inputColumnVector, i);
                }
            }
        } else {
            // Handle case with nulls. Don't do function if the value is null.
            outputColumnVector.noNulls = false;
            if (inputColumnVector.isRepeating) {
                // A repeating input keeps its one value and flag in slot 0, so only slot 0 is set
                // and computed.
                outputIsNull[0] = inputIsNull[0];
                if (!inputIsNull[0]) {
                    getResult( outputColumnVector, inputColumnVector, 0);
                }
            } else if (batch.selectedInUse) {
                for(int j = 0; j != n; j++) {
                    int i = selected[j];
                    outputIsNull[i] = inputIsNull[i];
                    if (!inputIsNull[i]) {
                        getResult( outputColumnVector, inputColumnVector, i);
                    }
                }
            } else {
                // The first n flags are copied in one block; rows flagged null are then skipped,
                // so their output slots keep whatever they held.
                System.arraycopy(inputIsNull, 0, outputIsNull, 0, n);
                for(int i = 0; i != n; i++) {
                    if (!inputIsNull[i]) {
                        getResult( outputColumnVector, inputColumnVector, i);
                    }
                }
            }
        }

    }

    public int getColumnNo() {
        return outputColumnNo;
    }

    /**
     * Only the index changes; the next evaluate reads the column at the new index.
     */
    public void setOutputColumn( final int outputColumn) {
        this.outputColumnNo = outputColumn;
    }
    
    public int getInputColumn() {
        return inputColumnNo;
    }

    public void setInputColumn(final int inputColumn) {
        this.inputColumnNo = inputColumn;
    }

   
    @Override
    public void dumpExtraInfo( XQETrace trace, boolean includeRuntimeSpecifics ) {
        trace.attribute( "columnNo", String.valueOf( inputColumnNo ) );
        trace.attribute( "outputColumnNo", String.valueOf( outputColumnNo ) );
        trace.attribute( "dataType", dataType.toString() );
        // The base class's trace attributes follow these three.
        super.dumpExtraInfo( trace, includeRuntimeSpecifics );
    }

}
