/*
 * Returns a pseudo-random double in [0, 1) from a java.util.Random kept by each function instance,
 * with an optional numeric seed argument. The instance remembers the seed it last applied. It
 * reseeds only on first use or when a different seed arrives, so repeated calls with the same seed
 * continue one sequence rather than restarting it. Without an argument, the first call seeds with
 * a fixed default, so the sequence is repeatable.
 */
package com.norbevia.xqe.function.numeric;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DoubleValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.NumericValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.NumericFunction;
import com.norbevia.xqe.runtree.XDataContext;

public class Random extends NumericFunction
{
    private java.util.Random random = new java.util.Random();
    /**
     * Last seed given to the generator. It starts at the default, so a first call without an
     * argument seeds with that value.
     */
    private long previousSeed = DEFAULT_SEED;
    /**
     * True until the first seeding and again whenever a new seed is seen; execute clears it right
     * after setSeed.
     */
    private boolean initSeed = true;
    private static final long DEFAULT_SEED = 12347L;

    public static final byte[][] ACCEPTED_TYPES =
    {
        DataTypeCode.ALL_NUMERIC_TYPES
    };

    public Random()
    {
        super("Random", ACCEPTED_TYPES, false);
    }

    public IDataType getResultDataTypeImpl(IDataType[] oDataTypes)
    {
        return Random.getOutputType(oDataTypes);
    }

    public static IDataType getOutputType(IDataType[] oDataTypes)
    {
        return DataTypeFactory.getDoubleType();
    }

    public static IDataType getParameterType(int argNo)
    {
        return DataTypeFactory.getSmallintType();
    }

    public void validateArgumentTypes(IDataType[] fArgumentTypes,
        boolean strict)
        throws XQERuntimeException
    {
        // Calling with no arguments is legal, so a null or empty type list skips the base-class
        // validation.
        if (null == fArgumentTypes || 0 == fArgumentTypes.length)
        {
            return;
        }

        super.validateArgumentTypes(fArgumentTypes, strict);
    }

    public void execute(XDataContext context, IParameterEvaluator pEvaluator, IValue outputArg)
        throws XQERuntimeException
    {
        IValue[] parameters = pEvaluator.getParameters(context);

        DoubleValue output = (DoubleValue)outputArg;

        long seed = previousSeed;
        if (parameters.length == 1)
        {
            NumericValue input = (NumericValue)pEvaluator.getParameter(context, 0);
            if (!input.isOK())
            {
                output.setState(input.getState());
                return;
            }
            // Example: on a first call Random(5), 12347 differs from 5, so the generator is seeded
            // with 5. A second Random(5) matches previousSeed and just draws the next number. A
            // first Random(12347) still seeds, because initSeed starts true.
            if (seed != input.getLong()) {
                initSeed = true;
                seed = input.getLong();
            }
        }

        if (initSeed) {
            random.setSeed(seed) ;
            initSeed = false;
            previousSeed  = seed;
        }
        // nextDouble always lies in [0, 1).
        output.set(random.nextDouble());
    }
}
