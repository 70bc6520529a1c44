package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.IntervalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.IntervalColumnVector.IntervalStruct;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

/**
 * Filter that keeps only rows whose interval equals the scalar, judged by compareTo returning
 * zero.
 */
public class XVectorFilterIntervalColumnEqualsIntervalScalar extends XVectorExpression 
{
	/*
	 * serial version
	 */
	private static final long serialVersionUID = 1L;
	private int columnNo;
	private IntervalStruct value;
	
	public XVectorFilterIntervalColumnEqualsIntervalScalar(int inColNum, IntervalStruct inValue)
	{
		this.columnNo = inColNum;
		// The scalar is held by reference, not copied.
		this.value = inValue;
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
		if (n == 0) 
		{
		  return;
		}
		
		int[] selected = batch.selected;
		IntervalColumnVector inputColVector = (IntervalColumnVector) batch.columns[columnNo];
		IntervalStruct[] vector = inputColVector.vector;
		boolean[] isNull = inputColVector.isNull;
		// handle case where the input has no nulls
		if (inputColVector.noNulls) 
		{
		  // A repeating column holds one value for every row, so one comparison decides the whole
		  // batch.
		  if (inputColVector.isRepeating) {
		    //All must be selected otherwise size would be zero
		    //Selection property will not change
			if (!(vector[0].compareTo(value) == 0)) 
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
		      if (vector[i].compareTo(value) == 0) 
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
				// Equality follows compareTo, so intervals that compare as zero are kept even if
				// they are distinct objects.
				if (vector[i].compareTo(value) == 0) 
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
				if (!(vector[0].compareTo(value) == 0)) 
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
		      // The null check comes first so compareTo is never called on a null row's slot.
		      if (!isNull[i]  && vector[i].compareTo(value) == 0) 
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
				if (!isNull[i] && vector[i].compareTo(value) == 0) 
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

	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) 
	{
		trace.attribute("columnNo", columnNo);
		trace.attribute("value", String.valueOf(value));
	}
	
	@Override
	public void capture(PlanningEnvironment env, Element inputNode) 
	{
		super.capture(env, inputNode);
		// Only the column number is read here; value and data type keep what they held before.
		this.columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
	}
}
