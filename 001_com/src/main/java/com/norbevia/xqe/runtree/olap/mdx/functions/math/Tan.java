/*
 * Implements Tan on top of MathFunction. Double entries give Math.tan as a Double. Value entries
 * give a double Value whose format the format service derives from the operand's format under its
 * "Trigonometric" rule.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.math;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.format.FormatService;

import java.util.ArrayList;
import java.util.List;

public class Tan extends MathFunction
{
    private static final String TAN_FUNCTION_NAME  = "Tan";

    @Override
    public Class<?> getSubjectType()
    {
        return null;
    }

    @Override
    public Class<?>[][] getArguments()
    {
        return new Class<?>[][] {
            new Class<?>[] { Double.class },
        };
    }
    @Override
    public int getMaxNumberOfArguments()
    {
        // No limit is declared here; MathFunction.execute still rejects more than one argument.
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
        return TAN_FUNCTION_NAME;
    }

    @Override
    public Double doMathFunction(Double value )
    {
        // The argument is in radians. Near odd multiples of pi/2 the result is very large but
        // finite, since pi/2 is not exactly representable; Math.tan(Math.PI / 2) is about
        // 1.633e16.
        return new Double(Math.tan(value.doubleValue()));
    }
    @Override
    public Value doMathFunction(Value value)
    {
        Value v = DataValueFactory.createDoubleValue();
        FormatService service = FormatService.getInstance();
        List<FormatId> operandIds = new ArrayList<FormatId>();
        operandIds.add(value.getFormatId());
        // The format depends only on the operand's format, not on its value.
        FormatId resultFormatId = service.formatResult("Trigonometric", operandIds);
        v.setFormatId(resultFormatId);
        v.set(Math.tan(value.getDouble()));
        return v;
    }
}
