/*
 * Tests each row of one decimal column against a fixed BigDecimal and writes 1 for numerically
 * equal or 0 otherwise into a long output column. evaluate copies the input's isRepeating and
 * noNulls flags to the output, then takes one of three paths. A repeating input is judged once at
 * slot 0, and a column without nulls is compared row by row. A column with nulls has its null rows
 * marked in the output instead of compared. When selectedInUse is set, rows outside selected are
 * not written. capture rebuilds the column numbers and the scalar from the attributes that
 * dumpExtraInfo emits.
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

public class XVectorDecimalColumnEqualsDecimalScalar extends XVectorExpression
{
	private static final long serialVersionUID = 1L;
	private int columnNo;
	/**
	 * Constant right-hand operand; each row's value calls compareTo with this as the argument.
	 */
	private BigDecimal value;
	private int outputColumnNo;
	
	public XVectorDecimalColumnEqualsDecimalScalar()
	{	
	}
	
	public XVectorDecimalColumnEqualsDecimalScalar( int inColNum, BigDecimal inValue, int inOutputColumnNo )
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

		// The output inherits both flags, so a repeating input gives a repeating output and a
		// null-free input a null-free output.
		outputColumnVector.isRepeating = inputColumnVector.isRepeating;
		outputColumnVector.noNulls = inputColumnVector.noNulls;

		if (inputColumnVector.isRepeating) 
		{
			// A null slot 0 marks the output null and is not compared; compareTo treats 2.50
			// and 2.5 as equal.
			outputIsNull[0] = !inputColumnVector.noNulls && inputIsNull[0];
			if (!outputIsNull[0] && vector[0].compareTo(value) == 0)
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
					if (vector[i].compareTo(value) == 0)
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
					if (vector[i].compareTo(value) == 0)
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
					// A null input row is not compared; its output value slot keeps whatever it
					// held, and only its null flag is raised.
					if (!inputIsNull[i])
					{
						if (vector[i].compareTo(value) == 0)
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
						if (vector[i].compareTo(value) == 0)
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
		// String.valueOf writes BigDecimal's toString form, such as 1E+3, which new BigDecimal in
		// capture parses back to the same value.
		trace.attribute( "value", String.valueOf( value ) );
		trace.attribute( "outputColumnNo", outputColumnNo );
	}
	
	public void capture( PlanningEnvironment env, Element inputNode )
	{
		super.capture(env, inputNode);
		columnNo = Integer.valueOf( inputNode.attributeValue( "columnNo" ) ).intValue();
		// new BigDecimal throws NumberFormatException when the attribute text is not a decimal
		// literal.
		value = new BigDecimal( inputNode.attributeValue( "value" ) );
		outputColumnNo = Integer.valueOf( inputNode.attributeValue( "outputColumnNo" ) ).intValue();
		
	}
}
