/*
 * Runs a per-row conversion from a decimal input column to a double output column of the same row
 * batch, with the conversion itself supplied by subclasses through getResult. evaluate sets the
 * output's repeating and null flags from the input, then visits slot 0 alone, the selected rows,
 * or rows 0 to n-1. With nulls present, it copies the null flags and skips getResult for null
 * rows. Both column indexes can be replaced through setters, and dumpExtraInfo traces them with
 * the data type before the base attributes.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

public abstract class XVectorFunctionDecimalToDouble extends XVectorExpression {

    private static final long serialVersionUID = 1L;
    private int inputColumnNo;
    private int outputColumnNo;

    /**
     * Implementations write the double for one row into outputColumnVector at the same row index
     * they read from inputColumnVector.
     */
    protected abstract void getResult( DoubleColumnVector outputColumnVector, 
            DecimalColumnVector inputColumnVector,
            int row );

    public XVectorFunctionDecimalToDouble( final int inColumnNo, int outColumnNo ) {
        this.inputColumnNo = inColumnNo;
        this.outputColumnNo = outColumnNo;
    }

    
    public void evaluate( XDataContext context, XVectorRowBatch batch ) {
        super.evaluate( context, batch );
        final int n = batch.size;

        // A zero-size batch leaves the output column and its flags unchanged.
        if (n == 0) {
            return;
        }

        final DecimalColumnVector inputColumnVector = (DecimalColumnVector) batch.columns[inputColumnNo];
        final DoubleColumnVector outputColumnVector = (DoubleColumnVector) batch.columns[outputColumnNo];
        if ( outputColumnVector.getFormatId()==FormatId.INVALID_FORMAT_FID ) {
                // The output format is taken from the input's only while the output still holds
                // the invalid marker.
                outputColumnVector.setFormatID(inputColumnVector.getFormatId());
        }
        boolean[] inputIsNull = inputColumnVector.isNull;
        boolean[] outputIsNull = outputColumnVector.isNull;
        int[] selected = batch.selected;

        outputColumnVector.isRepeating = inputColumnVector.isRepeating;
        if (inputColumnVector.noNulls) {
            // noNulls is set true, and the isNull array is left unwritten on this path.
            outputColumnVector.noNulls = true;
            if (inputColumnVector.isRepeating) {
                getResult( outputColumnVector, inputColumnVector, 0);
            } else if (batch.selectedInUse) {
                // selected[j] gives the physical row of the j-th live row; slots not listed are
                // not written.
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
                outputIsNull[0] = inputIsNull[0];
                if (!inputIsNull[0]) {
                    getResult( outputColumnVector, inputColumnVector, 0);
                }
            } else if (batch.selectedInUse) {
                // Each live row's null flag is copied first, and getResult runs only when that
                // flag is false.
                for(int j = 0; j != n; j++) {
                    int i = selected[j];
                    outputIsNull[i] = inputIsNull[i];
                    if (!inputIsNull[i]) {
                        getResult( outputColumnVector, inputColumnVector, i);
                    }
                }
            } else {
                // Block-copies the first n null flags, which needs both isNull arrays to be at
                // least n long.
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
