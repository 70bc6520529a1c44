/*
 * Provides the shared batch loop for vectorized functions that turn a long column into a string
 * column. evaluate takes rows from a row batch, carries the null and repeating flags across, and
 * passes each non-null row index to the subclass's getResult, which writes that row's string
 * value. Input and output column numbers are set at construction and can be changed through the
 * setters before evaluation. getColumnNo reports the output column so the result can be located in
 * the batch.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.StringColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

public abstract class XVectorFunctionLongToString extends XVectorExpression
{
    private static final long serialVersionUID = 1L;

    /**
     * Index into batch.columns of the LongColumnVector that evaluate reads; it is traced under the
     * name columnNo.
     */
    private int inputColumnNo;
    private int outputColumnNo;

    public XVectorFunctionLongToString(int inColumnNo, int outColumnNo) 
    {
        inputColumnNo = inColumnNo;
        outputColumnNo = outColumnNo;
    }
    
    /**
     * Each subclass computes the value for input row rowNo and stores it at the same row of the
     * output vector. evaluate calls it only for rows whose input is not null, and only for entry 0
     * when the input repeats.
     */
    protected abstract void getResult(
            StringColumnVector outputColumnVector, 
            LongColumnVector  inputColumnVector, 
            int               rowNo
    );

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch)
    {
        super.evaluate(context, batch);

        int n = batch.size;

        // An empty batch returns before any output state is touched, so the output's flags and
        // format stay as they were.
        if (n == 0) 
        {
          return;
        }

        // Input columns
        LongColumnVector inputColumnVector = (LongColumnVector) batch.columns[inputColumnNo];

        // Output columns
        StringColumnVector outputColumnVector = (StringColumnVector) batch.columns[outputColumnNo];
        // The output takes the input's format only when it has none yet, so a format already set
        // on the output is kept.
        if (outputColumnVector.getFormatId()  == FormatId.INVALID_FORMAT_FID)
        {
          outputColumnVector.setFormatID(inputColumnVector.getFormatId());
        }

        // arg1/ouput null flags
        boolean[] isNull1 = inputColumnVector .isNull;
        boolean[] isNull3 = outputColumnVector.isNull;
        int[] sel = batch.selected;

        // A repeating input means every row equals entry 0, so the output is marked the same way
        // and only entry 0 is computed below.
        outputColumnVector.isRepeating = inputColumnVector.isRepeating;
        
        if (inputColumnVector.noNulls) 
        {
          // The output isNull entries are not written in this branch; only the noNulls flag
          // records that there are no nulls.
          outputColumnVector.noNulls = true;

          if (inputColumnVector.isRepeating) 
          {
            getResult(outputColumnVector, inputColumnVector, 0);
          } 
          else if (batch.selectedInUse) 
          {
            // Only the first n entries of sel are row indexes. For example, n = 3 with sel = {2,
            // 5, 9} calls getResult for rows 2, 5 and 9 and leaves every other row untouched.
            for (int j = 0; j != n; j++) 
            {
              int i = sel[j];

              getResult(outputColumnVector, inputColumnVector, i);
            }
          }
          else 
          {
            for (int i = 0; i != n; i++) 
            {
                getResult(outputColumnVector, inputColumnVector, i);
            }
          }
        } 
        else 
        {

          // Handle nulls
          outputColumnVector.noNulls = false;
            
          if (inputColumnVector.isRepeating) 
          {
            // Entry 0 stands for all rows, so only its null flag is copied, and getResult is
            // skipped when that entry is null.
            isNull3[0] = isNull1[0];

            if (!isNull1[0]) 
            {
              getResult(outputColumnVector, inputColumnVector, 0);
            }
          } 
          else if (batch.selectedInUse) 
          {
            for (int j = 0; j != n; j++) 
            {
              int i = sel[j];
              isNull3[i] = isNull1[i];

              if (!isNull1[i]) 
              {
                getResult(outputColumnVector, inputColumnVector, i);
              }
            }
          }
          else 
          {
            // With no selection the rows are exactly 0..n-1, so one array copy sets every needed
            // output null flag before the value loop.
            System.arraycopy(isNull1, 0, isNull3, 0, n); // Copy non-null state
            
            for (int i = 0; i != n; i++) 
            { 
              if (!isNull1[i]) 
              {
                getResult(outputColumnVector, inputColumnVector, i);
              }
            }
          }
          
        }
    }        

    @Override
    public int getColumnNo()
    {
        return outputColumnNo;
    }

    public void setOutputColumn(int outputColumn)
    {
        this.outputColumnNo = outputColumn;
    }

    public int getInputColumn()
    {
        return inputColumnNo;
    }

    public void setInputColumn(int inputColumn)
    {
        this.inputColumnNo = inputColumn;
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
    {
        trace.attribute("columnNo", String.valueOf(inputColumnNo)); //$NON-NLS-1$
        trace.attribute("outputColumnNo", String.valueOf(outputColumnNo)); //$NON-NLS-1$
        // dataType is the inherited field; it must be set before tracing, or toString fails.
        trace.attribute("dataType", dataType.toString());
        super.dumpExtraInfo(trace, includeRuntimeSpecifics);
    }

}
