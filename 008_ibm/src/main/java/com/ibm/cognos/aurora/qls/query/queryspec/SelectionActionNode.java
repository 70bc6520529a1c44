/*
 * An abstract base for selection actions that adds an operation type, stored under
 * OPERATION_TYPE_PROPERTY, to the shared property-backed node.
 */
package com.ibm.cognos.aurora.qls.query.queryspec;

import com.ibm.norbevia.aurora.api.query.queryspec.actions.ISelectionAction;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.ESelectionActionOperationType;

public abstract class SelectionActionNode extends QuerySpecAbstractNode implements ISelectionAction {
	
	public static final String OPERATION_TYPE_PROPERTY = "selectionOperationType";

	
	public ESelectionActionOperationType getOperationType() {
		ESelectionActionOperationType type = (ESelectionActionOperationType)getPropertyValue(OPERATION_TYPE_PROPERTY);
		// A node whose operation type was never set reports SET, so callers never get null.
		if (type == null){
			return ESelectionActionOperationType.SET;
		}
		return type;
	}

	public void setOperationType(ESelectionActionOperationType type) {
		this.setPropertyValue(OPERATION_TYPE_PROPERTY, type);		
	}
}
