package com.norbevia.xqe.data.olap.common;

import com.norbevia.xqe.metadata.ActionCoordinateTypeEnum;
import com.norbevia.xqe.metadata.ActionTypeEnum;

import java.util.EnumSet;

/**
 * Manages retrieving values and mappings for action details.
 */
public final class MSASCommonActions
{

    // Explicitly disable construction
    private MSASCommonActions()
    {
    }

    /** Content column name. */
    public static final String CONTENT              = "CONTENT";

    /** Actions using a web URL. */
    private static final int MDACTION_TYPE_URL         = 0x0001;

    /** Actions providing an HTML fragment. */
    private static final int MDACTION_TYPE_HTML        = 0x0002;

    /** Actions requesting no user interface. */
    private static final int MDACTION_TYPE_STATEMENT   = 0x0004;

    /** Actions requesting a slice from a cube. */
    private static final int MDACTION_TYPE_DATASET     = 0x0008;

    /** Actions providing an arbitrary SQL statement back to the data source. */
    private static final int MDACTION_TYPE_ROWSET      = 0x0010;

    /** Actions requesting an executable command given to the client computer. */
    private static final int MDACTION_TYPE_COMMANDLINE = 0x0020;

    /** Actions implemented by the provider. */
    private static final int MDACTION_TYPE_PROPRIETARY = 0x0040;

    /** Actions requesting a tabular report from a cube. */
    private static final int MDACTION_TYPE_REPORT      = 0x0080;

    /** Actions requesting a drillthrough data set from a cube. */
    private static final int MDACTION_TYPE_DRILLTHROUGH= 0x0100;

    /** Action coordinate on a cube. */
    private static final int MDACTION_COORDINATE_CUBE      = 1;

    /** Action coordinate on a dimension. */
    private static final int MDACTION_COORDINATE_DIMENSION = 2;

    /** Action coordinate on a level. */
    private static final int MDACTION_COORDINATE_LEVEL     = 3;

    /** Action coordinate on a member. */
    private static final int MDACTION_COORDINATE_MEMBER    = 4;

    /** Action coordinate on a cell. */
    private static final int MDACTION_COORDINATE_CELL      = 6;

    /**
     * Convert the integer value from a raw metadata property to the enumeration
     * of the action type.
     *
     * @param actionType
     * @return action type enumeration
     */
    public static ActionTypeEnum convertIntToActionTypeEnum(final int actionType)
    {
        ActionTypeEnum answer;

        // Only single-flag values map; a combination such as 0x0003 (URL plus HTML) falls to the
        // default and throws.
        switch (actionType)
        {
        case MDACTION_TYPE_URL:
            answer = ActionTypeEnum.URL;
            break;

        case MDACTION_TYPE_HTML:
            answer = ActionTypeEnum.HTML;
            break;

        case MDACTION_TYPE_STATEMENT:
            answer = ActionTypeEnum.STATEMENT;
            break;

        case MDACTION_TYPE_DATASET:
            answer = ActionTypeEnum.DATASET;
            break;

        case MDACTION_TYPE_ROWSET:
            answer = ActionTypeEnum.ROWSET;
            break;

        case MDACTION_TYPE_COMMANDLINE:
            answer = ActionTypeEnum.COMMANDLINE;
            break;

        case MDACTION_TYPE_PROPRIETARY:
            answer = ActionTypeEnum.PROPRIETARY;
            break;

        case MDACTION_TYPE_REPORT:
            answer = ActionTypeEnum.REPORT;
            break;

        case MDACTION_TYPE_DRILLTHROUGH:
            answer = ActionTypeEnum.DRILLTHROUGH;
            break;

        // Unknown action types throw rather than map to a fallback, so any new provider type must
        // be added here.
        default:
            StringBuilder buffer;

            buffer = new StringBuilder("Unexpected action type specified: ");
            buffer.append(actionType);
            throw new IllegalArgumentException(buffer.toString());
        }

        return answer;
    }

    /**
     * Utility method to convert from an EnumSet of ActionCoordinateTypeEnum
     * values to an Integer as expected from the provider metadata.
     *
     * @param coordinateTypeSet
     * @return enum as int
     */
    public static int convertActionCoordinateTypeEnumSetToInt(final EnumSet<ActionCoordinateTypeEnum> coordinateTypeSet)
    {
        // An empty set yields 0, which no coordinate constant uses.
        int answer = 0;

        // The coordinate codes are sequential values, not bit flags, so only one may be given.
        if (coordinateTypeSet.size() > 1)
        {
            StringBuilder buffer;
            buffer = new StringBuilder("Only one action coordinate type may be specified: ");
            buffer.append(coordinateTypeSet.toString());
            throw new IllegalArgumentException(buffer.toString());
        }

        for (ActionCoordinateTypeEnum coordinateType : coordinateTypeSet)
        {
            switch (coordinateType)
            {
            case CUBE:
                answer |= MDACTION_COORDINATE_CUBE;
                break;

            case DIMENSION:
                answer |= MDACTION_COORDINATE_DIMENSION;
                break;

            case LEVEL:
                answer |= MDACTION_COORDINATE_LEVEL;
                break;

            case MEMBER:
                answer |= MDACTION_COORDINATE_MEMBER;
                break;

            case CELL:
                answer |= MDACTION_COORDINATE_CELL;
                break;

            // Reached only if the enum gains a value not listed above.
            default:
                StringBuilder buffer;
                buffer = new StringBuilder("Unexpected action coordinate type specified: ");
                buffer.append(coordinateType.toString());
                throw new IllegalArgumentException(buffer.toString());
            }
        }

        return answer;
    }

    /**
     * Utility method to convert from an integer from the provider metadata to an
     * enumeration of ActionCoordinateTypeEnum values.
     *
     * @param coordinateType
     * @return enum value
     */
    public static ActionCoordinateTypeEnum convertIntToActionCoordinateTypeEnumSet(final int coordinateType)
    {
        ActionCoordinateTypeEnum answer;

        // Accepts one coordinate value only; a combined value such as 5 (CUBE | MEMBER) throws, so
        // this does not reverse the set conversion.
        switch (coordinateType)
        {
        case MDACTION_COORDINATE_CUBE:
            answer = ActionCoordinateTypeEnum.CUBE;
            break;

        case MDACTION_COORDINATE_DIMENSION:
            answer = ActionCoordinateTypeEnum.DIMENSION;
            break;

        case MDACTION_COORDINATE_LEVEL:
            answer = ActionCoordinateTypeEnum.LEVEL;
            break;

        case MDACTION_COORDINATE_MEMBER:
            answer = ActionCoordinateTypeEnum.MEMBER;
            break;

        case MDACTION_COORDINATE_CELL:
            answer = ActionCoordinateTypeEnum.CELL;
            break;

        default:
            StringBuilder buffer;
            buffer = new StringBuilder("Unexpected action coordinate type found: ");
            buffer.append(coordinateType);
            throw new IllegalArgumentException(buffer.toString());
        }

        return answer;
    }

}
