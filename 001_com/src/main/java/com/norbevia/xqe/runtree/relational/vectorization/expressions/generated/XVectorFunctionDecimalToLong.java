/*
 * Applies a per-row function that turns a decimal input column into a long output column of the
 * same row batch, with subclasses providing the row computation as getResult. evaluate first makes
 * the output's isRepeating and noNulls match the input. It then calls getResult for slot 0 of a
 * repeating input or for each live row, skipping rows whose input is flagged null. The column
 * indexes come from the constructor or the setters, and dumpExtraInfo reports them and the data
 * type before the base class's attributes.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

public abstract class XVectorFunctionDecimalToLong extends XVectorExpression {

    private static final long serialVersionUID = 1L;
    private int inputColumnNo;
    private int outputColumnNo;

    /**
     * Called once per row to compute; it must store its long at row in outputColumnVector, and
     * evaluate skips any row whose input is flagged null.
     */
    protected abstract void getResult( LongColumnVector outputColumnVector, 
            DecimalColumnVector inputColumnVector,
            int row );

    public XVectorFunctionDecimalToLong( final int inColumnNo, int outColumnNo ) {
        this.inputColumnNo = inColumnNo;
        this.outputColumnNo = outColumnNo;
    }

   
    public void evaluate( XDataContext context, XVectorRowBatch batch ) {
        super.evaluate( context, batch );
        // n counts live rows; with selectedInUse these are not rows 0 to n-1 but the first n
        // entries of selected.
        final int n = batch.size;

        if (n == 0) {
            return;
        }

        final DecimalColumnVector inputColumnVector = (DecimalColumnVector) batch.columns[inputColumnNo];
        final LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[outputColumnNo];
        // Only an output whose format is still the invalid marker takes the input's format.
        if ( outputColumnVector.getFormatId()==FormatId.INVALID_FORMAT_FID ) {
                outputColumnVector.setFormatID(inputColumnVector.getFormatId());
        }
        boolean[] inputIsNull = inputColumnVector.isNull;
        boolean[] outputIsNull = outputColumnVector.isNull;
        int[] selected = batch.selected;

        outputColumnVector.isRepeating = inputColumnVector.isRepeating;
        if (inputColumnVector.noNulls) {
            outputColumnVector.noNulls = true;
            if (inputColumnVector.isRepeating) {
                // A repeating input needs only slot 0 computed, since the output is marked
                // repeating as well.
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
                // For a repeating input, the single null flag in slot 0 decides whether getResult
                // runs at all.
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
                // Copies the first n null flags at once, then computes only rows whose flag is
                // false; null rows keep their old output values.
                System.arraycopy(inputIsNull, 0, outputIsNull, 0, n);
                for(int i = 0; i != n; i++) {
                    if (!inputIsNull[i]) {
                        getResult( outputColumnVector, inputColumnVector, i);
                    }
                }
            }
        }

    }

    /**
     * Returns the output index; getInputColumn returns the input index.
     */
    public int getColumnNo() {
        return outputColumnNo;
    }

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
        super.dumpExtraInfo( trace, includeRuntimeSpecifics );
    }

}
