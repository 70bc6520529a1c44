package com.ibm.cognos.aurora.api.query.provider.dim;

/**
 * What a member property is for.
 */
public enum EPropertyRole
{
    CUSTOM_PROPERTY,
    /**
     * MEMBER_CAPTION marks the property that holds a member's caption.
     */
    MEMBER_CAPTION
}
