/*
 * Replaces a metric selection action with MDX members added to its parent, in planning pass 2 and
 * top-down. Each entry that is a metric becomes a measure base member. Each other entry becomes a
 * calculated member on the cube's measure hierarchy, and that member's body is an MDX count over
 * the entry's category. Each calculated member definition is inserted at the front of the
 * enclosing MDX query, and a reference bound to it goes under the parent. Once every entry is
 * handled, the original selection node is detached.
 */
package com.ibm.cognos.aurora.qls.query.planner.rules.olap;

import com.ibm.cognos.aurora.api.model.IDataItem;
import com.ibm.cognos.aurora.api.model.INode;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapCube;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapDimension;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapHierarchy;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapMeasure;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapMemberProperty;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQENodeFactory;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.cognos.aurora.core.expert.rules.AbstractRule;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.cognos.aurora.core.model.NavigationHelper;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.BaseMember;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXCalculatedMemberDefinition;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXCalculatedMemberReference;
import com.ibm.cognos.aurora.qls.query.queryspec.SelectionActionMetrics;
import com.ibm.cognos.aurora.qls.query.queryspec.SelectionActionNodes;

import java.util.List;

@Deprecated
public class ConvertMetricToMDXMeasure extends OLAPQueryRule {

	
	public ConvertMetricToMDXMeasure() {
		mName = "Convert a Metric selection to a MDX Measure.";		
		mPassNumbers = new int[] { 2 };
		mTypes = new int[] { QueryNodeTypeEnum.SELECTION_ACTION_METRIC };		
		mMode = AbstractRule.Mode.TOP_DOWN;

	}	
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();		
		// The type check repeats what mTypes restricts, so a node of any other type is declined
		// with its own trace message.
		if (node.getType() == QueryNodeTypeEnum.SELECTION_ACTION_METRIC) {
			if (!hasOLAPDataSource(node)) {
				traceNodeCondition(false, "Node is not associated with an OLAP data source.", trace);
				return false;
			}
			
			traceNodeCondition(true, "Metric selection needs to be converted to a BaseMeasure.", trace);
			return true;
		}
		
		traceNodeCondition(false, "Node is not of type Metric selection", trace);
		return false;
	}

	
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		SelectionActionMetrics selectMetric = (SelectionActionMetrics)node;
		INode metrics[] = selectMetric.getMetrics();

		// Results go under the parent rather than the node because the node itself is detached at
		// the end of apply; mdxQuery receives the calculated member definitions.
		IXQEQueryNode parent = node.getParent();
		IXQEQueryNode mdxQuery = node.getAncestorOfType(QueryNodeTypeEnum.MDX_QUERY);
		
		XQENodeFactory nodeFactory = environment.getNodeFactory();

		
		// The parent receives one new child per entry, in array order; for example metrics [m1,
		// a1], where only m1 is a metric, yield a base member for m1 followed by a calculated
		// member reference for a1.
		for (INode metric: metrics) {
			INode category;
				
			if (metric.isMetric()) {
				IOlapMeasure measureMetadata = (IOlapMeasure)metric.getDataItem().getPhysicalMetadata();
				String mun = measureMetadata.getUniqueName();
				BaseMember baseMember = (BaseMember)nodeFactory.createNode(QueryNodeTypeEnum.MDX_BASE_MEMBER, node);
				baseMember.setMemberUniqueName(mun);
				baseMember.setMeasure(true);
			
				parent.addChild(baseMember);


				// continue skips the calculated-member path, which only non-metric entries take.
				continue;
			} 


			INode attribute = metric;

			// A category is paired with its default attribute, and an attribute with its owning
			// category: the attribute supplies the cube through its member-property metadata, and
			// the category is what gets counted.
			if (attribute.isCategory()) {
				category = attribute;
				attribute = NavigationHelper.getDefaultAttributeNode(attribute);
			} else {
				category = NavigationHelper.getCategoryFromAttribute(attribute);
			}

			MDXCalculatedMemberDefinition calcMemberDef = 
				(MDXCalculatedMemberDefinition)nodeFactory.createNode(QueryNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION);
			

			MDXCalculatedMemberReference calcMemberRef = 
				(MDXCalculatedMemberReference)nodeFactory.createNode(QueryNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE);
			// The reference is bound to this definition before either is placed in the tree, so
			// the reference added to parent later points at it.
			calcMemberRef.bind(calcMemberDef);
			
			
    		// Index 0 puts the definition ahead of the query's existing children; with several
    		// non-metric entries each new definition lands before the previous one, so they appear
    		// in reverse entry order.
    		mdxQuery.addChild(calcMemberDef, 0);

			IDataItem dataItem = attribute.getDataItem();
			IOlapMemberProperty memberProp = (IOlapMemberProperty)dataItem.getPhysicalMetadata();	
			IOlapCube cube = memberProp.getCube();
			
			// Scans every dimension and keeps the default hierarchy of the last one flagged as the
			// measure dimension; if none is flagged the hierarchy stays null.
			IOlapHierarchy hierarchy = null;
			List<IOlapDimension> dimensions = cube.getDimensions();
			for (IOlapDimension dimension: dimensions) {
				if (dimension.isMeasureDimension()) {
					hierarchy = dimension.getDefaultHierarchy();
				}
			}
			calcMemberDef.setHierarchy(hierarchy);
			calcMemberDef.setPrefix("");
			calcMemberDef.generateUniqueName();
			
			calcMemberDef.addChild(createCategoryCount(category, nodeFactory));
			
			parent.addChild(calcMemberRef);
		}
		
		node.detach();
	}

	/**
	 * Builds an MDX_COUNT node whose only child is a new SELECTION_ACTION_NODES node holding just
	 * the category, the node type that ConvertNodeSelectionsToMDXLevels rewrites.
	 */
	private IXQEQueryNode createCategoryCount(INode category, XQENodeFactory nodeFactory) {
		IXQEQueryNode countNode = nodeFactory.createNode(QueryNodeTypeEnum.MDX_COUNT);
		INode nodes[] = new INode[1];
		nodes[0] = category;
		SelectionActionNodes selectionAction = (SelectionActionNodes) nodeFactory.createNode(QueryNodeTypeEnum.SELECTION_ACTION_NODES);		 
		selectionAction.setNodes(nodes);
		countNode.addChild(selectionAction);
		return countNode;
	}
}
