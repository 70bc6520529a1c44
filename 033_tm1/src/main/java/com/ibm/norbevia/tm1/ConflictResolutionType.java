package com.ibm.norbevia.tm1;

/**
 * Different methods of dealing with conflicts during replication of a subscription.
 */
public enum ConflictResolutionType
{
    /**
     * These are the choices used when resolving conflicts during subscription replication.
     */
    UsingSource,
    UsingTarget,
    Individually
}
