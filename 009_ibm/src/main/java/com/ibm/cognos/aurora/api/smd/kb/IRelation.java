package com.ibm.cognos.aurora.api.smd.kb;

/**
 * A relation from one concept of the knowledge base to another.
 */
public interface IRelation
{
}
