/*
 * Implements Sin on top of MathFunction. Double entries give Math.sin as a Double. Value entries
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

public class Sin extends MathFunction
{
    private static final String SIN_FUNCTION_NAME  = "Sin";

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
        return SIN_FUNCTION_NAME;
    }

    @Override
    public Double doMathFunction(Double value )
    {
        // The argument is in radians; for example, 1.5707963 gives about 1.0.
        return new Double(Math.sin(value.doubleValue()));
    }

    @Override
    public Value doMathFunction(Value value)
    {
        Value v = DataValueFactory.createDoubleValue();
        FormatService service = FormatService.getInstance();
        List<FormatId> operandIds = new ArrayList<FormatId>();
        operandIds.add(value.getFormatId());
        // The format is resolved from the input's format alone, before the value is set.
        FormatId resultFormatId = service.formatResult("Trigonometric", operandIds);
        v.setFormatId(resultFormatId);
        // Math.sin of NaN or an infinity is NaN.
        v.set(Math.sin(value.getDouble()));
        return v;
    }
}
