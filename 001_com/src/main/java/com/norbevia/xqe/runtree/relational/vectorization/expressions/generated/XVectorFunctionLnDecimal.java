/*
 * Takes the natural logarithm of each decimal in an input column and writes double results to an
 * output column of the same batch through DecimalUtil.log. The two column indexes come from the
 * constructor or from a plan element in capture, and dumpExtraInfo traces them under the same
 * names. evaluate copies the input's noNulls and isRepeating flags to the output and picks a loop
 * by repeating, null and selection state.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalUtil;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import java.math.BigDecimal;

import org.dom4j.Element;

/*
 * Output has the following properties:
 *   - All entries valid if isRepeating==true (i.e. vector[0] and isNull[0])
 */
public class XVectorFunctionLnDecimal extends XVectorExpression
{
    private static final long serialVersionUID = 1L;

    private int columnNo;
    private int outputColumnNo;

    public XVectorFunctionLnDecimal(int inColumnNo, int inOutputColumnNo) {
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
        DecimalColumnVector inputColVector = (DecimalColumnVector) batch.columns[columnNo];
        // The input holds BigDecimal values and the output is a double vector; no format id is set
        // on the output here.
        DoubleColumnVector outputColVector = (DoubleColumnVector) batch.columns[outputColumnNo];
        boolean[] inputIsNull = inputColVector.isNull;
        boolean[] outputIsNull = outputColVector.isNull;
        outputColVector.noNulls = inputColVector.noNulls;
        BigDecimal[] vector = inputColVector.vector;
        outputColVector.isRepeating = inputColVector.isRepeating;
        
        if (inputColVector.isRepeating) {
             // DecimalUtil.log receives the slot, the value and the output vector and is left to
             // write the double. For a repeating input only slot 0 is filled, and the copied flag
             // spreads it to all rows.
             DecimalUtil.log(0, vector[0], outputColVector);
             outputIsNull[0] = inputIsNull[0];
        } else if (inputColVector.noNulls) {
            if (batch.selectedInUse) {
                for(int j=0; j != n; j++) {
                    // i is the batch slot taken from selected, so with selected={2,6} only slots 2
                    // and 6 get a result and the other slots keep theirs.
                    int i = selected[j];
                    DecimalUtil.log(i, vector[i], outputColVector);
                }
            } else {
            	for(int i=0; i != n; i++) {
            		DecimalUtil.log(i, vector[i], outputColVector);
            	}
            }
        } else { // !noNulls
            if (batch.selectedInUse) {
                for(int j=0; j != n; j++) {
                    int i = selected[j];
                    DecimalUtil.log(i, vector[i], outputColVector);
                    outputIsNull[i] = inputIsNull[i];
                }
            } else {
                for(int i=0; i != n; i++) {
                    DecimalUtil.log(i, vector[i], outputColVector);
                }
                // The values of null rows were still passed to DecimalUtil.log. Their first n
                // flags are then copied in one step, because rows 0..n-1 are contiguous.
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
	}	
	
	@Override
	public void capture(PlanningEnvironment env, Element inputNode) {
		// Integer.valueOf throws NumberFormatException when an attribute is missing or not
		// numeric, and super.capture is then skipped.
		columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
		outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
		super.capture(env, inputNode);
	}
}
