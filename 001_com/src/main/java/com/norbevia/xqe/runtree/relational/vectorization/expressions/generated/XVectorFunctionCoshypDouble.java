/*
 * Computes the hyperbolic cosine of each value in a double input column of a row batch and writes
 * it to a double output column of the same batch. evaluate mirrors the input's repeating and null
 * flags onto the output before filling the live rows, so the output's rows are described the same
 * way as the input's. capture loads the column indexes and data type from a plan element, and
 * dumpExtraInfo emits them to a trace.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorFunctionCoshypDouble extends XVectorExpression
{
    private static final long serialVersionUID = 1L;
    private int columnNo;
    private int outputColumnNo;

    public XVectorFunctionCoshypDouble( int inColumnNo, int inOutputColumnNo)
    {
        columnNo = inColumnNo;
        outputColumnNo = inOutputColumnNo;
    }


    public void evaluate( XDataContext context,
                          XVectorRowBatch batch) {
        super.evaluate( context, batch);
        int n = batch.size;

        if (n == 0) {
            return;
        }

        int[] selected = batch.selected;
        // Both columns must be DoubleColumnVectors; the indexes come from the constructor or from
        // capture.
        DoubleColumnVector inputColumnVector = (DoubleColumnVector) batch.columns[columnNo];
        DoubleColumnVector outputColumnVector = (DoubleColumnVector) batch.columns[outputColumnNo];
        if ( outputColumnVector.getFormatId()==FormatId.INVALID_FORMAT_FID ) {
            outputColumnVector.setFormatID( "Trigonometric", inputColumnVector.getFormatId());
        }

        boolean[] inputIsNull = inputColumnVector.isNull;
        boolean[] outputIsNull = outputColumnVector.isNull;
        // noNulls is copied as is; when it is true, the loops below never write the output's
        // isNull array.
        outputColumnVector.noNulls = inputColumnVector.noNulls;
        double[] vector = inputColumnVector.vector;
        double[] outputVector = outputColumnVector.vector;

        outputColumnVector.isRepeating = inputColumnVector.isRepeating;
       if (inputColumnVector.isRepeating) {
            // Only slot 0 holds a repeating value; cosh(0.0) is 1.0, and a large input such as
            // 1000.0 overflows to Infinity.
            outputVector[0] =   StrictMath.cosh(vector[0]) ;
            outputIsNull[0] = inputIsNull[0];
        } else if (inputColumnVector.noNulls) {
            if (batch.selectedInUse) {
                // j walks the n live rows while i is the physical slot taken from selected, so
                // unselected slots are left untouched.
                for(int j = 0; j != n; j++) {
                    int i = selected[j];
                    outputVector[i] =   StrictMath.cosh(vector[i]) ;
                }
            } else {
                for(int i = 0; i != n; i++) {
                    outputVector[i] =   StrictMath.cosh(vector[i]) ;
                }
            }
        } else {
            if (batch.selectedInUse)
            {
                for(int j = 0; j != n; j++) {
                    int i = selected[j];
                    outputVector[i] =   StrictMath.cosh(vector[i]) ;
                    outputIsNull[i] = inputIsNull[i];
                }
            } else {
            // Every slot from 0 to n-1 is computed whatever its null flag, and the arraycopy then
            // needs both isNull arrays to be at least n long.
            for(int i = 0; i != n; i++)
                {
                    outputVector[i] =   StrictMath.cosh(vector[i]) ;
                }
                System.arraycopy(inputIsNull, 0, outputIsNull, 0, n);
            }
        }
    }

    public int getColumnNo()
    {

        return outputColumnNo;
    }

    public void dumpExtraInfo( XQETrace trace, boolean includeRuntimeSpecifics ) {
        trace.attribute( "columnNo", columnNo );
        trace.attribute( "outputColumnNo", outputColumnNo );
        // dataType must already be set before tracing, or toString throws NullPointerException.
        trace.attribute( "dataType", dataType.toString() );
    }
   
    public void capture( PlanningEnvironment env, Element node ) {
        dataType = DataTypeFactory.getType( node.attribute( "dataType" ).getValue() );
        columnNo = Integer.valueOf( node.attributeValue( "columnNo" ) );
        outputColumnNo = Integer.valueOf( node.attributeValue( "outputColumnNo" ) );
        super.capture( env, node );
    }

}
