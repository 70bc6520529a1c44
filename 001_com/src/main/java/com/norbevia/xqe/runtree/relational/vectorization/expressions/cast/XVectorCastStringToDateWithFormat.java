/*
 * Parses row i of a string column with a DateTimeFormatter supplied to the constructor and stores
 * the date as epoch milliseconds in a long column. LOCALCastFormatter first rewrites the input
 * into ISO text using that formatter and its list of ChronoField values. A yyyy-MM-dd
 * SimpleDateFormat then turns that text into a time. Null and empty strings yield null; parse
 * failures throw under the ERROR policy and yield null otherwise.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.cast;

import com.norbevia.xqe.ast.sql.SQLAbstractFunction;
import com.norbevia.xqe.data.providers.relational.LOCALCastFormatter;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.values.ObjectValue;
import com.norbevia.xqe.data.values.ValueConversionException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.StringColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorFunctionStringToLong;

import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.util.ArrayList;

//Casts a String in a given format to a date held as epoch milliseconds
public class XVectorCastStringToDateWithFormat extends XVectorFunctionStringToLong
{
    private static final long serialVersionUID = 1L;

    private DateTimeFormatter dtf;
    private ArrayList<ChronoField> accessors;

    /**
     * The ObjectValue must wrap an Object[] with the DateTimeFormatter at index 0 and the
     * ChronoField list at index 1; any other shape fails here with ClassCastException.
     */
    public XVectorCastStringToDateWithFormat(int inColumnNo, ObjectValue o, int outColumnNo)
    {
        super(inColumnNo, outColumnNo);
        Object[] objArray = (Object[])o.getObject();
        dtf = (DateTimeFormatter)objArray[0];
        accessors = (ArrayList<ChronoField>)objArray[1];
    }

    @Override
    protected void getResult(LongColumnVector outputVector, StringColumnVector inputVector, int i)
    {
        String input = inputVector.vector[i];

        if(!inputVector.isNull[i] && !input.isEmpty())
        {
            try
            {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                // parse returns a Date, but the stored value is read from the formatter's
                // calendar, which parse has set to the same fields.
                sdf.parse(LOCALCastFormatter.getInstance().convertToISOStandardFormat(input, DataTypeFactory.getDateType(), accessors, dtf));
                outputVector.set(i, sdf.getCalendar().getTime().getTime());
            }
            catch(DateTimeParseException dtpe)
            {
                // DateTimeParseException from the rewrite is rethrown unchanged. Every other
                // exception, including a ParseException from SimpleDateFormat, becomes a
                // ValueConversionException.
                if(getOnErrorPolicy() == SQLAbstractFunction.OnErrorPolicy.ERROR)
                    throw dtpe;
                else
                    outputVector.isNull[i] = true;
            }
            catch(Exception e)
            {
                if(getOnErrorPolicy() == SQLAbstractFunction.OnErrorPolicy.ERROR)
                    throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, "string", input,
                            "date");
                else
                    outputVector.setNull(i);
            }

            return;
        }

        outputVector.setNull(i);
    }
}
