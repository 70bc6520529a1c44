package com.ibm.norbevia.aurora.api.query.queryspec.actions.selection;

import com.ibm.norbevia.aurora.api.query.queryspec.actions.ISelectionAction;

/**
 * Selects all members of the hierarchy.
 */
public interface IAllSelection extends ISelectionAction {
}
