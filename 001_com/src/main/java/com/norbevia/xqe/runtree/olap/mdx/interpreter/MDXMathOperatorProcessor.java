/*
 * Evaluates one binary arithmetic operator (plus, minus, multiply or divide) on two Value
 * operands. Callers must call setFunctionCode first, then addParameter twice, then getResult. The
 * result is a double value. When both operands are free of the divide-by-zero state, it takes a
 * format id that FormatService derives from both operands' format ids. Otherwise it is itself
 * marked DIV_BY_ZERO. An operator code that matches none of the four yields null.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.TextValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueState;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.runtree.olap.mdx.functions.IMDXFunctionProcessor;

import java.util.ArrayList;
import java.util.List;

public class MDXMathOperatorProcessor implements IMDXFunctionProcessor
{
    // IEEE 754 standard indeterminate
    // 0xfff8000000000000 = -NaN = -2251799813685248
    private static final long IEEE_INDETERMINATE = 0xfff8000000000000L;
    
    protected int op;
    protected Value v1;
    protected Value v2;

    /**
     * parameterSize is not used. Clearing both operands here lets addParameter tell the first call
     * from the second.
     */
    public void setFunctionCode(int operatorCode, int parameterSize)
    {
        op = operatorCode;
        v1 = null;
        v2 = null;
    }

    public Object addParameter(InterpreterContext interpreterContext, Object cellValueObj)
    {
        // The first call fills v1 and every later call replaces v2, so a third parameter
        // overwrites the second.
        if (v1 == null)
        {
            v1 = (Value)cellValueObj;
        }
        else
        {
            v2 = (Value)cellValueObj;
        }
        // Nothing is produced per parameter; the result comes only from getResult.
        return null;
    }

    public Object getResult(InterpreterContext interpreterContext)
    {
        Value v = null;
        if (op == ResultSetProcessor.PLUS_OPERATOR)
        {
            // +
            v = DataValueFactory.createDoubleValue();
            v.set(v1.getDouble() + v2.getDouble());
            // The arithmetic result is stored even when an operand is divide-by-zero; only the
            // format step is replaced by setting the state. This lets the flag carry through
            // chained expressions.
            if (!v1.isDivByZero() && !v2.isDivByZero())
            {
                List<FormatId> idList = new ArrayList<FormatId>();
                idList.add(v1.getFormatId());
                idList.add(v2.getFormatId());
                v.setFormatId(FormatService.getInstance().formatResult("Add", idList));
            }
            else
            {
                v.setState(ValueState.DIV_BY_ZERO);
            }
        }
        else if (op == ResultSetProcessor.MINUS_OPERATOR)
        {
            // -
            v = DataValueFactory.createDoubleValue();
            v.set(v1.getDouble() - v2.getDouble());
            if (!v1.isDivByZero() && !v2.isDivByZero())
            {
                List<FormatId> idList = new ArrayList<FormatId>();
                idList.add(v1.getFormatId());
                idList.add(v2.getFormatId());
                v.setFormatId(FormatService.getInstance().formatResult("Subtract", idList));
            }
            else
            {
                v.setState(ValueState.DIV_BY_ZERO);
            }
        }
        else if (op == ResultSetProcessor.MULTIPLY_OPERATOR)
        {
            // *
            v = DataValueFactory.createDoubleValue();
            v.set(v1.getDouble() * v2.getDouble());
            if (!v1.isDivByZero() && !v2.isDivByZero())
            {
                List<FormatId> idList = new ArrayList<FormatId>();
                idList.add(v1.getFormatId());
                idList.add(v2.getFormatId());
                v.setFormatId(FormatService.getInstance().formatResult("Multiply", idList));
            }
            else
            {
                v.setState(ValueState.DIV_BY_ZERO);
            }
        }
        else if (op == ResultSetProcessor.DIVIDE_OPERATOR)
        {
            // /
            v = DataValueFactory.createDoubleValue();
            // Seeds the format from the first operand, so it remains when the combined format
            // below is skipped.
            v.setFormatId(v1.getFormatId());
            double d1;
            double d2;
            // If either operand cannot be read as a double, the shared error text value is
            // returned instead of a number.
            try
            {
                d1 = v1.getDouble();
                d2 = v2.getDouble();
            }
            catch (Exception e)
            {
                return TextValue.ERROR_VALUE;
            }
            // A nonzero divisor uses plain double division, for example 6 / 4 = 1.5.
            if (d2 != 0d)
            {
                v.set(d1 / d2);
            }
            else
            {
                // With a zero divisor, the dividend's sign picks the result: zero gives an
                // indeterminate value, positive gives +infinity (5 / 0), negative gives -infinity.
                // Each case is marked DIV_BY_ZERO.
                if (d1 == 0d)
                {
                    // The raw bits are zero only for +0.0. A -0.0 dividend also equals 0d but
                    // falls through to Double.NaN.
                    if (Double.doubleToRawLongBits(d1) == 0)
                    {
                        // Set IEEE 754 Indeterminate
                        v.set(Double.longBitsToDouble(IEEE_INDETERMINATE));
                    }
                    else
                    {
                        v.set(Double.NaN);
                    }
                }
                else if (d1 > 0d)
                {
                    v.set(Double.POSITIVE_INFINITY);
                }
                else
                {
                    v.set(Double.NEGATIVE_INFINITY);
                }
                v.setState(ValueState.DIV_BY_ZERO);
            }
            if (!v1.isDivByZero() && !v2.isDivByZero())
            {
                List<FormatId> idList = new ArrayList<FormatId>();
                idList.add(v1.getFormatId());
                idList.add(v2.getFormatId());
                v.setFormatId(FormatService.getInstance().formatResult("Divide", idList));
            }
            else
            {
                v.setState(ValueState.DIV_BY_ZERO);
            }
        }

        // Null when the operator code matched none of the four branches.
        return v;
    }
}
