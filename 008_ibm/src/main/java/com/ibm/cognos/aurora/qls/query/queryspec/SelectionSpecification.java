/*
 * Describes one selection in a query spec. It holds the hierarchy it draws from either as a
 * deprecated INode array or as an IHierarchy property, plus child nodes for selection actions and
 * a single guarded aggregation specification. Children keep insertion order, and the getters
 * filter them by type code or interface. findPhysicalModel resolves a model from the hierarchy
 * data; for a non-OLAP IHierarchy it relies on the enclosing QuerySpecification's data source, so
 * the node must already sit under one.
 */
package com.ibm.cognos.aurora.qls.query.queryspec;

import com.ibm.cognos.aurora.api.model.IAssociativeModel;
import com.ibm.cognos.aurora.api.model.IDataSource;
import com.ibm.cognos.aurora.api.model.IHierarchy;
import com.ibm.cognos.aurora.api.model.INode;
import com.ibm.cognos.aurora.api.model.physical.IPhysicalModel;
import com.ibm.cognos.aurora.api.query.queryspec.IAggregationSpecification;
import com.ibm.cognos.aurora.api.query.queryspec.ISelectionSpecification;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.ISelectionAction;
import com.ibm.norbevia.aurora.api.query.queryspec.visitor.IQueryNodeVisitor;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.qls.exception.QLSMessageKeys;
import com.ibm.cognos.aurora.qls.exception.QLSRuntimeException;
import com.ibm.cognos.aurora.qls.model.QueryHierarchyOLAP;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SelectionSpecification extends QuerySpecAbstractNode implements ISelectionSpecification {

	public static final String BUSINESSHIERARCHY_PROPERTY = "businesHierarchy";

	public static final String HIERARCHY_PROPERTY = "hierarchy";
	
	public SelectionSpecification () {
	}
	
	@Deprecated
	SelectionSpecification (INode[] businessHierarchy) { // keep this constructor package...
		// A null or empty array leaves the property unset, so getBusinessHierarchy returns null
		// and findPhysicalModel skips its node loop.
		if (businessHierarchy != null && businessHierarchy.length != 0) {
			this.setPropertyValue(BUSINESSHIERARCHY_PROPERTY, businessHierarchy);
		}
	}
	
	SelectionSpecification (IHierarchy businessHierarchy) { // keep this constructor package...
		if (businessHierarchy != null) {
			this.setPropertyValue(HIERARCHY_PROPERTY, businessHierarchy);
		}
	}
	
	@Deprecated
	public void setAggregationSpecification(IAggregationSpecification node) {
		
		// only a single aggregation specification child is allowed
		if (hasChildOfType(QueryNodeTypeEnum.AGGREGATE_SPECIFICATION)) {
			// A second call throws before adding anything, so getAggregationSpecification can
			// safely read the first match.
			throw new UnsupportedOperationException("SelectionSpecification only supports a single IAggregationSpecification child. Consider using setRollupFunction on IAggregationSpecification, for each metric.");
		}
		
		addChild((QuerySpecAbstractNode)node);
	}
	
	@Override
	public IPhysicalModel findPhysicalModel() {
		// First choice is the first node of the deprecated array that resolves to a model, in
		// array order; the IHierarchy path is tried only when none does.
		INode[] nodes = getBusinessHierarchy();
		if( null != nodes) {
			for(INode n : nodes) {
				IPhysicalModel model = findPhysicalModel(n);
				if (null != model) {
					return model;
				}
			}
		}
		
		IHierarchy hierarchy = getHierarchy();
		if (hierarchy == null) {
			return super.findPhysicalModel();
		}
		// if we have an OLAP hierarchy, we already have a query model. 
		if (hierarchy instanceof QueryHierarchyOLAP) {
			return ((QueryHierarchyOLAP)hierarchy).getModel();
		}
		// not bound to a model : exception
		IAssociativeModel model = hierarchy.getReferencedModel();
		if (model == null) {
			throw new QLSRuntimeException(QLSMessageKeys.QSP_HierarchyNotBoundToModel, hierarchy.getUniqueName());
		}
		
		// The data source comes from the enclosing QuerySpecification. Without one, the hierarchy
		// cannot be tied to a model, and the same unbound-hierarchy error is raised.
		QuerySpecification querySpec = (QuerySpecification) getAncestorOfType(0);
		if (querySpec == null) {
			throw new QLSRuntimeException(QLSMessageKeys.QSP_HierarchyNotBoundToModel, hierarchy.getUniqueName());
		}
		
		IDataSource dataSource = querySpec.getDataSource();
		
		// Prefers the physical model named after the query's data source. If none matches, it
		// takes whichever model the collection's iterator yields first, and only when the
		// collection is empty does it defer to the superclass.
		if (dataSource != null) {
			IPhysicalModel physicalModel = model.getPhysicalModel(querySpec.getDataSource().getName());
			if (physicalModel != null) {
				return physicalModel;
			}
		}
		Collection<IPhysicalModel> physicalModels = model.getPhysicalModels();
		if (!physicalModels.isEmpty()) {
			return physicalModels.iterator().next();
		}
		
		return super.findPhysicalModel();
	}

	@Override
	public int getType() {
		return QueryNodeTypeEnum.SELECTIONSPEC;
	}

	public void addSelectionAction(ISelectionAction selectionAction) {
		addChild((QuerySpecAbstractNode)selectionAction);
	}
	
	@Override
	@Deprecated
	public IAggregationSpecification getAggregationSpecification() {
		IXQEQueryNode[] aggrSpecs = getChildrenOfType(QueryNodeTypeEnum.AGGREGATE_SPECIFICATION);
		if (aggrSpecs.length > 0) {
			return (IAggregationSpecification)aggrSpecs[0];
		}
		return null;
	}

	
	@Override
	public List<ISelectionAction> getSelectionActions() {
		IXQEQueryNode[] nodes = getChildren();
		List<ISelectionAction> actions = new ArrayList<ISelectionAction>();
		// Preserves child order and skips children that are not selection actions, such as the
		// aggregation specification.
		for(IXQEQueryNode aNode : nodes) {
			if (aNode instanceof ISelectionAction) {
				actions.add((ISelectionAction)aNode);
			}
		}
		return actions;
	}
	
	@Override
	public void accept(IQueryNodeVisitor visitor) {
    	visitor.visit(this);
    }
	
	@Override
	@Deprecated
	public INode[] getBusinessHierarchy() {
		INode[] nodes = (INode[]) getPropertyValue(BUSINESSHIERARCHY_PROPERTY);
		return nodes;
	}	
	
	@Override
	public IHierarchy getHierarchy() {
		IHierarchy hierarchy = (IHierarchy) getPropertyValue(HIERARCHY_PROPERTY);
		return hierarchy;
	}	
}
