package com.norbevia.xqe.function.date;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.runtree.XDataContext;

/**
 * Return the years difference between two date values
 * 
 *
 */
public class YearsBetween extends MonthsBetween 
{

    /**
     * Constructor
     */
    public YearsBetween()
    {
        super ("YearsBetween", "years_between");        
    }

    /**
     * Execute the YearsBetween function
     * @param context
     * @param evaluator
     * @param outputArg
     * @throws XQERuntimeException
     */
    public void execute(XDataContext context, IParameterEvaluator evaluator, IValue outputArg)
        throws XQERuntimeException    {
    	// The parent class fills outputArg with a month count, which is then reused here.
    	super.execute(context, evaluator, outputArg);
        if (outputArg.isNull()) {
            // no need to continue
            return;
        }

        // get the integer value and divide
        ((Value)outputArg).set(((Value)outputArg).getInteger() / 12);
    }



    public IDataType getResultDataTypeImpl (IDataType[] oDataTypes)
    {
        return getOutputType (oDataTypes);
    }


    /**
     * Get the output data type
     *
     * @param oDataTypes
     * @return IDataType
     */
    public static IDataType getOutputType(IDataType[] oDataTypes)
    {
        return DataTypeFactory.getIntegerType();
    }
}
