package com.norbevia.xqe.ast.qep;

/**
 * Sort operator.
 *
 */
public class QEPSort extends QEPPlan {
    //sourceNo property from parent class can be used to point to the generated record sourceNo
    private static final String PROP_BOOLEAN_PUSHABLE = "pushable";
    private static final String REQUIRED_COLLATION_ID = "requiredCollationID";

    QEPSort() {
        super();
        // New sorts start pushable. Callers clear this when the sort cannot be pushed down.
        setPushable(true);
    }

    public int getType() {
        return QEPNodeTypeEnum.QEPSORT;
    }

    public void computeCosts() {
        // TODO: Fix sort cost estimate.
        QEPPlan inputPlan = (QEPPlan) this.getChild(0);

        this.setCPUCost(inputPlan.getCPUCost());
        // The input's costs plus one IO unit per input row. For example, input IO 100 and 40 rows
        // gives 140. The child must already have its costs computed.
        this.setIOCost(inputPlan.getIOCost() + inputPlan.getCardinality());

    }

    /* Sort can be pushdown sorts in String order of sql.
     * Tracking what is pushable or not in a property "pushable"
     */
    public void setPushable(boolean pushable) {
        setPropertyValue(PROP_BOOLEAN_PUSHABLE, pushable);
    }
    public boolean isPushable() {
        // Safe to unbox because the constructor always sets this property.
        return (boolean) getPropertyValue(PROP_BOOLEAN_PUSHABLE);
    }

    
    /* Setting and getting of variable that indicates collation ids are explicitly required
     * for the current operator graphs
     */
    public void setCollationIdRequired(boolean required) {
        setPropertyValue(REQUIRED_COLLATION_ID, required);
    }

    public boolean isCollationIdRequired() {
        // Defaults to false when the property was never set.
        return getBooleanPropertyValue(REQUIRED_COLLATION_ID, false);
    }
    
}
