/*
 * Holds the root of a query specification tree. Views are added as child nodes, while the data
 * source, the per-axis node lists and the metric nodes are stored as named values in the inherited
 * property store. getReferencedModels walks the tree with a private visitor that goes from views
 * to axes, set specifications, selection specifications and their actions, adding each associative
 * model it finds to one set. toString renders the same tree through a JSON emitter visitor. The
 * getters and setters share the key constants declared at the top.
 */
package com.ibm.cognos.aurora.qls.query.queryspec;

import com.ibm.cognos.aurora.api.model.IAssociativeModel;
import com.ibm.cognos.aurora.api.model.IAttribute;
import com.ibm.cognos.aurora.api.model.ICalculation;
import com.ibm.cognos.aurora.api.model.IDataSource;
import com.ibm.cognos.aurora.api.model.IHierarchy;
import com.ibm.cognos.aurora.api.model.IMember;
import com.ibm.cognos.aurora.api.model.INode;
import com.ibm.cognos.aurora.api.model.physical.IPhysicalModel;
import com.ibm.cognos.aurora.api.query.data.IAttributeValue;
import com.ibm.cognos.aurora.api.query.queryspec.IAggregationSpecification;
import com.ibm.cognos.aurora.api.query.queryspec.IAxisSpecification;
import com.ibm.cognos.aurora.api.query.queryspec.IQuerySpecification;
import com.ibm.cognos.aurora.api.query.queryspec.ISelectionSpecification;
import com.ibm.cognos.aurora.api.query.queryspec.ISetSpecification;
import com.ibm.cognos.aurora.api.query.queryspec.IView;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.IFilter;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.IFilterByData;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.ISelectionAction;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.ISortKey;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.IAllSelection;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.IAttributeSelection;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.ICategorySelection;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.IDefaultValueSelection;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.IExpandMembers;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.IExpandToDepth;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.IMembersByDepth;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.IMembersSelection;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.IMetricsSelection;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.INodesSelection;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.ISortByAttribute;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.ISortByHierarchyOrder;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.IValuesSelection;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.set.IFilterOnRange;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.set.ISortByData;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.ICategoryMetricNode;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.ILiteralNode;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.IOperator;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.IQuerySpecAttributeValue;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.IScalarFunction;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.ISetFunction;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.IValueListNode;
import com.ibm.norbevia.aurora.api.query.queryspec.visitor.IQueryNodeVisitor;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.qls.model.QueryHierarchy;
import com.ibm.norbevia.aurora.qls.util.JSONEmitter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class QuerySpecification extends QuerySpecAbstractNode implements IQuerySpecification {
	/**
	 * Keys under which this node keeps its values in the inherited property store; each getter
	 * must read the same key its setter writes.
	 */
	public static final String PROPERTY_DATASOURCE = "dataSource";
	public static final String PROPERTY_AXIS_NODES = "axisNodes";
	public static final String PROPERTY_METRIC_NODES = "metrics";
	public static final String PROPERTY_CALCULATION_MAPPINGS = "calculationMappings";
	public static final String PROPERTY_CALCULATION_NODE_MAPPINGS = "calculationNodeMappings";

	/**
	 * Defaults to language "en" with country "us" until setLocale replaces it.
	 */
	private Locale locale = new Locale("en", "us");

	/**
	 * Always throws UnsupportedOperationException, unlike the selection actions below that resolve
	 * a physical model from their own data.
	 */
	@Override
	public IPhysicalModel findPhysicalModel() {
		throw new UnsupportedOperationException();
	}

	public int getType() {
		return 0;
	}

	public Locale getLocale() {
		return locale;
	}

	public void setLocale(Locale theLocale) {
		locale = theLocale;
	}

	public void addView(IView view) {
		// The cast requires each view to be a QuerySpecAbstractNode, and getViews later casts
		// every child back to IView, so only views may be added as children.
		addChild((QuerySpecAbstractNode) view);
	}

	public List<IView> getViews() {
		// A new list is built on each call in child order; a child that is not an IView makes the
		// cast throw ClassCastException.
		IXQEQueryNode children[] = getChildren();
		List<IView> views = new ArrayList<IView>();
		for (IXQEQueryNode aNode : children) {
			views.add((IView) aNode);
		}
		return views;
	}

	public IDataSource getDataSource() {
		return (IDataSource) getPropertyValue(PROPERTY_DATASOURCE);

	}

	public void setDataSource(IDataSource dataSource) {
		setPropertyValue(PROPERTY_DATASOURCE, dataSource);
	}

	public List<AxisNodeMap> getAxisNodes(int axisId) {
		@SuppressWarnings("unchecked")
		Map<Integer, List<AxisNodeMap>> map = (Map<Integer, List<AxisNodeMap>>) getPropertyValue(PROPERTY_AXIS_NODES);
		// Returns null for an axis id that has no entry.
		return map.get(axisId);
	}

	public void setAxisNodes(int axisId, List<AxisNodeMap> nodeList) {
		@SuppressWarnings("unchecked")
		Map<Integer, List<AxisNodeMap>> map = (Map<Integer, List<AxisNodeMap>>) getPropertyValue(PROPERTY_AXIS_NODES);
		// Updates the stored map in place and replaces any list already held for that axis id.
		map.put(axisId, nodeList);
	}

	public Map<Integer, List<AxisNodeMap>> getAxisNodesMap() {
		@SuppressWarnings("unchecked")
		Map<Integer, List<AxisNodeMap>> map = (Map<Integer, List<AxisNodeMap>>) getPropertyValue(PROPERTY_AXIS_NODES);
		return map;
	}

	public List<INode> getMetrics() {
		@SuppressWarnings("unchecked")
		List<INode> metricNodes = (List<INode>) getPropertyValue(PROPERTY_METRIC_NODES);
		return metricNodes;
	}

	public void setMetrics(List<INode> nodeList) {
		setPropertyValue(PROPERTY_METRIC_NODES, nodeList);
	}

	@Override
	public void accept(IQueryNodeVisitor visitor) {
		visitor.visit(this);
	}

	public Set<IAssociativeModel> getReferencedModels() {
		// Each call uses a fresh collector, so it returns a new set built from the tree as it is
		// at that moment.
		ModelCollector visitor = new ModelCollector();
		visitor.visit(this);
		return visitor.getModels();
	}

	/**
	 * Visitor that only gathers models. Container visits recurse into their children, leaf visits
	 * add the model of the node they reference, and the empty visits add nothing. The HashSet
	 * drops duplicates, so a model referenced by many selections appears once.
	 */
	private static class ModelCollector implements IQueryNodeVisitor {

		Set<IAssociativeModel> models = new HashSet<IAssociativeModel>();

		public void visit(IQuerySpecification querySpec) {
			for (IView view : querySpec.getViews()) {
				view.accept(this);
			}

		}

		public void visit(IView view) {
			for (IAxisSpecification axis : view.getAxes()) {
				axis.accept(this);
			}

		}

		public void visit(IAxisSpecification axis) {
			for (ISetSpecification set : axis.getSetSpecifications()) {
				set.accept(this);
			}

		}

		public void visit(ISetSpecification set) {
			for (ISelectionSpecification selection: set.getSelectionSpecifications()) {
				selection.accept(this);			
		}
	}

		public void visit(ISelectionSpecification selection) {			
			// Actions are visited before the hierarchy is read, so models from both go into the
			// same set.
			for (ISelectionAction action : selection.getSelectionActions()){			
				action.accept(this);			
			}
			IHierarchy hierarchy = selection.getHierarchy();			
			if (hierarchy != null){
				models.add(hierarchy.getReferencedModel());
			}else{		
				if (selection.getHierarchy() instanceof QueryHierarchy){
					IAssociativeModel model = ((QueryHierarchy)selection.getHierarchy()).getReferencedModel();
					if (model != null){
						models.add(model);
					}
				}
			}
		
		}


		public void visit(IValueListNode node) {

		}

		public void visit(ICategoryMetricNode node) {
			// Adds the model of the node that the category-metric expression refers to.
			models.add(node.getNode().getModel());

		}

		public void visit(ILiteralNode node) {

		}

		public void visit(IFilter node) {
			// Descends into the predicate so that models referenced inside the filter expression
			// are also collected.
			node.getPredicate().accept(this);
		}

		public void visit(ISortKey node) {
			
		}

		public void visit(ISetFunction node) {
			
		}

		public void visit(IOperator node) {
			
		}

		public void visit(IScalarFunction node) {
			
		}

		public void visit(ICategorySelection node) {
		models.add(node.getCategory().getModel());
		
		}

		public void visit(IMetricsSelection node) {
		INode[] nodes = node.getMetrics();
		// Only the first metric's model is added; a null or empty array adds nothing.
		if(nodes != null && nodes.length > 0){
						models.add(nodes[0].getModel());
		}	
		}

		public void visit(IAttributeSelection node) {
		INode attributeNode = null;
		// Prefers the node of the IAttribute property and uses the deprecated node property only
		// when the IAttribute is unset.
		if(node.getIAttribute() != null){		
			attributeNode = node.getIAttribute().getNode();
		}else{
			attributeNode = node.getAttribute();		
		}
		models.add(attributeNode.getModel());
		
		}


		
		public void visit(IQuerySpecAttributeValue node) {
		models.add(node.getAttribute().getModel());

		}
    
    Set<IAssociativeModel> getModels(){
    	return models;
    }

    public void visit(IAllSelection node) {
    	
    }

    public void visit(IDefaultValueSelection node) {
    	
    }

    public void visit(IValuesSelection node) {
    IQuerySpecAttributeValue[] values = node.getAttributeValues();
    // Unlike metrics and members, the model of every value's attribute is added, not just the
    // first one.
    for(IQuerySpecAttributeValue aValue: values){
    	models.add(aValue.getAttribute().getModel());
    }
    	
    }

    public void visit(IAttributeValue node) {
    models.add(node.getAttribute().getModel());
    	
    }

    public void visit(ISortByData node) {
    	
    }

    public void visit(IAggregationSpecification node) {
    	
    }

    public void visit(INodesSelection node) {
		INode[] selections = node.getNodes();
	    for(INode aNode: selections){
	    	models.add(aNode.getModel());
	    } 
		
    }

    public void visit(ISortByAttribute node) {
  
 	// The attribute, its node and the node's model are each null-checked, so a sort with no
 	// attribute adds nothing.
 	IAttribute attribute = node.getIAttribute();
	if (attribute != null) {
		INode attrNode = attribute.getNode();
		if (attrNode != null) {
			if (attrNode.getModel() != null) {
				models.add(attrNode.getModel());
			}
		}
	}
    	
    }

    public void visit(IFilterOnRange node) {
    	
    }

    public void visit(IFilterByData node) {
    	
    }

    public void visit(IMembersSelection node) {
   	IMember[] members = node.getMembers();
   	// As with metrics, only the first member is consulted, and a null referenced model is skipped.
   	if (members != null && members.length > 0){
   		IMember member = members[0];
   		IAssociativeModel model = member.getReferencedModel();
   		if (model != null){
   			models.add(model);
   		}
   	}
    	
    }

    public void visit(ICalculation node) {
    	
    }

    public void visit(ISortByHierarchyOrder node) {
    	
    }

    public void visit(IExpandToDepth node) {
    	
    }

    public void visit(IExpandMembers node) {
    	
    }

    public void visit(IMembersByDepth node) {
    	
    }	
}
public String toString(){
	// Serializes the whole tree by visiting it with the emitter and popping the top result; an
	// IOException returns the exception message instead of JSON.
	JSONEmitter emitter = new JSONEmitter();
	this.accept(emitter);
	try {
		return emitter.pop().serialize(true);
	} catch (IOException e) {
		return e.getMessage();
	}		
  }
}
