/*
 * Compares two decimal columns of a row batch row by row. It writes 1 into a long output column
 * where the values are numerically equal and 0 where they differ. evaluate first lets
 * NullUtil.propagateNulls fill the output's null flags from both inputs. It then picks one of four
 * loops by which inputs repeat, reading slot 0 of a repeating input for every row. When
 * selectedInUse is set, only the row indexes listed in selected are written. The three column
 * numbers come from the constructor or from capture, and dumpExtraInfo emits them under the same
 * attribute names capture reads.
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

public class XVectorDecimalColumnEqualsDecimalColumn extends XVectorExpression
{
	private static final long serialVersionUID = 1L;
	/**
	 * Index into batch.columns of the left operand; the slot must hold a DecimalColumnVector or
	 * the cast in evaluate throws ClassCastException.
	 */
	private int colNum1;
	private int colNum2;
	/**
	 * Index of the LongColumnVector that receives the 1/0 results; getColumnNo reports this index.
	 */
	private int outputColumnNo;
	
	/**
	 * Leaves all three column numbers at 0 until capture fills them from a plan element.
	 */
	public XVectorDecimalColumnEqualsDecimalColumn()
	{	
	}
	
	public XVectorDecimalColumnEqualsDecimalColumn( int inColNum1, int inColNum2, int inOutputColumnNo )
	{
		colNum1 = inColNum1;
		colNum2 = inColNum2;
		outputColumnNo = inOutputColumnNo;
	}
	
	public void evaluate( XDataContext context, XVectorRowBatch batch ) throws XQERuntimeException
	{
		super.evaluate( context, batch );
		
		int n = batch.size;
		// An empty batch returns before any column is cast or touched, so the output column keeps
		// its prior contents.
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

		// Must run before the loops: they read the output isNull array this call fills and skip
		// every row flagged there, leaving that row's value slot unchanged.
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
				// compareTo ignores scale, so 1.0 against 1.00 yields 0 and writes 1, where
				// BigDecimal.equals would report false.
				if (vector1[0].compareTo(vector2[0]) == 0)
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
					// selected maps loop position j to a physical row; with selected = {2, 5} and
					// n = 2, only rows 2 and 5 are compared and written.
					int i = selected[j];
					if(!isNull[i]){
						// The left input repeats, so its slot 0 stands in for the left value of
						// every row.
						if (vector1[0].compareTo(vector2[i]) == 0)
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
						if (vector1[0].compareTo(vector2[i]) == 0)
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
						// The right input repeats, so its slot 0 is compared against each row of
						// the left input.
						if (vector1[i].compareTo(vector2[0]) == 0)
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
						if (vector1[i].compareTo(vector2[0]) == 0)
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
						if (vector1[i].compareTo(vector2[i]) == 0)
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
						if (vector1[i].compareTo(vector2[i]) == 0)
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
		// Integer.valueOf throws NumberFormatException if the attribute is missing or not an
		// integer, and the fields after it are then left unset.
		colNum1 = Integer.valueOf( inputNode.attributeValue( "leftColumnNo" ) ).intValue();
		colNum2 = Integer.valueOf( inputNode.attributeValue( "rightColumnNo" ) ).intValue();
		outputColumnNo = Integer.valueOf( inputNode.attributeValue( "outputColumnNo" ) ).intValue();
		super.capture( env, inputNode );
	}
}
