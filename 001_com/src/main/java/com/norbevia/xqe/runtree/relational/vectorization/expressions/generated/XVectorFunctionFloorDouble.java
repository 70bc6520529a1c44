/*
 * Rounds each double of an input column down to a whole number with StrictMath.floor and keeps the
 * results as doubles in an output column of the same batch. capture reads the data type and both
 * column indexes from a plan element, and dumpExtraInfo writes them back under those names.
 * evaluate gives the output the input's format if it has none, then copies noNulls and isRepeating
 * and runs the loop that fits the batch.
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

/*
 * Output has the following properties:
 *   - All entries valid if isRepeating==true (i.e. vector[0] and isNull[0])
 */
public class XVectorFunctionFloorDouble extends XVectorExpression
{
    private static final long serialVersionUID = 1L;

    private int columnNo;
    private int outputColumnNo;

    public XVectorFunctionFloorDouble(int inColumnNo, int inOutputColumnNo) {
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
        DoubleColumnVector inputColumnVector = (DoubleColumnVector) batch.columns[columnNo];
        DoubleColumnVector outputColumnVector = (DoubleColumnVector) batch.columns[outputColumnNo];
        // The invalid-format check comes first, so a format that the planner or an earlier batch
        // already set is never replaced.
        if (outputColumnVector.getFormatId() == FormatId.INVALID_FORMAT_FID) {
        	//preserve input scale
        	outputColumnVector.setFormatID("Undefined", inputColumnVector.getFormatId());
        }        
        boolean[] inputIsNull = inputColumnVector.isNull;
        boolean[] outputIsNull = outputColumnVector.isNull;
        outputColumnVector.noNulls = inputColumnVector.noNulls;
        double[] vector = inputColumnVector.vector;
        double[] outputVector = outputColumnVector.vector;
        outputColumnVector.isRepeating = inputColumnVector.isRepeating;
        
        if (inputColumnVector.isRepeating) {
        	 // floor keeps the double type: 2.7 gives 2.0, -2.3 gives -3.0, and NaN or an infinity
        	 // passes through unchanged. Only slot 0 is written for a repeating input.
        	 outputVector[0] = StrictMath.floor(vector[0]);
        	 outputIsNull[0] = inputIsNull[0];
        } else if (inputColumnVector.noNulls) {
        	if (batch.selectedInUse) {
        		for(int j=0; j != n; j++) {
        			// Only the slots listed in selected are written. For example, n=3 with
        			// selected={0,4,9} fills slots 0, 4 and 9 and leaves the rest as they were.
        			int i = selected[j];
        			outputVector[i] = StrictMath.floor(vector[i]);
        		}
        	} else {
        		for(int i=0; i != n; i++) {
        			outputVector[i] = StrictMath.floor(vector[i]);
        		}
        	}
        } else { // !noNulls
        	if (batch.selectedInUse) {
	        	for(int j=0; j != n; j++) {
	                int i = selected[j];
	                outputVector[i] = StrictMath.floor(vector[i]);
	                outputIsNull[i] = inputIsNull[i];
	        	}
        	} else {
        		 for(int i=0; i != n; i++) {
                     outputVector[i] = StrictMath.floor(vector[i]);
        		 }
        		 // The values of null rows were computed too. Because the rows are contiguous,
        		 // their first n flags are copied in one block rather than inside the loop.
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
		// A missing dataType attribute makes getValue fail on null, and a missing or non-numeric
		// index makes Integer.valueOf throw NumberFormatException.
		dataType = DataTypeFactory.getType(inputNode.attribute("dataType").getValue());
		columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
		outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
		super.capture(env, inputNode);
	}
}
