package com.ibm.cognos.aurora.api.ac;

/**
 * A question a rule is applied to.
 */
public interface IQuestion
{
}
