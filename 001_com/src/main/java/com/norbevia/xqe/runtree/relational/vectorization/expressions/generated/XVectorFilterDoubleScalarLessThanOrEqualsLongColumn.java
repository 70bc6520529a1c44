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
 * Filter that keeps only rows where the double scalar is less than or equal to a long column
 * value.
 */
public class XVectorFilterDoubleScalarLessThanOrEqualsLongColumn extends XVectorExpression 
{
	/*
	 * serial version
	 */
	private static final long serialVersionUID = 1L;
	private int columnNo;
	private double value;
	private int outputColumnNo;
	
	public XVectorFilterDoubleScalarLessThanOrEqualsLongColumn()
	{
	}
	public XVectorFilterDoubleScalarLessThanOrEqualsLongColumn(Number inValue, int inColumnNo, int inOutputColumnNo)
	{
		this.columnNo = inColumnNo;
		// Each long is widened to double in the comparison, so longs beyond 2^53 can compare equal
		// to a nearby scalar.
		this.value = inValue.doubleValue();
		this.outputColumnNo = inOutputColumnNo;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression#evaluate(com.norbevia.xqe.runtree.XDataContext, com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch)
	 * It relies on the property that the result of the expression evaluates to a boolean(True or False)
	 * So if the comparison is true the value remains otherwise it is removed.
	 */
	public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException 
	{
		super.evaluate(context, batch);
		int n = batch.size;
		// An empty batch has nothing to filter, so the batch is returned unchanged.
		if (n == 0) 
		{
		  return;
		}
		
		LongColumnVector inputColVector = (LongColumnVector) batch.columns[columnNo];
		int[] selected = batch.selected;
		boolean[] isNull = inputColVector.isNull;
		long[] vector = inputColVector.vector;
		// handle case where the input has no nulls
		if (inputColVector.noNulls) 
		{
		  // A repeating column holds one value for every row, so one comparison decides the whole
		  // batch.
		  if (inputColVector.isRepeating) {
		    //All must be selected otherwise size would be zero
		    //Selection property will not change
			if (!(value <= vector[0])) 
		    {
			  //Entire batch is filtered out
		      batch.size = 0;
		    }
		  } else if (batch.selectedInUse) {
		    int newSize = 0;
		    for(int j=0; j != n; j++) 
		    {
		      // Writing back into selected is safe because newSize never passes j, so no unread
		      // index is overwritten.
		      int i = selected[j];
		      if (value <= vector[i]) 
		      {
		        //Add (i.e. select) the ones that pass
		    	selected[newSize++] = i;
		      }
		    }
		    // When every row passes, size and selection are left untouched.
		    if (newSize < n)
		    {
		      batch.size = newSize;
		      batch.selectedInUse = true;
		    }
		  } else {
			  int newSize = 0;
			  for(int i = 0; i != n; i++) 
			  {
				// For example, with scalar 2.5 and values 2, 3, 4, rows 1 and 2 are kept and size
				// becomes 2.
				if (value <= vector[i]) 
			    {
			      //Add (i.e. select) the ones that pass
			      selected[newSize++] = i;
			    }
			  }
			  if (newSize < n)
			  {
			    batch.size = newSize;
			    batch.selectedInUse = true;
			  }
			}
		} 
		else //There are nulls in the input column
		{
		  
		  if (inputColVector.isRepeating) {
		    //All must be selected otherwise size would be zero
		    //Selection property will not change
			if (!isNull[0]) 
			{
				if (!(value <= vector[0])) 
			    {
				  //Entire batch is filtered out
			      batch.size = 0;
			    }
			}
			else 
			{
			  // A repeating null makes the comparison unknown for every row, so the entire batch
			  // is filtered out.
			  batch.size = 0;
			}
		  } else if (batch.selectedInUse) {
		    int newSize = 0;
		    for(int j=0; j != n; j++) 
		    {
		      int i = selected[j];
		      // Null rows are never kept, whatever the stored vector slot holds.
		      if (!isNull[i]  && value <= vector[i]) 
		      {
		        //Add (i.e. select) the ones that pass
		    	selected[newSize++] = i;
		      }
		    }
		    if (newSize < n)
		    {
		      batch.size = newSize;
		      batch.selectedInUse = true;
		    }
		  } else {
			  int newSize = 0;
			  for(int i = 0; i != n; i++) 
			  {
				if (!isNull[i] && value <= vector[i]) 
			    {
			      //Add (i.e. select) the ones that pass
			      selected[newSize++] = i;
			    }
			  }
			  if (newSize < n)
			  {
			    batch.size = newSize;
			    batch.selectedInUse = true;
			  }
			}
		}
	}
	
	public int getColumnNo()
	{
		// Returns the output column number even though evaluation only changes the selection.
		return this.outputColumnNo;
	}
	
	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) 
	{
		trace.attribute("value", String.valueOf(value));
		trace.attribute("columnNo", columnNo);
		trace.attribute("outputColumnNo", this.outputColumnNo);
	}
	
	@Override
	public void capture(PlanningEnvironment env, Element inputNode) 
	{
		super.capture(env, inputNode);
		// A missing or non-numeric attribute makes the parse throw, so capture fails before any
		// field is half set.
		this.value= Double.valueOf(inputNode.attributeValue("value"));
		this.columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
		this.outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
		String dataType = inputNode.attributeValue("dataType");
		if (dataType != null)
		{
			this.dataType = DataTypeFactory.getType(dataType);
		}
	}
}
