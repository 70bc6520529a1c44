/*
 * Builds, for an MDX query, a map from each named set's unique name to the formatted text of its
 * fully expanded definition, and stores the map as a query property. apply walks the query's named
 * set definition children and calls getExpandedDefinition on each one. getExpandedDefinition first
 * inlines nested named set references through getRecursiveExpandedDefinition. It then keeps
 * replacing calculated member references with copies of their definitions, and gives up with null
 * when those references span more than one hierarchy. passesNodeCondition allows one run per
 * query, and only when the query's capabilities support "mdx.support.namedSetCaching".
 */
package com.norbevia.xqe.transformation.olap.finalization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXNamedSetDefinition;
import com.norbevia.xqe.ast.olap.MDXNamedSetReference;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

import java.util.HashMap;
import java.util.List;

/*
 * For any named set, get its expanded definition based on the context.
 */
public class SetQueryNamedSetNameToExpandedDefinitionMap extends Transformation {
	public SetQueryNamedSetNameToExpandedDefinitionMap() {
		mName = "Set the query named set name to expanded defintion map.";
		// Runs in pass 53 on MDX query nodes only, which is what lets apply and
		// passesNodeCondition cast their node to MDXQuery.
		mPassNumbers = new int[] {53};
		mTypes = new int[] {OLAPNodeTypeEnum.MDX_QUERY};
	}

	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		IXQENodeFactory factory = environment.getNodeFactory();
		// The map is stored at the end even when it is empty, so after any run the property is
		// non-null and passesNodeCondition refuses a second run.
		HashMap<String, String> strMap = new HashMap<String, String>();
		MDXQuery mdxQuery = (MDXQuery) node;
			IXQEQueryNode[] defininitions = mdxQuery.getChildrenOfType(OLAPNodeTypeEnum.MDX_NAMED_SET_DEFINITION);
			// If a definition has a descendant of any of these five parameter node types, it is
			// kept out of the map.
			int [] parameterNodeTypes = new int[]{OLAPNodeTypeEnum.MDX_PARAMETER_BOOLEAN_VALUE,
							OLAPNodeTypeEnum.MDX_PARAMETER_DATE_TIME_VALUE,
							OLAPNodeTypeEnum.MDX_PARAMETER_MEMBER, 
							OLAPNodeTypeEnum.MDX_PARAMETER_NUMERIC_VALUE, 
							OLAPNodeTypeEnum.MDX_PARAMETER_STRING_VALUE};
			for (IXQEQueryNode def : defininitions) {
				MDXNamedSetDefinition namedSetDef = (MDXNamedSetDefinition) def;
				IXQEQueryNode definition = getExpandedDefinition(factory, namedSetDef);
				// A null definition comes from getExpandedDefinition when calculated members on
				// two different hierarchies are mixed; such named sets get no entry.
				if (definition != null && 
					definition.getDescendantsOfTypeOrdered(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE, false).isEmpty() && 
					definition.getDescendantsOfTypes(parameterNodeTypes, false).length <= 0) {
					StringBuilder buffer = new StringBuilder();
					definition.writeFormattedText(buffer);
					// The map is keyed by unique name, so a later definition with the same unique
					// name overwrites the earlier text.
					strMap.put(namedSetDef.getUniqueName(), buffer.toString());
				}
			}
		mdxQuery.setPropertyValue(QUERY_NAMED_SET_NAME_TO_EXPANDED_DEFINITION_MAP, strMap);
	}

	public IXQEQueryNode getExpandedDefinition(IXQENodeFactory factory, MDXNamedSetDefinition namedSetDef) {
		IXQEQueryNode def = getRecursiveExpandedDefinition(factory, namedSetDef);
		IHierarchy hierarchy = null;
		// hierarchy is taken from the first calculated member reference found and is kept across
		// every round of the loop. For example, references on A then A pass, but A then B returns
		// null.
		List<IXQEQueryNode> calcs = def.getDescendantsOfTypeOrdered(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE, false);
		while (!calcs.isEmpty()) {
			for (IXQEQueryNode calc : calcs) {
				MDXCalculatedMemberReference calcRef = (MDXCalculatedMemberReference) calc;
				if (hierarchy == null){
					hierarchy = calcRef.getHierarchy();
				}else if (!hierarchy.equals(calcRef.getHierarchy())) {
					return null;
				}
			}
			for (IXQEQueryNode calc : calcs) {
				MDXCalculatedMemberReference calcRef = (MDXCalculatedMemberReference) calc;
				// Each reference is replaced by a copy of the first child of its definition. A
				// base hierarchy expression for the shared hierarchy is then inserted right after
				// that copy in the same parent.
				IXQEQueryNode calcDef = calcRef.getDefinition().getChild(0);
				IXQEQueryNode copyCalcDef = MDXBuilder.deepCopyExcludingCMDefs(factory, (AbstractMDXNode) calcDef, false);
				calcRef.exchange(copyCalcDef);
				IXQEQueryNode parent = copyCalcDef.getParent();
				IXQEQueryNode mdxHierarchy = MDXBuilder.buildMDXBaseHierarchyExpr(factory, hierarchy);
				parent.addChildAfterNode(mdxHierarchy, copyCalcDef);
			}
			// The search is repeated because the inserted copies can themselves hold calculated
			// member references; the loop ends only when none remain.
			calcs = def.getDescendantsOfTypeOrdered(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE, false);
		}
		return def;
	}

	/*
	 * Copies the named set's definition and recursively replaces any named set
	 * references in it with their expanded definitions.
	 */
	public IXQEQueryNode getRecursiveExpandedDefinition(IXQENodeFactory factory, MDXNamedSetDefinition namedSetDef) {
		// Only the first child of the definition is expanded. Each named set reference inside it
		// is swapped for the recursive expansion of the set that reference points to, so nesting
		// of any depth is flattened.
		IXQEQueryNode def = MDXBuilder.deepCopyExcludingCMDefs(factory, (AbstractMDXNode)namedSetDef.getChild(0), false);
		List<IXQEQueryNode> references = def.getDescendantsOfTypeOrdered(OLAPNodeTypeEnum.MDX_NAMED_SET_REFERENCE, false);
		for (IXQEQueryNode ref : references){
			IXQEQueryNode expandedDef = getRecursiveExpandedDefinition(factory, ((MDXNamedSetReference)ref).getDefinition());
			ref.exchange(expandedDef);
		}
		return def;
	}
	
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();
		// This property is the map set by apply, so its presence means the transformation has
		// already run on this query.
		if (node.getPropertyValue(QUERY_NAMED_SET_NAME_TO_EXPANDED_DEFINITION_MAP) != null) {
			traceQueryCondition(false, "The named set map has already been added.", trace);
			return false;
		}

		MDXQuery mdxQuery = (MDXQuery) node;
		if (!mdxQuery.getCapabilities().isSupported(
				"mdx.support.namedSetCaching")) {
			traceQueryCondition(false,
					"The provider does not support named set caching.", trace);
			return false;
		}
		traceQueryCondition(true, "The named set map can be created.", trace);
		return true;
	}
	
	public static final String QUERY_NAMED_SET_NAME_TO_EXPANDED_DEFINITION_MAP = "queryNamedSetNameToExpandedDefinition";
}
