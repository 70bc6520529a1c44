/*
 * Computes a rank in a single pass over a group's rows. Each call to iterate reads a boolean from
 * parameter 0, and when it is true the rank becomes the 1-based position of that row. getResult
 * returns the position of the last row that was true, returns 1 if none was, and returns null if
 * no rows arrived. The function reports itself as non-aggregate and single-pass, and it cannot
 * remove rows.
 */
package com.norbevia.xqe.function.set;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.BooleanValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.IntegerValue;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ISetFunctionState;
import com.norbevia.xqe.function.SetFunction;
import com.norbevia.xqe.runtree.XDataContext;

public class Rank extends SetFunction
{
    private static final long serialVersionUID = 1L;
	


	/** Accepted Types **/
    static public final byte[][] ACCEPTED_TYPES = new byte[][]
                                           { DataTypeCode.ALL_TYPES,
                                             DataTypeCode.ALL_TYPES};

    public Rank()
    {
        super("Rank", "rank", ACCEPTED_TYPES, false, 0);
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
        
        // The rank is always an integer, whatever the argument types.
        return DataTypeFactory.getIntegerType();
    }

    public static class State implements ISetFunctionState
    {


		private int count;
        /**
         * Starts at 1, so a group whose flag is never true still reports rank 1.
         */
        private int rank;

        public State()
        {
            count = 0;
            rank = 1;
        }


        public long getCount()
        {
            return count;
        }

        /**
         * {@inheritDoc}
         */
        public void iterate(XDataContext context, IParameterEvaluator pEvaluator)
        {
            BooleanValue value = (BooleanValue) pEvaluator.getParameter(context, 0);
            
            // Example: flags false, true, false. The second row sets rank to 1 + 1 = 2, the third
            // leaves it, and the result is 2.
            if( value.getBoolean())
            {
                this.rank = count +1;
            }
            
            count++;
        }

        /**
         * {@inheritDoc}
         */
        public void remove(XDataContext context, IParameterEvaluator pEvaluator)
        {
            // Rows cannot be taken back out of the rank.
            throw new UnsupportedOperationException();
        }

        /**
         * {@inheritDoc}
         */
        public void getResult(XDataContext context, IValue value)
        {
        	// With no rows seen there is no rank, so the result is null.
        	if (count <=0 )
        	{
        		value.setNull();
        	}
        	else
        	{
        		((IntegerValue) value).set((this.rank));
        	}
        }

        /**
         * {@inheritDoc}
         */
        public void terminate(XDataContext context)
        {

        }
        
		public long getVersionID() {
			return 1;
		}

       
    }




    /**
     * This function is not an aggregate function
     */
    public boolean isAggregate() {
      return false;
    }


    public boolean isTwoPass() {
        return false;
    }

}
