/*
 * Negates a decimal column of a row batch into another decimal column, one row at a time, through
 * DecimalUtil.negate. Each call receives the row index, the input value and the output vector.
 * evaluate copies the noNulls and isRepeating flags from input to output, then picks the
 * repeating, dense or selected loop. capture restores both column numbers from plan XML
 * attributes, and dumpExtraInfo writes them out under the same names.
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

public class XVectorFunctionNegateDecimal extends XVectorExpression
{
    private static final long serialVersionUID = 1L;

    /**
     * Index into batch.columns of the input decimal column; it is read and traced under the
     * attribute name columnNo.
     */
    private int columnNo;

    private int outputColumnNo;

    public XVectorFunctionNegateDecimal(int inColumnNo, int inOutputColumnNo) 
    {
      this.columnNo = inColumnNo;
      this.outputColumnNo = inOutputColumnNo;
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch)
    {
        super.evaluate(context, batch);

        // batch.size is the count of active rows. It is not the highest row index when a selection
        // is in use.
        int n = batch.size;

        if (n == 0) 
        {
            return;
        }

        int[] sel = batch.selected;
        DecimalColumnVector inputDecimalColVector = (DecimalColumnVector) batch.columns[this.columnNo];
        DecimalColumnVector outDecimalColVector = (DecimalColumnVector) batch.columns[outputColumnNo];
        boolean[] inputIsNull = inputDecimalColVector.isNull;
        boolean[] outputIsNull = outDecimalColVector.isNull;

        // Both flags are copied before any value is written, so the output matches the input's
        // null and repeating state whichever branch runs.
        outDecimalColVector.noNulls = inputDecimalColVector.noNulls;
        BigDecimal[] vector = inputDecimalColVector.vector;

        outDecimalColVector.isRepeating = inputDecimalColVector.isRepeating;          

        // The repeating test comes before the noNulls test, so entry 0 is passed to negate even
        // when it is null; its null flag is copied afterwards.
        if (inputDecimalColVector.isRepeating) 
        {
                DecimalUtil.negate(0, vector[0], outDecimalColVector);

                outputIsNull[0] = inputIsNull[0];
        } 
        else if (inputDecimalColVector.noNulls) 
        {
            if (batch.selectedInUse) 
            {
                // CONSIDER: For large n, fill n or all of isNull array and use the tighter ELSE loop.

                for (int j = 0; j != n; j++) 
                {
                    int i = sel[j];

                    // Rows outside sel are not written, so their output slots keep whatever they
                    // held before.
                    DecimalUtil.negate(i, vector[i], outDecimalColVector);
                }
            } 
            else 
            {
                for (int i = 0; i != n; i++) 
                {
                    DecimalUtil.negate(i, vector[i], outDecimalColVector);
                }
            }
        } 
        else 
        {
            if (batch.selectedInUse) 
            {
                for (int j = 0; j != n; j++) 
                {
                    int i = sel[j];

                    // In this branch every active row, null or not, is passed to negate; copying
                    // the row's null flag afterwards keeps a null input row null in the output.
                    DecimalUtil.negate(i, vector[i], outDecimalColVector);

                    outputIsNull[i] = inputIsNull[i];
                }
            } 
            else 
            {
                for (int i = 0; i != n; i++) 
                {
                    DecimalUtil.negate(i, vector[i], outDecimalColVector);
                }

                // Because the rows are dense from 0 to n-1, one array copy after the loop replaces
                // per-row flag writes.
                System.arraycopy(inputIsNull, 0, outputIsNull, 0, n);
            }
        }          
    }

    @Override
    public int getColumnNo()
    {
        return (this.outputColumnNo);
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
    {
        trace.attribute("columnNo",  columnNo);
        trace.attribute("outputColumnNo", outputColumnNo);
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode)
    {
        // Integer.valueOf throws NumberFormatException when an attribute is absent or not an
        // integer, so both attributes must be present on the node.
        columnNo  = Integer.valueOf(inputNode.attributeValue("columnNo")); 
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo")); 
        
        super.capture(env, inputNode);
    }

}
