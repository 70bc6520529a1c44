/*
 * Implements hyperbolic tangent on top of MathFunction with its own tanh helper, which divides the
 * same exponential sums used for sinh and cosh. Double entries give a Double. Value entries give a
 * double Value formatted through the format service's "Trigonometric" rule from the operand's
 * format.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.math;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.format.FormatService;

import java.util.ArrayList;
import java.util.List;

public class Tanh extends MathFunction
{
    private static final String TANH_FUNCTION_NAME  = "Tanh";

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
        return TANH_FUNCTION_NAME;
    }

    private double tanh(double d)
    {
        // For |d| above about 710 both parts overflow to Infinity, so the sign of d (plus
        // or minus 1) is returned. Example: d = 1 gives 1.1752 / 1.5431, about 0.7616.
        double e = Math.E;
        double sinh = (Math.pow(e,d) - Math.pow(e,-d))/2.0;
        double cosh = (Math.pow(e,d) + Math.pow(e,-d))/2.0;
        // The check tests cosh because both parts overflow together, and sinh/cosh would then be
        // Infinity/Infinity, which is NaN. Finite inputs therefore give results in [-1, 1], and d
        // = 0 gives 0.
        double tanh = Double.isInfinite(cosh) ? Math.signum(d) : sinh/cosh;
        return tanh;
    }

    @Override
    public Double doMathFunction(Double value )
    {
        return new Double(tanh(value.doubleValue()));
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
        v.set(tanh(value.getDouble()));
        return v;
    }
}
