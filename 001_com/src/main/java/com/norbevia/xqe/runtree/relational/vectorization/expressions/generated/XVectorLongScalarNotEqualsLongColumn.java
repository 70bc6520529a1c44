/*
 * Writes 1 or 0 into a long output column for each active row of a batch, 1 when a fixed long
 * scalar differs from the long input row and 0 when they are equal. The scalar and both column
 * indexes come from the constructor, or from capture reading a plan element. evaluate looks up
 * both columns by those indexes. The output inherits the input's repeating and no-null flags, so a
 * repeating input is tested once at entry 0 and null rows stay null. getColumnNo names the output
 * column as the result, and dumpExtraInfo traces the settings.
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

public class XVectorLongScalarNotEqualsLongColumn extends XVectorExpression
{

	private static final long serialVersionUID = 1L;
	private int columnNo;
	private long value;
	private int outputColumnNo;
	
	public XVectorLongScalarNotEqualsLongColumn()
	{
		super();
	}
	
	/**
	 * Number.longValue truncates a fractional argument, so 5.7 is stored as 5 and the test
	 * compares against 5.
	 */
	public XVectorLongScalarNotEqualsLongColumn(Number inValue, int inColumnNo,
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
	    // Input and output are both cast to long vectors, so a column of another type at either
	    // index throws ClassCastException.
	    LongColumnVector inputColumnVector = (LongColumnVector) batch.columns[columnNo];
	    LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[outputColumnNo];

	    boolean[] inputIsNull = inputColumnVector.isNull;
	    boolean[] outputIsNull = outputColumnVector.isNull;

	    long[] vector = inputColumnVector.vector;
	    long[] outputVector = outputColumnVector.vector;

	    // The output reuses the input's repeating and no-null state, so the branches below only
	    // ever fill entry 0 or the active rows.
	    outputColumnVector.isRepeating = inputColumnVector.isRepeating;
	    outputColumnVector.noNulls = inputColumnVector.noNulls;

	    if (inputColumnVector.noNulls) {
	      if (inputColumnVector.isRepeating) {

	    		// Both sides are long, so the test is exact at any size: 9007199254740993 against
	    		// 9007199254740992 gives 1.
	    		if (value != vector[0])
	    		{
	          outputVector[0] = 1;
	    		}
	    		else
	    		{
	          outputVector[0] = 0;
	    		}
	      } else if (batch.selectedInUse) {
	        // Only the indexes listed in sel are written; a batch with size 3 and sel {0, 4, 9}
	        // touches rows 0, 4 and 9 alone.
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
	    	  
	        // When the single repeating entry is null, only its flag is set and its value is left
	        // as it was.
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
	        // One bulk copy sets the null flags of rows 0 to n-1, so the loop only needs to
	        // compute the rows that are not null.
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
    // A missing or non-numeric attribute makes valueOf throw NumberFormatException; dataType, by
    // contrast, is read only when the element carries it.
    this.value = Long.valueOf(inputNode.attributeValue("value"));
    this.outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
	}

}
