package com.ibm.norbevia.aurora.api.query.queryspec.actions.selection;

import com.ibm.norbevia.aurora.api.query.queryspec.actions.ISelectionAction;

/**
 * Selects the default member of the hierarchy.
 */
public interface IDefaultValueSelection extends ISelectionAction {
}
