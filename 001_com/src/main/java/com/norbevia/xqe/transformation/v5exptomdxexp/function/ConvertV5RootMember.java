/*
 * Converts a V5 RootMember(hierarchy) node into TupleItem(SetItem(Members(Levels(hierarchy, 0)),
 * 0), 0) during pass 3, so the result is the first member of the hierarchy's level 0. apply builds
 * the structure from the inside out, wrapping each node in a new parent and giving each wrapper
 * its own constant 0. passesNodeCondition accepts only a single hierarchy argument, and it throws
 * instead of returning false when that hierarchy is multi-root.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.function;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXHierarchy;
import com.norbevia.xqe.ast.olap.MDXNumericConstant;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

public final class ConvertV5RootMember extends AbstractV5ToCogMDXTransformation 
{    
    public ConvertV5RootMember()
    {
        mName="Convert V5 RootMember function to MDXTupleItem(MDXSetItem(MDXMembers(hierarchy.LEVEL(0)),0),0).";
        mPassNumbers = new int[]{3};
        mTypes = new int []{V5ExpNodeTypeEnum.V5_EXP_ROOTMEMBER_FCN};    
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) 
    {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();

        IXQEQueryNode mdxMembers = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_MEMBERS);
        // After the swap, the hierarchy is child 0 of the Members node, which is what the next
        // step wraps.
        node.getParent().exchangeChildNode(node, mdxMembers, true /*transfer the descendants onto MDXMembers node*/);

        IXQEQueryNode mdxLevels = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_LEVELS);
        // insertParent puts the Levels node between Members and the hierarchy. The level index 0
        // is then added as its second child.
        mdxMembers.getChild(0).insertParent(mdxLevels);

        MDXNumericConstant mdxNumericValue = (MDXNumericConstant)nodeFactory.createNode(OLAPNodeTypeEnum.MDX_NUMERIC_CONSTANT);
        mdxNumericValue.setConstantValue(XQEIntegerPool.getInteger(0));
        mdxLevels.addChild(mdxNumericValue);

        IXQEQueryNode mdxSetItem = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_SETITEM);
        // Each insertParent call keeps the wrapped node in its place in the tree, so the chain
        // grows outward from the Members node.
        mdxMembers.insertParent(mdxSetItem);

        // Each wrapper gets a fresh copy of the constant 0, so no node is shared between parents.
        mdxNumericValue = (MDXNumericConstant)nodeFactory.deepCopyNode(mdxNumericValue);
        mdxSetItem.addChild(mdxNumericValue);


        IXQEQueryNode mdxTupleItem = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_TUPLEITEM);
        mdxSetItem.insertParent(mdxTupleItem);

        mdxNumericValue = (MDXNumericConstant)nodeFactory.deepCopyNode(mdxNumericValue);
        mdxTupleItem.addChild(mdxNumericValue);

    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) 
    {
        XQETrace trace = environment.getTrace();
        boolean status = false;    
		
        // Zero arguments or more than one argument are rejected before any cast takes place.
        if(node.getNumberChildren()!=1)
        {
            traceNodeCondition(status, "The V5RootMember has an invalid number of arguments.", trace);
		return status;
	}

	if(!node.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_HIERARCHY))
	{
            traceNodeCondition(status, "The argument is of an invalid type.", trace);
		return status;
	}

	// A multi-root hierarchy has no single root member. This case ends planning with an
	// unsupported-query exception naming the hierarchy, rather than leaving the node unconverted.
	if(((AbstractMDXHierarchy)node.getChild(0)).getHierarchy().isMultiRoot())
	{
            status=false;
            StringBuilder errMsg = new StringBuilder("The V5RootMember function is not supported for multi-root hierarchy arguments.");
		errMsg.append(". Use instead V5RootMembers.");	
		// The reason is traced first, so the trace still records it when the exception is thrown.
		traceNodeCondition(status, errMsg.toString(), trace);
            throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_UnsuppV5RootMemberOfMultiRootHierarchy,((AbstractMDXHierarchy)node.getChild(0)).getHierarchy().getUniqueName());
        }         
	status=true;
	traceNodeCondition(status, "The V5RootMember function is valid and could be converted.", trace);

	return status;

    }
}
