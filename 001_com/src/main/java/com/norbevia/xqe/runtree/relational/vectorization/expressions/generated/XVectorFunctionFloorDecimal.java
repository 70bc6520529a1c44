/*
 * Floors each decimal of an input column into a decimal output column of the same batch, one row
 * at a time, through DecimalUtil.floor. The constructor sets the two column indexes, or capture
 * reads them from a plan element, and dumpExtraInfo writes them back under the same attribute
 * names. evaluate copies the input's noNulls and isRepeating flags to the output and picks a loop
 * that matches the repeating, null and selection state.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalUtil;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import java.math.BigDecimal;

import org.dom4j.Element;

/*
 * Output has the following properties:
 *   - All entries valid if isRepeating==true (i.e. vector[0] and isNull[0])
 */
public class XVectorFunctionFloorDecimal extends XVectorExpression
{
    private static final long serialVersionUID = 1L;

    private int columnNo;
    private int outputColumnNo;

    public XVectorFunctionFloorDecimal(int inColumnNo, int inOutputColumnNo) {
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
        // Only the two column indexes drive this expression; no format id or dataType is handled.
        DecimalColumnVector inputColVector = (DecimalColumnVector) batch.columns[columnNo];
        DecimalColumnVector outputColVector = (DecimalColumnVector) batch.columns[outputColumnNo];
        boolean[] inputIsNull = inputColVector.isNull;
        boolean[] outputIsNull = outputColVector.isNull;
        // The no-null branches do not touch isNull, so this flag alone records that the output has
        // no nulls.
        outputColVector.noNulls = inputColVector.noNulls;
        BigDecimal[] vector = inputColVector.vector;
        outputColVector.isRepeating = inputColVector.isRepeating;
        
        if (inputColVector.isRepeating) {
             // Nothing is assigned here. The slot index and output vector go to DecimalUtil.floor,
             // which is left to store the result, and a repeating input fills slot 0 only.
             DecimalUtil.floor(0, vector[0], outputColVector);
             outputIsNull[0] = inputIsNull[0];
        } else if (inputColVector.noNulls) {
            if (batch.selectedInUse) {
                for(int j=0; j != n; j++) {
                    // With selectedInUse, j runs over 0..n-1 while i is the real slot, so slots
                    // that are not listed in selected keep their previous contents.
                    int i = selected[j];
                    DecimalUtil.floor(i, vector[i], outputColVector);
                }
            } else {
            	for(int i=0; i != n; i++) {
            		DecimalUtil.floor(i, vector[i], outputColVector);
            	}
            }
        } else { // !noNulls
            if (batch.selectedInUse) {
                for(int j=0; j != n; j++) {
                    int i = selected[j];
                    DecimalUtil.floor(i, vector[i], outputColVector);
                    outputIsNull[i] = inputIsNull[i];
                }
            } else {
                for(int i=0; i != n; i++) {
                    DecimalUtil.floor(i, vector[i], outputColVector);
                }
                // Null rows were still passed to DecimalUtil.floor. Their flags then come over as
                // one block, because rows 0..n-1 are contiguous in this branch.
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
		// Integer.valueOf throws NumberFormatException if either attribute is missing or not
		// numeric, and then super.capture never runs.
		columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
		outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
		super.capture(env, inputNode);
	}
}
