package com.norbevia.xqe.runtree.olap.edgemapping.actions;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPEdgeMappingException;

/**
 * The Class ActionTypeEnum.
 */
public class ActionTypeEnum {

    /** The Constant ACTION_FAILURE_TYPE. */
    public static final int ACTION_FAILURE_TYPE = 0;

    /** The Constant NO_ACTION. */
    public static final String NO_ACTION = "NoAction";

    /** The Constant NO_ACTION_TYPE. */
    public static final int NO_ACTION_TYPE = 1;

    /** The Constant GENERATE_CONTEXT. */
    public static final String GENERATE_CONTEXT = "GenerateContext";

    /** The Constant GENERATE_CONTEXT_TYPE. */
    public static final int GENERATE_CONTEXT_TYPE = 2;

    /** The Constant LINK_SUPPRESSION. */
    public static final String LINK_SUPPRESSION = "LinkSuppression";

    /** The Constant LINK_SUPPRESSION_TYPE. */
    public static final int LINK_SUPPRESSION_TYPE = 3;

    /** The Constant SUPPRESS_TYPE. */
    public static final int SUPPRESS_TYPE = 4;

    /** The Constant LOCK_CONTEXT_COLUMN. */
    public static final String LOCK_CONTEXT_COLUMN = "LockContextColumn";

    /** The Constant LOCK_CONTEXT_COLUMN_TYPE. */
    public static final int LOCK_CONTEXT_COLUMN_TYPE = 5;

    /** The Constant RELOCATE_NESTED_LEVEL_CALCULATION. */
    public static final String RELOCATE_NESTED_LEVEL_CALCULATION = "RelocateNestedLevelCalculation";

    /** The Constant RELOCATE_NESTED_LEVEL_CALCULATION_TYPE. */
    public static final int RELOCATE_NESTED_LEVEL_CALCULATION_TYPE = 6;

    /** The Constant REMOVE. */
    public static final String REMOVE = "Remove";

    /** The Constant REMOVE_TYPE. */
    public static final int REMOVE_TYPE = 7;

    /** The Constant RENAME_V5. */
    public static final String RENAME_V5 = "RenameV5";

    /** The Constant RENAME_V5_TYPE. */
    public static final int RENAME_V5_TYPE = 8;

    /** The Constant RENAME_MUN. */
    public static final String RENAME_MUN = "RenameMUN";

    /** The Constant RENAME_MUN_TYPE. */
    public static final int RENAME_MUN_TYPE = 9;

    /** The Constant ADD_GROUPBODY_MEASURE_VALUE. */
    public static final String ADD_GROUPBODY_MEASURE_VALUE = "AddGroupbodyMeasureValue";

    /** The Constant ADD_GROUPBODY_MEASURE_VALUE_TYPE. */
    public static final int ADD_GROUPBODY_MEASURE_VALUE_TYPE = 10;

    /** The Constant RESET_IS_CALCULATION. */
    public static final String RESET_IS_CALCULATION = "ResetIsCalculation";

    /** The Constant RESET_IS_CALCULATION_TYPE. */
    public static final int RESET_IS_CALCULATION_TYPE = 11;

    /** The Constant COPY_CONTEXT. */
    public static final String COPY_CONTEXT = "CopyContext";
    
    /** The Constant COPY_CONTEXT_TYPE. */
    public static final int COPY_CONTEXT_TYPE = 12;
    
    /** The Constant INSERT_CROSSTAB_SPACER. */
    public static final String INSERT_CROSSTAB_SPACER = "InsertCrosstabSpacer";

    /** The Constant INSERT_CROSSTAB_SPACER_TYPE. */
    public static final int INSERT_CROSSTAB_SPACER_TYPE = 13;

    /** The Constant PRECEDENCE_0. */
    public static final int PRECEDENCE_0 = 0;

    /** The Constant PRECEDENCE_1. */
    public static final int PRECEDENCE_1 = 1;

    /** The Constant PRECEDENCE_2. */
    public static final int PRECEDENCE_2 = 2;

    /** The Constant PRECEDENCE_3. */
    public static final int PRECEDENCE_3 = 3;

    /** The Constant PRECEDENCE_4. */
    public static final int PRECEDENCE_4 = 4;

    /** The Constant PRECEDENCE_5. */
    public static final int PRECEDENCE_5 = 5;

    /** The Constant PRECEDENCE_100. */
    public static final int PRECEDENCE_100 = 100;

    /** The Constant PRECEDENCE_VALUES. */
    public static final int[] PRECEDENCE_VALUES = { PRECEDENCE_0, PRECEDENCE_1, PRECEDENCE_3, PRECEDENCE_4,
        PRECEDENCE_5, PRECEDENCE_100 };

    /**
     * Gets the action name by type.
     * 
     * @param actionType
     *            the action type
     * @return the action name by type
     */
    public static String getActionNameByType(int actionType) {
        // Every type with an action class must be listed here as well as in ActionFactory, or
        // naming that type throws. The failure, NoAction and suppress types also throw.
        switch (actionType) {
            case GENERATE_CONTEXT_TYPE:
                return GENERATE_CONTEXT;
            case LINK_SUPPRESSION_TYPE:
                return LINK_SUPPRESSION;
            case LOCK_CONTEXT_COLUMN_TYPE:
                return LOCK_CONTEXT_COLUMN;
            case RELOCATE_NESTED_LEVEL_CALCULATION_TYPE:
                return RELOCATE_NESTED_LEVEL_CALCULATION;
            case REMOVE_TYPE:
                return REMOVE;
            case RENAME_V5_TYPE:
                return RENAME_V5;
            case RENAME_MUN_TYPE:
                return RENAME_MUN;
            case ADD_GROUPBODY_MEASURE_VALUE_TYPE:
                return ADD_GROUPBODY_MEASURE_VALUE;
            case RESET_IS_CALCULATION_TYPE:
                return RESET_IS_CALCULATION;
            case COPY_CONTEXT_TYPE: 
                return COPY_CONTEXT;
            case INSERT_CROSSTAB_SPACER_TYPE:
                return INSERT_CROSSTAB_SPACER;
            default:
                throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                    "invalid edge mapping action type.");
        }
    }

}
