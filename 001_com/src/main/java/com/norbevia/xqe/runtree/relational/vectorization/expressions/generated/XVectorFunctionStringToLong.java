/*
 * Applies a per-row string-to-long conversion over a row batch and leaves the work for each
 * element to subclasses through getResult. evaluate reads the string column at inputColumnNo and
 * writes the long column at outputColumnNo of the same batch. It copies the input's repeating flag
 * and null layout to the output, and it calls getResult only for rows that are non-null and, when
 * a selection is in use, selected. The setters can remap both column numbers after construction,
 * and getColumnNo reports where the results land.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.StringColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Common base class for vector functions that turn a string column into a long column.
 * Subclasses compute each element in getResult.
 */
public abstract class XVectorFunctionStringToLong extends XVectorExpression
{
    private static final long serialVersionUID = 1L;
    private int inputColumnNo;
    private int outputColumnNo;
    
    public XVectorFunctionStringToLong(int inColumnNo, int outColumnNo)
    {
        this.inputColumnNo = inColumnNo;
        this.outputColumnNo = outColumnNo;        
    }
    
    /**
     * Must write the result for row elementNo into outputColVec. evaluate calls it only for
     * indices whose input is not null, and only for index 0 when the input repeats.
     */
    protected abstract void getResult(LongColumnVector outputColVec, StringColumnVector inputColVec,
                                      int elementNo);

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch)
    {
        super.evaluate(context, batch);
        int n = batch.size;
        // An empty batch returns before the columns are cast or the output format is touched.
        if (n == 0) 
        {
          return;
        }

        StringColumnVector inColVec = (StringColumnVector)batch.columns[inputColumnNo];
        LongColumnVector outColVec = (LongColumnVector)batch.columns[outputColumnNo];
        
        // The output takes over the input's format when it has none of its own yet.
        if (outColVec.getFormatId() == FormatId.INVALID_FORMAT_FID)
        {
            outColVec.setFormatID(inColVec.getFormatId());
        }
        boolean[] inIsNull = inColVec.isNull;
        boolean[] outIsNull = outColVec.isNull;
        int[] sel = batch.selected;
        // A repeating input makes the output repeating too, so getResult fills only entry 0 and
        // readers take that entry for every row.
        outColVec.isRepeating = inColVec.isRepeating;

        if (inColVec.noNulls) 
        {
          outColVec.noNulls = true;
          if (inColVec.isRepeating) 
          {
            getResult(outColVec, inColVec, 0);
          } else if (batch.selectedInUse) 
          {
            // With a selection, the first n entries of selected name the live rows. For selected =
            // {2, 5} and n = 2, getResult runs for rows 2 and 5, and every other output row keeps
            // what it held.
            for(int j = 0; j != n; j++) 
            {
              int i = sel[j];
              getResult(outColVec, inColVec, i);
            }
          } else {
            for(int i = 0; i != n; i++) 
            {
              getResult(outColVec, inColVec, i);
            }
          }
        } else {
              
          // NOTE: We need to always process nulls because we cannot count on
          // their "values" (i.e. the soft nulls).
          
          outColVec.noNulls = false;
          if (inColVec.isRepeating) 
          {
            // The null flag is copied before the value is computed, so a null repeating input
            // leaves entry 0 of the output marked null and unwritten.
            outIsNull[0] = inIsNull[0];
            if (!inIsNull[0]) 
            {
              getResult(outColVec, inColVec, 0);
            }
          } else if (batch.selectedInUse) 
          {
            for(int j = 0; j != n; j++) 
            {
              int i = sel[j];
              outIsNull[i] = inIsNull[i];
              if (!inIsNull[i]) 
              {
                getResult(outColVec, inColVec, i);
              }
            }
          } else {
            // Without a selection the live rows are 0 to n-1, so one bulk copy of the first n null
            // flags replaces a per-row assignment.
            System.arraycopy(inIsNull, 0, outIsNull, 0, n);
            for(int i = 0; i != n; i++) 
            {
              if (!inIsNull[i]) 
              {
                getResult(outColVec, inColVec, i);
              }
            }
          }
        }
    }
    
    /**
     * Consumers read the result from this column, not from the input column.
     */
    public int getColumnNo()
    {
      return outputColumnNo; // n.b. input column # can vary
    }
    
    public void setOutputColumn(int outputColumn) 
    {
      this.outputColumnNo = outputColumn;
    }
    
    public int getInputColumn()
    {
        return this.inputColumnNo;
    }
    
    public void setInputColumn(int inputColumn) 
    {
        this.inputColumnNo = inputColumn;
    }
    
    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
    {
        // The input column is recorded under the name columnNo, and the output column under
        // outputColumnNo.
        trace.attribute("columnNo", String.valueOf(inputColumnNo));
        trace.attribute("outputColumnNo", String.valueOf(outputColumnNo));
        trace.attribute("dataType", dataType.toString());
        super.dumpExtraInfo(trace, includeRuntimeSpecifics);
    }
}
