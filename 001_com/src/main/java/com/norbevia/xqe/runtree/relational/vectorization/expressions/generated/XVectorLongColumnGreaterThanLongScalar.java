/*
 * Marks each row of a long column with 1 where its value is strictly greater than a fixed long and
 * 0 otherwise, and carries the input's nulls into the output. evaluate copies the input's repeat
 * and no-null flags, then takes one of three paths. A repeating input needs a single comparison at
 * index 0, an input with no nulls uses plain loops, and any other input uses loops that also set
 * null flags row by row. capture reads back the attribute names that dumpExtraInfo writes.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

/**
 * Holds the input column index, the comparison constant and the output column index. The no-arg
 * constructor leaves all three at 0 until capture fills them.
 */
public class XVectorLongColumnGreaterThanLongScalar extends XVectorExpression {

	private static final long serialVersionUID = 1L;

	private int columnNo;
    private long value;
    private int outputColumnNo;

    public XVectorLongColumnGreaterThanLongScalar() { }
    
    /**
     * longValue() drops any fraction, so an inValue of 2.9 becomes 2 and each row is tested with
     * vector[i] > 2. A null inValue throws NullPointerException.
     */
    public XVectorLongColumnGreaterThanLongScalar(int inColumnNo, Number inValue, int inOutputColumnNo) {
        super();
        this.columnNo = inColumnNo;
        this.value = inValue.longValue();
        this.outputColumnNo = inOutputColumnNo;
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException {

        super.evaluate(context, batch);

        int n = batch.size;
        if (n == 0) {
            return;
        }

        int[] selected = batch.selected;
        LongColumnVector inputColumnVector = (LongColumnVector) batch.columns[columnNo];
        LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[outputColumnNo];
        boolean[] inputIsNull = inputColumnVector.isNull;
        boolean[] outputIsNull = outputColumnVector.isNull;
        long[] vector = inputColumnVector.vector;
        long[] outputVector = outputColumnVector.vector;

        // When the input repeats, only index 0 of the output vector is written, with its null flag
        // copied from the input.
        outputColumnVector.isRepeating = inputColumnVector.isRepeating;
        // Because noNulls is copied, the two no-null paths below never touch outputIsNull.
        outputColumnVector.noNulls = inputColumnVector.noNulls;

        if (inputColumnVector.isRepeating) {
           // For a repeating null, vector[0] is still compared and outputVector[0] is still
           // written, and the copied flag marks it null.
           outputIsNull[0] = inputIsNull[0];
           if (vector[0] > value) {
                outputVector[0] = 1;
            } else {
                outputVector[0] = 0;
            }

        } else if (inputColumnVector.noNulls) {
            if (batch.selectedInUse) {
                 //#DEF vcloop val; scalar; selected

                for (int j = 0; j < n; j++) {
                    // Example with value = 10: selected = {1, 4}, vector[1] = 12 and vector[4] =
                    // 10 give outputVector[1] = 1 and outputVector[4] = 0, since equal values fail
                    // the strict test.
                    int i = selected[j];
                    if (vector[i] > value) {
                        outputVector[i] = 1;
                    } else {
                        outputVector[i] = 0;
                    }
                }
            } else {
                 //#DEF vcloop val; scalar; all

                for (int i = 0; i < n; i++) {
                   if (vector[i] > value) {
                        outputVector[i] = 1;
                    } else {
                        outputVector[i] = 0;
                    }
                }
            }

       } else {  // there are NULLs in the inputColumnVector

            if (batch.selectedInUse) {
                 //#DEF vcloop_with_nulls val; scalar; selected
                for (int j = 0; j < n; j++) {
                    int i = selected[j];
                    // Each listed row sets its own output null flag to false or true, while rows
                    // that are not listed keep their flags unchanged.
                    if (!inputIsNull[i]) {
                        outputIsNull[i] = false;
                        if (vector[i] > value) {
                            outputVector[i] = 1;
                        } else {
                            outputVector[i] = 0;
                        }
                    } else {
                        //set to null
                        outputIsNull[i] = true;
                    }
                }
            } else {
                 //#DEF vcloop_with_nulls val; scalar; all
                System.arraycopy(inputIsNull, 0, outputIsNull, 0, n);
                // The arraycopy above has already set the flags for rows 0 to n-1. This loop only
                // writes values and skips null rows, leaving their outputVector slots as they
                // were.
                for (int i = 0; i < n; i++) {
                    if (!inputIsNull[i]) {
                        if (vector[i] > value) {
                            outputVector[i] = 1;
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                }
            }
        }

    }

    @Override
    public int getColumnNo() {
        // Returns the output column index, not the input column.
        return this.outputColumnNo;
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        // The attribute names must match the ones capture reads.
        trace.attribute("columnNo", this.columnNo);
        trace.attribute("value", String.valueOf(this.value));
        trace.attribute("outputColumnNo", this.outputColumnNo);
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {
        super.capture(env, inputNode);
        // value is written with String.valueOf and read with Long.valueOf, which round-trips every
        // long exactly.
        this.columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
        this.value = Long.valueOf(inputNode.attributeValue("value"));
        this.outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
        // When present, the dataType attribute replaces this.dataType after super.capture has run,
        // so the attribute wins over any value set there.
        String dataType = inputNode.attributeValue("dataType");
        if (dataType != null) {
            this.dataType = DataTypeFactory.getType(dataType);
        }
    }
    
}
