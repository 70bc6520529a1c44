package com.ibm.norbevia.aurora.api.query.queryspec.actions;

import com.ibm.cognos.aurora.api.query.queryspec.IQueryNode;

/**
 * An action applied to a whole axis of the query (a filter, a sort).
 */
public interface IAxisAction extends IQueryNode {
}
