package com.ibm.cognos.aurora.api.query.provider.dim;

import com.ibm.cognos.aurora.api.model.IDataSource;

/**
 * A multidimensional query for a provider: the MDX (or MD query spec) text, the cube it reads and
 * the hints that go with it.
 */
public interface IMDQuery
{
    IDataSource getDataSource();

    String getCatalogName();

    String getCubeName();

    /**
     * Read as MDX unless isMDQuerySpec is true.
     */
    String getQueryString();

    /**
     * @return true when the text is an MD query specification rather than MDX.
     */
    boolean isMDQuerySpec();

    boolean isBluenose();

    boolean getIncludeCalculatedMembers();

    /**
     * Given as text; this interface does not fix the allowed values.
     */
    String getNullExpressionBehavior();

    String getNullSuppressionQueryHint();

    boolean isPXJEnabled();

    /**
     * @return the number of axes the result has.
     */
    int getExpectedEdgeCount();
}
