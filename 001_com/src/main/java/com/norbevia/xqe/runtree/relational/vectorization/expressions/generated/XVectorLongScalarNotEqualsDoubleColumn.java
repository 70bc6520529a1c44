/*
 * Writes 1 or 0 into a long output column for each active row of a batch, 1 when a fixed long
 * scalar differs from the double input row. The scalar and both column indexes come either from
 * the constructor or from capture, which reads them from a plan element. evaluate then looks up
 * both columns by those indexes. The output takes the input's repeating and no-null flags, so a
 * repeating input is compared once at entry 0, and a null input row gives a null output row.
 * getColumnNo reports the output column, and dumpExtraInfo writes the three settings to a trace.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorLongScalarNotEqualsDoubleColumn extends XVectorExpression
{

	private static final long serialVersionUID = 1L;
	private int columnNo;
	private long value;
	private int outputColumnNo;
	
	public XVectorLongScalarNotEqualsDoubleColumn()
	{
		super();
	}
	
	/**
	 * The scalar is taken with Number.longValue, so a fractional argument is truncated toward
	 * zero: 2.9 becomes 2 and -2.9 becomes -2.
	 */
	public XVectorLongScalarNotEqualsDoubleColumn(Number inValue, int inColumnNo,
			int inOutputColumnNo)
	{
		this.columnNo = inColumnNo;
		this.value = inValue.longValue();
		this.outputColumnNo = inOutputColumnNo;
	}

		/**
	   * Compares the scalar with each row of the input column and writes
	   * 1 when they differ, 0 otherwise.
	   */
	  @Override
	  public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException
	  {
		super.evaluate(context, batch);

	    int n = batch.size;
	    
	    if (n == 0) {
	      // Nothing to do
	      return;
	    }

	    // Input #1 is scalar.
	    // Input #2 is type column.

	    int[] sel = batch.selected;
	    // Both casts expect a double vector at columnNo and a long vector at outputColumnNo; any
	    // other vector type throws ClassCastException here.
	    DoubleColumnVector inputColumnVector = (DoubleColumnVector) batch.columns[columnNo];
	    LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[outputColumnNo];

	    boolean[] inputIsNull = inputColumnVector.isNull;
	    boolean[] outputIsNull = outputColumnVector.isNull;

	    double[] vector = inputColumnVector.vector;
	    long[] outputVector = outputColumnVector.vector;

	    // Copying these flags first means a repeating input leaves only entry 0 of the output
	    // meaningful, and an input without nulls tells readers to skip the output null array.
	    outputColumnVector.isRepeating = inputColumnVector.isRepeating;
	    outputColumnVector.noNulls = inputColumnVector.noNulls;

	    if (inputColumnVector.noNulls) {
	      if (inputColumnVector.isRepeating) {

	    		// The long is widened to double for the test, so precision is lost past 2^53:
	    		// 9007199254740993 widens to 9007199254740992.0, compares equal to that row and
	    		// gives 0. A NaN row is never equal, so it gives 1.
	    		if (value != vector[0])
	    		{
	          outputVector[0] = 1;
	    		}
	    		else
	    		{
	          outputVector[0] = 0;
	    		}
	      } else if (batch.selectedInUse) {
	        // With a selection, only the row indexes in sel[0..n-1] are written; the other output
	        // rows keep whatever they held before.
	        for(int j = 0; j < n; j++) {
	          int i = sel[j];
	          
	    			if (value != vector[i])
	    			{
	            outputVector[i] = 1;
	    			}
	    			else
	    			{
	            outputVector[i] = 0;
	    			}
	        }
	      } else {
	        for(int i = 0; i < n; i++) {
	    			if (value != vector[i])
	    			{
	            outputVector[i] = 1;
	    			}
	    			else
	    			{
	            outputVector[i] = 0;
	    			}
	        }
	      }
	    } else {
	      if (inputColumnVector.isRepeating) {
	    	  
	        // A null repeating entry makes the whole output null through entry 0 alone.
	        if (!inputIsNull[0]) {
	    			if (value != vector[0])
	    			{
	            outputVector[0] = 1;
	    			}
	    			else
	    			{
	            outputVector[0] = 0;
	    			}
	          outputIsNull[0] = false;
	        } else {
	          outputIsNull[0] = true;
	        }
	      } else if (batch.selectedInUse) {
	        for(int j = 0; j < n; j++) {

	          int i = sel[j];
	          
	          if (!inputIsNull[i]) {
	      			if (value != vector[i])
	      			{
	              outputVector[i] = 1;
	      			}
	      			else
	      			{
	              outputVector[i] = 0;
	      			}
	            outputIsNull[i] = false;
	          } else {
	            outputIsNull[i] = true;
	          }
	        }
	      } else {
	        // The null flags of all n rows are copied in one call, so the loop below only computes
	        // the rows that are not null.
	        System.arraycopy(inputIsNull, 0, outputIsNull, 0, n);
	        for(int i = 0; i < n; i++) {

	          if (!inputIsNull[i]) {
	      			if (value != vector[i])
	      			{
	              outputVector[i] = 1;
	      			}
	      			else
	      			{
	              outputVector[i] = 0;
	      			}
	          }
	        }
	      }
	    }
	  }
	
	@Override
	public int getColumnNo()
	{
		return this.outputColumnNo;
	}

	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
	{
		trace.attribute("columnNo", this.columnNo);
		trace.attribute("value", String.valueOf(this.value));
		trace.attribute("outputColumnNo", this.outputColumnNo);
	}

	@Override
	public void capture(PlanningEnvironment env, Element inputNode)
	{
    super.capture(env, inputNode);
    String dataType = inputNode.attributeValue("dataType");
    if (dataType != null)
    {
        this.dataType = DataTypeFactory.getType(dataType);
    }
    this.columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
    // Integer.valueOf and Long.valueOf throw NumberFormatException when these attributes are
    // missing or not numbers, while dataType is optional and only set when present.
    this.value = Long.valueOf(inputNode.attributeValue("value"));
    this.outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
	}

}
