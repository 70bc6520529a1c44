package com.norbevia.xqe.ast.qep;

/**
 * Collect for query execution plan
 */
public class QEPCollect extends QEPPlan {

    private static final String PROP_DOP = "dop";

    /**
     * Get the node type
     * 
     * @return The node type
     */
    @Override
    public int getType() {
        return QEPNodeTypeEnum.QEPCOLLECT;
    }

    /**
     * Gets the DOP property
     * 
     * @return The DOP
     */
    public int getDop() {
        // Unboxing throws NullPointerException if setDop was never called.
        return (Integer) getPropertyValue(PROP_DOP);
    }

    /**
     * Set the DOP property.
     * 
     * @param dop DOP value for the DOP property.
     */
    public void setDop(final int dop) {
        // dop is stored under the same key name used by QEPDistribute.
        setPropertyValue(PROP_DOP, dop);
    }
}
