package com.norbevia.xqe.runtree.relational.vectorization.expressions.character;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.StringColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.ArrayUtil;
import com.ibm.icu.text.Collator;

import org.dom4j.Element;

/**
 * Returns NULL if the column value equals the literal string value. If not,
 * returns the value.
 * 
 */
public class XVectorStringColumnNullIfStringScalar extends XVectorExpression {
    private static final long serialVersionUID = 1L;
    private int columnNo;
    private int outputColumnNo;
    private String value;

    public XVectorStringColumnNullIfStringScalar(int inColumnNo, String inValue,
            int inOutputColumnNo) {
        columnNo = inColumnNo;
        value = inValue;
        outputColumnNo = inOutputColumnNo;
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch)
            throws XQERuntimeException {
        super.evaluate(context, batch);
        // An empty batch returns before the collator is fetched and before noNulls is recomputed,
        // so the output vector keeps its previous flags.
        int n = batch.size;
        if (n == 0) {
            return;
        }
        // Equality is tested with the context's local collator rather than String.equals, so two
        // strings the collator ranks equal also yield NULL even when their characters differ.
        Collator collator = context.getLocalCollator();

        StringColumnVector inputColumnVector = (StringColumnVector) batch.columns[columnNo];
        StringColumnVector outputColumnVector = (StringColumnVector) batch.columns[outputColumnNo];
        int[] selected = batch.selected;
        boolean[] outputIsNull = outputColumnVector.isNull;
        String[] vector1 = inputColumnVector.vector;
        String[] vector2 = outputColumnVector.vector;
        // For a repeating input only slot 0 is examined and written; the output's isRepeating
        // flag follows the input's.
        outputColumnVector.isRepeating = inputColumnVector.isRepeating;
        if (inputColumnVector.isRepeating) {
            // A row whose input is null gets a null output and is neither compared nor copied.
            if (inputColumnVector.noNulls || !inputColumnVector.isNull[0]) {
                outputIsNull[0] = (collator.compare(vector1[0], value) == 0);
			/* Copy the input value to the output if the output remains valid */
                vector2[0] = vector1[0];
            } else {
                outputIsNull[0] = true;
            }
        } else if (inputColumnVector.noNulls) {
            // With no nulls in the input, every visited row gets a fresh isNull value, so NULL
            // appears exactly where the collator reports equality.
            if (batch.selectedInUse) {
                for (int j = 0; j != n; j++) {
                    int i = selected[j];
                    outputIsNull[i] = (collator.compare(vector1[i], value) == 0);
                    /* Copy the input value to the output if the output remains valid */
                    vector2[i] = vector1[i];
                }
            } else {
                for (int i = 0; i != n; i++) {
                    outputIsNull[i] = (collator.compare(vector1[i], value) == 0);
                    /* Copy the input value to the output if the output remains valid */
                    vector2[i] = vector1[i];
                }
            }
        } else {
            // Handles the null case
            if (batch.selectedInUse) {
                // An input-null row gets a null output and is neither compared nor copied.
                for (int j = 0; j != n; j++) {
                    int i = selected[j];

				/* Only rows whose input is not null
                 * are compared and copied.
				 */
                    if (inputColumnVector.isNull[i]) {
                        outputIsNull[i] = true;
                    } else {
                        outputIsNull[i] = (collator.compare(vector1[i], value) == 0);
                        /* Copy the input value to the output if the output remains valid */
                        vector2[i] = vector1[i];
                    }
                }
            } else {
                // An input-null row has its output marked null; the input slot's string is still
                // copied.
                boolean[] inputIsNull = inputColumnVector.isNull;
                for (int i = 0; i != n; i++) {
                    if (inputIsNull[i]) {
                        outputIsNull[i] = true;
                        /* Copy the input value to the output if the output remains valid */
                        vector2[i] = vector1[i];
                    } else {
                        outputIsNull[i] = (collator.compare(vector1[i], value) == 0);
                        /* Copy the input value to the output if the output remains valid */
                        vector2[i] = vector1[i];
                    }
                }
            }
        }

		/* If outputIsNull, then there is a possibility we introduced a NULL.
		 * We need to look for that case. We need to do this whether non-null or null or repeating, etc.
		 */
        outputColumnVector.noNulls = !ArrayUtil.contains(outputIsNull, true);
    }

    @Override
    public int getColumnNo() {
        return outputColumnNo;
    }

    @Override
    public void dumpExtraInfo(XQETrace trace,
                              boolean includeRuntimeSpecifics) {
        trace.attribute("columnNo", columnNo);
        trace.attribute("value", String.valueOf(value));
        trace.attribute("outputColumnNo", outputColumnNo);
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {
        // Integer.valueOf throws NumberFormatException when the attribute is missing or not an
        // integer.
        columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
        value = inputNode.attributeValue("value");
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
        String dataType = inputNode.attributeValue("dataType");
        if (dataType != null) {
            setDataType(DataTypeFactory.getType(dataType));
        }

        super.capture(env, inputNode);
    }
}
