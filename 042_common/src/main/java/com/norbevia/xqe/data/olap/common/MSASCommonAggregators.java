package com.norbevia.xqe.data.olap.common;

import com.norbevia.xqe.metadata.AggregateTypeEnum;

/**
 * Manages retrieving values and mappings for aggregators.
 */
public final class MSASCommonAggregators
{

    // Explicitly disable construction
    private MSASCommonAggregators()
    {
    }

    /** Management of types for aggregation */
    /** The measure has no aggregator defined for it. */
    private static final int MDMEASURE_AGGR_UNKNOWN        = 0;

    /** The measure is aggregated through summation. */
    private static final int MDMEASURE_AGGR_SUM            = 1;

    /** The measure is aggregated through counting. */
    private static final int MDMEASURE_AGGR_COUNT          = 2;

    /** The measure is aggregated by minimum. */
    private static final int MDMEASURE_AGGR_MIN            = 3;

    /** The measure is aggregated by maximum. */
    private static final int MDMEASURE_AGGR_MAX            = 4;

    /** The measure is aggregated by average. */
    private static final int MDMEASURE_AGGR_AVG            = 5;

    /** The measure is aggregated by variance. */
    private static final int MDMEASURE_AGGR_VAR            = 6;

    /** The measure is aggregated by standard deviation. */
    private static final int MDMEASURE_AGGR_STD            = 7;

    /** The measure is calculated based on the calculations defined on it. */
    private static final int MDMEASURE_AGGR_CALCULATED     = 0x7F;

    /** The measure has no aggregation. */
    private static final int MDMEASURE_AGGR_NONE           = 9;

    /** The measure is aggregated by using the average of the children. */
    private static final int MDMEASURE_AGGR_AVGCHILDREN    = 10;

    /** The measure is aggregated by using the value of the first child. */
    private static final int MDMEASURE_AGGR_FIRSTCHILD     = 11;

    /** The measure is aggregated by using the value of the last child. */
    private static final int MDMEASURE_AGGR_LASTCHILD      = 12;

    /** The measure is aggregated by using the value of the first Non-Empty child. */
    private static final int MDMEASURE_AGGR_FIRSTNONEMPTY  = 13;

    /** The measure is aggregated by using the value of the last Non-Empty child. */
    private static final int MDMEASURE_AGGR_LASTNONEMPTY   = 14;

    /** The measure is aggregated by using an account aggregation function. */
    private static final int MDMEASURE_AGGR_BYACCOUNT      = 15;

    /** Aggregator value that is not mapped and so reported as unknown. */
    @SuppressWarnings("unused")
    private static final int MDMEASURE_AGGR_DST            = 0x8;

    /**
     * Converts OLE-DB aggregate types to enum.
     *
     * @param aggregateType as provided by OLE-DB
     * @return aggregate type
     */
    public static AggregateTypeEnum convertOLEDBAggregateTypeToEnum(final int aggregateType)
    {
        AggregateTypeEnum answer;

        switch (aggregateType)
        {
        case MDMEASURE_AGGR_SUM:
            answer = AggregateTypeEnum.SUM;
            break;

        case MDMEASURE_AGGR_COUNT:
            answer = AggregateTypeEnum.COUNT;
            break;

        case MDMEASURE_AGGR_MIN:
            answer = AggregateTypeEnum.MIN;
            break;

        case MDMEASURE_AGGR_MAX:
            answer = AggregateTypeEnum.MAX;
            break;

        case MDMEASURE_AGGR_AVG:
            answer = AggregateTypeEnum.AVG;
            break;

        case MDMEASURE_AGGR_VAR:
            answer = AggregateTypeEnum.VAR;
            break;

        case MDMEASURE_AGGR_STD:
            answer = AggregateTypeEnum.STDDEV;
            break;

        // CALCULATED is 0x7F (127), not 8, so values 8 and 16 upward other than 127 land in the
        // default.
        case MDMEASURE_AGGR_CALCULATED:
            answer = AggregateTypeEnum.CALC;
            break;

        case MDMEASURE_AGGR_NONE:
            answer = AggregateTypeEnum.NONE;
            break;

        case MDMEASURE_AGGR_AVGCHILDREN:
            answer = AggregateTypeEnum.AVG_CHILDREN;
            break;

        case MDMEASURE_AGGR_FIRSTCHILD:
            answer = AggregateTypeEnum.FIRST;
            break;

        case MDMEASURE_AGGR_LASTCHILD:
            answer = AggregateTypeEnum.LAST;
            break;

        case MDMEASURE_AGGR_FIRSTNONEMPTY:
            answer = AggregateTypeEnum.FIRST_NON_EMPTY;
            break;

        case MDMEASURE_AGGR_LASTNONEMPTY:
            answer = AggregateTypeEnum.LAST_NON_EMPTY;
            break;

        case MDMEASURE_AGGR_BYACCOUNT:
            answer = AggregateTypeEnum.BY_ACCOUNT;
            break;

        // Values 8 and anything unlisted, including negatives, also become UNKNOWN, so this method
        // never throws.
        case MDMEASURE_AGGR_UNKNOWN:
            // NOTE: There is deliberate fall through here, because if we can not tell the aggregate
            // type and deal with it, we make the decision to consider it unknown.
        default:
            answer = AggregateTypeEnum.UNKNOWN;
            break;
        }

        return answer;
    }
}
