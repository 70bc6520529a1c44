/*
 * Implements hyperbolic sine on top of MathFunction with its own sinh helper, which computes (e^d
 * - e^-d) / 2. Double entries give a Double. Value entries give a double Value formatted through
 * the format service's "Trigonometric" rule from the operand's format.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.math;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.format.FormatService;

import java.util.ArrayList;
import java.util.List;

public class Sinh extends MathFunction
{
    private static final String SINH_FUNCTION_NAME  = "Sinh";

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
        return SINH_FUNCTION_NAME;
    }

    private double sinh(double d)
    {
        // Example: d = 1 gives (2.71828 - 0.36788) / 2, about 1.1752, and d = 0 gives 0. Above
        // about |d| = 710 one power overflows, so the result becomes positive or negative infinity
        // with the sign of d.
        double e = Math.E;
        double sinh = (Math.pow(e,d) - Math.pow(e,-d))/2.0;
        return sinh;
    }
    @Override
    public Double doMathFunction(Double value )
    {
        return new Double(sinh(value.doubleValue()));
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
        v.set(sinh(value.getDouble()));
        return v;

    }
}
