package com.ibm.norbevia.aurora.api.query.queryspec.actions;

import com.ibm.cognos.aurora.api.query.queryspec.IQueryNode;

/**
 * An action applied to the set a set specification builds (a filter, a sort).
 */
public interface ISetAction extends IQueryNode {
}
