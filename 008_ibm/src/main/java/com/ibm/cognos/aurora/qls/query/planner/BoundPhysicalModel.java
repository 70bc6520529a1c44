/*
 * Query plan node that carries a physical model as a named property: bindPhysicalModel stores it
 * under PROP_PHYSICAL_MODEL and getPhysicalModel reads it back with a cast, while getType reports
 * the bound-physical-model node type.
 */
package com.ibm.cognos.aurora.qls.query.planner;

import com.ibm.cognos.aurora.api.model.physical.IPhysicalModel;
import com.ibm.cognos.aurora.core.expert.ast.XQEQueryNode;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

public class BoundPhysicalModel extends XQEQueryNode {
	
	public static final String PROP_PHYSICAL_MODEL = "physicalModel";

	public int getType() {
		return QueryNodeTypeEnum.BOUND_PHYSICAL_MODEL;
	}
	
	public IPhysicalModel getPhysicalModel() {
		return (IPhysicalModel)getPropertyValue(PROP_PHYSICAL_MODEL);
	}
	
	public void bindPhysicalModel(IPhysicalModel model) {
		setPropertyValue(PROP_PHYSICAL_MODEL, model);
	}
}
