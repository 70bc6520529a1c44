/*
 * Represents one metadata query node in the MA tree and answers questions about it by inspecting
 * its child constraints and its properties. capture builds the subtree, then appends a "member"
 * collection parsed from "./member" when the start-at value names an explicit member link ("]->["
 * or "]->:[") and no such collection exists yet. The variable, member-unique-name and caption
 * constraints are found through getSpecificConstraint and cached in fields once found. Start-at
 * values prefer start_atRef, then start_atPath, then start_at.
 */
package com.norbevia.xqe.ast.ma;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.maExp.MACollection;
import com.norbevia.xqe.ast.maExp.MAConstraint;
import com.norbevia.xqe.ast.maExp.MAExpressionProcessor;
import com.norbevia.xqe.ast.maExp.MASimpleNode;
import com.norbevia.xqe.ast.maExp.MAStartAt;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.ma.MAMetadataItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class MAMetadataQuery extends MAQuery
{
	private MAConstraint		mASearchConstraint	= null;

	private MAConstraint		mAVariableConstraint = null;

	private MAConstraint		mAMUNConstraint		= null;
	
	/** 
	 * This is the original non-data item reference that this metadata query references.
	 */
	private MAMetadataItem      refMetadataItem     = null;
	
	/**
	 * Whether the result of this metadata query represents a SAP hierarchy variable.
	 */
	private boolean             isSAPHierarchyVariable = false;
	
	public MAMetadataQuery()
    {
    }

	public int getType()
	{
		return MANodeTypeEnum.MA_METADATA_QUERY;
	}

	public void capture(PlanningEnvironment env, Element inputNode)
	{
		buildSubtree(env, inputNode, true);
		
		// Same precedence as isExplicitMemberQuery: the path value is used only when no ref value
		// is set.
		String refItem = getStartAtRefValue();
		if (refItem==null)
			refItem = getStartAtPathValue();
		
		if(refItem != null)
		{
			// Checking for an existing "member" collection keeps a repeated capture from adding a
			// second one.
			if (getMemberCollection() == null)
			{
				if(refItem.contains("]->:[") || refItem.contains("]->["))
				{
					MAExpressionProcessor maProcessor = new MAExpressionProcessor();
					// The node is added both as a child and to the collection list, so
					// getMemberCollection finds it afterwards; the cast expects a collection from
					// this expression.
					IXQEQueryNode node = maProcessor.process("./member", env.getNodeFactory());
					
					addChild(node);
					this.getCollectionList().add((MACollection)node);
				}
			}
		}
	}

	/**
	 * Returns the first collection named "member", or null when none matches or the list is empty.
	 */
	public MACollection getMemberCollection()
	{
		List<MACollection> colloctionChildren = getCollectionList();
		Iterator<MACollection> iterator = colloctionChildren.iterator();
		MACollection collectionNode = null;
		while (iterator.hasNext())
		{
			MACollection child = iterator.next();
			if (child.getName().equals("member"))
			{
				collectionNode = child;
				break;
			}
		}
		return collectionNode;
	}

	public MAConstraint getVariableConstraint()
	{
		// Only a found constraint is cached; a null result means the direct constraint children
		// are searched again on the next call.
		if (mAVariableConstraint == null)
		{
			IXQEQueryNode[] constraints = getChildrenOfType(MANodeTypeEnum.MA_CONSTRAINT);
			String constraintType = "@_variable";
			mAVariableConstraint = (MAConstraint) getSpecificConstraint(constraints, constraintType);
		}
		return mAVariableConstraint;
	}

	public String getSAPVariableName()
	{
		String variableName = null;
		MAConstraint maConstraint = getVariableConstraint();
		if (null != maConstraint)
		{
			variableName = maConstraint.getOperand(MAConstraint.Operand.RIGHT_OPERAND);
		}
		return variableName;
	}

	public boolean hasSAPVariable()
	{
		// SAP Variable map on Metadata Query when there is variables constraint
		return null != getVariableConstraint();
	}

	public boolean isSAPVariableMAQuery()
	{
		// True only with an @_variable constraint and no @memberUniqueName constraint; a query
		// having both counts as a member-operator variable instead.
		return !isSAPVariableMemberOperator() && null != getVariableConstraint();
	}
	
	public void setSAPHierarchyVariableMAQuery(boolean isHierVariableQuery) {
		this.isSAPHierarchyVariable = isHierVariableQuery;
	}
	
	public boolean isSAPHierarchyVariableMAQuery() {
		return this.isSAPHierarchyVariable;
	}

	public MAConstraint getMemberOperatorConstraint()
	{
		if (mAMUNConstraint == null)
		{
			IXQEQueryNode[] constraints = getChildrenOfType(MANodeTypeEnum.MA_CONSTRAINT);
			String mumConstraintType = "@memberUniqueName";
			mAMUNConstraint = (MAConstraint) getSpecificConstraint(constraints, mumConstraintType);
		}
		return mAMUNConstraint;
	}

	public List<String> getPPDSConstraints()
	{
		// Unlike the lookups above, this walks descendants rather than direct children, and keeps
		// every @PPDS_CODE right operand, duplicates included; the list is empty when none match.
		IXQEQueryNode[] constraints = getDescendantsOfType(MANodeTypeEnum.MA_CONSTRAINT, false);
		List<String> ppdsConstraints = new ArrayList<String>();
		for (IXQEQueryNode node : constraints)
		{
			MAConstraint constraint = (MAConstraint) node;
			if (constraint.getConstraint().equals("@PPDS_CODE"))
				ppdsConstraints.add(constraint.getOperand(MAConstraint.Operand.RIGHT_OPERAND));
		}
		return ppdsConstraints;
	}

	public boolean getGenerateV5()
	{
		boolean generateV5 = true;
		String property = (String) getPropertyValue("GenerateV5");
		// Defaults to true; only the exact string "false" turns it off, so "False" keeps it on.
		if (property != null && property.equals("false"))
			generateV5 = false;
		return generateV5;
	}

	public boolean isSAPVariableMemberOperator()
	{
		// SAP Variable on Member operator when there is a MUN constraint
		return getMemberOperatorConstraint() != null;
	}

	public String getStartAtRefValue()
	{
		return (String) getPropertyValue("start_atRef");
	}

	/**
	 * Get the alternate start at value - not the ref value.
	 */
	public String getStartAtPathValue()
	{
		String startAtPathValue = (String)getPropertyValue("start_atPath");
		if (startAtPathValue == null)
			startAtPathValue = (String) getPropertyValue("start_at");
		
		return startAtPathValue;
	}

	/**
	 * Check if it is a explicit member metadata query
	 */
	public boolean isExplicitMemberQuery()
	{
		boolean bResult = false;
		String refItem = getStartAtRefValue();
		if (refItem==null)
			refItem = getStartAtPathValue();
		
		// Example: "[Sales]->[East]" or "[Sales]->:[East]" gives true; "[Sales]" alone gives
		// false.
		if (null != refItem && (refItem.contains("]->:[") || refItem.contains("]->[")))
			bResult = true;
		
		return bResult;
	}
	
	/**
     	Check if it is a DMR multiple explicit members metadata query
     	it has to be true that: 
     		1) It is NOT an explicit member query, 
     		2) the query has explicit members, and 
     		3) all these explicit members are in dimension member format.
	 */
	public boolean isDMRMultipleExplicitMembersMAQuery()
	{
		boolean bResult = false;
		if (isExplicitMemberQuery())
			return false;
		
		MAStartAt startAtNode = (MAStartAt)getFirstChildByType(MANodeTypeEnum.MA_START_AT);
		
		// A missing start-at child or an empty path list leaves the result false.
		if (startAtNode != null && !startAtNode.getPaths().isEmpty())
		{
			bResult = true;
			//ALL multiple explicit members have to be in dimension member format.
			for (Iterator iterator = startAtNode.getPaths().iterator(); iterator
					.hasNext();)
			{
				String aPath = (String) iterator.next();
				// Only the "]->[" form counts here, not "]->:["; paths "[A]->[x]" and "[B]" give
				// false at the second one.
				if (!aPath.contains("]->["))
				{
					bResult = false;
					break;
				}

			}
		}
		
		return bResult;
	}

	public MAConstraint getSearchConstraint()
	{
		if (mASearchConstraint == null)
		{
			// Block constraints are included here so a caption constraint nested inside one is
			// also found.
			int[] constraintTypes = new int[]
			{
					MANodeTypeEnum.MA_BLOCK_CONSTRAINT, 
					MANodeTypeEnum.MA_CONSTRAINT
			};
			IXQEQueryNode[] children = getChildrenOfTypes(constraintTypes);
			String constraintType = "@memberCaption";
			mASearchConstraint = (MAConstraint) getSpecificConstraint(children, constraintType);
		}
		return mASearchConstraint;
	}

	public boolean isMemberSearchMAQuery()
	{
		return null != getSearchConstraint();
	}

	public MAMetadataQuery getMAMetadataQuery()
	{
		return this;
	}
	
	public void setReferencedMetaItem(MAMetadataItem theMetaItem)
	{
		this.refMetadataItem = theMetaItem;
	}
	
	public MAMetadataItem getReferencedMetaItem()
	{
		return this.refMetadataItem;
	}

	public static MASimpleNode getSpecificConstraint(IXQEQueryNode[] constraints, String constraintType)
	{
		MASimpleNode specificConstraint = null;
		for (IXQEQueryNode constraint : constraints)
		{
			if (constraint.getType() == MANodeTypeEnum.MA_BLOCK_CONSTRAINT)
			{
				IXQEQueryNode[] constraintChildren = constraint.getChildrenOfType(MANodeTypeEnum.MA_CONSTRAINT);
				// The nested result replaces the current answer, even when it is null, and the
				// loop moves on to the next node.
				specificConstraint = getSpecificConstraint(constraintChildren, constraintType);
			}
			else
			{
				String theConstraintType = ((MAConstraint) constraint).getConstraint();
				if (null != theConstraintType && theConstraintType.equals(constraintType))
				{
					specificConstraint = (MAConstraint) constraint;
					// A direct match ends the loop, so it wins over any later nodes.
					break;
				}
			}
		}
		return specificConstraint;
	}
	
	public String getMunQuery()
	{
		return (String) this.getPropertyValue("munQuery");
	}
}
