/*
 * Builds an OLAPRowCycle in an edge's XOLAPEdgeMapping for a CogMDXGroup or report summary whose
 * second child is a set of the same hierarchy as its first. passesQueryCondition and
 * passesNodeCondition decide whether the node is handled. They require the edge and its mapping to
 * exist and the group to have no columns yet. Each nested group that is projected, on the same
 * hierarchy and not empty must already have a column or need a generate context. apply creates the
 * cycle with its first column. It adds a default-member row when the group sits under a set alias
 * definition inside a crossjoin. It then attaches the cycle to the edge mapping or under the
 * parent group's cycle.
 */
package com.norbevia.xqe.transformation.olap.edgemapping;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.CogMDXReportSummary;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.olap.edgemapping.AbstractOLAPColumn;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPContextColumn;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPEdgeMappingException;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPRow;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPRowCycle;
import com.norbevia.xqe.runtree.olap.edgemapping.XOLAPEdgeMapping;
import com.norbevia.xqe.runtree.olap.edgemapping.edgeelementfactory.EdgeElementFactory;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;

/**
 * Build an OLAPRowCycle node for a CogMDXGroup nesting the same hierarchy.
 * 
 */
public class BuildOLAPRowCycleForSameHierNested extends Transformation
{
	/**
	 * Constructor
	 */
	public BuildOLAPRowCycleForSameHierNested()
	{
		mName = "This transformation builds an OLAPRowCycle node for a CogMDXGroup nesting the same hierarchy.";
		mPassNumbers = new int[]{35};
		// Both group and report summary node types are matched, and apply and both conditions cast
		// either one to CogMDXGroup.
		mTypes = new int[]{OLAPNodeTypeEnum.COGMDX_GROUP, OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY};
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment planningEnv)
	{
		CogMDXGroup group = (CogMDXGroup)node;
		MDXEdge edge = (MDXEdge)group.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
		XOLAPEdgeMapping edgeMapping = edge.getXOLAPEdgeMapping();
    EdgeElementFactory edgeElementFactory = planningEnv.getEdgeElementFactory();
		// The cycle is built against the edge's mapping but not yet attached to it; where it ends
		// up is decided only at the end of apply.
		OLAPRowCycle rowCycle = BuildXOLAPEdgeMappingUtilities.createRowCycle(edgeMapping, edgeElementFactory);
    // The group's first column is created here and placed in rowCycle, and the default-member
    // branch below reads it back through rowCycle.getFirstColumn() as an OLAPContextColumn, so
    // this call must come first.
    BuildXOLAPEdgeMappingUtilities.createAbstractOLAPColumn(
    		3, group, edge, edgeElementFactory,
    		-1, group.getFirstRSAPIDataItem(), rowCycle);
    
    IXQEQueryNode setAliasDef = group.getAncestorOfCategory(OLAPNodeTypeEnum.MDX_SET_ALIAS_DEFINITION);
    // The default-member row is built only when the enclosing set alias definition sits directly
    // in a crossjoin whose child at index 1 is a default-member set.
    if ((setAliasDef != null) && (setAliasDef.getParent().getType() == OLAPNodeTypeEnum.MDX_CROSSJOIN)
    		&& (BuildXOLAPEdgeMappingUtilities.isDefaultMemberSet((AbstractMDXSet)setAliasDef.getParent().getChild(1))))
    {
    	AbstractOLAPColumn column = (AbstractOLAPColumn)edgeElementFactory.createEdgeElementByType(2);
			AbstractMDXSet defaultMemberSet = (AbstractMDXSet)setAliasDef.getParent().getChild(1);
			// The column takes the first projected hierarchy of the default-member set, and its
			// tuple position is that hierarchy's index among the edge's projected hierarchies.
			IHierarchy hierarchy = defaultMemberSet.getHierarchyInfo().getProjectedHierarchy(0);
			column.setHierarchy(hierarchy);
			column.addRule(hierarchy, 3);
			column.addRemoveAction(edgeElementFactory);
			int tuplePos = edge.getHierarchyInfo().getProjectedHierarchyIndex(hierarchy);
      column.setTuplePosition(tuplePos);
			column.setAbstractMDXSetProperties(defaultMemberSet);
			column.setHierarchyNormalization(true);
			// The set and its column now point at each other, so the set carries the column built
			// for it.
			defaultMemberSet.setAbstractOLAPColumn(column);
			OLAPRow row = (OLAPRow)edgeElementFactory.createEdgeElementByType(0);
			row.addColumn(column, true);

			// Add dependent column for the default member hierarchy
			BuildXOLAPEdgeMappingUtilities.createSameAsContextCurrentMemberColumn(
	    		edgeElementFactory, group, (OLAPContextColumn)rowCycle.getFirstColumn(), row, edge); 

			// The default-member row follows the context column in the new cycle, before the cycle
			// itself is attached anywhere.
			rowCycle.addRow(row, true);
    }
    
		// check if any of its ancestors is a CogMDXGroup
		CogMDXGroup parentGroup = (CogMDXGroup)group.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
		// A group with no enclosing CogMDXGroup makes its cycle a row of the edge mapping itself.
		if (parentGroup == null)
			edgeMapping.addRow(rowCycle, false);
		else
		{
			IHierarchy hier = group.getFirstSetHierarchy();
			// If the enclosing group is on a different hierarchy, or its first column has no
			// parent row, this method attaches the cycle nowhere.
			if (hier.equals(parentGroup.getFirstSetHierarchy()))
			{
				AbstractOLAPColumn parentColumn = parentGroup.getFirstAbstractOLAPColumn();
				if (parentColumn != null && parentColumn.getParentRow() != null)
				{
					// The parent's column must sit in a cycle, and anything else is reported as an
					// internal error before the cast is attempted.
					if (!parentColumn.getParentRow().isCycle())
						throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
								"!ancestorColumn.getParentRow().isCycle()"); //$NON-NLS-1$
					OLAPRowCycle parentRowCycle = (OLAPRowCycle)parentColumn.getParentRow();
					// The new cycle becomes a row of the parent's cycle, so nested groups of one
					// hierarchy give nested cycles.
					parentRowCycle.addRow(rowCycle, false);
				}
			}
		}
	}

	@Override
	public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment planningEnv)
	{
		XQETrace trace = planningEnv.getTrace();
		CogMDXGroup group = (CogMDXGroup)node;
		MDXEdge edge = (MDXEdge)group.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
		// The null-edge test must come first because the next check calls a method on edge.
		if (edge == null)
		{
			traceQueryCondition(false, "The target CogMDXGroup is not under a MDXEdge node.", trace); //$NON-NLS-1$
			return false;
		}
		if (edge.getXOLAPEdgeMapping() == null)
		{
			traceQueryCondition(false, "The target MDXEdge has not yet an associated XOLAPEdgeMapping.", trace); //$NON-NLS-1$
			return false;
		}
		if (group.isGenerateContextRequired())
		{
			traceNodeCondition(false, "GenerateContext action is required for this hierarchy.", trace); //$NON-NLS-1$
			return false;
		}
		// A non-null column list marks a group that was already handled, so the transformation
		// does not run twice on it.
		if (group.getAbstractOLAPColumnList() != null)
		{
			traceNodeCondition(false, "This trasformation was applied already.", trace); //$NON-NLS-1$
			return false;
		}
		// A group with only one child nests no set, and passesNodeCondition reads child 1.
		if (group.getNumberChildren() == 1)
		{
			traceQueryCondition(false, "The target CogMDXGroup is not nesting a set.", trace); //$NON-NLS-1$
			return false;
		}
		if (!edge.isProjectedDescendant(group))
		{
			traceQueryCondition(false, "The target CogMDXGroup is not projected by its ancestor MDXEdge node.", trace); //$NON-NLS-1$
			return false;
		}
		
		// A report summary whose detail expression is a group is held back while that group has no
		// column, unless that group needs a generate context instead.
		if (group.getType() == OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY)
		{
	    IXQEQueryNode detailExpr = ((CogMDXReportSummary)group).getDetailExpr();
	    if ((detailExpr != null) && (detailExpr.getType() == OLAPNodeTypeEnum.COGMDX_GROUP))
	    {
	    	CogMDXGroup groupDetail = (CogMDXGroup)detailExpr;
	      if (groupDetail.getFirstAbstractOLAPColumn() == null && !groupDetail.isGenerateContextRequired())
	      {
					traceQueryCondition(false, "The target CogMDXReportSummary is not ready yet.", trace); //$NON-NLS-1$
					return false;
	      }
	    }
		}
		traceNodeCondition(true, "This transformation is applicable." , trace); //$NON-NLS-1$
		return true;
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment planningEnv)
	{
		XQETrace trace = planningEnv.getTrace();
		CogMDXGroup group = (CogMDXGroup)node;
		// A group whose first set is empty is rejected at once.
		if (group.getChild(0).getType() == OLAPNodeTypeEnum.COGMDX_EMPTYSET)
		{
			traceNodeCondition(false, "The target CogMDXGroup projects an empty set.", trace); //$NON-NLS-1$
			return false;
		}
		IHierarchy groupHierarchy = group.getFirstSetHierarchy();
		AbstractMDXSet groupSet2 = (AbstractMDXSet)group.getChild(1);
		// The nested set at index 1 must project, as its first hierarchy, the same hierarchy as
		// the group's first set.
		if (!groupHierarchy.equals(groupSet2.getHierarchyInfo().getProjectedHierarchy(0)))
		{
			traceQueryCondition(false, "The target CogMDXGroup is not nesting a set of the same hierarchy.", trace); //$NON-NLS-1$
			return false;
		}
		// Every group below the nested set is scanned, but only those projected by this group and
		// on the same hierarchy are counted.
		List<IXQEQueryNode> groups = groupSet2.getDescendantsOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP, true);
		int numEmptySameHierProjDescendantGroup = 0;
		int numSameHierProjDescendantGroup = 0;
		for (IXQEQueryNode irsapGroup : groups)
		{
			CogMDXGroup currGroup = (CogMDXGroup)irsapGroup;
			if (group.isProjectedDescendant(currGroup) && 
					groupHierarchy.equals(currGroup.getFirstSetHierarchy()))
			{
				numSameHierProjDescendantGroup++;
				// A counted group counts as empty when its first child contains an empty set. Any
				// other counted group must already have a column or need a generate context, or
				// the check fails.
				if (currGroup.getChild(0).getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_EMPTYSET, true).length > 0)
					numEmptySameHierProjDescendantGroup++;
				else
				{
          if (currGroup.getFirstAbstractOLAPColumn() == null && !currGroup.isGenerateContextRequired())
					{
						traceNodeCondition(false, "A nested CogMDXGroup is not ready yet.", trace); //$NON-NLS-1$
						return false;
					}
				}
			}
		}
		// Equal counts mean every counted group is empty, and this includes finding none (0 == 0).
		// For example, 2 counted with 1 empty passes, while 2 counted with 2 empty fails.
		if (numSameHierProjDescendantGroup == numEmptySameHierProjDescendantGroup)
		{
			traceNodeCondition(false, "The target CogMDXGroup projects an empty set.", trace); //$NON-NLS-1$
			return false;
		}
		traceNodeCondition(true, "The target CogMDXGroup is nesting a set of the same hierarchy.", trace); //$NON-NLS-1$
		return true;
	}
}
