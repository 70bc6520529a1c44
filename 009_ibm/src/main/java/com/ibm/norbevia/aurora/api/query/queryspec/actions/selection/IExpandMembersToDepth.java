package com.ibm.norbevia.aurora.api.query.queryspec.actions.selection;

/**
 * Selects the members selected so far with their descendants down to a depth.
 */
public interface IExpandMembersToDepth extends IExpandToDepth {
}
