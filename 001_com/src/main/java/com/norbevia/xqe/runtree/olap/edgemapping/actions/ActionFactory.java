/*
 * Builds edge-mapping action instances from either an action name string or an integer type code,
 * using the constants in ActionTypeEnum. Each successful call constructs a new instance. Both
 * methods return null rather than throwing for inputs they do not map, such as NoAction,
 * SUPPRESS_TYPE or an unknown value. AbstractAction.copy calls createActionByType with getType()
 * to get a new instance of the same class, so a class added to one method and left out of the
 * other breaks copying for that action.
 */
package com.norbevia.xqe.runtree.olap.edgemapping.actions;

/**
 * A factory for creating Action objects.
 */
public class ActionFactory {

    public ActionFactory() {
        super();
    }

    /**
     * Creates a new Action object.
     * 
     * @param actionName
     *            the action name
     * @return the i edge element mapping action
     */
    public IEdgeElementMappingAction createActionByName(String actionName) {
        IEdgeElementMappingAction action = null;

        // Names are compared case-sensitively with String.equals, so "remove" yields null. A null
        // actionName throws NullPointerException at this first comparison.
        if (actionName.equals(ActionTypeEnum.GENERATE_CONTEXT)) {
            return new GenerateContext();
        }

        if (actionName.equals(ActionTypeEnum.LINK_SUPPRESSION)) {
            return new LinkSuppression();
        }

        if (actionName.equals(ActionTypeEnum.RELOCATE_NESTED_LEVEL_CALCULATION)) {
            return new RelocateNestedLevelCalculation();
        }

        if (actionName.equals(ActionTypeEnum.REMOVE)) {
            return new Remove();
        }

        if (actionName.equals(ActionTypeEnum.RENAME_V5)) {
            return new RenameV5();
        }

        if (actionName.equals(ActionTypeEnum.RENAME_MUN)) {
            return new RenameMUN();
        }

        if (actionName.equals(ActionTypeEnum.ADD_GROUPBODY_MEASURE_VALUE)) {
            return new AddGroupbodyMeasureValue();
        }

        if (actionName.equals(ActionTypeEnum.RESET_IS_CALCULATION)) {
            return new ResetIsCalculation();
        }
        
        if (actionName.equals(ActionTypeEnum.COPY_CONTEXT)) {
            return new CopyContext();
        }
        
        if (actionName.equals(ActionTypeEnum.LOCK_CONTEXT_COLUMN)) {
            return new LockContextColumn();
        }
        
        if (actionName.equals(ActionTypeEnum.INSERT_CROSSTAB_SPACER)) {
            return new InsertCrosstabSpacer();
        }
        
        // action is never assigned, so any name not matched above returns null here.
        return action;
    }

    /**
     * Creates a new Action object.
     * 
     * @param actionType
     *            the action type
     * @return the i edge element mapping action
     */
    public IEdgeElementMappingAction createActionByType(int actionType) {
        IEdgeElementMappingAction action = null;

        // These cases mirror createActionByName. Each type code must map to the same class as its
        // name so that copying by type reproduces the original action's class.
        switch (actionType) {
            case ActionTypeEnum.GENERATE_CONTEXT_TYPE:
                action = new GenerateContext();
                break;
            case ActionTypeEnum.LINK_SUPPRESSION_TYPE:
                action = new LinkSuppression();
                break;
            case ActionTypeEnum.RELOCATE_NESTED_LEVEL_CALCULATION_TYPE:
                action = new RelocateNestedLevelCalculation();
                break;
            case ActionTypeEnum.REMOVE_TYPE:
                action = new Remove();
                break;
            case ActionTypeEnum.RENAME_V5_TYPE:
                action = new RenameV5();
                break;
            case ActionTypeEnum.RENAME_MUN_TYPE:
                action = new RenameMUN();
                break;
            case ActionTypeEnum.ADD_GROUPBODY_MEASURE_VALUE_TYPE:
                action = new AddGroupbodyMeasureValue();
                break;
            case ActionTypeEnum.RESET_IS_CALCULATION_TYPE:
                action = new ResetIsCalculation();
                break;
            case ActionTypeEnum.COPY_CONTEXT_TYPE:
                action = new CopyContext();
                break;
            case ActionTypeEnum.INSERT_CROSSTAB_SPACER_TYPE:
                action = new InsertCrosstabSpacer();
                break;
            // This case has no break and falls into default, which only breaks, so the result is
            // still a LockContextColumn.
            case ActionTypeEnum.LOCK_CONTEXT_COLUMN_TYPE:
                action = new LockContextColumn();
            default:
                break;
        }
        // Null for ACTION_FAILURE_TYPE, NO_ACTION_TYPE, SUPPRESS_TYPE or any other unlisted code.
        return action;
    }

}
