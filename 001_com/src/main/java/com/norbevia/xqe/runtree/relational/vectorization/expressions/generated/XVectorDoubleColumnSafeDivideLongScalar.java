/*
 * Divides each row of a double column by one fixed long value and writes double quotients into an
 * output column. A zero value turns the whole batch null. The long is widened to double in each
 * division, so 7.5 divided by 2 gives 3.75. The indices and the value come from the constructor or
 * from capture. On each batch the output first takes the input's null and repeating flags, and
 * then a branch chooses the loop.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

/**
 * Divides a double column by a long scalar; a zero scalar turns the whole
 * batch to null.
 */
public class XVectorDoubleColumnSafeDivideLongScalar extends XVectorExpression {
	private static final long serialVersionUID = 1L;

    private int columnNo;
    /**
     * The divisor, fixed for the life of the expression.
     */
    private long value;
    private int outputColumnNo;

    public XVectorDoubleColumnSafeDivideLongScalar() {
    	super();
    }

    /**
     * The divisor is taken as inValue.longValue(), so a fractional Number is truncated; for
     * example, 2.9 becomes 2.
     */
    public XVectorDoubleColumnSafeDivideLongScalar(int inColumnNo, Number inValue, int inOutputColumnNo) {
        columnNo = inColumnNo;
        value = inValue.longValue();
        outputColumnNo = inOutputColumnNo;
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch vectorRowBatch) throws XQERuntimeException {
    	super.evaluate(context, vectorRowBatch);

      	int n = vectorRowBatch.size;

        // An empty batch returns before the output column or its format id is touched.
        if (n == 0) {
            return;
        }

        DoubleColumnVector inputColumnVector = (DoubleColumnVector) vectorRowBatch.columns[columnNo];
        DoubleColumnVector outputColumnVector = (DoubleColumnVector) vectorRowBatch.columns[outputColumnNo];
        
        // The scalar has no format of its own, so the second operand's format is passed as
        // invalid.
        if (outputColumnVector.getFormatId() == FormatId.INVALID_FORMAT_FID)
          outputColumnVector.setFormatID("Divide", inputColumnVector.getFormatId(), FormatId.INVALID_FORMAT_FID);

        int[] sel = vectorRowBatch.selected;
        boolean[] inputIsNull = inputColumnVector.isNull;
        boolean[] outputIsNull = outputColumnVector.isNull;

        double[] vector = inputColumnVector.vector;
        double[] outputVector = outputColumnVector.vector;

        // These copies are defaults that the zero-divisor branch overrides.
        outputColumnVector.noNulls = inputColumnVector.noNulls;
        outputColumnVector.isRepeating = inputColumnVector.isRepeating;

        /* A zero scalar yields null instead of an infinity or NaN; otherwise nulls are
         * copied from the input.
         */
         if (value == 0) {
          
           // Denominator is zero, convert the batch to nulls.
           outputColumnVector.noNulls = false;
           outputColumnVector.isRepeating = true;
           outputColumnVector.isNull[0] = true;
           
         } else if (inputColumnVector.isRepeating) {
            // Only slot 0 is computed and its null flag copied, since a repeating input stands for
            // every row.
            outputVector[0] = vector[0] / value;
            outputIsNull[0] = inputIsNull[0];
        } else if (inputColumnVector.noNulls) {
            // With no input nulls, the output null flags are not written, because noNulls was
            // copied as true; for example, 9.0 and 3.0 divided by 3 give 3.0 and 1.0.
            if (vectorRowBatch.selectedInUse) {
                for(int j = 0; j != n; j++) {
                 int i = sel[j];
                 outputVector[i] = vector[i] / value;
                }
            } else {
                for(int i = 0; i != n; i++) {
                 outputVector[i] = vector[i] / value;
                }
            }
        } else {
            if (vectorRowBatch.selectedInUse) {
                for(int j = 0; j != n; j++) {
                    int i = sel[j];
                    outputVector[i] = vector[i] / value;
                    outputIsNull[i] = inputIsNull[i];
                }
            } else {
                // Every row from 0 to n-1 is divided, null rows included, and then the first n
                // null flags are bulk-copied, so null rows stay null whatever value they hold.
                for(int i = 0; i != n; i++) {
                    outputVector[i] = vector[i] / value;
                }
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
      trace.attribute("value", String.valueOf(value));
      trace.attribute("outputColumnNo", outputColumnNo);
      trace.attribute("dataType", dataType.toString());
    }

    /**
     * Reads back the attributes that dumpExtraInfo writes, parsing value as a long; a missing or
     * malformed attribute makes it throw.
     */
    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {
      columnNo= Integer.valueOf(inputNode.attributeValue("columnNo"));
      value= Long.valueOf(inputNode.attributeValue("value"));
      outputColumnNo= Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
      dataType = DataTypeFactory.getType(inputNode.attribute("dataType").getValue());

	  super.capture(env, inputNode);
    }
    
}
