package com.norbevia.xqe.function.set;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.IntegerValue;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ISetFunctionState;
import com.norbevia.xqe.function.SetFunction;
import com.norbevia.xqe.runtree.XDataContext;

/**
 * Returns the number of rows seen so far in the set.
 */
public class RowNumber extends SetFunction
{
	//no parameters
    /** Accepted Types **/
    static public final byte[][] ACCEPTED_TYPES = new byte[0][];

    public RowNumber()
    {
        super("RowNumber", "row_number", ACCEPTED_TYPES, false);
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
        
        return DataTypeFactory.getIntegerType();
    }

    /**
     * Counts the rows seen so far, so each result is the row's 1-based position at the time it is
     * read.
     */
    public static class State implements ISetFunctionState
    {


		private int count;
      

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
        public void iterate(XDataContext context, IParameterEvaluator pEvaluator)
        {
            // Every call is counted, because the function takes no arguments and so there are no
            // null inputs to skip.
            count++;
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
        public void getResult(XDataContext context, IValue value)
        {
        	// Before any row has been seen the result is null rather than 0.
        	if (count <=0 )
        	{
        		value.setNull();
        	}
        	else
        	{
        		((IntegerValue)value).set(count);
        	}
        }

        /**
         * {@inheritDoc}
         */
        public void terminate(XDataContext context)
        {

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
