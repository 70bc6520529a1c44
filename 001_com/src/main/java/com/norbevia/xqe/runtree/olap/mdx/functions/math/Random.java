/*
 * Implements Random on top of MathFunction, drawing doubles in [0, 1) from one static
 * java.util.Random shared by all instances. With no arguments, execute returns one draw in the
 * default number format that continues the current sequence. With an argument, it delegates to
 * MathFunction.execute, and each entry is truncated to a long and used as a seed. Reseeding with
 * the same number gives the same draw, so a seeded call can be repeated.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.math;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;

public class Random extends MathFunction
{
    private static final String RANDOM_FUNCTION_NAME  = "Random";

    /**
     * Shared by every instance; all shown access goes through getRandom.
     */
    static private java.util.Random randomSeeded = new java.util.Random();

    // Long.MAX_VALUE means "no seed": continue the current sequence
    synchronized private double getRandom(long seed) {
        if (seed != Long.MAX_VALUE) {
            // setSeed resets the generator, so the nextDouble that follows depends only on the
            // seed.
            randomSeeded.setSeed(seed);
        }
        return randomSeeded.nextDouble();
    }

    @Override
    public Class<?> getSubjectType()
    {
        return null;
    }

    @Override
    public Class<?>[][] getArguments()
    {
        // Two signatures: one Double seed, or no arguments.
        return new Class<?>[][] {
            new Class<?>[] { Double.class },
            new Class<?>[] {  }
        };
    }

    @Override
    public int getMaxNumberOfArguments()
    {
        return Integer.MAX_VALUE;
    }

    @Override
    public Class<?> getReturnType()
    {
        return Double.class;
    }

    @Override
    public String getName()
    {
        return RANDOM_FUNCTION_NAME;
    }

    @Override
    public Object execute(Object subject, ParameterFetcher parameterFetcher) throws InterpreterException
    {
        InterpreterContext interpreterContext = parameterFetcher.getInterpreterContext();
        // The zero-argument case is handled here because MathFunction.execute always reads
        // parameter 0.
        if (parameterFetcher.getParameterCount() == 0) {
            Value v = DataValueFactory.createDoubleValue();
            v.set(getRandom(Long.MAX_VALUE));
            v.setFormatId(FormatId.DEFAULT_NUMBER_FORMAT_FID);
            return new Block(interpreterContext,  v);
        }
        else {
            return super.execute(subject, parameterFetcher);
        }
    }

    @Override
    public Double doMathFunction(Double value )
    {
        // longValue truncates toward zero, so 3.9 and 3.0 both seed with 3. Values at or above
        // about 9.22e18 saturate to Long.MAX_VALUE and so continue the sequence instead of
        // reseeding.
        long seed = value.longValue();
        return new Double(getRandom(seed));
    }

    @Override
    public Value doMathFunction(Value value)
    {
        Value v = DataValueFactory.createDoubleValue();
        long seed = value.getLong();
        v.set(getRandom(seed));
        // The result keeps the seed's own format; the format service is not consulted.
        FormatId resultFormatId = value.getFormatId();
        v.setFormatId(resultFormatId);
        return v;
    }
}
