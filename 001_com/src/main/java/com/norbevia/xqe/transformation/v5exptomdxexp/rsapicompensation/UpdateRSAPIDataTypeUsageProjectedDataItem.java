/*
 * Decides whether the data item behind a projected group or nest node should be treated as a
 * numeric fact, and sets its data type and usage to match. passesNodeCondition lets a node through
 * only if it is unmarked and has a referenced data item. A group node must also be projected and
 * not a non-detail group body value. A member-typed or attribute item must come from a measure
 * projection or a "Wrapped Measure" node. apply then reads the first child's hierarchy info and
 * projected calculated members to choose fact or identifier usage. It marks the node with
 * dataTypeUsageUpdated so the rule runs once per node.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.rsapicompensation;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.AbstractMDXValueExpression;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.data.types.DoubleType;
import com.norbevia.xqe.data.types.MemberType;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIUsage;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.normalization.OrderCogMDXNestNodesByHierarchyAndLevel;

import java.util.List;

/**
 * <p>
 * This transformation ensures the data type or usage of the DataItem associated with the MDXCalculatedMemberReference
 * acurately portrays the projected members.
 * </p>
 */
public final class UpdateRSAPIDataTypeUsageProjectedDataItem extends Transformation
{
	/**
	 * Runs in pass 4 and only on group and nest nodes.
	 */
	public UpdateRSAPIDataTypeUsageProjectedDataItem()
	{
		this.mName = "Update RSAPI data type and for projected data item.";
		this.mPassNumbers = new int[]{4};
		this.mTypes = new int[] {OLAPNodeTypeEnum.COGMDX_GROUP, 
				                 OLAPNodeTypeEnum.COGMDX_NEST};
	}
	
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment env)
	{
		// Not null here, because passesNodeCondition rejects nodes that have no referenced data
		// item.
		RSAPIDataItem refDataItem = ((AbstractMDXSet)node).getFirstRSAPIDataItem();
		AbstractMDXSet set = (AbstractMDXSet) node.getChild(0);
		MDXHierInfo info = set.getHierarchyInfo();
		
		// This starting value only survives when there are no projected calculated members,
		// because the loop resets changeUsage at the top of each iteration.
		boolean changeUsage = info.projectsMeasures();
	    List<MDXCalculatedMemberReference> projectedCalcMems = set.getProjectedCalculatedMembers();		
		
			
		// Numeric adjustment needs a measures-only projection with exactly one calculated member;
		// the later checks also require a group node and the member's flag.
		boolean adjustUsageForNumericExpression = info.projectsMeasures() && info.getNumberOfNonMeasureHierarchiesProjected() == 0 && projectedCalcMems.size() == 1;
		adjustUsageForNumericExpression = adjustUsageForNumericExpression && node.getType() == OLAPNodeTypeEnum.COGMDX_GROUP;
		// get(0) is reached only after the size() == 1 test succeeds, because && short-circuits,
		// so an empty list never gets here.
		adjustUsageForNumericExpression = adjustUsageForNumericExpression && projectedCalcMems.get(0).getPropertyValue("AdjustUsageForNumericMemberFunctions") == Boolean.TRUE;
		
		// The loop stops at the first calculated member that justifies fact usage; otherwise
		// changeUsage ends with the last member's result.
		for(IXQEQueryNode njNode : projectedCalcMems)
		{
			boolean hasLiteral = false;
			changeUsage = false;
			MDXCalculatedMemberReference calcMemRef = (MDXCalculatedMemberReference)njNode; 
			// Planner-hierarchy members have their hierarchy info resolved from the first child of
			// their definition body instead of from the reference itself.
			if(!calcMemRef.isPlannerHierarchy())
			{
				info = calcMemRef.getHierarchyInfo();
			}
			else
			{
				AbstractMDXValueExpression calcMemBody = (AbstractMDXValueExpression)calcMemRef.getDefinition().getChild(0);
				info = calcMemBody.getResolvedHierarchyInfo(calcMemBody);
				// A literal body, such as a constant, is only considered when the body projects no
				// hierarchies at all.
				if (info.getNumProjectedHierarchies() == 0)
				{
					hasLiteral = calcMemBody.isLiteral();
				}
				// Only planner-hierarchy members can narrow the numeric adjustment, and only by
				// having a non-numeric body.
				adjustUsageForNumericExpression = adjustUsageForNumericExpression && calcMemBody.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NUMERIC_VALUE_EXPRESSION);
			}
			if(info.projectsShellHierarchy())
			{
				calcMemRef.throwInternalError("hierInfo.projectsShellHierarchy()");
			}
			if (adjustUsageForNumericExpression)
			{
				changeUsage = true;
				break;
			}
			
			// A member that projects measures, or that is a bare literal, makes the data item a
			// fact.
			if (info.projectsMeasures() || hasLiteral) 
			{
				changeUsage = true;
				break;
			}
		}

		// Member-typed items always become double, whatever the loop found; a missing type becomes
		// double only when fact usage was chosen, and other existing types are kept.
		if(refDataItem.getDataType() == MemberType.MEMBERTYPE)
		{
			refDataItem.setDataType(DoubleType.DOUBLETYPE);
		}
		else if(refDataItem.getDataType() == null && changeUsage)
		{
			refDataItem.setDataType(DoubleType.DOUBLETYPE);
		}
		// Fact usage comes either from the projected members or from the data item being a group
		// body measure.
		if(changeUsage || refDataItem.isGroupbodyMeasure())
		{
			refDataItem.setUsage(RSAPIUsage.FACT);
		}
		else 
		{
			
			RSAPIDataset parentDataset = (RSAPIDataset) node.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
			// An existing fact usage is kept when the enclosing dataset reports forXtabRelational;
			// in every other case the usage becomes identifier.
			if(!(refDataItem.getUsage() == RSAPIUsage.FACT && parentDataset.forXtabRelational()))
			{
				refDataItem.setUsage(RSAPIUsage.IDENTIFIER);
			}	
		}
		
		// Uses the same key as DATA_TYPE_USAGE_UPDATED; passesNodeCondition only checks that the
		// value is non-null.
		node.setPropertyValue("dataTypeUsageUpdated", "true");
	}
	
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
	{
		XQETrace trace = env.getTrace();
		if(node.getPropertyValue("dataTypeUsageUpdated") != null)
		{
			traceNodeCondition(false, "The transformation has already been applied.", trace);
			return false;
		}
		
		// Only group nodes get the projection and non-detail body checks; nest nodes skip them.
		if(node.getType() == OLAPNodeTypeEnum.COGMDX_GROUP 
				&& (!OrderCogMDXNestNodesByHierarchyAndLevel.isProjected((CogMDXGroup)node) || ((CogMDXGroup)node).isNonDetailGroupBodyValue()))
		{
			traceNodeCondition(false, "The node is a not projected.", trace);
			return false;
		}
		
		RSAPIDataItem refDataItem = ((AbstractMDXSet)node).getFirstRSAPIDataItem();
		if(refDataItem == null)
		{
			traceNodeCondition(false,"The node does not have a referenced RSAPIRefDataItem.", trace);
			return false;
		}
		else if( refDataItem.getDataType() == MemberType.MEMBERTYPE || refDataItem.getUsage() == RSAPIUsage.ATTRIBUTE)
		{
			MDXHierInfo info = ((AbstractMDXSet)node.getChild(0)).getHierarchyInfo();
			if(!info.projectsMeasures() && node.getPropertyValue("Wrapped Measure") == null)
			{
				traceNodeCondition(false, "The data type of the referenced RSAPIRefDataItem is Member and not in the measures dimension.", trace);
				return false;
			}
		}
		
		traceNodeCondition(true, "The first child of the node projects a value expression.", trace);
		return true;
	}
	
	/**
	 * Marker key that apply writes and passesNodeCondition reads to avoid reapplying.
	 */
	public static final String DATA_TYPE_USAGE_UPDATED = "dataTypeUsageUpdated";
}
