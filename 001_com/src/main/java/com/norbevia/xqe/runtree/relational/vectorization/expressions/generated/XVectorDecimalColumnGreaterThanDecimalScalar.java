/*
 * Tests each row of one decimal column for being strictly greater than a fixed BigDecimal and
 * writes 1 or 0 into a long output column. evaluate copies isRepeating and noNulls from the input
 * to the output, then chooses a path. A repeating input is decided once at slot 0, and a null-free
 * input compares every row. An input with nulls sets each row's output null flag from the input
 * before comparing. Rows outside selected are not written when selectedInUse is set. capture
 * restores the column numbers and the scalar from the attributes written by dumpExtraInfo.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import java.math.BigDecimal;

import org.dom4j.Element;

public class XVectorDecimalColumnGreaterThanDecimalScalar extends XVectorExpression
{
	private static final long serialVersionUID = 1L;
	private int columnNo;
	/**
	 * Fixed right-hand operand; each row calls compareTo with this as the argument.
	 */
	private BigDecimal value;
	private int outputColumnNo;
	
	public XVectorDecimalColumnGreaterThanDecimalScalar()
	{	
	}
	
	public XVectorDecimalColumnGreaterThanDecimalScalar( int inColNum, BigDecimal inValue, int inOutputColumnNo )
	{
		columnNo = inColNum;
		value = inValue;
		outputColumnNo = inOutputColumnNo;
	}
	
	public void evaluate( XDataContext context, XVectorRowBatch batch ) throws XQERuntimeException
	{
		super.evaluate( context, batch );
		
		int n = batch.size;
		if (n == 0)
		{
			return;
		}
		
		int[] selected = batch.selected;
		DecimalColumnVector inputColumnVector = (DecimalColumnVector) batch.columns[ columnNo ];
		LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[ outputColumnNo ];
		BigDecimal[] vector = inputColumnVector.vector;
		boolean[] inputIsNull = inputColumnVector.isNull;
		long[] outputVector = outputColumnVector.vector;
		boolean[] outputIsNull = outputColumnVector.isNull;

		// The output takes both flags from the input, so its repeating and null-free state match
		// the input's.
		outputColumnVector.isRepeating = inputColumnVector.isRepeating;
		outputColumnVector.noNulls = inputColumnVector.noNulls;

		if (inputColumnVector.isRepeating) 
		{
			// A null at slot 0 marks the repeating output null.
			if (!inputColumnVector.noNulls && inputIsNull[0])
			{
				outputIsNull[0] = true;
			}
			else if (vector[0].compareTo(value) > 0)
			{
				outputVector[0] = 1;
			}
			else
			{
				outputVector[0] = 0;
			}
		} 
		else if (inputColumnVector.noNulls) 
		{
			if (batch.selectedInUse) 
			{
				for(int j = 0; j < n; j++) 
				{
					int i = selected[j];
					if (vector[i].compareTo(value) > 0)
					{
						outputVector[i] = 1;
					}
					else
					{
						outputVector[i] = 0;
					}
				}
			} 
			else 
			{
				for(int i = 0; i < n; i++) 
				{
					if (vector[i].compareTo(value) > 0)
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
		else  // there are nulls
		{
			if (batch.selectedInUse) 
			{
				for(int j = 0; j < n; j++) 
				{
					int i = selected[j];
					if (!inputIsNull[i])
					{
						// Non-null rows clear their output null flag explicitly, so a true flag
						// already in that slot does not survive.
						outputIsNull[i] = false;
						// compareTo ignores scale, so 3.10 against a scalar of 3.1 yields 0 and
						// writes 0.
						if (vector[i].compareTo(value) > 0)
						{
							outputVector[i] = 1;
						}
						else
						{
							outputVector[i] = 0;
						}
					}
					else
					{
						outputIsNull[i] = true;
					}
				}
			} 
			else 
			{
				for(int i = 0; i < n; i++) 
				{
					if (!inputIsNull[i])
					{
						outputIsNull[i] = false;
						if (vector[i].compareTo(value) > 0)
						{
							outputVector[i] = 1;
						}
						else
						{
							outputVector[i] = 0;
						}
					}
					else
					{
						outputIsNull[i] = true;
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
		trace.attribute( "columnNo", columnNo );
		// String.valueOf writes BigDecimal's toString form, which new BigDecimal in capture parses
		// back to the same numeric value.
		trace.attribute( "value", String.valueOf( value ) );
		trace.attribute( "outputColumnNo", outputColumnNo );
	}
	
	public void capture( PlanningEnvironment env, Element inputNode )
	{
		super.capture(env, inputNode);
		columnNo = Integer.valueOf( inputNode.attributeValue( "columnNo" ) ).intValue();
		// new BigDecimal throws NumberFormatException if the attribute text is not a decimal
		// literal.
		value = new BigDecimal( inputNode.attributeValue( "value" ) );
		outputColumnNo = Integer.valueOf( inputNode.attributeValue( "outputColumnNo" ) ).intValue();
		
	}
}
