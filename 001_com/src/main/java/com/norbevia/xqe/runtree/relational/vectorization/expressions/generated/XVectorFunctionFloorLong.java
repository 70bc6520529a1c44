/*
 * Applies StrictMath.floor to each long of an input column and stores the results as longs in an
 * output column of the same batch. capture fills the data type and both column indexes from a plan
 * element, and dumpExtraInfo reports the same three attributes. evaluate copies the input format
 * to the output when the output has none, mirrors the noNulls and isRepeating flags, and then
 * chooses a loop by repeating, null and selection state.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

/*
 * Output has the following properties:
 *   - All entries valid if isRepeating==true (i.e. vector[0] and isNull[0])
 */
public class XVectorFunctionFloorLong extends XVectorExpression
{
    private static final long serialVersionUID = 1L;

    private int columnNo;
    private int outputColumnNo;

    public XVectorFunctionFloorLong(int inColumnNo, int inOutputColumnNo) {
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
        LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[outputColumnNo];
        // The format is copied only while the output's format is still invalid, so the first
        // format assigned stays for later batches.
        if (outputColumnVector.getFormatId() == FormatId.INVALID_FORMAT_FID) {
        	//preserve input scale
        	outputColumnVector.setFormatID("Undefined", inputColumnVector.getFormatId());
        }
        boolean[] inputIsNull = inputColumnVector.isNull;
        boolean[] outputIsNull = outputColumnVector.isNull;
        outputColumnVector.noNulls = inputColumnVector.noNulls;
        long[] vector = inputColumnVector.vector;
        long[] outputVector = outputColumnVector.vector;
        outputColumnVector.isRepeating = inputColumnVector.isRepeating;
        
        if (inputColumnVector.isRepeating) {
        	 // The long is widened to double, floored and cast back, so 7 becomes 7.0 and then 7
        	 // again. For any value a double holds exactly, the result equals the input.
        	 outputVector[0] = (long) StrictMath.floor(vector[0]);
        	 outputIsNull[0] = inputIsNull[0];
        } else if (inputColumnVector.noNulls) {
        	if (batch.selectedInUse) {
        		for(int j=0; j != n; j++) {
        			// selected turns the live-row counter j into a batch slot i. With n=2 and
        			// selected={5,8}, only slots 5 and 8 change.
        			int i = selected[j];
        			outputVector[i] = (long) StrictMath.floor(vector[i]);
        		}
        	} else {
        		for(int i=0; i != n; i++) {
        			outputVector[i] = (long) StrictMath.floor(vector[i]);
        		}
        	}
        } else { // !noNulls
        	if (batch.selectedInUse) {
	        	for(int j=0; j != n; j++) {
	                int i = selected[j];
	                outputVector[i] = (long) StrictMath.floor(vector[i]);
	                outputIsNull[i] = inputIsNull[i];
	        	}
        	} else {
        		 for(int i=0; i != n; i++) {
                     outputVector[i] = (long) StrictMath.floor(vector[i]);
        		 }
        		 // Null rows went through floor like the others. Their flags are copied afterwards
        		 // as one block of n entries, because the rows here start at 0 and are contiguous.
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
		// The dataType attribute must be present or getValue fails on null, and each index must be
		// numeric text or Integer.valueOf throws NumberFormatException.
		dataType = DataTypeFactory.getType(inputNode.attribute("dataType").getValue());
		columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
		outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
		super.capture(env, inputNode);
	}
}
