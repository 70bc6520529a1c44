package com.norbevia.xqe.runtree.relational.vectorization.expressions.date;

import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.values.DateTimeValue;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;

/**
 * Class that produces the current datetime from the execution time of the context
 *
 */
public class XVectorCurrentTime extends XVectorCurrentDate
{
    /** For serialization **/
    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     * @param outputColumnNo
     */
    public XVectorCurrentTime(int outputColumnNo)
    {
        super(outputColumnNo);
    }

    /**
     * Returns -1 as the type of this expression
     *
     * @see com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression#getType()
     */
    @Override
    public int getType()
    {
        return -1;
    }

    /**
     * Evaluates the element in the expression by generating the current time.
     *
     * @see com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression#evaluate(com.norbevia.xqe.runtree.XDataContext, com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch)
     */
    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch)
    {
        // Set the output vector
        TimestampColumnVector outputColumnVector = (TimestampColumnVector)batch.columns[this.outputColumnNo];
        // Only row 0 is filled, and it stands for every row of the batch.
        outputColumnVector.isRepeating = true;
        outputColumnVector.noNulls = true;

        DateTimeValue dtValue = context.getExecutionTime();

        TimestampColumnVector.UnixTimestamp uxTimestamp = outputColumnVector.vector[0];
        uxTimestamp.milliseconds = dtValue.getMilliseconds();
        // The execution time has millisecond precision, so the sub-millisecond part is set to
        // zero.
        uxTimestamp.nanoseconds = 0;
        uxTimestamp.timeZoneOffset = dtValue.getTimeZone().getRawOffset();

        XQEConfiguration config = XQEConfigurationManager.getInstance().getOrCreateXQEConfiguration();

        // The daylight saving offset is added only when this setting is on, which it is by
        // default, and the execution time falls in daylight time.
        boolean considerDST = config.getBooleanProperty("general.includeDstInTimeZoneOffset[@enabled]", true);
        if (considerDST && dtValue.inDaylightTime())
        {
            uxTimestamp.timeZoneOffset += dtValue.getTimeZone().getDSTSavings();
        }
    }
}
