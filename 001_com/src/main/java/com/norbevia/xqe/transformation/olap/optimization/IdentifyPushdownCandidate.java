/*
 * Decides whether parts of a DMR MDX query can be evaluated by the underlying data source, and
 * marks those that can. Two kinds of node qualify: top/bottom, filter and head/tail nodes as a
 * custom set, and calculated member definitions as a custom value. passesNodeCondition requires an
 * MDXQuery ancestor and a DMR query, then sends the node to the set check or the value check.
 * Those checks use provider capability flags, governor settings, order-of-magnitude estimates and
 * the static structural helpers. apply then inserts a pushdown marker node and turns off DMR cube
 * reuse for the query. The static helpers report refusals through a Pair of this transformation
 * and its trace.
 */
package com.norbevia.xqe.transformation.olap.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.AbstractMDXValueExpression;
import com.norbevia.xqe.ast.olap.BaseLevel;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.olap.BaseProperty;
import com.norbevia.xqe.ast.olap.CogMDXDetailFilter;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCount;
import com.norbevia.xqe.ast.olap.MDXDescendants;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXHeadTailFunction;
import com.norbevia.xqe.ast.olap.MDXNamedSetDefinition;
import com.norbevia.xqe.ast.olap.MDXNamedSetReference;
import com.norbevia.xqe.ast.olap.MDXNumericConstant;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSetAliasReference;
import com.norbevia.xqe.ast.olap.MDXSummaryFunction;
import com.norbevia.xqe.ast.olap.MDXSummaryFunctionTypeEnum;
import com.norbevia.xqe.ast.olap.MDXTopBottomFunction;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.olap.util.MDXOOMContext;
import com.norbevia.xqe.ast.olap.util.MDXOOMInfo;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.bibushandler.datasource.ProviderCapabilites;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.RoleTypeEnum;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.metadata.wrapper.tabstreamwrapper.V5DataItemToLevelWrapper;
import com.norbevia.xqe.metadata.wrapper.tabstreamwrapper.V5DataItemToMeasureWrapper;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.query.parameters.RequestParameters;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqe.util.Pair;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registered for one planning pass on the four node types below; the framework calls
 * passesNodeCondition and apply on matching nodes.
 */
public class IdentifyPushdownCandidate extends Transformation {
	
	/**
	 * Upper bound on BigDecimal.precision() for numeric constants and numeric parameter values;
	 * for example, 123.45 has precision 5, while any value with 32 significant digits blocks
	 * pushdown.
	 */
	private static final int MAX_PRECISION = 31;
	/**
	 * Property key on a node; any non-null value makes isSupportedPushdownTarget and
	 * passesNodeConditionForCustomValue refuse that node.
	 */
	public static final String LOCAL_PROCESS_ONLY = "local_process_only";
	/**
	 * The lowercase form is the provider name given to MDXOOMContext, and the uppercase form below
	 * is the key for the provider capabilities lookup.
	 */
	public static final String STRING_DMR = "dmr";
	public static final String STRING_DMR_UPPERCASE = "DMR";
	/**
	 * Shared refusal messages for the static checks; STR_ERR_3 gets the specific reason from
	 * containsUnsupportedExpressions appended.
	 */
	public static final String STR_ERR_1 = "The pushdown target expression containss Aggregate summary function that should be handled by external aggregation.";
	public static final String STR_ERR_2 = "The MDXQuery has a detail filter skipping members.";
	public static final String STR_ERR_3 = "The pushdown target expression contains unsupported expressions. ";
	
	public IdentifyPushdownCandidate() {
		mName = "Push the evaluation of an expression to underlying data source.";
		mPassNumbers = new int[] { 
									48
									};
		// top/bottom, 1053, head/tail and calculated member nodes
		mTypes = new int[] { OLAPNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION, 
				OLAPNodeTypeEnum.MDX_FILTER, 
				OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION,
				OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION};
		// Sorted because isSupportedPushdownTarget and getSetChild look types up with
		// Arrays.binarySearch, which needs ascending order.
		Arrays.sort(mTypes);
	}

	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {

		// Cast and dereferenced without the null check that passesNodeCondition performs, so apply
		// relies on being given a node that passed that condition.
		MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

		//disable cube reuse for pushdown
		if (mdxQuery.isDMRCubeReuseEnabled())
			mdxQuery.setDMRCubeReuseEnabled(false);

		XQENodeFactory nodeFactory = environment.getNodeFactory();
		IXQEQueryNode tNode = null;
		// For a calculated member, the marker wraps the first child (its value expression), so the
		// definition node stays in place. passesNodeConditionForCustomValue then sees the marker
		// as child 0 and refuses a second pass on the same member.
		if (node.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION){
			tNode = nodeFactory.createNode(OLAPNodeTypeEnum.TNODE_PUSHDOWN_AS_CUSTOMVALUE);
			IXQEQueryNode child = node.getChild(0);
			child.insertParent(tNode);
		} else {
			// For a set function, the marker wraps the node itself. getAncestorOfTypes then finds
			// it above any inner candidate, and those candidates are refused as already part of a
			// pushdown query.
			tNode = nodeFactory.createNode(OLAPNodeTypeEnum.TNODE_PUSHDOWN_AS_CUSTOMSET);
			node.insertParent(tNode);
		}
	}

	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();
		MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		// Node outside any MDX query: no pushdown, and the reason is traced.
		if (mdxQuery == null) {
			traceNodeCondition(false, "The target node is not a descendant of an MDXQuery node.", trace);
			return false;
		}

		// Only DMR queries are considered; the capability lookups below are keyed on the DMR
		// provider.
		if (!mdxQuery.isDMR()){
			traceNodeCondition(false, "The MDXQuery is NOT a DMR query. ", trace);
			return false;
		}
		// Calculated member definitions take the custom value path; the other three registered
		// types take the custom set path.
		if (node.getType() != OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION){
			return passesNodeConditionForCustomSet(node, environment, mdxQuery);
		}else{
			return passesNodeConditionForCustomValue(node, environment, mdxQuery);
		}
	}

	/**
	 * Enables pushdown from three sources, tried in order: an order-of-magnitude threshold for
	 * head/tail, the provider flag enablePushdownThroughCustomSet, and the governor level
	 * threshold. Structural checks follow. It returns true only when one source enabled pushdown
	 * and every check passed.
	 */
	public boolean passesNodeConditionForCustomSet(IXQEQueryNode node, PlanningEnvironment environment, MDXQuery mdxQuery) {
		XQETrace trace = environment.getTrace();
		boolean pushdown = false;
		
		// Capabilities of the DMR provider; the call's name says an entry is added if none exists
		// yet.
		IDataSourceCapabilities providerCapabilities = ProviderCapabilites.getInstance().getOrAddProviderCapabilities(STRING_DMR_UPPERCASE);
		
		// Default 0 turns this route off, since the test below needs a value greater than 0.
		double levelOOMThreshold = providerCapabilities.getDoubleValue("PushdownThroughCustomSetForLevelOOMLargerThan",0);
		if (levelOOMThreshold > 0 && node.getType() == OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION){
			String queryHint = (String) mdxQuery.getPropertyValue(V5Query.QueryHint.QUERY_INTENT.getPropertyName());
			// A head/tail node qualifies when cube reuse is off or the query intent hint is
			// "metadata", and its count argument is absent or a literal numeric constant. With
			// threshold 4, a computed order of magnitude of 5 enables pushdown, while 4 does not.
			if ((!mdxQuery.isDMRCubeReuseEnabled() || "metadata".equals(queryHint))
					&& (node.getNumberChildren() < 2 || node.getChild(1).getType() == OLAPNodeTypeEnum.MDX_NUMERIC_CONSTANT)){
				MDXOOMContext context = new MDXOOMContext(STRING_DMR);
				MDXOOMInfo r = ((AbstractMDXSet)node).computeOOM(context);
				pushdown = r.getOOM()>levelOOMThreshold;
			}
		}
		// Applies to head/tail however pushdown was enabled: any cube detail filter marked to skip
		// members refuses it.
		if (node.getType() == OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION && hasFilterSkippingMembers(mdxQuery)) {
			traceNodeCondition(false, STR_ERR_2, trace);
			return false;
		}

		// The reuse check runs only when the order-of-magnitude route did not enable pushdown, so
		// a head/tail enabled that way skips it.
		if (!pushdown){
			//reusable DMR cube does not support CustomSet pushdown
			if (mdxQuery.isDMRCubeReuseEnabled()){
				traceNodeCondition(false, "Reusable DMR cube does not support CustomSet pushdown.", trace);
				return false;
			}
			pushdown = providerCapabilities.isSupported("enablePushdownThroughCustomSet");
		}
		
		// Stays 0 unless the governor route is taken; it is then used below as the minimum order
		// of magnitude the node must exceed.
		double checkOOM = 0;
		if (!pushdown){
			Governors gv = mdxQuery.getGovernors();
			if(gv != null ){
				checkOOM = gv.getEnablePushdownLevelOOM();
				if (checkOOM > 0)
					pushdown = true;
			}
		}
		if (!pushdown){
			traceNodeCondition(false, "Pushdown through CustomSet is not enabled.", trace);
			return false;
		}
		
		RSAPIDataset dataset = (RSAPIDataset)mdxQuery.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
			
		// Checked only when the dataset projects measures. A node outside any edge needs null
		// suppression on every edge; a node on an edge needs it only on that edge. Without
		// suppression, any tuple below the node refuses pushdown.
		if(dataset.projectsMeasures()){
			boolean nonEmpty = true;
			MDXEdge currentEdge = (MDXEdge)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
			if(currentEdge==null){
				MDXEdge[] edges = mdxQuery.getEdges();
				for(MDXEdge edge : edges){
					if(!edge.getMDXNonEmptyProperty()){
						nonEmpty = false;
						break;
					}
				}
			}else{
				nonEmpty = currentEdge.getMDXNonEmptyProperty();
			}
			if(!nonEmpty){
				IXQEQueryNode tuple = node.getFirstDescendantOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_TUPLE, false);
				if(tuple != null){
					traceNodeCondition(false, "CustomSet pushdown does not support query without Null suppression and tuple context.", trace);
					return false;
				}
			}			
		}
		
		// Refuses local-only nodes, types not in mTypes, and top/bottom variants other than count.
		if (!isSupportedPushdownTarget(node, mTypes)) {
			traceNodeCondition(false, "The target node is not supported for pushdown.", trace);
			return false;
		}
		
		List<IXQEQueryNode> ancestors = new ArrayList<IXQEQueryNode>();
		// A pushdown marker above the node, including one reached through a named set reference,
		// means the node is already inside a pushdown query.
		getAncestorOfTypes(node, new int[] {OLAPNodeTypeEnum.TNODE_PUSHDOWN_AS_CUSTOMSET}, ancestors);

		if (!ancestors.isEmpty()) {
			traceNodeCondition(false, "the pushdown target node is already part of a pushdown query.", trace);
			return false;
		}
		// Pairs this transformation with the trace so the static helpers can report through
		// traceCondition.
		Pair p = new Pair(this, trace);
		
		if (isValidCustomSetPushdownTarget(environment, node, p, mTypes)){
			// Governor route: the node's own order of magnitude must be strictly greater than the
			// governor value. With a governor value of 3, an estimate of 3 returns false, and no
			// reason is traced.
			if (checkOOM > 0){
				MDXOOMContext context = new MDXOOMContext(STRING_DMR);
				MDXOOMInfo r = ((AbstractMDXSet)node).computeOOM(context);
				if (r.getOOM() <= checkOOM)
					return false;
			}
			return true;
		}else{
			return false;
		}
	}
	/**
	 * For a calculated member. It checks the provider flag, local-only and already-processed
	 * state, and the need for a Descendants call with no nested or enclosing pushdown target. The
	 * Descendants calls must be SELF-only on unprojected levels with a large estimated size. Last
	 * come the skip-members filter and the structural checks.
	 */
	public boolean passesNodeConditionForCustomValue(IXQEQueryNode node, PlanningEnvironment environment, MDXQuery mdxQuery) {
		XQETrace trace = environment.getTrace();

		IDataSourceCapabilities providerCapabilities = ProviderCapabilites.getInstance().getOrAddProviderCapabilities(STRING_DMR_UPPERCASE);

		if (!providerCapabilities.isSupported("pushdownCustomValueToRelational")) {
			traceNodeCondition(false, "the pushdown thru CustomValue optimization is not enabled.", trace);
			return false;
		}
		// Set on a node whose pushdown failed earlier, so it stays with local processing.
		if (node.getPropertyValue(IdentifyPushdownCandidate.LOCAL_PROCESS_ONLY) != null) {
			traceNodeCondition(false, "the pushdown optimization has failed on this node, go back to local process.", trace);
			return false;
		}
		IXQEQueryNode child = node.getChild(0);
		// The first child is already a marker inserted by apply, or it has been turned into a
		// custom value, so the member was handled before.
		if (child != null && (child.getType() == OLAPNodeTypeEnum.TNODE_PUSHDOWN_AS_CUSTOMVALUE || child.getType() == OLAPNodeTypeEnum.MDX_CUSTOM_VALUE)) {
			traceNodeCondition(false, "the pushdown target node is already processed.", trace);
			return false;
		}
		// With the default of 0, any Descendants set with a positive order of magnitude passes the
		// size test below.
		double levelOOMThreshold = providerCapabilities.getDoubleValue("PushdownThroughCustomSetForLevelOOMLargerThan",0);

		//check if target contains Descendants function
		List<AbstractMDXNode> descendantsFunctions = ((AbstractMDXNode)node).getDescendantsOfCategories(new int[]{OLAPNodeTypeEnum.MDX_DESCENDANTS},true,true,true,true,false);
		// No Descendants call means no large member set, so there is nothing to push down.
		if (descendantsFunctions.size() ==0){
			traceNodeCondition(false, "There is no Descendants function under the calculated member.", trace);
			return false;
		}
		
		//check if target contains other pushdown query
		int[] customSetTypes = new int[]{OLAPNodeTypeEnum.TNODE_PUSHDOWN_AS_CUSTOMSET, OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION, 
				OLAPNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION, OLAPNodeTypeEnum.MDX_FILTER, OLAPNodeTypeEnum.MDX_EXCEPT,
				OLAPNodeTypeEnum.MDX_CUSTOM_SET, OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION};
		// The list includes calculated member definitions as well as set pushdown types, so any
		// nested candidate of either kind below this member refuses it.
		List<AbstractMDXNode> customSetFunctions = ((AbstractMDXNode)node).getDescendantsOfCategories(customSetTypes,true,true,true,true,false);
		if (customSetFunctions.size() >0){
			traceNodeCondition(false, "Other Pushdown query targets are found in the calculated member", trace);
			return false;
		}
		
		// Refused too when the member sits under any of those types, because pushdown queries are
		// not nested.
		if (node.getAncestorOfTypes(customSetTypes) != null){
			traceNodeCondition(false, "Nested Pushdown query is not supported", trace);
			return false;
		}
		// Merges the level info of every hierarchy the query projects, so each Descendants call
		// can be tested for overlap with projected levels.
		MDXLevelInfo contextLevelInfo = new MDXLevelInfo();
        MDXHierInfo  contextHierarchyInfo = mdxQuery.getHierarchyInfo();
        for(IHierarchy hier : contextHierarchyInfo.getProjectedHierarchies()) {

        	MDXLevelInfo levelInfo = mdxQuery.getLevelInfo(hier);

        	contextLevelInfo.appendProjectedHierarchy(levelInfo, hier);

        }
        
        boolean pushdown = false;
        for (IXQEQueryNode descendantF : descendantsFunctions){
        	//Descendants function should have "Self" option.
        	if (((MDXDescendants)descendantF).getRangeFlag() >0){
        		traceNodeCondition(false, "Descendants function has range option different than SELF,too complex for pushdown", trace);
    			return false;
        	}
        	//Descendants functions should not project any level.
        	MDXLevelInfo levelInfo = ((MDXDescendants)descendantF).getLevelInfo();

        	// If a Descendants level is already projected, the members are returned by the query
        	// anyway and pushdown brings no gain.
        	if (contextLevelInfo.projectedLevelsOverlap(levelInfo)){
        		traceNodeCondition(false, "Level of Descendants function is projected, do not need to pushdown", trace);
        		return false;
        	}
        	MDXOOMContext context = new MDXOOMContext(STRING_DMR);
        	MDXOOMInfo r = ((AbstractMDXSet)descendantF).computeOOM(context);
        	pushdown = r.getOOM()>levelOOMThreshold;            
        }
        // pushdown holds the outcome of the order-of-magnitude comparison made in the loop.
        if (!pushdown){
			traceNodeCondition(false, "Level of Descendants function is projected or not a large set of members .", trace);
			return false;
        }
        if (hasFilterSkippingMembers(mdxQuery)) {
			traceNodeCondition(false, STR_ERR_2, trace);
			return false;
		}
		Pair p = new Pair(this, trace);
		// Runs the aggregate-summary and unsupported-expression checks in custom value mode.
		if (!isValidCustomValuePushdownTarget(node, p, mTypes)){
			return false;
		}
		return true;
	}
	/**
	 * Refuses any AGGREGATE summary function below the node, then runs
	 * containsUnsupportedExpressions with customValuePushdown true. In that mode theTypes is used
	 * only by checks that are skipped, so it does not change the result.
	 */
	protected static boolean isValidCustomValuePushdownTarget(
			IXQEQueryNode node, Pair p, int[] theTypes) {
		IXQEQueryNode[] summaryFunctions = node.getDescendantsOfType(OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION,true);
		for (IXQEQueryNode aSummaryFunction : summaryFunctions) {
			if (((MDXSummaryFunction)aSummaryFunction).getSummaryType() == MDXSummaryFunctionTypeEnum.AGGREGATE) {
				traceCondition(p, false, STR_ERR_1);
				return false;
			}
		}
		StringBuilder msg = new StringBuilder();
		if (containsUnsupportedExpressions((AbstractMDXNode) node, msg, true, theTypes)) {
			traceCondition(p, false, STR_ERR_3 + msg.toString());
			return false;
		}
		return true;
	}

	/**
	 * True when any detail filter of the referenced cube has its DMRSkipMembers property equal to
	 * Boolean.TRUE; an empty filter list gives false.
	 */
	protected static boolean hasFilterSkippingMembers(MDXQuery query) {
		CubeWrapper cube = (CubeWrapper)query.getReferencedCube();
		for (CogMDXDetailFilter detailFilter : cube.getDetailFilters()) {
			if(detailFilter.getPropertyValue("DMRSkipMembers") == Boolean.TRUE)
				return true;
		}
		return false;
	}

	/**
	 * Appends to ancestors the nearest ancestor of the given types, looking through named sets. If
	 * the nearest match is a named set definition, each reference to that set in the query is
	 * followed upward. The climb recurses when a reference sits in another named set definition.
	 * Example: a candidate inside named set S, with S referenced inside a TopCount T, adds T.
	 * Several references can add several entries, including the same node twice.
	 */
	protected static void getAncestorOfTypes(IXQEQueryNode node, int[] types, List<IXQEQueryNode> ancestors) {

		// One extra slot so named set definitions stop the upward search too.
		int[] ancestorTypes = Arrays.copyOf(types, types.length+1);

		// also look for named set definitions
		ancestorTypes[types.length] = OLAPNodeTypeEnum.MDX_NAMED_SET_DEFINITION;

		MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		IXQEQueryNode ancestorPushdownTarget = node.getAncestorOfTypes(ancestorTypes);

		if (ancestorPushdownTarget != null) {
			if (ancestorPushdownTarget.getType() == OLAPNodeTypeEnum.MDX_NAMED_SET_DEFINITION) {
				// Every named set reference in the whole query is scanned and matched on unique
				// name.
				IXQEQueryNode[] namedSetRefs = mdxQuery.getDescendantsOfType(OLAPNodeTypeEnum.MDX_NAMED_SET_REFERENCE, false);
				for (IXQEQueryNode aRef : namedSetRefs) {
					if (((MDXNamedSetReference)aRef).getUniqueName().equals(
							((MDXNamedSetDefinition)ancestorPushdownTarget).getUniqueName())) {
						IXQEQueryNode aRefAncestor = aRef.getAncestorOfTypes(ancestorTypes);
						if (aRefAncestor != null) {
							if (aRefAncestor.getType() == OLAPNodeTypeEnum.MDX_NAMED_SET_DEFINITION) {
								// The recursion passes the original types, so the named set type
								// is added again at each level.
								getAncestorOfTypes(aRefAncestor, types, ancestors);
							} else {
								ancestors.add(aRefAncestor);
							}
						}
					}
				}
			}
			else 
			{
				ancestors.add(ancestorPushdownTarget);
			}
		}
	}

	/**
	 * This method check if a node should be considered as a pushdown target
	 */
	protected static boolean isSupportedPushdownTarget(IXQEQueryNode node, int[] theTypes)
	{
		boolean result = false;
		if(node.getPropertyValue(LOCAL_PROCESS_ONLY) !=null) {
			return result;
		}
		// Binary search needs theTypes sorted. Top/bottom counts only in its TopCount or
		// BottomCount form; other operators such as sum or percent are refused.
		if(Arrays.binarySearch(theTypes, node.getNodeType()) >= 0) {
			result = true;
			// if the node is topBotom
			if(node.getNodeType() == OLAPNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION) {
				int subType = ((MDXTopBottomFunction)node).getOperatorType();				
				if( subType != MDXTopBottomFunction.TOPCOUNT && subType != MDXTopBottomFunction.BOTTOMCOUNT){
					result = false;
				} 
			}			
		}
		return result;
	}
	protected static void traceCondition(Pair p, boolean b, String msg) {
		// A null Pair turns tracing off; otherwise the refusal goes through the pair's
		// transformation and trace.
		if (p == null) return;
		Transformation t = (Transformation)p.getFirst();
		XQETrace trace = (XQETrace)p.getSecond();
		t.traceNodeCondition(b, msg, trace);
	}

	/**
	 * Checks, in order: the input covers a whole level, no outer target should go first, summary
	 * and count functions, unsupported expressions, filtering by measure, and the lowest solve
	 * order for an enclosing calculated member. Some refusals return false without tracing a
	 * reason.
	 */
	protected static boolean isValidCustomSetPushdownTarget(PlanningEnvironment environment, IXQEQueryNode node, Pair p, int[] theTypes) {
		// After references and wrappers are stripped, the set input must be all members of a level
		// or all children of a member.
		if(!isOperatingOnEntireLevel(node, theTypes)) {
			return false;
		}
		
		List<IXQEQueryNode> ancestors = new ArrayList<IXQEQueryNode>();
		int[] mdxCustomSetTypes = new int[]{OLAPNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION,
				OLAPNodeTypeEnum.MDX_FILTER,
				OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION};
		// Outer set targets are gathered through named sets and do not include pushdown markers.
		getAncestorOfTypes(node, mdxCustomSetTypes, ancestors);
		
		for (IXQEQueryNode ancestorPushdownTarget : ancestors) {
			// Head-suppressed count or head/tail ancestors do not take precedence and are skipped.
			if ((ancestorPushdownTarget.getType() == OLAPNodeTypeEnum.MDX_COUNT && ((MDXCount)ancestorPushdownTarget).getHeadSuppression()) 
					|| (ancestorPushdownTarget.getType() == OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION && ((MDXHeadTailFunction)ancestorPushdownTarget).getHeadSuppression())) {
				continue;
			}		
			if (ancestorPushdownTarget != null && isSupportedPushdownTarget(ancestorPushdownTarget, theTypes)) {				
				// If an enclosing target would itself be valid, this node waits. The outer node is
				// wrapped first, and this node is then refused by the marker ancestor check.
				if (isValidCustomSetPushdownTarget(environment, ancestorPushdownTarget, p, theTypes)) {
					traceCondition(p, false, "Outer pushdown target needs to be processed first.");
					return false;
				}
			}
		}
		// AGGREGATE summaries are refused with a trace; a summary taken directly over a top/bottom
		// or head/tail returns false without one.
		List<AbstractMDXNode> summaryFunctions = ((AbstractMDXSet)node).getDescendantsOfType(OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION,true,true,true,true,false);
		for (AbstractMDXNode aSummaryFunction : summaryFunctions) {
			if (((MDXSummaryFunction)aSummaryFunction).getSummaryType() == MDXSummaryFunctionTypeEnum.AGGREGATE) {
				traceCondition(p, false, STR_ERR_1);
				return false;
			}
			else if (aSummaryFunction.getChild(0).getType() == OLAPNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION 
					|| aSummaryFunction.getChild(0).getType() == OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION) {
				return false;
			}
		}		
		// Same rule for Count taken directly over a top/bottom or head/tail.
		List<AbstractMDXNode> countFunctions = ((AbstractMDXSet)node).getDescendantsOfType(OLAPNodeTypeEnum.MDX_COUNT,true,true,true,true,false);
		for (AbstractMDXNode aSummaryFunction : countFunctions) {
			if (aSummaryFunction.getChild(0).getType() == OLAPNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION 
					|| aSummaryFunction.getChild(0).getType() == OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION) {
				return false;
			}
		}	
		StringBuilder msg = new StringBuilder();
		// Set mode also forbids Descendants, Intersect, custom sets, nested markers and non-count
		// top/bottom.
		if (containsUnsupportedExpressions((AbstractMDXNode) node, msg, false, theTypes)) {
			traceCondition(p, false, STR_ERR_3 + msg.toString());
			return false;
		}

		boolean isFilteredByMeasure = false;

		// One candidate-type node filtered by a measure is enough. A filter's condition is child 1
		// and a top/bottom's value is child 2; a head/tail counts at once, with no value
		// expression.
		IXQEQueryNode [] pushdownTargets = node.getDescendantsOfTypes(theTypes, true);
		for (IXQEQueryNode target : pushdownTargets) {

			IXQEQueryNode valueExpression = null;

			if (target.getType() == OLAPNodeTypeEnum.MDX_FILTER) {
				valueExpression = target.getChild(1);
			} else if (target.getType() == OLAPNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION) {
				valueExpression = target.getChild(2);
			} else if (target.getType() == OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION) {
				isFilteredByMeasure = true;
				break;
			}
			if (valueExpression != null) {
				// An empty result means no accepted measure or property, or a disqualifying one
				// such as a measure with aggregate rules.
				if (!collectFilteringMeasureAndProperty(environment, (AbstractMDXNode) valueExpression).isEmpty()) {
					isFilteredByMeasure = true;
					break;
				}
			}
		}
		if (!isFilteredByMeasure) {
			traceCondition(p, false, "The pushdown target expression is not filtered by measure. ");
			return false;
		}

		// An enclosing calculated member must have the lowest solve order, ties allowed. With own
		// order 2 and others 1 and 3 the node is refused because 2 > 1; with 1 against 1 it
		// passes.
		IXQEQueryNode cmAncestor = node.getAncestorOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION);

		if (cmAncestor != null) {

			int solveOrder = ((MDXCalculatedMemberDefinition)cmAncestor).getSolveOrder();
			MDXQuery mdxQuery = (MDXQuery)cmAncestor.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
			for (MDXCalculatedMemberDefinition cmDef : mdxQuery.getCalcMemberDefinitions()) {
				if (cmDef != cmAncestor && solveOrder > cmDef.getSolveOrder()) {
					traceCondition(p, false, "The pushdown target expression is part of a calculated member that is not at lowest solve order.");
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Returns the measures without aggregate rules and the accepted properties under node. It
	 * returns an immutable empty list as soon as it finds a measure with aggregate rules, a
	 * complete-tuple dimension member or an unaccepted property. Other dimension members are
	 * ignored.
	 */
	protected static List<AbstractMDXNode> collectFilteringMeasureAndProperty(PlanningEnvironment environment,  AbstractMDXNode node) {

		List<AbstractMDXNode> allMeasures = new ArrayList<AbstractMDXNode>();
		int[] measureTypes = new int[]{OLAPNodeTypeEnum.MDX_BASE_MEMBER,OLAPNodeTypeEnum.MDX_BASE_PROPERTY};
		List<AbstractMDXNode> targets = node.getDescendantsOfTypes(measureTypes,true,true,true,true,false);
		for (IXQEQueryNode aTarget : targets) {
			if (aTarget.getType() == OLAPNodeTypeEnum.MDX_BASE_MEMBER) {
				if (((BaseMember)aTarget).isMeasure()) {
					if (((BaseMember)aTarget).getMember().getAggregateRules().length == 0) {
						allMeasures.add((AbstractMDXNode)aTarget);
					}
					// if it's measure with aggregation rules, cannot pushdown.
					else {
						return Collections.emptyList();
					}
				}
				// if it's dimension member, cannot pushdown to provider.
				else if(((BaseMember)aTarget).getLevel().getName()== "tagLevelForCompleteTuple") {
					// crosschecking with complete tuple case, make sure dimensional member cannot be pushed down, there will be complete tuple added the set.
					return Collections.emptyList();
				}
			}
			else {

				// A property is accepted when it carries property or supplementary metadata, or
				// when it is a member caption on a single projected level.
				if (((BaseProperty)aTarget).getPropertyMetadata() != null || ((BaseProperty)aTarget).getSupplementaryMetadata() != null) {
					allMeasures.add((AbstractMDXNode)aTarget);
				}
				else {
					if (isCaptionProperty(aTarget)) {
						allMeasures.add((AbstractMDXNode)aTarget);
					}
					else {
						return Collections.emptyList();
					}
				}
			}
		}
		return allMeasures;
	}
	
	/**
	 * Returns true when the subtree holds something the provider cannot evaluate, and appends a
	 * reason to msg for most cases. Transient levels, unresolved parameters and data-item measure
	 * wrappers return true with no reason appended. Checks stop at the first failure, in order:
	 * levels, parameters, numeric constants, relative functions, IsEmpty, top/bottom, measures and
	 * properties, measure context and default members.
	 */
	protected static boolean containsUnsupportedExpressions(AbstractMDXNode node, StringBuilder msg, boolean customValuePushdown, int[] theTypes) {
		
		// check for Transient levels.
		List<AbstractMDXNode> levels  = node.getDescendantsOfType(OLAPNodeTypeEnum.MDX_BASE_LEVEL,true,true,true,true,false);
        for (AbstractMDXNode aLevel : levels)
        {
            // Levels wrapped from V5 data items have no provider-side counterpart here, so any
            // such level refuses pushdown.
            if (((BaseLevel) aLevel).getLevel() instanceof V5DataItemToLevelWrapper) {
            	return true;
            }
        }
		
        // check for parameters
		int[] parameterTypes;
		parameterTypes = new int[]{OLAPNodeTypeEnum.MDX_PARAMETER_BOOLEAN_VALUE,
				OLAPNodeTypeEnum.MDX_PARAMETER_DATE_TIME_VALUE,
				OLAPNodeTypeEnum.MDX_PARAMETER_NUMERIC_VALUE,
				OLAPNodeTypeEnum.MDX_PARAMETER_STRING_VALUE,
				OLAPNodeTypeEnum.MDX_PARAMETER_MEMBER };
		List<AbstractMDXNode> parameters = node.getDescendantsOfCategories(parameterTypes,true,true,true,true,true);
		for (AbstractMDXNode aParameter : parameters) {
			// A member parameter (1129) anywhere under the target refuses pushdown.
			if(aParameter.getType() == OLAPNodeTypeEnum.MDX_PARAMETER_MEMBER){
				msg.append("Member parameter is not supported.");
				return true;
			}
			// Other parameters must resolve in the current request's parameters; an absent or
			// unresolved parameter refuses pushdown.
			MultiRequestContext multiRequestContext = ExecutionEnvironmentContext.getExecutionEnvironment().getMultiRequestContext();
			RequestParameters requestParameters = multiRequestContext.getRequestParameters();
			Parameter parameter = requestParameters.
					getParameters().getParameter(((AbstractMDXValueExpression)aParameter).getName());

			if (parameter == null || !parameter.isResolved()) {
				return true;
			}
			else {
				// numeric parameter values must fit the maximum precision
				if (aParameter.getType() == OLAPNodeTypeEnum.MDX_PARAMETER_NUMERIC_VALUE) {
					// Each external value is parsed with new BigDecimal(String), which throws
					// NumberFormatException on text that is not a number.
					List<String> values = parameter.getExternalValues(true);
					for (String aValue : values) {
						BigDecimal value = new BigDecimal(aValue);
						if (value.precision() > MAX_PRECISION) {
							msg.append("Numeric parameter value exceeds maximun precision allowed.");
							return true;
						}
					}
				}
			}
		}		
		// check numeric constants type
		

		List<AbstractMDXNode> numericConstants = node.getDescendantsOfType(OLAPNodeTypeEnum.MDX_NUMERIC_CONSTANT, true,true,true,true,true);
		for (AbstractMDXNode aNConstant : numericConstants) {
			// The constant goes through its string form, so its precision counts its written
			// significant digits; 0.001 has precision 1.
			BigDecimal value = new BigDecimal(((MDXNumericConstant)aNConstant).getConstantValue().toString());
			if (value.precision() > MAX_PRECISION) {
				msg.append("Numeric constant value exceeds maximun precision allowed.");
				return true;
			}
		}
		
		List<AbstractMDXNode> relativeFunc = null;
		// The set-mode list adds custom sets, pushdown markers, Descendants and Intersect. The
		// custom value path requires Descendants, so they stay allowed in that mode.
		if (customValuePushdown)
		{
			int[] relativeFuncs = new int[] {
					OLAPNodeTypeEnum.MDX_RELATIVEMEMBER, OLAPNodeTypeEnum.MDX_TIMETODATE, OLAPNodeTypeEnum.MDX_COUSIN, OLAPNodeTypeEnum.MDX_SIBLINGS,
					OLAPNodeTypeEnum.MDX_LASTPERIODS, OLAPNodeTypeEnum.MDX_PARALLELPERIOD, OLAPNodeTypeEnum.MDX_OPENINGCLOSINGPERIOD, OLAPNodeTypeEnum.MDX_PERIODSTODATE, 
					OLAPNodeTypeEnum.MDX_FIRSTLASTCHILD, OLAPNodeTypeEnum.MDX_RANGE_SET};
			relativeFunc = node.getDescendantsOfCategories(relativeFuncs,true,true,true,true,true);
		}
		else
		{
			int[] relativeFuncs = new int[] {
					OLAPNodeTypeEnum.MDX_RELATIVEMEMBER, OLAPNodeTypeEnum.MDX_TIMETODATE, OLAPNodeTypeEnum.MDX_COUSIN, OLAPNodeTypeEnum.MDX_SIBLINGS,
					OLAPNodeTypeEnum.MDX_LASTPERIODS, OLAPNodeTypeEnum.MDX_PARALLELPERIOD, OLAPNodeTypeEnum.MDX_OPENINGCLOSINGPERIOD, OLAPNodeTypeEnum.MDX_PERIODSTODATE, 
					OLAPNodeTypeEnum.MDX_FIRSTLASTCHILD, OLAPNodeTypeEnum.MDX_RANGE_SET, 
					OLAPNodeTypeEnum.MDX_CUSTOM_SET, OLAPNodeTypeEnum.TNODE_PUSHDOWN_AS_CUSTOMSET, OLAPNodeTypeEnum.MDX_DESCENDANTS, OLAPNodeTypeEnum.MDX_INTERSECT};
			relativeFunc = node.getDescendantsOfCategories(relativeFuncs,true,true,true,true,true);
		}
		if (!relativeFunc.isEmpty()) {
			msg.append("Relative MDX functions are not supported.");
			return true;
		}

		// Base members listed directly inside a set literal go into skip so the measure and member
		// loop below ignores them.
		ArrayList<IXQEQueryNode> skip = new ArrayList<IXQEQueryNode>();
		IXQEQueryNode[] unions = node.getDescendantsOfType(OLAPNodeTypeEnum.MDX_SET, true);
		for (IXQEQueryNode union : unions) {
			for (IXQEQueryNode child : union.getChildren()) {

				if (child.getType() == OLAPNodeTypeEnum.MDX_BASE_MEMBER)
				{
					skip.add(child);
				}
				else
				{
					msg.append("UNION or Set has non member children is not supported.");
				}
			}
		}
		
        //IsEmpty cannot be inside or by iteself
        List<AbstractMDXNode> isEmptyFunctions = node.getDescendantsOfType(OLAPNodeTypeEnum.MDX_IS_EMPTY, true,true,true,true,false);
        // IsEmpty is allowed only directly under Not.
        for (AbstractMDXNode func : isEmptyFunctions) {
            if (func.getParent().getNodeType() != OLAPNodeTypeEnum.MDX_NOT)
            {
                msg.append("IsEmpty by itself is not supported due to inner join limitation.");
                return true;
            }
        }
		
		// Set mode only: each nested top/bottom must also be a count variant.
		if (!customValuePushdown)
		{
	        List<AbstractMDXNode> topBottomFunctions = node.getDescendantsOfType(OLAPNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION, true,true,true,true,false);
	        for (AbstractMDXNode func : topBottomFunctions) {
	        	if (!isSupportedPushdownTarget(func, theTypes))
	        	{
	        		msg.append("Top/Bottom Sum/Percent are not supported");
	        		return true;
	        	}
	        }
		}
		//Identify unsupported measures, multiple measures are OK if they are on the same context
		List<BaseMember> members = new ArrayList<BaseMember>();
		// measures collects measures without aggregate rules; members collects distinct non-root
		// dimension members for the context check below.
		List<BaseMember> measures = new ArrayList<BaseMember>();
		int[] measureTypes = new int[]{OLAPNodeTypeEnum.MDX_BASE_MEMBER,OLAPNodeTypeEnum.MDX_BASE_PROPERTY};
		List<AbstractMDXNode> targets = node.getDescendantsOfTypes(measureTypes,true,true,true,true,false);
		for (IXQEQueryNode aTarget : targets) {
			// Members of set literals were already vetted above.
			if (skip.contains(aTarget)) continue;
			if (aTarget.getType() == OLAPNodeTypeEnum.MDX_BASE_MEMBER) {
				if (((BaseMember)aTarget).getMember() instanceof V5DataItemToMeasureWrapper) {
					return true;
				}
				if (((BaseMember)aTarget).isMeasure()) {
					if (((BaseMember)aTarget).getMember().getAggregateRules().length == 0) {
						measures.add((BaseMember)aTarget);
					}
					//if measures with aggregation rules, cannot pushdown.
					else {
						msg.append("Measure with aggregation rules are not supported.");
						return true;
					}
				}
				// if it's dimension member, cannot pushdown to provider.
				else if(((BaseMember)aTarget).getLevel().getName()== "tagLevelForCompleteTuple") {
					// crosschecking with complete tuple case, make sure dimensional member cannot be pushed down, there will be complete tuple added the set.
					msg.append("Complete tuple is not supported.");
					return true;
				}
				else if(((BaseMember)aTarget).isRootMember()){
				}
				else{
					// Deduplicated with isSameExpression so repeated references to one member
					// count once.
					boolean bExist = false;
					for (BaseMember aMember : members)
					{
						if (aMember.isSameExpression(aTarget, false))
						{
							bExist = true;
							break;
						}
					}
					if (!bExist)
						members.add((BaseMember)aTarget);
				}
			}
			else {
				if (((BaseProperty)aTarget).getPropertyMetadata() != null || ((BaseProperty)aTarget).getSupplementaryMetadata() != null) {
					//properties associated to model metadata are accepted

				}
				else {
					if (isCaptionProperty(aTarget)) {
						//we do support caption properties. It's Ok to continue.

					}
					else 
					{
						msg.append("Property can to be associated to modle metadata.");
						return true;
					}
				}
			}
		}
		
		// In set mode with two or more measures, each measure must share its nearest numeric value
		// expression ancestor with every collected dimension member. With two measures and no
		// dimension members the inner loop never runs, so nothing is refused.
		if (!customValuePushdown && measures.size() > 1)
		{
			for (BaseMember measure : measures) {
				IXQEQueryNode valueAncestor = measure.getAncestorOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NUMERIC_VALUE_EXPRESSION);
				for (BaseMember aMember : members)
				{
					IXQEQueryNode temp = aMember.getAncestorOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NUMERIC_VALUE_EXPRESSION);
					if (valueAncestor != temp)
					{
						msg.append("Measure are computed in different context.");
						return true;
					}
				}
			}
		}
		//Do not support default member inside a tuple of a set for custom value expressions.
		if (customValuePushdown)
		{
			// Custom value mode only: a default member inside a tuple that sits directly under a
			// value node refuses pushdown.
			List<AbstractMDXNode> defaultMembers = node.getDescendantsOfType(OLAPNodeTypeEnum.MDX_DEFAULTMEMBER, true,true,true,true,false);
			for (AbstractMDXNode defMember : defaultMembers) {
				IXQEQueryNode parent = defMember.getParent();
				if (parent != null && parent.getType() == OLAPNodeTypeEnum.MDX_TUPLE) {
					IXQEQueryNode gParent = parent.getParent();
					if (gParent != null && gParent.getType() == OLAPNodeTypeEnum.MDX_VALUE){
						msg.append("MDX_Tuple has default member."); 
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Checks whether the property is a member caption of a single projected level.
	 */
	protected static boolean isCaptionProperty(IXQEQueryNode aTarget) {
		boolean isCaption = false;
		// Uses the parent's level info: exactly one projected hierarchy with exactly one projected
		// level, and a propertyRoleType of MEMBER_CAPTION.
		MDXLevelInfo levelInfo = ((AbstractMDXNode)aTarget.getParent()).getLevelInfo();
		if (levelInfo.getHierarchyInfo().getNumProjectedHierarchies() == 1) {
			IHierarchy hierarchy = levelInfo.getHierarchyInfo().getProjectedHierarchy(0);
			if (levelInfo.getNumProjectedLevels(hierarchy) == 1) {
				RoleTypeEnum roleType = (RoleTypeEnum)aTarget.getPropertyValue("propertyRoleType");
				if (roleType !=null && roleType == RoleTypeEnum.MEMBER_CAPTION)
					isCaption = true;
			}
		}
		return isCaption;
	}

	protected static boolean isOperatingOnEntireLevel(IXQEQueryNode node, int[] theTypes) {
		// Child 0 is taken as the set input. Example: TopCount over Filter(Level.Members) is
		// reduced to Members because Filter is in theTypes, and it passes.
		IXQEQueryNode setChild = getSetChild(node.getChild(0), theTypes);
		if (setChild.getNodeType() == OLAPNodeTypeEnum.MDX_MEMBERS &&
				setChild.getChild(0).getType() == OLAPNodeTypeEnum.MDX_BASE_LEVEL) {
			return true;
		}
		if (setChild.getNodeType() == OLAPNodeTypeEnum.MDX_CHILDREN && 
				setChild.getChild(0).getType() == OLAPNodeTypeEnum.MDX_BASE_MEMBER) {
			return true;
		}
		return false;
	}

	/**
	 * get the child of a set node.
	 * 
	 * @return an IXQEQueryNode object.
	 */
	public static IXQEQueryNode getSetChild(IXQEQueryNode node, int[] theTypes)
	{
		// Skip references
		boolean updated = false;
		// Strips wrappers in a fixed order: named set references, set alias references, alias
		// definitions, single-child set literals, then candidate-type nodes through child 0. If
		// anything was stripped it starts over, since a later step can expose an earlier kind. A
		// singleton set holding a named set reference is one case. It stops after a pass that
		// changes nothing.
		while (node.getType() == OLAPNodeTypeEnum.MDX_NAMED_SET_REFERENCE)
		{
			node = ((MDXNamedSetReference)node).getDefinition().getChild(0);
			updated = true;
		}
		while (node.getType() == OLAPNodeTypeEnum.MDX_SET_ALIAS_REFERENCE)
		{
			node = ((MDXSetAliasReference)node).getDefinition().getChild(0);
			updated = true;
		}
		// Skip grouping nodes
		while (node.getType() == OLAPNodeTypeEnum.MDX_SET_ALIAS_DEFINITION)
		{
			node = node.getChild(0);
			updated = true;
		}
		// Skip singleton union functions
		while (node.getType() == OLAPNodeTypeEnum.MDX_SET && node.getNumberChildren() == 1)
		{
			node = node.getChild(0);
			updated = true;
		}
		// Skipped when theTypes is null; otherwise theTypes must be sorted for the binary search.
		while (theTypes != null && Arrays.binarySearch(theTypes, node.getNodeType()) >= 0) {
			node = node.getChild(0);
			updated = true;
		}
		if (updated)
		{
			return getSetChild(node, theTypes);
		}
		return node;
	}
}
