/*
 * Computes e raised to each value of a long input column and stores the double results in an
 * output column of the same row batch. Both column indexes come from the constructor, or from a
 * plan element in capture, which also reads the data type. evaluate copies the input's repeating
 * and null flags to the output and chooses one of five loops to match them. dumpExtraInfo writes
 * the attribute names that capture reads.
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

/*
 * Output has the following properties:
 *   - All entries valid if isRepeating==true (i.e. vector[0] and isNull[0])
 */
public class XVectorFunctionExpLong extends XVectorExpression
{
    private static final long serialVersionUID = 1L;

    private int columnNo;
    private int outputColumnNo;

    public XVectorFunctionExpLong(int inColumnNo, int inOutputColumnNo) {
        columnNo = inColumnNo;
        outputColumnNo = inOutputColumnNo;
    }
    
    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) {
        super.evaluate(context, batch);

        int n = batch.size;
        if (n == 0) {
          return;
        }

        int[] selected = batch.selected;
        LongColumnVector inputColumnVector = (LongColumnVector) batch.columns[columnNo];
        DoubleColumnVector outputColumnVector = (DoubleColumnVector) batch.columns[outputColumnNo];
        // Only a format that is still invalid is filled from the input, so a format set earlier,
        // for example on a previous batch, is kept.
        if (outputColumnVector.getFormatId() == FormatId.INVALID_FORMAT_FID) {
        	//preserve input scale
        	outputColumnVector.setFormatID("Undefined", inputColumnVector.getFormatId());
        }
        boolean[] inputIsNull = inputColumnVector.isNull;
        boolean[] outputIsNull = outputColumnVector.isNull;
        outputColumnVector.noNulls = inputColumnVector.noNulls;
        long[] vector = inputColumnVector.vector;
        double[] outputVector = outputColumnVector.vector;
        outputColumnVector.isRepeating = inputColumnVector.isRepeating;
        
        // With a repeating input only slot 0 is computed, and the copied isRepeating flag makes
        // that slot stand for every row.
        if (inputColumnVector.isRepeating) {
        	 // The long is widened to double before exp, so 0 gives 1.0 and 1 gives about 2.718;
        	 // inputs above about 709 give Infinity.
        	 outputVector[0] = StrictMath.exp(vector[0]);
        	 outputIsNull[0] = inputIsNull[0];
        } else if (inputColumnVector.noNulls) {
        	if (batch.selectedInUse) {
        		for(int j=0; j != n; j++) {
        			// j counts live rows and i is the batch slot: with n=2 and selected={3,7},
        			// only slots 3 and 7 are written and other slots keep their old values.
        			int i = selected[j];
        			outputVector[i] = StrictMath.exp(vector[i]);
        		}
        	} else {
        		for(int i=0; i != n; i++) {
        			outputVector[i] = StrictMath.exp(vector[i]);
        		}
        	}
        } else { // !noNulls
        	if (batch.selectedInUse) {
	        	for(int j=0; j != n; j++) {
	                int i = selected[j];
	                outputVector[i] = StrictMath.exp(vector[i]);
	                outputIsNull[i] = inputIsNull[i];
	        	}
        	} else {
        		 for(int i=0; i != n; i++) {
                     outputVector[i] = StrictMath.exp(vector[i]);
        		 }
        		 // Rows 0..n-1 are contiguous here, so the first n null flags are copied in one
        		 // step. Values were still computed for null rows, and these flags mark those
        		 // rows.
        		 System.arraycopy(inputIsNull, 0, outputIsNull, 0, n);
        	}
        }
    }

    @Override
    public int getColumnNo() {
        return outputColumnNo;
    }

	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
		trace.attribute("columnNo", columnNo);
		trace.attribute("outputColumnNo", outputColumnNo);
		trace.attribute("dataType",dataType.toString());
	}	
	
	@Override
	public void capture(PlanningEnvironment env, Element inputNode) {
		// If dataType is absent, attribute returns null and getValue fails. Integer.valueOf throws
		// NumberFormatException on a missing or non-numeric index.
		dataType = DataTypeFactory.getType(inputNode.attribute("dataType").getValue());
		columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
		outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
		super.capture(env, inputNode);
	}
}
