/*
 * Computes the cosine of each value in a long input column of a row batch and stores it as a
 * double in an output column of the same batch. evaluate copies the input's repeating and null
 * flags to the output and then fills only the live rows. capture reads the column indexes and data
 * type from a plan element, and dumpExtraInfo writes them to a trace.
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

public class XVectorFunctionCosLong extends XVectorExpression
{
    private static final long serialVersionUID = 1L;
    /**
     * Index in batch.columns of the input; it must be a LongColumnVector or the cast in evaluate
     * fails.
     */
    private int columnNo;
    private int outputColumnNo;

    public XVectorFunctionCosLong( int inColumnNo, int inOutputColumnNo)
    {
        columnNo = inColumnNo;
        outputColumnNo = inOutputColumnNo;
    }


    public void evaluate( XDataContext context,
                          XVectorRowBatch batch) {
        super.evaluate( context, batch);
        int n = batch.size;

        // An empty batch returns before any cast or flag change.
        if (n == 0) {
            return;
        }

        int[] selected = batch.selected;
        LongColumnVector inputColumnVector = (LongColumnVector) batch.columns[columnNo];
        DoubleColumnVector outputColumnVector = (DoubleColumnVector) batch.columns[outputColumnNo];
        // The output format is derived from the input only while it is still the invalid marker.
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
            // The long is widened to double, so 3 gives cos(3.0), about -0.98999; for a repeating
            // vector only slot 0 is computed.
            outputVector[0] =   StrictMath.cos(vector[0]) ;
            outputIsNull[0] = inputIsNull[0];
        } else if (inputColumnVector.noNulls) {
            if (batch.selectedInUse) {
                // selected holds the physical indexes of the n live rows; other slots keep their
                // old values.
                for(int j = 0; j != n; j++) {
                    int i = selected[j];
                    outputVector[i] =   StrictMath.cos(vector[i]) ;
                }
            } else {
                for(int i = 0; i != n; i++) {
                    outputVector[i] =   StrictMath.cos(vector[i]) ;
                }
            }
        } else {
            if (batch.selectedInUse)
            {
                for(int j = 0; j != n; j++) {
                    int i = selected[j];
                    outputVector[i] =   StrictMath.cos(vector[i]) ;
                    outputIsNull[i] = inputIsNull[i];
                }
            } else {
            // Null rows are computed too, and then the first n null flags are copied over in one
            // block.
            for(int i = 0; i != n; i++)
                {
                    outputVector[i] =   StrictMath.cos(vector[i]) ;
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
        trace.attribute( "dataType", dataType.toString() );
    }
   
    /**
     * A missing or non-numeric index attribute makes Integer.valueOf throw NumberFormatException;
     * the base capture runs only after these fields are set.
     */
    public void capture( PlanningEnvironment env, Element node ) {
        dataType = DataTypeFactory.getType( node.attribute( "dataType" ).getValue() );
        columnNo = Integer.valueOf( node.attributeValue( "columnNo" ) );
        outputColumnNo = Integer.valueOf( node.attributeValue( "outputColumnNo" ) );
        super.capture( env, node );
    }

}
