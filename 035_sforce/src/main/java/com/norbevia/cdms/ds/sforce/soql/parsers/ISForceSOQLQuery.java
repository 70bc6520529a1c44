package com.norbevia.cdms.ds.sforce.soql.parsers;

import com.norbevia.cdms.ds.sforce.soql.cursors.ISForceRecord;

/**
 * A parsed SOQL query: its text, the outermost object queried and the record tree that each
 * result record is unpacked into.
 */
public interface ISForceSOQLQuery {
    String getSOQL();

    /**
     * The object queried at the outermost level, not one named inside a subquery.
     */
    String getOuterTableName();

    ISForceRecord getTableRecord();
}
