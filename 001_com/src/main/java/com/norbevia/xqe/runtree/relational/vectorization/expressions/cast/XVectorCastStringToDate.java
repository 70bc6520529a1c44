/*
 * Parses row i of a string column as a date, trying yyyy-MM-dd and then yyyyMMdd with strict field
 * checks, and stores the result as epoch milliseconds in a long column. A null or empty string
 * yields null. A string matching neither pattern throws ValueConversionException under the ERROR
 * policy and yields null otherwise.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.cast;

import com.norbevia.xqe.ast.sql.SQLAbstractFunction;
import com.norbevia.xqe.data.values.ValueConversionException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.StringColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorFunctionStringToLong;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

    //Casts a String to a date held as epoch milliseconds
    public class XVectorCastStringToDate extends XVectorFunctionStringToLong
    {
        private static final long serialVersionUID = 1L;
        /**
         * Eight-character compact pattern, tried after the dashed one.
         */
        public static final String  SAP_DATE_FORMAT     = "yyyyMMdd";
        private static final String[] DATE_PATTERNS     = {"yyyy-MM-dd", SAP_DATE_FORMAT};

        public XVectorCastStringToDate(int inColumnNo, int outColumnNo)
        {
            super(inColumnNo, outColumnNo);
        }

        @Override
        protected void getResult(LongColumnVector outputVector, StringColumnVector inputVector, int i)
        {
            String input = inputVector.vector[i];

            if(!inputVector.isNull[i] && !input.isEmpty())
            {
                // One non-lenient formatter is reused for both patterns through applyPattern;
                // non-lenient parsing rejects out-of-range fields such as month 13 instead of
                // rolling them into the next year.
                SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERNS[0]);
                sdf.setLenient(false);
                ParsePosition pp = new ParsePosition(0);
                for(String pattern : DATE_PATTERNS)
                {
                    // A failed attempt leaves an error index and a moved position in pp, so both
                    // are reset before each pattern.
                    pp.setErrorIndex(-1);
                    pp.setIndex(0);

                    sdf.applyPattern(pattern);

                    sdf.parse(input, pp);
                    // Success needs no error and a parse end equal to the pattern's length, 10
                    // characters for the dashed pattern and 8 for the compact one, so a shorter
                    // match such as single-digit month and day fails.
                    if (pp.getErrorIndex() == -1 && pp.getIndex() == pattern.length())
                    {
                        // After a successful parse the formatter's calendar holds the parsed
                        // fields, taken in the JVM's default time zone.
                        Date d = sdf.getCalendar().getTime();
                        outputVector.set(i, d.getTime());
                        return;
                    }
                }

                // failed to cast
                if(getOnErrorPolicy() == SQLAbstractFunction.OnErrorPolicy.ERROR)
                    throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, "string", input,
                            "date");
                else
                {
                    outputVector.setNull(i);
                    return;
                }
            }

            outputVector.setNull(i);
        }
}
