/*
 * Builds a filler-tagged OLAPRow for an MDXSet flagged for hierarchy normalization and inserts it
 * as the first row of its group's row cycle. passesNodeCondition needs an edge with a mapping and
 * the normalization flag. It checks that the set's first child is a tuple whose members are filler
 * calculated-member references, ancestors or current members. The context group for each ancestor
 * or current member must already have a column. apply walks the same tuple members, turning plain
 * members into normalization columns and linking ancestors and current members to their context
 * group's first column. Clearing the flag at the end makes passesNodeCondition reject the set
 * afterwards.
 */
package com.norbevia.xqe.transformation.olap.edgemapping;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXAncestor;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXGenerate;
import com.norbevia.xqe.ast.olap.MDXOrder;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.olap.edgemapping.AbstractOLAPColumn;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPContextColumn;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPEdgeMappingException;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPRow;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPRowCycle;
import com.norbevia.xqe.runtree.olap.edgemapping.edgeelementfactory.EdgeElementFactory;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;

/**
 * Build OLAPRow node for hierarchy normalization .
 * 
 */
public class BuildOLAPRowForHierarchyNormalization extends Transformation
{
	/**
	 * Constructor
	 */
	public BuildOLAPRowForHierarchyNormalization()
	{
		mName = "This transformation builds an OLAPRow node for hierarchy normalization.";
		mPassNumbers = new int[]{38};
		mTypes = new int[]{OLAPNodeTypeEnum.MDX_SET};
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment planningEnv)
	{
		MDXSet mdxSet = (MDXSet)node;
		mdxSet.setDoNotOptimizeMDXSetWithinMDXSet(false);
		AbstractMDXNode groupSetChild = (AbstractMDXNode)mdxSet.getChild(0);
		MDXEdge edge = (MDXEdge)mdxSet.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
    EdgeElementFactory edgeElementFactory = planningEnv.getEdgeElementFactory();
		// The nearest enclosing group is the default context and the owner of the cycle that
		// receives the row, and an ancestor member can replace it below.
		CogMDXGroup group = (CogMDXGroup)mdxSet.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_GROUP);
		OLAPRow row = (OLAPRow)edgeElementFactory.createEdgeElementByType(0);
		row.addRemoveAction(edgeElementFactory);
		row.setFillerTagRow(1);
		IXQEQueryNode[] nestedExprs = groupSetChild.getChildren();
		
		for (IXQEQueryNode nestedExpr : nestedExprs)
		{
			OLAPContextColumn contextColumn = null;
			switch (nestedExpr.getType())
			{
				case OLAPNodeTypeEnum.MDX_ANCESTOR:
				{
					// For an ancestor, the context group is the first group, in order, under the
					// MDXOrder that is the generate's first child whose first set projects the
					// same levels as the ancestor.
					MDXGenerate mdxGenerate = (MDXGenerate)mdxSet.getAncestorOfType(OLAPNodeTypeEnum.MDX_GENERATE);
					MDXOrder mdxOrder = (MDXOrder)mdxGenerate.getChild(0);
					MDXAncestor mdxAncestor = (MDXAncestor)nestedExpr;
					MDXLevelInfo mdxAncestorLevelInfo = mdxAncestor.getLevelInfo();
					// Reassigning group also changes which cycle receives the row at the end of
					// apply, and the new value carries over to later tuple members.
					group = null;
					List<IXQEQueryNode> nodes = mdxOrder.getDescendantsOfCategoryOrdered(OLAPNodeTypeEnum.COGMDX_GROUP, false);
					for (IXQEQueryNode cogGroup : nodes)
					{
						AbstractMDXSet currGroupFirstChild = (AbstractMDXSet)cogGroup.getChild(0);
						if (currGroupFirstChild.getLevelInfo().compareProjectedLevels(mdxAncestorLevelInfo))
						{
							group = (CogMDXGroup)cogGroup;
							break;
						}
					}
	    		// There is no break here, so control falls through to the current-member case,
	    		// which reads the same column and adds the dependent column for the chosen group.
	    		contextColumn = (OLAPContextColumn)group.getFirstAbstractOLAPColumn();
				}

				case OLAPNodeTypeEnum.MDX_CURRENTMEMBER:
					contextColumn = (OLAPContextColumn)group.getFirstAbstractOLAPColumn();
		    	BuildXOLAPEdgeMappingUtilities.createSameAsContextCurrentMemberColumn(
		    			edgeElementFactory, group, contextColumn, row, edge); 
		    	continue;
		    	
				default:
				{
					AbstractMDXMember member = (AbstractMDXMember)nestedExpr;
					AbstractOLAPColumn column = BuildXOLAPEdgeMappingUtilities.createHierarchyNormalizationOLAPColumn(
							member, edge, edgeElementFactory);
					// Every other tuple member, including filler calculated-member references, is
					// cast to a member and becomes a hierarchy-normalization column.
					row.addColumn(column, true);
				}
			}
		}
		// The row goes at index 0 of the cycle holding the group's first column, ahead of the rows
		// already there.
		OLAPRowCycle rowCycle = (OLAPRowCycle)group.getAbstractOLAPColumnList().get(0).getParentRow();
		rowCycle.insertRow(row, 0);
		mdxSet.setHierarchyNomalization(false);
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment planningEnv)
	{
		XQETrace trace = planningEnv.getTrace();
		MDXSet mdxSet = (MDXSet)node;
		MDXEdge edge = (MDXEdge)mdxSet.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
		if (edge == null)
		{
			traceQueryCondition(false, "The target MDXSet is not under a MDXEdge node.", trace); //$NON-NLS-1$
			return false;
		}
		if (edge.getXOLAPEdgeMapping() == null)
		{
			traceQueryCondition(false, "The target MDXEdge has not yet an associated XOLAPEdgeMapping.", trace); //$NON-NLS-1$
			return false;
		}

		// Query condition passed
		String applicabilityMsg = "The transformation is not applicable."; //$NON-NLS-1$
		// Only sets flagged for normalization are examined, and all others fail with the generic
		// message.
		if (mdxSet.isHierarchyNomalization())
		{
			CogMDXGroup group = (CogMDXGroup)mdxSet.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_GROUP);
			AbstractMDXNode groupSetChild = (AbstractMDXNode)mdxSet.getChild(0);
			// The first child must be a tuple; any other shape is thrown as an internal error
			// instead of a plain rejection.
			if (groupSetChild.getType() != OLAPNodeTypeEnum.MDX_TUPLE)
				throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
							"groupSetChild.getType() != OLAPNodeTypeEnum.MDX_TUPLE"); //$NON-NLS-1$
			
			IXQEQueryNode[] nestedExprs = groupSetChild.getChildren();
			for (IXQEQueryNode nestedExpr : nestedExprs)
			{
				switch (nestedExpr.getType())
				{
					case OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE:
						// Calculated-member references are accepted only when they are filler
						// tags.
						if (!((MDXCalculatedMemberReference)nestedExpr).isFillerTag())
							throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
										"!CalcMemberReferencePrefixes.MDX_FILLER"); //$NON-NLS-1$
						break;

					case OLAPNodeTypeEnum.MDX_ANCESTOR:
					{
						// An ancestor needs the set to sit directly in another MDXSet and under an
						// MDXGenerate whose first child is an MDXOrder, because the context group
						// is looked up there.
						if (mdxSet.getParent().getType() != OLAPNodeTypeEnum.MDX_SET)
							throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
										"mdxSet?"); //$NON-NLS-1$
						MDXGenerate mdxGenerate = (MDXGenerate)mdxSet.getAncestorOfType(OLAPNodeTypeEnum.MDX_GENERATE);
						if (mdxGenerate == null || mdxGenerate.getChild(0).getType() != OLAPNodeTypeEnum.MDX_ORDER)
							throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
										"mdxGenerate?"); //$NON-NLS-1$
						MDXOrder mdxOrder = (MDXOrder)mdxGenerate.getChild(0);
						MDXAncestor mdxAncestor = (MDXAncestor)nestedExpr;
						MDXLevelInfo mdxAncestorLevelInfo = mdxAncestor.getLevelInfo();
						// This is the same search apply makes, and the group found here replaces
						// the enclosing group for the remaining tuple members of this check.
						group = null;
						List<IXQEQueryNode> nodes = mdxOrder.getDescendantsOfCategoryOrdered(OLAPNodeTypeEnum.COGMDX_GROUP, false);
						for (IXQEQueryNode cogGroup : nodes)
						{
							AbstractMDXSet currGroupFirstChild = (AbstractMDXSet)cogGroup.getChild(0);
							if (currGroupFirstChild.getLevelInfo().compareProjectedLevels(mdxAncestorLevelInfo))
							{
								group = (CogMDXGroup)cogGroup;
								break;
							}
						}
	    			// The chosen group must already have its first column, since apply reads it as
	    			// the context column.
	    			AbstractOLAPColumn contextColumn = group.getFirstAbstractOLAPColumn();
	    			if (contextColumn == null)
	    			{
							traceNodeCondition(false, applicabilityMsg, trace);
	    				return false;
	    			}
					}
					break;

					case OLAPNodeTypeEnum.MDX_CURRENTMEMBER:
		   			// A current member uses the current value of group, which may be the one an
		   			// earlier ancestor member selected.
		   			AbstractOLAPColumn contextColumn = group.getFirstAbstractOLAPColumn();
		    			if (contextColumn == null)
		    			{
								traceNodeCondition(false, applicabilityMsg, trace);
		    				return false;
		    			}
						break;

					default:
						throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
								"tupleMember.getType()?"); //$NON-NLS-1$
				}
			}
			traceNodeCondition(true, "The transformation is applicable.", trace);
			return true;
		}
		traceNodeCondition(false, applicabilityMsg, trace);
		return false;
	}
}
