/*
 * Builds a tree of MAConstraint objects from the constraint children of an XMAQuery, then tests
 * model objects against that tree. buildCOnstraintsTreeFromConstraintRunTree has to run before
 * evaluate, because evaluate starts from the root that it creates. Block constraints become inner
 * nodes that combine their children with AND or OR. Plain and FDS constraints become leaves that
 * pass when a gateway query run relative to the object returns at least one handle.
 */
package com.norbevia.xqe.ma4j.framework;

import com.norbevia.mfw4j.framework.MFWGateway;
import com.norbevia.mfw4j.framework.MFWNodeHandle;
import com.norbevia.mfw4j.framework.MFWQuerySpec;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.ma.XMABlockConstraint;
import com.norbevia.xqe.runtree.ma.XMAConstraint;
import com.norbevia.xqe.runtree.ma.XMAFDSConstraint;
import com.norbevia.xqe.runtree.ma.XMAQuery;

import java.util.List;

public class MAConstraintProcessor
{
	
	public MAConstraintProcessor(MFWGateway pGW)
	{
		mPGW = pGW;
	}
	public boolean evaluate(MFWNodeHandle objectHandle)
	{
		return evaluate(objectHandle , rootConstraint);
	}
	private boolean evaluate(MFWNodeHandle objectHandle, MAConstraint constraint)
	{
		List<MAConstraint> children = constraint.getChildren();
		String queryPath = constraint.getConstraintQueryPath();
		String firstParam = constraint.getFirstParameter();
		String type = constraint.getConstraintType();
		MAConstraint.OperationType constraintOperation = constraint.getOperation();
		// Any block whose operation is not OR is treated as AND, so a block never reaches the leaf
		// test in the default branch.
		if (type.equals(BLOCK_CONSTRAINT) && constraintOperation != MAConstraint.OperationType.OPERATION_OR)
			constraintOperation = MAConstraint.OperationType.OPERATION_AND;
		
		boolean result = false;
		switch(constraintOperation)
		{
			case OPERATION_AND:
				result = true;
				// With no children the AND result stays true and the OR result stays false.
				// Because && and || short-circuit, once the result is settled the remaining
				// children are not evaluated and their queries never run.
				for(int idx=0;idx<children.size();idx++)
				{
					result = result && evaluate(objectHandle, children.get(idx));
				}
				break;
			case OPERATION_OR:
				result = false;
				for(int idx=0;idx<children.size();idx++)
				{
					result = result || evaluate(objectHandle, children.get(idx));
				}
				break;
			default:
				result = false;
				// Leaves end here, along with any non-block constraint whose operation is neither
				// AND nor OR.
				if (testExpressionConstraint(objectHandle, queryPath, firstParam))
					result = true;
				break;
		}
		return result;
	}
	
	private boolean testExpressionConstraint(MFWNodeHandle objectHandle, String queryPath, String firstParam)
	{
		boolean bSuccess = false;
		
		// When the object's info has no child info named by the first parameter, the constraint
		// fails without running a query.
		if (objectHandle.getInfo().findChildInfo(firstParam) == null)
			return bSuccess;

		MFWQuerySpec aQuerySpec = MFWQuerySpec.create(queryPath);

		MFWNodeHandle[] handles = null;
		handles = mPGW.queryObject(objectHandle, aQuerySpec);
		
		// A null result array and an empty one both count as no match.
		if (handles != null && handles.length > 0)
			bSuccess = true;
		
		return bSuccess;
	}
	public void buildCOnstraintsTreeFromConstraintRunTree(XMAQuery xmaQuery,XDataContext context,String locale)
	{
		// Each call replaces the previous root, so constraints from an earlier query are dropped.
		// A child of an unrecognized type is skipped together with everything beneath it.
		rootConstraint = new MAConstraint();
		IXQEQueryNode[] children = xmaQuery.getChildren();
		for(IXQEQueryNode child : children)
		{
			String type = calcConstraintType(child);
			MAConstraint newConstraint = null;
			if (type != null)
			{
				newConstraint = new MAConstraint(child,locale);
				newConstraint.setParent(rootConstraint);
				rootConstraint.appendChild(newConstraint);
				if (type.equals(BLOCK_CONSTRAINT))
				{
					processChildNode(newConstraint,child,locale);
				}
			}
		}
		
	}
	public boolean hasConstraints()
	{
		// False both before any tree is built and when the query had no recognized constraint
		// children.
		if (rootConstraint != null)
		{
			List<MAConstraint> constraints = rootConstraint.getChildren();
			if (constraints.size() > 0)
				return true;
		}
		return false;

	}
	public MAConstraint getConstraint()
	{
		return rootConstraint;
	}
	private void processChildNode(MAConstraint parentConstraint, IXQEQueryNode parent,String locale)
	{
		IXQEQueryNode[] children = parent.getChildren();
		for(IXQEQueryNode child : children)
		{
			String type = calcConstraintType(child);
			MAConstraint newConstraint = null;
			if (type != null)
			{
				 newConstraint = new MAConstraint(child,locale);
				 newConstraint.setParent(parentConstraint);
				 parentConstraint.appendChild(newConstraint);
			}
			if (type != null && type.equals(BLOCK_CONSTRAINT))
			{
				processChildNode(newConstraint,child,locale);
			}
		}
	}
	/**
	 * XMAFDSConstraint counts as a plain constraint. Any other class gives null, which both tree
	 * builders treat as "skip this node and its subtree".
	 */
	private String calcConstraintType(IXQEQueryNode child)
	{
		String type = null;
		if (child instanceof XMAConstraint)
		{
			type = CONSTRAINT;
		}
		else if (child instanceof XMABlockConstraint)
		{
			type = BLOCK_CONSTRAINT;
		}
		else if (child instanceof XMAFDSConstraint)
		{
			type = CONSTRAINT;
		}
		return type;
	}
	
	private MFWGateway mPGW = null;
	private MAConstraint rootConstraint = null;
	  /**
	   * Only BLOCK_CONSTRAINT is ever compared. Building uses it to decide whether to recurse, and
	   * evaluate uses it to decide whether to force AND.
	   */
	  private static final String CONSTRAINT = "Constraint";
	  private static final String BLOCK_CONSTRAINT = "Blockconstraint";



}
