/*
 * Casts a string column to a decimal column of the same batch. evaluate picks a path by noNulls,
 * isRepeating and selectedInUse, copies input null flags into the output where the input has
 * nulls, and calls getResult only for rows not flagged null. getResult trims the text, drops a
 * leading plus sign and parses it with a US-locale DecimalFormat into a BigDecimal. It then
 * truncates the value to the type's scale and checks it against the type's integer digits. Values
 * that cannot be parsed or do not fit throw under the ERROR policy and become null otherwise.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.cast;

import com.norbevia.xqe.ast.sql.SQLAbstractFunction;
import com.norbevia.xqe.data.values.BigDecimalValue;
import com.norbevia.xqe.data.values.ValueConversionException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.StringColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Casts a String to a Decimal
 */
public class XVectorCastStringToDecimal extends XVectorExpression 
{
    private static final long        serialVersionUID     = 1L;
    /**
     * Index in batch.columns of the StringColumnVector that evaluate reads.
     */
    private int columnNo;
    /**
     * Index in batch.columns of the DecimalColumnVector that evaluate writes.
     */
    private int outputColumnNo;
    
	public XVectorCastStringToDecimal(int inColumnNo, int outColNo) 
	{
		columnNo = inColumnNo;
		outputColumnNo = outColNo;
	}
	
	@Override
	public void evaluate(XDataContext context, XVectorRowBatch batch) 
	{
		super.evaluate(context, batch);
		
		int                 n         = batch.size;
		
		// An empty batch returns before any flag of the output vector is touched.
		if (n == 0) 
		{
			return;
		}
		
		StringColumnVector inputColumnVector  = (StringColumnVector)batch.columns[columnNo];
		DecimalColumnVector outputColumnVector = (DecimalColumnVector)batch.columns[outputColumnNo];
		
		int[]				selected   = batch.selected;
		
		if (inputColumnVector.noNulls)
		{
			//
			// no nulls in the input, so none in the output
			//
			outputColumnVector.noNulls = true;
			if (inputColumnVector.isRepeating)
			{
				outputColumnVector.isRepeating = true;
				// A repeating input is converted once at index 0, and that entry stands for every
				// row.
				getResult(outputColumnVector, inputColumnVector, 0);
			}
			else if (batch.selectedInUse)
			{
				//
				// no nulls, no repeating values, selected batches - use these parameters to loop
				//
				for(int j = 0; j != n; j++) 
				{
					int i = selected[j];
					getResult(outputColumnVector, inputColumnVector, i);					
				}
				outputColumnVector.isRepeating = false;
			}
			else
			{
				//
				// no nulls, no repeating values, unselected batches - use these parameters to loop
				//
				for(int i = 0; i != n; i++) 
				{
					getResult(outputColumnVector, inputColumnVector, i);
				}
				outputColumnVector.isRepeating = false;
			}
		}			
		else
		{
			//
			// copy the null flags for the rows processed
			//
			outputColumnVector.noNulls = false;
			if (inputColumnVector.isRepeating)
			{
				//
				// a single repeating value for all rows
				//
				outputColumnVector.isRepeating = true;
				// The repeating null flag is copied first, and a null entry is not parsed.
				outputColumnVector.isNull[0] = inputColumnVector.isNull[0];
				if (!inputColumnVector.isNull[0])
				{
					getResult(outputColumnVector, inputColumnVector, 0);
				}
			}
			else if (batch.selectedInUse)
			{
				//
				// copy null values only for selected rows 
				// only perform nulls on the rows we want.
				for(int j = 0; j != n; j++) 
				{
					int i = selected[j];
					outputColumnVector.isNull[i] = inputColumnVector.isNull[i];
					if(!inputColumnVector.isNull[i]) 
					{
						getResult(outputColumnVector, inputColumnVector, i);
					}
				}
				outputColumnVector.isRepeating = false;
			}
			else
			{
				//
				// transfer the input vector nulls into the output vector for all rows
				//
				System.arraycopy(inputColumnVector.isNull, 0, outputColumnVector.isNull, 0, n);
				for(int i = 0; i != n; i++) 
				{
					if(!inputColumnVector.isNull[i]) 
					{
						getResult(outputColumnVector, inputColumnVector, i);
					}
				}
				outputColumnVector.isRepeating = false;
			}
		}					
	}
	
	private void getResult(DecimalColumnVector outputVector, StringColumnVector inputVector, int i)
	{
		String input = inputVector.vector[i];

		// An empty string is stored as null, the same as a null input.
		if(inputVector.isNull[i] || input.isEmpty())
		{
			outputVector.setNull(i);
			return;
		}

		// A new US-locale format is made for each row. parseBigDecimal makes parse return a
		// BigDecimal that keeps every digit, and US grouping means "1,234.5" parses to 1234.5.
		DecimalFormat df = (DecimalFormat)NumberFormat.getNumberInstance(Locale.US);
		df.setParseBigDecimal(true);

		input = input.trim();

		// The plus is stripped after trimming because the format's positive prefix is empty, so
		// "+5" would not parse.
		if(!input.isEmpty() && input.charAt(0) == '+')
			input = input.substring(1);

		BigDecimal b;
		// Number of integer digits the type allows: precision 5 with scale 2 leaves 3.
		int decMaxIndex =dataType.getPrecision() - dataType.getScale();
		
		try
		{
			// parse(String) reads the longest leading number and throws ParseException only when
			// it finds none, so "12abc" gives 12.
			b = (BigDecimal)df.parse(input);
		} 
		catch(Exception e)
		{
			if(getOnErrorPolicy() == SQLAbstractFunction.OnErrorPolicy.ERROR)
				throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, e, "string", input,
						"decimal");
			else
			{
				outputVector.setNull(i);
				return;
			}
		}

		// ROUND_DOWN truncates toward zero at the type's scale: with scale 2, 123.456 becomes
		// 123.45 and -1.239 becomes -1.23.
		b = BigDecimalValue.getScaledValue(b, dataType.getScale(), BigDecimal.ROUND_DOWN);
		if(BigDecimalValue.notWithinRange(decMaxIndex, b))
		{
			// A value out of range at the type's scale is cut to scale 0 and checked again; only a
			// second failure counts as overflow.
			b = BigDecimalValue.getScaledValue(b, 0, BigDecimal.ROUND_DOWN);
			if(BigDecimalValue.notWithinRange(decMaxIndex, b))
			{
				// The overflow error carries the trimmed input text together with the type's
				// precision and scale.
				if(getOnErrorPolicy() == SQLAbstractFunction.OnErrorPolicy.ERROR)
					throw new ValueConversionException(XQEMessageKeys.DAT_DecimalOverflowError, input,
							Integer.toString(dataType.getPrecision()), Integer.toString(dataType.getScale()));
				else
				{
					outputVector.setNull(i);
					return;
				}
			}
		}
		
		outputVector.set(i, b);
	}
	
    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
    {
        trace.attribute("dataType", dataType.toString());
        trace.attribute("columnNo", String.valueOf(columnNo));
        trace.attribute("outputColumnNo", String.valueOf(outputColumnNo));
        // The base class appends its own trace attributes after these three.
        super.dumpExtraInfo(trace, includeRuntimeSpecifics);
    }

}
