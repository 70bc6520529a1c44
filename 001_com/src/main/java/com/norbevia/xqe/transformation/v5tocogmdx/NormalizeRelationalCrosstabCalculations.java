/*
 * Pass-8 transformation for relational crosstab MDXQueries that rewrites measure edge groups on
 * every edge not flagged as the report measure edge. Each group's single-child set expression
 * becomes set(member(value(tuple(child)))), with MUN and caption literals on the member, and the
 * group gets a new property hierarchy. apply first finds the highest solve order among data items
 * whose value sets hold member summary functions, then wraps measures and shifts the member
 * functions' solve orders above that value when they would otherwise not exceed it. The APPLIED
 * property set at the end makes passesNodeCondition refuse the node from then on.
 */
package com.norbevia.xqe.transformation.v5tocogmdx;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.ast.v5.result.V5EdgeGroup;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.AbstractV5ValueExpression;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LiteralValue;
import com.norbevia.xqe.ast.v5Exp.V5MemberFunction;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.wrapper.tabstreamwrapper.V5DataItemToMeasureWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.querynormalization.ReformInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the measure data items on the edges of a relational crosstab MDXQuery
 * in V5MemberFunction nodes carrying a MUN and caption.
 * 
 */
public final class NormalizeRelationalCrosstabCalculations extends Transformation {
	/**
	 * Property key marking an MDXQuery as already processed; only its presence is checked.
	 */
	private static final String APPLIED = "Normalized";
	/**
	 * Property key set on each value set that has been wrapped; nested edge groups read it on
	 * their ancestor's value set.
	 */
	public static final String WRAPPED_MEASURE = "Wrapped Measure";
	
	/**
	 * Default constructor.
	 */
	public NormalizeRelationalCrosstabCalculations() {
		mName = "Normalize relational crosstab calculations.";
		mPassNumbers = new int[] { 8 };
		mTypes = new int[] { OLAPNodeTypeEnum.MDX_QUERY };

	}
	
	
	/**
	 * Apply the transformation algorithm.
	 * 
	 * @param node the node to apply the transformation to.
	 * @param environment planning environment.
	 */
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		 // Null when there are no member summary functions or none resolves to a data item, in
		 // which case no solve order shifting happens.
		 Integer highestAggrSolveOrder = getHighestSolveOrderAggr(node);
		 IXQEQueryNode[] edges = node.getChildrenOfTypeOrdered(
					V5NodeTypeEnum.EDGE);
		 wrapMeasures( edges,environment.getNodeFactory(),highestAggrSolveOrder);
		 //mark as normalized never trigger again.
		 node.setPropertyValue(APPLIED, Boolean.TRUE);
	}
	
	// Documentation inherited from superclass.
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node,
			PlanningEnvironment environment) 
	{
		XQETrace trace = environment.getTrace();
		
		// Returns without tracing once this transformation has already run on the node.
		if (node.getPropertyValue(APPLIED) != null){
			return false;
		}
		
		if (((MDXQuery)node).isListReport()) {
			traceQueryCondition(false,
				"This transformation just handles MDXQuery for xtab.", trace);
			return false;
		}
		
		IXQEQueryNode[] v5EGs = node.getDescendantsOfType(
				V5NodeTypeEnum.EDGEGROUP, false);
		for (int i = 0; i < v5EGs.length; i++) {
			if (!(((V5EdgeGroup)v5EGs[i]).hasPropertyHierarchy())) {
				traceQueryCondition(false,
					"This transformation needs V5EdgeGroup property hierarchy.", trace);
				return false;
			}
		}
		IXQEQueryNode[] edges = node.getChildrenOfTypeOrdered(V5NodeTypeEnum.EDGE);
		// At least two edges are needed, so a single-edge crosstab is rejected.
		if(edges.length <=1) {
			//at most one edge is in the query
			traceQueryCondition(false, "More than one V5Edge nodes not found for the query.", trace);
			return false;
		}
		
		ReformInfo reformInfo = new ReformInfo((MDXQuery)node, edges);
		MDXQuery mdxQuery = (MDXQuery)node;
		// The state here comes from a freshly built ReformInfo without calling needReform, and
		// only states of zero or below go on to the relational check.
		if(reformInfo.getState() <= 0) {
			if (reformInfo.needRelationalCrosstabNormalization(environment, mdxQuery)) {
				traceNodeCondition(true, "The MXDQuery needs reform.", trace);
				return true;
			} 
		}
		traceQueryCondition(false, "The MDXQuery does not need reform.", trace);
		return false;
		
	}
	

	/**
	 * Returns the greatest solve order among data items referenced by value sets that contain
	 * member summary functions, counting a missing solve order as 0. For example, items with no
	 * solve order and with 3 give 3. Functions outside a value set, or whose data item is not
	 * found, are ignored.
	 */
	protected Integer getHighestSolveOrderAggr(IXQEQueryNode node) {
		
		IXQEQueryNode[] aggrFuncs = node.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_MEMBER_SUMMARY_FCN, false);
		if (aggrFuncs.length == 0){
			return null;
		}
		
		MDXQuery mdQuery = (MDXQuery)node;
		String refQuery = mdQuery.getRefQueryProperty();
		V5QuerySet v5QuerySet = (V5QuerySet)mdQuery.getAncestorOfType(V5NodeTypeEnum.QUERYSET);

		V5Query v5Query = v5QuerySet.getV5Query(refQuery);
		V5Selection v5Select = v5Query.getV5Selection();
		
		Integer highestSO = null;
		for (IXQEQueryNode f: aggrFuncs){
			//only aggregate functions under a V5ValueSet are considered
			V5ValueSet vs = (V5ValueSet)f.getAncestorOfType(V5NodeTypeEnum.VALUESET);
			if (vs != null){
				String refDataItemName = vs.getRefDataItemProperty();
				V5DataItem v5DataItem = v5Select.getDataItemByRefName(refDataItemName);
				if (v5DataItem != null) {	
					Integer so = v5DataItem.getSolveOrderProperty();
					if (so == null) {
						so = Integer.valueOf(0);
					}
					if (highestSO == null || highestSO.compareTo(so) < 0){
						highestSO = so;
					}
				}
			}
		}
		return highestSO;
	}
	
	/**
	 * Wraps measure groups and may raise solve orders afterwards. Both the generated member and
	 * any existing calculated member it wraps are collected, and the least of their solve orders
	 * decides the shift.
	 */
	public void wrapMeasures(IXQEQueryNode[] edges, IXQENodeFactory nodeFactory,Integer highestAggrSolveOrder) {
		
		Integer leastSO = null;
		ArrayList<V5MemberFunction> generatedV5MemberFunction = new ArrayList<V5MemberFunction>();
		for (IXQEQueryNode e : edges) {
			V5Edge edge = (V5Edge) e;
			//skip the report measure edge
			Boolean b = (Boolean) edge.getPropertyValue("reportMeasure");

			if (!Boolean.TRUE.equals(b)) {
				List<IXQEQueryNode> v5Grps = edge.getDescendantsOfTypeOrdered(V5NodeTypeEnum.EDGEGROUP, false);
				for(int j =0; j < v5Grps.size(); j ++){
					
					V5EdgeGroup v5Grp = (V5EdgeGroup) v5Grps.get(j);
					IHierarchy v5GrpHier = v5Grp.getPropertyHierarchy();
					if (!v5GrpHier.getDimension().isMeasuresDimension()) {
						continue;
					}
					//expect a V5ValueSet with a Mun Child has V5MemberFunction under V5ValueExrFunction
					ArrayList<V5MemberFunction> rtV5members = new ArrayList<V5MemberFunction>();
					addMemberFunction(v5Grp,nodeFactory,rtV5members);
					if (!rtV5members.isEmpty()){
						generatedV5MemberFunction.addAll(rtV5members);
						
						//get the least solve order, a missing solve order counts as 0
						Integer so;
						for (V5MemberFunction f:rtV5members){
							so = f.getSolveOrder();
							if (so == null){
								so = Integer.valueOf(0);
							}
							//get least solve order
							if (leastSO == null || leastSO.compareTo(so)> 0){
								leastSO = so;
							}						
						}
					}
				}
			}
		}
		
		// Equal values also shift. For example, highest aggregate 5 and functions with no order
		// and 2 become 6 and 8, each moved to highest+1 plus its own order; a least order of 7
		// leaves them all unchanged.
		if (highestAggrSolveOrder != null && leastSO !=null && highestAggrSolveOrder.compareTo(leastSO) >=0 ){
			
			//shift the generated member functions above the highest aggregate solve order
			int solveOrder = highestAggrSolveOrder + 1;                      
			
			Integer so;
			int newSO;	
			
			for (V5MemberFunction f : generatedV5MemberFunction){
				so = f.getSolveOrder();
				newSO = solveOrder;
				if (so != null){
					newSO += so.intValue();
				}
				f.setSolveOrder(newSO);
			}
		}
	}
	
	private void addMemberFunction(V5EdgeGroup v5Grp,IXQENodeFactory nodeFactory, List<V5MemberFunction> rt){
		// Assumes the first child is a V5ValueSet whose first child is the expression; an empty
		// group is skipped.
		if (v5Grp.getNumberChildren() == 0) {
			return;
		}
		V5ValueSet valueset = (V5ValueSet) v5Grp.getChild(0);
		IXQEQueryNode expression = valueset.getChild(0);
		
		//only handle a data item expression wrapped in a V5ValueExprFunction with a single child
		if (expression.getType() == V5ExpNodeTypeEnum.V5_EXP_SET_FCN && expression.getNumberChildren() == 1) {
			// Each insertParent slots the new node between the set child and its current parent,
			// building set(member(value(tuple(child)))) from the inside out.
			IXQEQueryNode setChild = expression.getChild(0);
			IXQEQueryNode v5Tuple = nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_TUPLE_FCN);
			setChild.insertParent(v5Tuple);
			
			IXQEQueryNode v5Value = nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_VALUE_FCN);
			v5Tuple.insertParent(v5Value);
			RSAPIDataItem rsapiDataItem = valueset.getRSAPIDataItem();
			int solveOrder = rsapiDataItem.getSolveOrder();
			V5MemberFunction v5Member = (V5MemberFunction) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN);		
			// The data item's solve order is copied only when nonzero, so zero leaves it unset and
			// it counts as 0 in wrapMeasures.
			if (solveOrder != 0){
				v5Member.setSolveOrder(solveOrder);
			}
			v5Value.insertParent(v5Member);
			
		    String mun = null;
			String caption = null;
			
			if (setChild.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER) {
				V5BoundModelIdentifier modelIdentifier =(V5BoundModelIdentifier) setChild;
				IMetadata metadata = modelIdentifier.getMetadata();
				// For a data-item-to-measure wrapper only the caption is used; other metadata
				// gives both its unique name and caption.
				if (metadata instanceof V5DataItemToMeasureWrapper){
					mun = null;
					caption = metadata.getCaption();
				}else{
					mun = metadata.getV5UniqueName();
					caption = metadata.getCaption();
				}
			}
			
			//if setChild is a V5MemberFunction
			if (setChild.getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN) {
				V5MemberFunction calcMember = (V5MemberFunction) setChild;
				// Both the new member and the inner calculated member are returned so wrapMeasures
				// can shift them together.
				rt.add(v5Member);
				rt.add(calcMember);
				
				if (calcMember.isQueryCalculation()){
					v5Member.setIsQueryCalculation();
				}
				
				// The inner member is read as holding the MUN literal at child 1 and the caption
				// at child 2; fewer children mean that value is absent.
				if (calcMember.getNumberChildren() >= 2) {
					V5LiteralValue munLiteral = (V5LiteralValue) setChild.getChild(1);
					mun = munLiteral.getValue().getString();
				}else{
					mun = null;
				}
				if (calcMember.getNumberChildren() >= 3) {
					V5LiteralValue captionLiteral = (V5LiteralValue) setChild .getChild(2);
					caption = captionLiteral.getValue().getString();
				}else{
					caption  = null;
				}
			}
			
			//supply an empty mun when only a caption is available
			if (mun == null && caption != null){
				mun = "";
			}
			
			// If neither value was found, the member keeps only its value child.
			if (mun != null){
				V5LiteralValue munV = (V5LiteralValue) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE);
				// The varchar length equals the string length; for example, an empty MUN gets
				// length 0.
				munV.setDataType(DataTypeFactory.getVarcharType(mun.length()));
				munV.setValue(mun);
				v5Member.addChild(munV);
			}
			if (caption != null) {
				V5LiteralValue capV = (V5LiteralValue) nodeFactory
						.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE);
				capV.setDataType(DataTypeFactory.getVarcharType(caption.length()));
				capV.setValue(caption);
				v5Member.addChild(capV);
			}
						
			V5EdgeGroup ancestorGroup = (V5EdgeGroup) v5Grp.getAncestorOfType(V5NodeTypeEnum.EDGEGROUP);
			V5ValueSet ancestorValueset = null;
			
			if (ancestorGroup != null) {
				ancestorValueset = (V5ValueSet) ancestorGroup.getChild(0);
			}
			
			// A group nested inside an already wrapped measure group reuses its ancestor's
			// hierarchy; otherwise the hierarchy comes from the new member's shell hierarchy.
			if (ancestorValueset != null && Boolean.TRUE.equals(ancestorValueset.getBooleanPropertyValue(WRAPPED_MEASURE))) {
				v5Grp.setPropertyHierarchy(ancestorGroup.getPropertyHierarchy());
			} else {
				v5Grp.setPropertyHierarchy( AbstractV5ValueExpression
						.getShellHierarchy(v5Member));
			}			
			// Marks this value set as wrapped so groups nested below it inherit this group's
			// hierarchy.
			valueset.setPropertyValue(WRAPPED_MEASURE, true);
		}
	}	
}
