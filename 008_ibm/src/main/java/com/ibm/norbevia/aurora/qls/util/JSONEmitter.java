/*
 * Converts a query specification tree into nested JSON by acting as both a visitor and a stack of
 * partial results. Each visit method first calls accept on each child and pops that child's result
 * right away, then pushes exactly one artifact for its own node. A caller can therefore call
 * accept on the root and pop once to get the finished document. Results travel only through this
 * shared stack, so a visit method that pushed nothing or pushed twice would hand the wrong
 * artifact to every parent above it. The instance holds traversal state, so it should serve one
 * traversal at a time.
 */
package com.ibm.norbevia.aurora.qls.util;

import com.ibm.cognos.aurora.api.model.IAttribute;
import com.ibm.cognos.aurora.api.model.ICalculation;
import com.ibm.cognos.aurora.api.model.IHierarchy;
import com.ibm.cognos.aurora.api.model.IMember;
import com.ibm.cognos.aurora.api.model.INode;
import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.query.data.IAttributeValue;
import com.ibm.cognos.aurora.api.query.queryspec.IAggregationSpecification;
import com.ibm.cognos.aurora.api.query.queryspec.IAxisSpecification;
import com.ibm.cognos.aurora.api.query.queryspec.IQueryNode;
import com.ibm.cognos.aurora.api.query.queryspec.IQuerySpecification;
import com.ibm.cognos.aurora.api.query.queryspec.ISelectionSpecification;
import com.ibm.cognos.aurora.api.query.queryspec.ISetSpecification;
import com.ibm.cognos.aurora.api.query.queryspec.IView;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.IAxisAction;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.IFilter;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.IFilterByData;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.ISelectionAction;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.ISetAction;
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
import com.ibm.norbevia.aurora.api.query.queryspec.expression.EAggregationFunction;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.ICategoryMetricNode;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.IExpression;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.ILiteralNode;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.IOperator;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.IQuerySpecAttributeValue;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.IScalarFunction;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.ISetFunction;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.IValueListNode;
import com.ibm.norbevia.aurora.api.query.queryspec.visitor.IQueryNodeVisitor;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.qls.query.queryspec.QuerySpecAbstractNode;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * This subclass of {@link Stack} implements a visitor that converts a query specification to JSON format.
 * Each visiting method pushes the JSON form of its node; {@code push()} and {@code pop()} stack operations
 * are used to assemble the JSON structure with JSONObjects and JSONArrays.
 */
public class JSONEmitter extends Stack<JSONArtifact> implements IQueryNodeVisitor {

    /**
     * Produces {"QuerySpec":[...]} with one entry per view, in list order; for example, two views
     * give {"QuerySpec":[{"View":[...]},{"View":[...]}]}.
     */
    @Override
    public void visit(IQuerySpecification querySpec) {
    	List<IView> views = querySpec.getViews();
    	JSONObject jQuerySpec = new JSONObject();
    	JSONArray jViews = new JSONArray();
    	jQuerySpec.put("QuerySpec", jViews);
    	// Each accept is paired with an immediate pop, so the stack holds the same items after the
    	// loop as before it.
    	for (IView view : views) {
    		view.accept(this);
    		jViews.add(this.pop());
    	}
    	this.push(jQuerySpec);
    }

    /**
     * Puts calculations first and then axes into one array under "View". One calculation and two
     * axes give [{"calculations":{...}},{"Axis":{...}},{"Axis":{...}}]. The array is sized from
     * the axes only, but it still grows to take the calculations.
     */
    @Override
    public void visit(IView view) {
    	List<IAxisSpecification> axes = view.getAxes();
    	ICalculation[] calculations = view.getCalculations();
    	JSONObject jView = new JSONObject();
    	JSONArray jCalcAndAxis = new JSONArray(axes.size());
    	jView.put("View", jCalcAndAxis);
    	// Calculations are emitted before axes, so anything reading this array sees every
    	// calculation ahead of the axes.
    	for(ICalculation calculation: calculations) {
    		calculation.accept(this);
    		jCalcAndAxis.add(this.pop());
    	}
    	for (IAxisSpecification axis : axes) {
    		axis.accept(this);
    		jCalcAndAxis.add(this.pop());
    	}
    	this.push(jView);
    }

    /**
     * Emits {"Axis":{"axisId":...,"sets":[...],"actions":[...]}}, with sets and actions in list
     * order.
     */
    @Override
    public void visit(IAxisSpecification axis) {
    	List<ISetSpecification> sets = axis.getSetSpecifications();
    	List<IAxisAction> actions = axis.getAxisActions();
    	JSONObject jContent = new JSONObject();
    	JSONArray jSets = new JSONArray(sets.size());
    	jContent.put("axisId", axis.getAxisSpecID());
    	jContent.put("sets", jSets);
    	for (ISetSpecification set : sets) {
    		set.accept(this);
    		jSets.add(this.pop());
    	}
    	// The "actions" key is left out entirely when the axis has no actions, so consumers must
    	// treat a missing key as empty.
    	if(actions.size()>0) {
    		JSONArray jActions = new JSONArray(actions.size());
    		jContent.put("actions", jActions);
    		for (IAxisAction action : actions) {
    			action.accept(this);
    			jActions.add(this.pop());
    		}
    	}
    	JSONObject jAxis = new JSONObject();
    	jAxis.put("Axis", jContent);
		this.push(jAxis);
    }

    /**
     * Same shape as an axis but wrapped as "Set" with a "setId". The "actions" key again appears
     * only when the set has at least one action.
     */
    @Override
    public void visit(ISetSpecification set) {
    	List<ISelectionSpecification> selections = set.getSelectionSpecifications();
    	List<ISetAction> actions = set.getSetActions();
    	JSONArray jSelections = new JSONArray(selections.size());
    	JSONObject jContent = new JSONObject();
    	jContent.put("setId", set.getSetSpecID());
    	jContent.put("selections", jSelections);
    	for (ISelectionSpecification selection : selections) {
    		selection.accept(this);
    		jSelections.add(this.pop());
    	}
    	if(actions.size()>0) {
    		JSONArray jActions = new JSONArray(actions.size());
    		jContent.put("actions", jActions);
    		for (ISetAction action : actions) {
    			action.accept(this);
    			jActions.add(this.pop());
    		}
    	}
    	JSONObject jSet = new JSONObject();
    	jSet.put("Set", jContent);
		this.push(jSet);
    }

    /**
     * Emits {"Selection":{...}}, where "hierarchy" holds the hierarchy's unique name. Unlike axes
     * and sets, "actions" is always written, even as an empty array.
     */
    @Override
    public void visit(ISelectionSpecification selection) {
    	List<ISelectionAction> actions = selection.getSelectionActions();
    	IHierarchy hierarchy = selection.getHierarchy();
    	JSONObject jContent = new JSONObject();
    	// A selection without a hierarchy simply has no "hierarchy" key.
    	if(hierarchy != null){
    		jContent.put("hierarchy", hierarchy.getUniqueName());
    	}
    	JSONArray jActions = new JSONArray(actions.size());
    	jContent.put("actions", jActions);
    	for (ISelectionAction action : actions) {
    		action.accept(this);
    		jActions.add(this.pop());
    	}
    	IAggregationSpecification aggrSpec = selection.getAggregationSpecification();
    	// The aggregation specification is not given its own key; its JSON is appended as the last
    	// element of the same actions array.
    	if (aggrSpec != null) {
    		aggrSpec.accept(this);
    		jActions.add(this.pop());
    	}
    	JSONObject jSelection = new JSONObject();
    	jSelection.put("Selection", jContent);
		this.push(jSelection);
    }

    /**
     * Reads the rollup entries straight from the iterator and does not visit any children, so
     * nothing is pushed until the single result at the end. Each map entry becomes
     * {"type":<function>,"parameters":[<node string>]}, so the parameters list always has exactly
     * one element.
     */
    @Override
    public void visit(IAggregationSpecification node) {
    	Iterator<Map.Entry<INode, EAggregationFunction>> functions = node.getRollupFunctions();
    	// The count is only a capacity hint for the array; the loop still runs until the iterator
    	// is exhausted.
    	JSONArray jFunctions = new JSONArray(node.getNumberOfRollupFunctions());
    	while(functions.hasNext()) {
    		JSONObject jContent = new JSONObject();
    		Map.Entry<INode, EAggregationFunction> function = functions.next();
    		jContent.put("type", function.getValue().toString());
    		JSONArray jParameters = new JSONArray(1);
    		jContent.put("parameters", jParameters);
    		jParameters.add(function.getKey().toString());
    		jFunctions.add(jContent);
    	}
    	JSONObject jContent = new JSONObject();
    	jContent.put("AggregationSpecification", jFunctions);
    	this.push(jContent);
    }

    /**
     * Writes the category's string form under the key "Category".
     */
    @Override
    public void visit(ICategorySelection node) {
    	JSONObject jContent = new JSONObject();
    	jContent.put("Category", node.getCategory().toString());
    	this.push(jContent);
    }

    /**
     * Prefers the model attribute's string form. When the selection has no model attribute, it
     * falls back to whatever getAttribute returns.
     */
    @Override
    public void visit(IAttributeSelection node) {
    	JSONObject jContent = new JSONObject();
		IAttribute attribute = node.getIAttribute();
		if(attribute != null) {
			jContent.put("Attribute", attribute.toString());
		}
		else {
			jContent.put("Attribute", node.getAttribute());
		}
    	this.push(jContent);
    }

    /**
     * Metrics are written as their string forms, not visited, so this method pushes only its own
     * object.
     */
    @Override
    public void visit(IMetricsSelection node) {
    	INode[] metrics = node.getMetrics();
    	JSONArray jMetrics = new JSONArray(metrics.length);
    	for (INode metric: metrics) {
    		jMetrics.add(metric.toString());
    	}
    	JSONObject jContent = new JSONObject();
    	jContent.put("Metrics", jMetrics);
    	this.push(jContent);
    }

    /**
     * Uses the same "Category" key as a category selection, so both node kinds produce JSON of the
     * same shape.
     */
    @Override
    public void visit(ICategoryMetricNode node) {
    	JSONObject jContent = new JSONObject();
    	jContent.put("Category", node.getNode().toString());
    	this.push(jContent);
    }

    /**
     * Visits each parameter expression recursively, in order, and wraps the function type and
     * parameter list under "SetFunction".
     */
    @Override
    public void visit(ISetFunction node) {
    	IExpression[] parameters = node.getParameters();
    	JSONArray jParameters = new JSONArray(parameters.length);
    	for (IQueryNode parameter: parameters) {
    		parameter.accept(this);
    		jParameters.add(this.pop());
    	}
    	JSONObject jContent = new JSONObject();
    	jContent.put("type", node.getFunctionType().toString());
    	jContent.put("parameters", jParameters);
    	JSONObject jOperator = new JSONObject();
    	jOperator.put("SetFunction", jContent);
    	this.push(jOperator);
    }

    /**
     * Same structure as a set function, but the operator type and its recursively emitted operands
     * are wrapped under "Operator".
     */
    @Override
    public void visit(IOperator node) {
    	IExpression[] parameters = node.getParameters();
    	JSONArray jParameters = new JSONArray(parameters.length);
    	for (IExpression parameter: parameters) {
    		((IQueryNode) parameter).accept(this);
    		jParameters.add(this.pop());
    	}
    	JSONObject jContent = new JSONObject();
    	jContent.put("type", node.getOperatorType().toString());
    	jContent.put("parameters", jParameters);
    	JSONObject jOperator = new JSONObject();
    	jOperator.put("Operator", jContent);
    	this.push(jOperator);
    }

    /**
     * Parameters come from the node's children rather than from an accessor on the interface. Each
     * child is visited and wrapped under "Function" together with the function type.
     */
    @Override
    public void visit(IScalarFunction node) {
 	// The node must be a QuerySpecAbstractNode, and each child must also be an IQueryNode, or the
 	// casts throw ClassCastException.
 	IXQEQueryNode[] parameters = ((QuerySpecAbstractNode) node).getChildren();
    	JSONArray jParameters = new JSONArray(parameters.length);
    	for (IXQEQueryNode parameter: parameters) {
    		((IQueryNode) parameter).accept(this);
    		jParameters.add(this.pop());
    	}
    	JSONObject jContent = new JSONObject();
    	jContent.put("type", node.getFunctionType().toString());
    	jContent.put("parameters", jParameters);
    	JSONObject jOperator = new JSONObject();
    	jOperator.put("Function", jContent);
    	this.push(jOperator);
    }


	/**
	 * Visits every child of the node and collects the results under "ValueList". As with scalar
	 * functions, the node and its children must be QuerySpecAbstractNode and IQueryNode instances.
	 */
	@Override
	public void visit(IValueListNode node) {
		
		JSONArray jArray = new JSONArray();
		for(IXQEQueryNode literalNode:((QuerySpecAbstractNode) node).getChildren()){
			((IQueryNode) literalNode).accept(this);
			jArray.add(this.pop());
		}
		
		JSONObject jValueList = new JSONObject();
		jValueList.put("ValueList", jArray);
		this.push(jValueList);
	}

    /**
     * Writes only the string form of the literal's value, so its type is not kept in the JSON.
     */
    @Override
    public void visit(ILiteralNode node) {
    	JSONObject jLiteral = new JSONObject();
    	jLiteral.put("Literal", node.getValue().toString());
    	this.push(jLiteral);
    }

    /**
     * Emits the predicate recursively, then pops it into the "Filter" key. Only the predicate's
     * one pushed artifact is taken.
     */
    @Override
    public void visit(IFilter node) {
    	node.getPredicate().accept(this);
    	JSONObject jFilter = new JSONObject();
    	jFilter.put("Filter", this.pop());
    	this.push(jFilter);
    }
   

	/**
	 * Only the first child, if any, is emitted as "key"; any further children are ignored. With no
	 * children the "key" entry is absent, but both boolean flags are always written.
	 */
	@Override
	public void visit(ISortKey node) {
		
		JSONObject jObject = new JSONObject();
		if(((QuerySpecAbstractNode)node).getChildren().length > 0){
			((IQueryNode)((QuerySpecAbstractNode)node).getChild(0)).accept(this);
			jObject.put("key", this.pop());
		}
		
		jObject.put("isAscending", node.isAscending());
		jObject.put("isHierarchical", node.isHierarchical());
		
		this.push(jObject);
	}
	
	   /**
	    * Emits {"ExpressionAttributeValue":{"category":...,"value":...}}, where the category is
	    * the attribute's string form.
	    */
	   @Override
	    public void visit(IQuerySpecAttributeValue node) {
			JSONObject jObject = new JSONObject();
			jObject.put("category", node.getAttribute().toString());
			
			IValue value = node.getValue();
			
			// A missing value object and a value that reports null are both written as the empty
			// string, so "value" is always present.
			if(value == null || value.isNull()){
				jObject.put("value", "");
			}
			else {		
				jObject.put("value", node.getValue().stringValue());
			}
			
			JSONObject jContent = new JSONObject();
			jContent.put("ExpressionAttributeValue", jObject);
			this.push(jContent);
	    }

	/**
	 * Marker object with an empty string value; a consumer recognises the selection kind from the
	 * key alone.
	 */
	@Override
	public void visit(IAllSelection node) {
		JSONObject jContent = new JSONObject();
		jContent.put("AllHierarchyValues", "");
    	this.push(jContent);
	}

	/**
	 * Marker object in the same style as the all-values selection, identified by its key alone.
	 */
	@Override
	public void visit(IDefaultValueSelection node) {
		JSONObject jContent = new JSONObject();
		jContent.put("DefaultHierarchyValue", "");
    	this.push(jContent);
	}

	/**
	 * Visits each child, in order, and gathers the results under "AttributeValues".
	 */
	@Override
	public void visit(IValuesSelection node) {
		JSONArray jArray = new JSONArray();
		for(IXQEQueryNode attributeValueNode:((QuerySpecAbstractNode) node).getChildren()){
			((IQueryNode) attributeValueNode).accept(this);
			jArray.add(this.pop());
		}
		
		JSONObject jValueList = new JSONObject();
		jValueList.put("AttributeValues", jArray);
		this.push(jValueList);
		
	}
	
	/**
	 * Writes the same category/value pair as the query-spec variant, but under the key
	 * "AttributeValue", and it always calls stringValue on the value.
	 */
	public void visit(IAttributeValue node){
		JSONObject jObject = new JSONObject();
		jObject.put("category", node.getAttribute().toString());				
		jObject.put("value", node.getValue().stringValue());
		
		JSONObject jContent = new JSONObject();
		jContent.put("AttributeValue", jObject);
		this.push(jContent);
		
	}

	/**
	 * Produces {"SortByData":{"context":[...]}}. Only the context is written; no sort direction
	 * appears in this output.
	 */
	@Override
	public void visit(ISortByData node) {
		JSONObject jObject = new JSONObject();

		JSONArray context = new JSONArray();
		IMember[] contextMembers = node.getContext();

		// When the node has no context members, the context is built by visiting the node's
		// children, so entries are JSON objects. Otherwise each entry is a member's plain string
		// form, so the array's element type depends on which branch runs.
		if(contextMembers == null){
			for(IXQEQueryNode attributeValueNode:((QuerySpecAbstractNode) node).getChildren()){
				((IQueryNode)attributeValueNode).accept(this);
				context.add(this.pop());
			}
		}
		else {
			for(IMember aMember: contextMembers) {
				context.add(aMember.toString());
			}
		}

		jObject.put("context", context);

		JSONObject jValueList = new JSONObject();
		jValueList.put("SortByData", jObject);
		this.push(jValueList);
		
	}

	/**
	 * Unlike most selections, this object has no type wrapper; it is recognised by its "nodes"
	 * key, which lists each node's string form.
	 */
	@Override
	public void visit(INodesSelection node) {
		INode[] selectedNodes = node.getNodes();
		JSONObject jNodes = new JSONObject();
		JSONArray jNodeIds = new JSONArray(selectedNodes.length);
		jNodes.put("nodes", jNodeIds);
		
		for(INode aNode: selectedNodes){
			jNodeIds.add(aNode.toString());
		}
		this.push(jNodes);
	}
	
	/**
	 * Emits {"SortByAttribute":{"attribute":...,"sortKey":{...}}}, where "sortKey" is present only
	 * when the node has a sort key.
	 */
	@Override
	public void visit(ISortByAttribute node) {
		
		JSONObject jObject = new JSONObject();
		
		INode attribute = node.getAttribute();
		// Fallback order: the attribute node first, then the model attribute, and finally the
		// literal "MEMBER_CAPTION" when neither is set.
		if(attribute != null) {
			jObject.put("attribute", node.getAttribute().toString());
		}
		else if(node.getIAttribute() != null){
			jObject.put("attribute", node.getIAttribute().toString());
		}
		else{
			jObject.put("attribute", "MEMBER_CAPTION");
		}
		
		ISortKey sortKey = node.getSortKey();
		if(sortKey != null){
			sortKey.accept(this);
			jObject.put("sortKey", this.pop());
		}
		
		JSONObject jContent = new JSONObject();
		jContent.put("SortByAttribute", jObject);
		this.push(jContent);
		
	}

	/**
	 * Emits {"FilterOnRange":{"from":...,"to":...,"context":[...]}}, with each context member
	 * written as its string form.
	 */
	@Override
	public void visit(IFilterOnRange node) {
		JSONObject jObject = new JSONObject();
		JSONArray context = new JSONArray();
		IMember[] contextMembers = node.getContext();
	
		for(IMember aMember: contextMembers) {
			context.add(aMember.toString());
		}

		JSONObject jValueList = new JSONObject();
		// The inner object is attached to the wrapper before its fields are set; this works
		// because the wrapper holds a reference to it, not a copy.
		jValueList.put("FilterOnRange", jObject);
		
		jObject.put("from", node.getFrom());
		jObject.put("to", node.getTo());
		jObject.put("context", context);
		
		this.push(jValueList);
		
	}

	/**
	 * Emits an unwrapped object with the operation type and the members' unique names, in array
	 * order.
	 */
	@Override
	public void visit(IMembersSelection node) {
		
		IMember[] selectedMembers = node.getMembers();
		JSONObject jMembers = new JSONObject();
		jMembers.put("operationType", node.getOperationType().toString());
		JSONArray jMemberIds = new JSONArray(selectedMembers.length);
		jMembers.put("members", jMemberIds);
		
		for(IMember member: selectedMembers){
			jMemberIds.add(member.getUniqueName());
		}
		this.push(jMembers);
		
	}

	/**
	 * The calculation type's string form becomes a key whose value is always an empty array. A
	 * calculation of type T therefore gives {"calculations":{"name":...,"hierarchy":...,"T":[]}}.
	 */
	@Override
	public void visit(ICalculation node) {
		
		JSONObject jObject = new JSONObject();
		jObject.put("name", node.getUniqueName());
		jObject.put("hierarchy", node.getHierarchy().getUniqueName());
		JSONArray jCalculationSpec = new JSONArray();
		jObject.put(node.getCalculationType().toString(), jCalculationSpec);
		
		JSONObject jContent = new JSONObject();
		jContent.put("calculations", jObject);
		
		this.push(jContent);
		
	}

	/**
	 * Writes only the hierarchy sort order's string form, under "orderType".
	 */
	@Override
	public void visit(ISortByHierarchyOrder node) {
		JSONObject jObject = new JSONObject();
		jObject.put("orderType", node.getHierarchySortOrder().toString());
		
		JSONObject jContent = new JSONObject();
		jContent.put("SortByHierarchyOrder", jObject);
		this.push(jContent);
		
	}

	/**
	 * The depth is written as a string, so a depth of 3 becomes "3".
	 */
	@Override
	public void visit(IExpandToDepth node) {
		JSONObject jObject = new JSONObject();
		jObject.put("depth", Integer.valueOf(node.getDepth()).toString());
		
		JSONObject jContent = new JSONObject();
		jContent.put("ExpandToDepth", jObject);
		this.push(jContent);
		
	}

	/**
	 * An unwrapped object with the members' unique names. The flag "expand" is written as the
	 * string "true" or "false", not as a JSON boolean.
	 */
	@Override
	public void visit(IExpandMembers node) {
		IMember[] selectedMembers = node.getMembers();
		JSONObject jMembers = new JSONObject();
	
		JSONArray jMemberIds = new JSONArray(selectedMembers.length);
		jMembers.put("members", jMemberIds);
		
		for(IMember member: selectedMembers){
			jMemberIds.add(member.getUniqueName());
		}
		
		jMembers.put("expand", String.valueOf(node.isExpandOperation()));
		this.push(jMembers);
		
	}

	/**
	 * Writes the operation type and the depth, the depth as a string, under "MembersByDepth".
	 */
	@Override
	public void visit(IMembersByDepth node) {
		JSONObject jObject = new JSONObject();
		jObject.put("operationType", node.getOperationType().toString());
		jObject.put("depth", Integer.valueOf(node.getDepth()).toString());
		
		JSONObject jContent = new JSONObject();
		jContent.put("MembersByDepth", jObject);
		this.push(jContent);
		
	}

	/**
	 * Unlike the depth fields elsewhere, "count" is stored as returned, not converted to a string.
	 * "tiesType" is written only when it is set, and each context member is written as its string
	 * form.
	 */
	@Override
	public void visit(IFilterByData node) {
		JSONObject jObject = new JSONObject();
		jObject.put("direction", node.getDirection().toString());
		jObject.put("countType", node.getCountType().toString());
		jObject.put("count", node.getCount());
		if(node.getTiesType() != null) {
			jObject.put("tiesType", node.getTiesType().toString());
		}
		JSONArray context = new JSONArray();
		IMember[] contextMembers = node.getContext();
	
		for(IMember aMember: contextMembers) {
			context.add(aMember.toString());
		}
		
		jObject.put("context", context);
		
		JSONObject jContent = new JSONObject();
		jContent.put("FilterByData", jObject);
		this.push(jContent);
		
	}
    
}
