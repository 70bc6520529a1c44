/*
 * Rounds a decimal column of a row batch into another decimal column, one row at a time, through
 * DecimalUtil.round. Each call receives the row index, the input value and the output vector; no
 * scale or rounding mode is passed from here. evaluate copies the noNulls and isRepeating flags,
 * then picks the repeating, dense or selected loop. capture and dumpExtraInfo read and write the
 * two column numbers as XML attributes with matching names.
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

public class XVectorFunctionRoundDecimal extends XVectorExpression
{
    private static final long serialVersionUID = 1L;

    /**
     * Index into batch.columns of the input decimal column, traced and captured as columnNo.
     */
    private int columnNo;

    private int outputColumnNo;

    public XVectorFunctionRoundDecimal(int inColumnNo, int inOutputColumnNo) 
    {
      this.columnNo = inColumnNo;
      this.outputColumnNo = inOutputColumnNo;
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch)
    {
        super.evaluate(context, batch);

        // n counts the active rows; with a selection they are the first n entries of
        // batch.selected.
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

        // Setting both output flags up front lets each branch below write only values and, where
        // needed, null flags.
        outDecimalColVector.noNulls = inputDecimalColVector.noNulls;
        BigDecimal[] vector = inputDecimalColVector.vector;

        outDecimalColVector.isRepeating = inputDecimalColVector.isRepeating;          
        // A repeating input is handled before the noNulls test, so entry 0 is rounded whether or
        // not it is null, and its null flag is then copied.
        if (inputDecimalColVector.isRepeating) 
        {
                DecimalUtil.round(0, vector[0], outDecimalColVector);

                // Even if there are no nulls, we always copy over entry 0. Simplifies code.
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
                    // For example, n = 2 with sel = {1, 6} rounds only rows 1 and 6 into the
                    // output vector.
                    DecimalUtil.round(i, vector[i], outDecimalColVector);
                }
            } 
            else 
            {
                for (int i = 0; i != n; i++) 
                {
                   DecimalUtil.round(i, vector[i], outDecimalColVector);
                }
            }
        } 
        else 
        {
            // Every active row, including null ones, is passed to round here; the null flag copied
            // afterwards keeps the null rows marked as null.
            if (batch.selectedInUse) 
            {
                for (int j = 0; j != n; j++) 
                {
                    int i = sel[j];
                    DecimalUtil.round(i, vector[i], outDecimalColVector);
                    outputIsNull[i] = inputIsNull[i];
                }
            } 
            else 
            {
                for (int i = 0; i != n; i++) 
                {
                    DecimalUtil.round(i, vector[i], outDecimalColVector);
                }
                // With rows dense from 0 to n-1, one array copy after the loop replaces per-row
                // flag writes.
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
        trace.attribute("columnNo",  columnNo); //$NON-NLS-1$
        trace.attribute("outputColumnNo", outputColumnNo); //$NON-NLS-1$
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode)
    {
        // Integer.valueOf throws NumberFormatException if either attribute is missing or is not an
        // integer.
        columnNo  = Integer.valueOf(inputNode.attributeValue("columnNo")); //$NON-NLS-1$
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo")); //$NON-NLS-1$
        
        super.capture(env, inputNode);
    }

}
