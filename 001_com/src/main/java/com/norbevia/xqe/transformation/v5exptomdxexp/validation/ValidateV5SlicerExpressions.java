package com.norbevia.xqe.transformation.v5exptomdxexp.validation;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Slicer;
import com.norbevia.xqe.ast.v5Exp.V5BoundMultiPartIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.util.V5ExpressionCheck;
import com.norbevia.xqe.ast.v5Exp.util.V5ExpressionTypeEnum;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;

import java.util.List;

/**
 * Ensures that all V5Slicer expressions are supported.
 *
 */
public final class ValidateV5SlicerExpressions extends Transformation
{    
    /**
     * Runs only in pass 0 and only on node type 101010, which the existing comment names as
     * V5Slicer nodes.
     */
    public ValidateV5SlicerExpressions()
    {
        mName = "Validate V5Slicer Expressions.";
        mPassNumbers = new int[]{0};
        // V5Slicer nodes
        mTypes = new int[]{V5NodeTypeEnum.V5_SLICER};
    }

    /**
     * @see Transformation#apply(IXQEQueryNode, PlanningEnvironment)
     */
    @Override
    public void apply (IXQEQueryNode aNode, PlanningEnvironment aEnv) throws XQEOlapUnsupportedQueryException
    {
        // Each child of the slicer is validated on its own; the first unsupported child ends the
        // whole check with an exception.
        IXQEQueryNode childNode = null;
        for (int i = 0; i < aNode.getNumberChildren(); i++)
        {
            //slicer can have default or explicit wrapper expression
            childNode = aNode.getChild(i);
            // Strips any chain of 101003/101004 wrapper nodes, so the checks below see the wrapped
            // expression rather than the wrapper.
            while (childNode.getType() == V5NodeTypeEnum.DATAITEM ||
                   childNode.getType() == V5NodeTypeEnum.EXPRESSION)
                childNode = childNode.getChild(0);
            //check children for supported expressions
            //get hierarchy info
            MDXHierInfo hierInfo = ((V5QueryNode)childNode).getHierarchyInfo();
            //verify slicer hierarchy. hierInfo has projected hier count
            if(hierInfo.getNumProjectedHierarchies() > 1)
            {
                //error
                XQEMessage msg = new XQEMessage(XQEMessageKeys.PLN_UnsupportedQueryAmbiguousSlicerHierarchy,
                        aNode);
                // A slicer child that projects more than one hierarchy is rejected before its
                // expression type is examined.
                throw new XQEOlapUnsupportedQueryException(msg);
            }
            //check not slicing on measures
            if (hierInfo.getNumProjectedHierarchies() > 0)
            {
                // Only the first projected hierarchy is read; the check above has already limited
                // the count to at most one.
                IHierarchy hier = hierInfo.getProjectedHierarchy(0);
                if (hier.getDimension().isMeasuresDimension())
                {
                    // Error - Slicer on Measures dimension is not supported.
                    XQEMessage msg = new XQEMessage(XQEMessageKeys.PLN_UnsupportedQuerySlicerOnMeasures,
                        aNode);
                    throw new XQEOlapUnsupportedQueryException(msg);
                }
            }
            //verify type of expression
            V5ExpressionTypeEnum expType = V5ExpressionCheck.getExpressionTypeLookingForProjectedValueExpression(childNode);
            // VALUE expressions are accepted only in narrow cases, MEMBER and SET always pass, and
            // every other type fails with a runtime exception.
            if(expType == V5ExpressionTypeEnum.VALUE)
            {
                V5Query parent = (V5Query)aNode.getAncestorOfType(V5NodeTypeEnum.QUERY);
                // For a 201122 node, any nested 201085 node makes the slicer unsupported, whatever
                // else the expression holds.
                if(childNode.isOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_SET))
                {
                    //See if the expression contains Member functions
                    IXQEQueryNode[] children = childNode.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN, false);
                    if(children.length > 0)
                    {
                        XQEMessage msg = new XQEMessage(XQEMessageKeys.PLN_UnsupportedQuerySlicerOnCalculation4,
                                ((V5Slicer)aNode).getOriginalExpression(),
                                parent.getV5QueryName(), childNode);
                        throw new XQEOlapUnsupportedQueryException(msg);
                    }
                }                    

                /* A Value expression that evaluates to a member or set of members is supported in a Slicer if:
                 * 
                 * it is defined within a Member function 
                 *    and 
                 * any other member referenced by the Value expression:
                 *  1. is a measure
                 *  2. is from the same hierarchy as that in the Member function
                 * 
                 */
                IXQEQueryNode[] memberNodes = {childNode};
                // A 201121 node is checked through the 201085 nodes beneath it; any other node is
                // checked as itself.
                if(childNode.isOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_MEMBER))
                {
                    //Get Member functions inside
                    memberNodes = childNode.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN, false);
                }
                for (IXQEQueryNode memberNode : memberNodes)
                {
                    // Only a 201085 node with exactly four children is inspected; child 0 holds
                    // the expression and child 3 the bound identifier whose hierarchy info is the
                    // reference.
                    if(memberNode.getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN &&
                            memberNode.getNumberChildren() == 4)
                    {
                        //See if rest of the expression is supported
                        List<IXQEQueryNode> exprNodes = 
                            memberNode.getChild(0).
                                getDescendantsOfCategory(V5ExpNodeTypeEnum.V5_EXP_BOUND_MULTIPART_IDENTIFIER, true);
                        IXQEQueryNode memNode = memberNode.getChild(3);
                        MDXHierInfo memHierInfo = ((V5BoundMultiPartIdentifier)memNode).getHierarchyInfo();
                        if (exprNodes.size() > 0)
                        {
                            //check each node
                            for (IXQEQueryNode node : exprNodes)
                            {
                                // allow measures or references from the same hierarchy. For references to other
                                // hierarchies or attributes, throw an exception.
                                if (!((V5BoundMultiPartIdentifier)node).isMeasure() &&
                                     !((V5BoundMultiPartIdentifier)node).getHierarchyInfo().equals(memHierInfo))
                                {
                                    // The message names the first projected hierarchy of the
                                    // offending reference and the native name of the identifier in
                                    // child 3.
                                    XQEMessage msg = new XQEMessage(XQEMessageKeys.PLN_UnsupportedQuerySlicerOnCalculation1,
                                        ((V5Slicer)aNode).getOriginalExpression(),
                                        parent.getV5QueryName(),
                                        ((V5BoundMultiPartIdentifier)node).getHierarchyInfo().getProjectedHierarchy(0).
                                        getV5UniqueName(),
                                        ((V5BoundMultiPartIdentifier)memNode).getNativeName(),
                                        childNode);
                                    throw new XQEOlapUnsupportedQueryException(msg);
                                }
                            }
                        }
                    }
                }//for (IXQEQueryNode memberNode : memberNodes)            
                //Else, error
                XQEMessage msg = new XQEMessage(XQEMessageKeys.PLN_UnsupportedQuerySlicerOnCalculation3,
                        childNode);
                // Reached whenever no exception was thrown in the loop, so a VALUE expression
                // always ends in this error even when every reference passed.
                throw new XQEOlapUnsupportedQueryException(msg);
            }
            else
            {
                if(expType == V5ExpressionTypeEnum.MEMBER ||
                   expType == V5ExpressionTypeEnum.SET)
                {
                    //supported
                    //continue
                }
                else
                {
                    //Error - Unsupported type of Value expression used inside of Slicer
                    XQEMessage msg = new XQEMessage(XQEMessageKeys.PLN_UnsupportedValueExpressionInSlicer,
                            childNode);
                    // Unlike the other failures, this one throws XQERuntimeException rather than
                    // XQEOlapUnsupportedQueryException.
                    throw new XQERuntimeException(msg);
                }
            }
        }//for (int i = 0; i < aNode.getNumberChildren(); i++)
    }

    /**
     * @see Transformation#passesNodeCondition(IXQEQueryNode, PlanningEnvironment)
     */
    @Override
    public boolean passesNodeCondition (IXQEQueryNode aNode, PlanningEnvironment aEnv)
    {
        // Returns true when the slicer is unsupported, so that apply then runs and reports the
        // error; false means the slicer is valid.
        XQETrace trace = aEnv.getTrace();
        IXQEQueryNode childNode = null;
        for (int i = 0; i < aNode.getNumberChildren(); i++)
        {
            //slicer can have default or explicit wrapper expression
            childNode = aNode.getChild(i);
            while(childNode.getType() == V5NodeTypeEnum.DATAITEM ||
                  childNode.getType() == V5NodeTypeEnum.EXPRESSION)
                childNode = childNode.getChild(0);
            //check children for supported expressions
            //get hierarchy info
            MDXHierInfo hierInfo = ((V5QueryNode)childNode).getHierarchyInfo();
            //verify slicer hierarchy. hierInfo has projected hier count
            if (hierInfo.getNumProjectedHierarchies() > 1)
            {
                // Mirrors the first check in apply; the test order differs there, since the
                // measures check runs here only after the expression type has passed.
                traceNodeCondition(true, "The first child of the V5Slicer node does not project a single hierarchy.", trace);
                return true;
            }
            //verify type of expression
            V5ExpressionTypeEnum expType = V5ExpressionCheck.getExpressionTypeLookingForProjectedValueExpression(childNode);
            if(expType == V5ExpressionTypeEnum.VALUE)
            {
                if (childNode.isOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_SET))
                {
                    // see if the expression contains Member functions
                    IXQEQueryNode[] children = childNode.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN, false);
                    if (children.length > 0)
                    {
                        traceNodeCondition(true,
                            "Slicer on user defined calculations is not supported. It contains a set expression with one or more calculated members.", trace);
                        return true;
                    }
                }                    

                /* A Value expression that evaluates to a member or set of members is supported in a Slicer if:
                 * 
                 * it is defined within a Member function 
                 *    and 
                 * any other member referenced by the Value expression:
                 *  1. is a measure
                 *  2. is from the same hierarchy as that in the Member function
                 * 
                 */
                IXQEQueryNode[] memberNodes = {childNode};
                if(childNode.isOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_MEMBER))
                {
                    //Get Member functions inside
                    memberNodes = childNode.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN, false);
                }
                for (IXQEQueryNode memberNode : memberNodes)
                {
                    // Unlike apply, any member node that is not a four-child 201085 node is
                    // reported here as unsupported.
                    if(memberNode.getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN &&
                            memberNode.getNumberChildren() == 4)
                    {
                        //See if rest of the expression is supported
                        List<IXQEQueryNode> exprNodes = 
                            memberNode.getChild(0).
                                getDescendantsOfCategory(V5ExpNodeTypeEnum.V5_EXP_BOUND_MULTIPART_IDENTIFIER, true);
                        IXQEQueryNode memNode = memberNode.getChild(3);
                        MDXHierInfo memHierInfo = ((V5BoundMultiPartIdentifier)memNode).getHierarchyInfo();
                        if (exprNodes.size() > 0)
                        {
                            //check each node
                            for (IXQEQueryNode node : exprNodes)
                            {
                                //allow measures or references from the same hierarchy. References to other
                                //hierarchies or attributes are not supported.
                                if (!((V5BoundMultiPartIdentifier)node).isMeasure() &&
                                     !((V5BoundMultiPartIdentifier)node).getHierarchyInfo().equals(memHierInfo))
                                {
                                    traceNodeCondition(true,
                                       "Slicer on user defined calculations is not supported. Any non-measure hierarchy references in the calculation must be to the same hierarchy as that of the Member function.",
                                       trace);
                                    return true;
                                }
                            }
                        }
                    }
                    else
                    {
                        //calculated member is not wrapped in a Member function
                        traceNodeCondition(true, 
                           "Slicer on user defined calculations is not supported. It contains a user defined calculation that is not wrapped in a Member function.",
                           trace);
                        return true;
                    }
                }//for (IXQEQueryNode memberNode : memberNodes)
            }//if(expType == V5ExpressionTypeEnum.VALUE)
            else if(expType == V5ExpressionTypeEnum.MEMBER ||
                    expType == V5ExpressionTypeEnum.SET)
            {
                //supported
                //continue
            }
            else
            {
                //Unsupported expression used in slicer
                traceNodeCondition(true, "Slicers should be member or set.", trace);
                return true;
            }
            //check to see if sliced hierarchy is on Measures dimension
            if (hierInfo.getNumProjectedHierarchies() > 0)
            {
                IHierarchy hier = hierInfo.getProjectedHierarchy(0);
                if (hier.getDimension().isMeasuresDimension())
                {
                    traceNodeCondition(true, "Slicers in the Measures dimension are not supported.", trace);
                    return true;
                }
            }
        }//for (int i = 0; i < aNode.getNumberChildren(); i++)
        // Reached only when every child passed all checks; false means apply is not run for this
        // slicer.
        traceNodeCondition(false, "The V5Slicer expression is valid and supported.", trace);
        return false;
    }
}
