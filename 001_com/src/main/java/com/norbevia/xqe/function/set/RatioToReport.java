/*
 * Computes each value's share of the total of all values in the set. State runs in two passes
 * through swappable Behaviour objects. In the first pass, IterationBehaviour encodes every
 * incoming value into an in-memory byte buffer and adds each non-null value to a running total.
 * The first getResult switches to ResultBehaviour, which reads the buffer back and, on each call,
 * decodes the next value and returns it divided by the total. All iterations must come before any
 * getResult, and getResult is called once per buffered value in arrival order.
 */
package com.norbevia.xqe.function.set;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.DoubleType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.DistinctSetFunctionState;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ISetFunctionState;
import com.norbevia.xqe.function.SetFunction;
import com.norbevia.xqe.runtree.XDataContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class RatioToReport extends SetFunction
{
	private static final long serialVersionUID = 1L;



	/** Accepted Types **/
    static public final byte[][] ACCEPTED_TYPES = new byte[][]
                                           { DataTypeCode.ALL_NUMERIC_TYPES };

    public RatioToReport()
    {
        super("RatioToReport", "ratio_to_report", ACCEPTED_TYPES, false);
    }

    /**
     * {@inheritDoc}
     */
    public ISetFunctionState initialize(XDataContext context, IParameterEvaluator pEvaluator, IDataType dataType)
    {
       return new State();
    }

    /**
     *
     * @param oDataTypes the data types to consider when trying to resolve the result data type.  Must not be null.
     * @return the data type that represents a valid result type from a set of input data types.
     */
    public IDataType getResultDataTypeImpl(IDataType[] oDataTypes)
    {
        return getOutputType(oDataTypes);
    }



    public static IDataType getOutputType(IDataType[] oDataTypes)
    {
        // The ratio is always returned as a double.
        return DoubleType.DOUBLETYPE;
    }

    /**
     * This function is not an aggregate function
     */
    public boolean isAggregate() {
        return false;
    }

    public boolean isTwoPass() {
        // Two passes are needed because no ratio can be produced until the total of the whole set
        // is known.
        return true;
    }

    public static class State extends DistinctSetFunctionState
    {

		private int count;
		private ByteArrayOutputStream bo;
		private DataOutputStream output;
		private DataInputStream input;
		private double total;
		private Value inputValue;
		
        /**
         * Starts in collecting mode and is replaced exactly once, by the first getResult.
         */
        private Behaviour behaviour = new IterationBehaviour();

        public State()
        {
            count = 0;
            
        }

        public long getCount()
        {
            return count;
        }

        /**
         * {@inheritDoc}
         */
        public void iterateImpl(XDataContext context, IValue value)
        {
        	// count is incremented before the value is buffered, so null values are counted too.
        	count++;
        	behaviour.iterate(context,(Value)value);
        }

        /**
         * {@inheritDoc}
         */
        public void remove(XDataContext context, IParameterEvaluator pEvaluator)
        {
            throw new UnsupportedOperationException();
        }

        /**
         * {@inheritDoc}
         */
        public void getResultImpl(XDataContext context, IValue value)
        {
        	behaviour.getResult(context, (Value)value);
        	
        }


	
		public long getVersionID() {
			return 1;
		}
		
		private abstract class Behaviour
		{
			public abstract void iterate(XDataContext context, Value theValue);
			public abstract void getResult(XDataContext context, Value value);
		}
		
		// first pass: buffers the encoded values and sums them up
		private class IterationBehaviour extends Behaviour {
			
			IterationBehaviour()
			{
				super();
		        // The buffer is created together with the State, because this behaviour is the
		        // State's initial one.
		        bo = new ByteArrayOutputStream();
		        output = new DataOutputStream(bo); 
			}
			public void iterate(XDataContext context, Value theValue)
	        {
				if (inputValue ==null) {
					// Created once from the first value's type and the local collator, and later
					// reused as the target for every decode.
					inputValue=(Value) theValue.getDataType().createValue(context.getLocalCollator());
				}

				try {
					// Every value is encoded, nulls included, so the decoded sequence matches the
					// rows one for one.
					theValue.encode(context, output);
				} catch (IOException e) {
					throw new XQERuntimeException(e);
				}
				
				// Null values are left out of the total. Example: 2, null and 6 give a total of 8.
				if (!theValue.isNull())
				{
					double f = theValue.getDouble();
					total+=f;
				}
	        }
			
			public void getResult(XDataContext context, Value value)
			{
				// From here on, every getResult call goes straight to ResultBehaviour.
				behaviour = new ResultBehaviour();
				behaviour.getResult(context, value);
			}
			
		}
		// second pass: reads the buffered values back and divides each by the total
		private class ResultBehaviour extends Behaviour {
			
			ResultBehaviour()
			{
				super();
				// Takes a snapshot of the buffered bytes and drops the writers; any later iterate
				// throws.
				input = new DataInputStream( new ByteArrayInputStream(bo.toByteArray()));
				output=null;
				bo=null;
			}
			public void iterate(XDataContext context, Value theValue)
	        {
				throw new UnsupportedOperationException();
	        }
			
			public void getResult(XDataContext context, Value value)
			{
				try {
					// Reads the next buffered value, in the order the values were written.
					inputValue.decode(context, input);
				} catch (IOException e) {

					throw new XQERuntimeException(e);
				}
	        	if (inputValue.isNull())
	        	{
	        		value.setNull();
	        	}
	        	else
	        	{
	        		double f = inputValue.getDouble();
	        		// Example: with a total of 8, a value of 2 gives 0.25 and 6 gives 0.75. A
	        		// total of 0 gives infinity or NaN through double division rather than an
	        		// exception.
	        		f= f/total;
	        		value.set(f );
	        	}
			}
			
		}
		
		

       
    }



}
