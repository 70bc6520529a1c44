/*
 * Computes the hyperbolic cosine of each value in a long input column and writes the double
 * results into an output column of the same row batch. evaluate carries the input's repeating and
 * null flags over to the output, then computes either slot 0 alone or the live rows, walking
 * selected when the batch uses it. capture fills the indexes and data type from a plan element,
 * and dumpExtraInfo writes the same three values to a trace.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorFunctionCoshypLong extends XVectorExpression
{
    private static final long serialVersionUID = 1L;
    private int columnNo;
    private int outputColumnNo;

    public XVectorFunctionCoshypLong( int inColumnNo, int inOutputColumnNo)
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
        // The cast throws ClassCastException if the input column is not a LongColumnVector.
        LongColumnVector inputColumnVector = (LongColumnVector) batch.columns[columnNo];
        DoubleColumnVector outputColumnVector = (DoubleColumnVector) batch.columns[outputColumnNo];
        // The format is set once, from the input's format, and only while the output still carries
        // the invalid marker.
        if ( outputColumnVector.getFormatId()==FormatId.INVALID_FORMAT_FID ) {
            outputColumnVector.setFormatID( "Trigonometric", inputColumnVector.getFormatId());
        }

        boolean[] inputIsNull = inputColumnVector.isNull;
        boolean[] outputIsNull = outputColumnVector.isNull;
        outputColumnVector.noNulls = inputColumnVector.noNulls;
        long[] vector = inputColumnVector.vector;
        double[] outputVector = outputColumnVector.vector;

        outputColumnVector.isRepeating = inputColumnVector.isRepeating;
       if (inputColumnVector.isRepeating) {
            // The long is widened to double first, so 2 yields cosh(2.0), about 3.7622.
            outputVector[0] =   StrictMath.cosh(vector[0]) ;
            outputIsNull[0] = inputIsNull[0];
        } else if (inputColumnVector.noNulls) {
            // With a selection vector, only the slots listed in selected[0..n-1] are written.
            if (batch.selectedInUse) {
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
            // When nulls are present, each live row's null flag is copied beside its value, and
            // the value is still computed.
            if (batch.selectedInUse)
            {
                for(int j = 0; j != n; j++) {
                    int i = selected[j];
                    outputVector[i] =   StrictMath.cosh(vector[i]) ;
                    outputIsNull[i] = inputIsNull[i];
                }
            } else {
            for(int i = 0; i != n; i++)
                {
                    outputVector[i] =   StrictMath.cosh(vector[i]) ;
                }
                // Copies the first n null flags in one block after the values are written.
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
        trace.attribute( "dataType", dataType.toString() );
    }
   
    /**
     * Indexes are parsed from attribute text, so a missing or non-numeric one throws
     * NumberFormatException before the base capture runs.
     */
    public void capture( PlanningEnvironment env, Element node ) {
        dataType = DataTypeFactory.getType( node.attribute( "dataType" ).getValue() );
        columnNo = Integer.valueOf( node.attributeValue( "columnNo" ) );
        outputColumnNo = Integer.valueOf( node.attributeValue( "outputColumnNo" ) );
        super.capture( env, node );
    }

}
