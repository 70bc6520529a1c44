/*
 * Compares two decimal columns of a row batch row by row. It writes 1 into a long output column
 * where the left value is strictly greater than the right, and 0 otherwise.
 * NullUtil.propagateNulls first sets the output null flags from both inputs. One of four loops
 * then runs, chosen by which inputs repeat, and reads slot 0 of a repeating input for every row.
 * Only the rows in selected are written when selectedInUse is set. Column numbers come from the
 * constructor or capture and are written back by dumpExtraInfo under the attribute names capture
 * reads.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.NullUtil;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import java.math.BigDecimal;

import org.dom4j.Element;

public class XVectorDecimalColumnGreaterThanDecimalColumn extends XVectorExpression
{
	private static final long serialVersionUID = 1L;
	/**
	 * Index of the left operand in batch.columns; it must hold a DecimalColumnVector for the cast
	 * in evaluate to succeed.
	 */
	private int colNum1;
	private int colNum2;
	/**
	 * Index of the LongColumnVector receiving the 1/0 results; getColumnNo returns it.
	 */
	private int outputColumnNo;
	
	/**
	 * Leaves the column numbers at 0 until capture sets them.
	 */
	public XVectorDecimalColumnGreaterThanDecimalColumn()
	{	
	}
	
	public XVectorDecimalColumnGreaterThanDecimalColumn( int inColNum1, int inColNum2, int inOutputColumnNo )
	{
		colNum1 = inColNum1;
		colNum2 = inColNum2;
		outputColumnNo = inOutputColumnNo;
	}
	
	public void evaluate( XDataContext context, XVectorRowBatch batch ) throws XQERuntimeException
	{
		super.evaluate( context, batch );
		
		int n = batch.size;
		// Returning on an empty batch skips every cast and leaves the output column untouched.
		if (n == 0)
		{
			return;
		}
		
		int[] selected = batch.selected;
		DecimalColumnVector inputColVector1 = (DecimalColumnVector) batch.columns[ colNum1 ];
		DecimalColumnVector inputColVector2 = (DecimalColumnVector) batch.columns[ colNum2 ];
		LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[ outputColumnNo ];
		BigDecimal[] vector1 = inputColVector1.vector;
		BigDecimal[] vector2 = inputColVector2.vector;
		long[] outputVector = outputColumnVector.vector;
		boolean[] isNull = outputColumnVector.isNull;

		// The loops below depend on this call: they read the output isNull array it fills and skip
		// flagged rows without writing their value slots.
		NullUtil.propagateNulls(inputColVector1, inputColVector2, outputColumnVector, selected, n, batch.selectedInUse);
		
		if (n == 0) {

      // Nothing to do
			return;
		}
		
    if (inputColVector1.isRepeating && inputColVector2.isRepeating)
		{
			
			// All must be selected otherwise size would be zero
			// Selection therefore needs no initialization.
			
			outputColumnVector.isRepeating = true;
			if (!isNull[0]) {
				// Only a positive compareTo counts: 2.5 against 2.49 gives 1, while 3 against 3.0
				// compares as 0 and gives 0.
				if (vector1[0].compareTo(vector2[0]) > 0)
				{
					outputVector[0] = 1;
				}
				else
				{
					outputVector[0] = 0;
				}
			}
		} 
        else if (inputColVector1.isRepeating) 
        {
			if (batch.selectedInUse) 
			{
				for(int j=0; j != n; j++)
				{
					// selected gives the physical row for position j; with selected = {4, 7} and n
					// = 2, only rows 4 and 7 are written.
					int i = selected[j];
					if(!isNull[i]){
						// The left input repeats, so its slot 0 is the left value for every row.
						if (vector1[0].compareTo(vector2[i]) > 0)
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
			else 
			{
				for(int i = 0; i != n; i++)
				{
					if(!isNull[i]){
						if (vector1[0].compareTo(vector2[i]) > 0)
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
		else if (inputColVector2.isRepeating) 
        {
			if (batch.selectedInUse) 
			{
				for(int j=0; j != n; j++)
				{
					int i = selected[j];
					if(!isNull[i]){
						// The right input repeats, so each left row is measured against its slot
						// 0.
						if (vector1[i].compareTo(vector2[0]) > 0)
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
			else 
			{
				for(int i = 0; i != n; i++)
				{
					if(!isNull[i]){
						if (vector1[i].compareTo(vector2[0]) > 0)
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
		else 
		{
			if (batch.selectedInUse) 
			{
				for(int j=0; j != n; j++)
				{
					int i = selected[j];
					if(!isNull[i]){
						if (vector1[i].compareTo(vector2[i]) > 0)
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
			else 
			{
				for(int i = 0; i != n; i++)
				{
					if(!isNull[i]){
						if (vector1[i].compareTo(vector2[i]) > 0)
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

	public int getColumnNo()
	{
		return outputColumnNo;
	}
	
	public void dumpExtraInfo( XQETrace trace, boolean includeRuntimeSpecifics  )
	{
		trace.attribute( "leftColumnNo", colNum1 );
		trace.attribute( "rightColumnNo", colNum2 );
		trace.attribute( "outputColumnNo", outputColumnNo );
	}
	
	public void capture( PlanningEnvironment env, Element inputNode )
	{
		// Integer.valueOf throws NumberFormatException on a missing or non-integer attribute, and
		// the remaining fields then stay unset.
		colNum1 = Integer.valueOf( inputNode.attributeValue( "leftColumnNo" ) ).intValue();
		colNum2 = Integer.valueOf( inputNode.attributeValue( "rightColumnNo" ) ).intValue();
		outputColumnNo = Integer.valueOf( inputNode.attributeValue( "outputColumnNo" ) ).intValue();
		super.capture( env, inputNode );
	}
}
