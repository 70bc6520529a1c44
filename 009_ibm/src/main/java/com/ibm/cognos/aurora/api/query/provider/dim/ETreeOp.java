package com.ibm.cognos.aurora.api.query.provider.dim;

/**
 * The members related to a member that a member discovery returns.
 */
public enum ETreeOp
{
    /**
     * SELF returns only the member itself.
     */
    SELF,
    CHILDREN,
    DESCENDANTS,
    PARENT,
    ANCESTORS,
    SIBLINGS
}
