/*
 * Rewrites a V5 union function into an MDX set node, wrapped in an MDX distinct node unless the V5
 * union carried ALL. passesNodeCondition requires exactly two set arguments that each project one
 * hierarchy, and the same one. Set arguments on different or multiple hierarchies throw an
 * unsupported-query exception instead of returning false. A wrong count or a non-set argument is
 * only traced and rejected.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.function;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5UnionFunction;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

/**
 * This transformation convert the V5 union function into a 
 * MDXUnion function.
 *
 */
public final class ConvertV5UnionToMDXUnion extends AbstractV5ToCogMDXTransformation
{
    /**
     * Class constructor
     */
    public ConvertV5UnionToMDXUnion()
    {
        mName = "Convert the V5 Union function by the MDX Union function."; 
        mPassNumbers = new int[] {3};
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_UNION_FCN };
    }
    
    public void apply(IXQEQueryNode aNode, PlanningEnvironment pe)
    {
        IXQENodeFactory  nf      = pe.getNodeFactory();
        IXQEQueryNode    newNode;
        
        /*Replace the node with the MDX set node*/
        newNode = nf.createNode(OLAPNodeTypeEnum.MDX_SET);
        // aNode is still read below for its ALL flag after this swap.
        aNode.getParent().exchangeChildNode(aNode, newNode, true);
        
        /*Deal with the ALL term of the V5 Union function*/
        
        if( ((V5UnionFunction)aNode).getAll() == false)
        {
          IXQEQueryNode distinct = nf.createNode(OLAPNodeTypeEnum.MDX_DISTINCT);
          // Without ALL the set is wrapped as DISTINCT(set), so duplicate members are removed;
          // with ALL the bare set is left in place.
          newNode.insertParent(distinct);
        }//end if
    }
    
    public boolean passesNodeCondition(IXQEQueryNode aNode, 
                                       PlanningEnvironment pe)
    {
        final XQETrace t = pe.getTrace();
        boolean status = false;
        
        //Validate the number and type of arguments
        if (aNode.getNumberChildren() == 2)
        {
            if (aNode.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET) &&
                aNode.getChild(1).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET))
            {
              MDXHierInfo firstExprHierInfo = ((AbstractMDXNode)aNode.getChild(0)).getHierarchyInfo();
              MDXHierInfo secondExprHierInfo = ((AbstractMDXNode)aNode.getChild(1)).getHierarchyInfo();
              
              // Any of three failures throws: the first argument spanning other than one
              // hierarchy, the second doing so, or the two single hierarchies differing.
              if(firstExprHierInfo.getNumProjectedHierarchies() != 1 ||
                 secondExprHierInfo.getNumProjectedHierarchies() != 1 ||
                 firstExprHierInfo.compareProjectedHierarchies(secondExprHierInfo)== false )
              {
                // The trace is written with status still false before the throw, so it keeps the
                // reason even though this branch never returns.
                traceNodeCondition(status, 
                    "The both argument are not from the same single hierarchy or at least one argument involve more than one hierarchy.", t);
                throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_InvalidUnionMembers);
              }
              else
              {
                status = true;
                traceNodeCondition(status, "The V5 Union has valid arguments.", t);
              }//end else
            }
            else
            {
                traceNodeCondition(status, "One of the argument is not from a valid expression type.", t);
            }//end else
        }//end if
        else
        {
            traceNodeCondition(status, "The V5 Union expression doesn't have a 2 arguments", t);
        }//end else
        
        return status;
    }
}
