/*
 * Parses row i of a string column as a double with a per-thread ICU DecimalFormat whose pattern
 * accepts exponent notation. Null and empty strings yield null. Text the format cannot parse
 * throws ValueConversionException under the ERROR policy and yields null otherwise.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.cast;

import com.norbevia.xqe.ast.sql.SQLAbstractFunction;
import com.norbevia.xqe.data.values.ValueConversionException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.StringColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorFunctionStringToDouble;
import com.ibm.icu.text.DecimalFormat;
import com.ibm.icu.text.NumberFormat;

import java.text.ParseException;
import java.util.Locale;

public class XVectorCastStringToDouble extends XVectorFunctionStringToDouble
{
    private static final long        serialVersionUID     = 1L;

    public XVectorCastStringToDouble(int inColumnNo, int outColumnNo)
    {
        super(inColumnNo, outColumnNo);
    }
    
    //per-thread format used to parse strings, including exponent notation
    private static final ThreadLocal<DecimalFormat> DECIMAL_FORMAT = new ThreadLocal<DecimalFormat>(){
        // ICU DecimalFormat is not synchronized, so each thread builds its own instance once, on
        // its first get.
        @Override
        protected DecimalFormat initialValue()
        {
            // The pattern is "@" followed by 14 "#" and then "E0", which means one to fifteen
            // significant digits in scientific form.
            StringBuilder format = new StringBuilder("@");
            for (int i = 0; i < 14; i++)
            {
                format.append('#');
            }
            format.append("E0");

            DecimalFormat x = (DecimalFormat)NumberFormat.getNumberInstance(Locale.US);
            x.applyPattern(format.toString());

            return x;
        }
    };

    @Override
    protected void getResult(DoubleColumnVector outputVector, StringColumnVector inputVector, int i)
    {
        String input = inputVector.vector[i];

        if(inputVector.isNull[i] || input.isEmpty())
        {
            outputVector.setNull(i);
            return;
        }

        double result;
        try
        {
            // Every lowercase e becomes E and every plus sign is removed, so "1.5e+3" is parsed as
            // "1.5E3" and gives 1500.0. The E0 exponent in the pattern is what lets such input be
            // read.
            Number number = DECIMAL_FORMAT.get().parse(input.replace("e", "E").replace("+", ""));
            result = number.doubleValue();
        }
        catch(ParseException pe)
        {
            if(getOnErrorPolicy() == SQLAbstractFunction.OnErrorPolicy.ERROR)
                throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, pe, "string", input,
                        "double");
            else
            {
                outputVector.setNull(i);
                return;
            }
        }

        outputVector.set(i, result);
    }
}
