/*
 * Converts a V5 RootMembers(hierarchy) node into Members(Levels(hierarchy, 0)) during pass 3,
 * which selects every member of the hierarchy's level 0. Unlike RootMember, multi-root hierarchies
 * are not rejected, because all root members are returned. passesNodeCondition requires exactly
 * one hierarchy-category argument before apply runs.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.function;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXNumericConstant;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

public final class ConvertV5RootMembersToMDXMembers extends AbstractV5ToCogMDXTransformation {
    public ConvertV5RootMembersToMDXMembers()
    {
         mName="Convert V5 RootMembers function to MDX Members of the root level of a hierarchy.";
         mPassNumbers = new int[]{3};
         mTypes = new int []{V5ExpNodeTypeEnum.V5_EXP_ROOTMEMBERS_FCN};
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) 
    {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();

        IXQEQueryNode mdxMember = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_MEMBERS);
        // The hierarchy moves with the children onto the Members node and becomes its child 0.
        node.getParent().exchangeChildNode(node, mdxMember, true /*transfer the descendants onto MDXMembers node*/);

        IXQEQueryNode mdxLevels = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_LEVELS);
        // The new Levels node takes the hierarchy's place under Members. The level index is then
        // appended after the hierarchy.
        mdxMember.getChild(0).insertParent(mdxLevels);

        MDXNumericConstant mdxNumericValue = (MDXNumericConstant)nodeFactory.createNode(OLAPNodeTypeEnum.MDX_NUMERIC_CONSTANT);
        mdxNumericValue.setConstantValue(XQEIntegerPool.getInteger(0));
        // The constant 0 selects the root level.
        mdxLevels.addChild(mdxNumericValue);
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) 
    {
        XQETrace trace =  environment.getTrace();
        boolean status = false;   

        // A missing or extra argument is reported separately from a single argument of the wrong
        // type, and both cases return false.
        if(node.getNumberChildren() == 1)
        { 
            if(node.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_HIERARCHY))
            {
                status = true;
                traceNodeCondition(status, "The V5 ToorMembers function is valid and could be converted to the MDX expression.", trace);
            }
            else
            {
                traceNodeCondition(status, "The argument is from a invalid type.", trace);                
            }
        }
        else
        {
           traceNodeCondition(status, "The V5 RootMembers has a missing, extra argument(s),", trace);
        }
        return status;
    }   
}
