/*
 * Rewrites V5 tuple and complete-tuple function nodes into an MDX tuple or a CogMDX complete-tuple
 * node; the complete-tuple node is marked with a FromV5CompleteTuple property. passesNodeCondition
 * requires every argument to be a member expression projecting exactly one hierarchy, with no two
 * arguments on the same hierarchy. Two cases throw instead of returning false. One is non-member
 * arguments of a tuple whose parent is a V5 value function inside a slicer. The other is a
 * repeated hierarchy, reported with the function's native name and the enclosing data item name.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.function;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

/**
 * This transformation is responsible of transforming V5 tuple expressions
 * into their CogMDX equivalent.
 *
 */
public final class ConvertV5TupleToCogMDXTuple extends AbstractV5ToCogMDXTransformation
{

    /**
     * Class constructor
     */
    public ConvertV5TupleToCogMDXTuple()
    {
        mName = "Convert V5 Tuple to CogMDX Tuple.";

        mPassNumbers = new int[] { 3 };

        mTypes =
            new int[] { V5ExpNodeTypeEnum.V5_EXP_TUPLE_FCN,
                V5ExpNodeTypeEnum.V5_EXP_COMPLETETUPLE_FCN };
    }
    
    public void apply(IXQEQueryNode aNode, PlanningEnvironment pe)
    {
        final IXQENodeFactory  nf      = pe.getNodeFactory();
        IXQEQueryNode newNode = null;
        
        // Only the plain tuple type maps to MDX_TUPLE. Any other type reaching apply, which among
        // the listed types is the complete-tuple type, becomes a complete tuple.
        if (aNode.getType() == V5ExpNodeTypeEnum.V5_EXP_TUPLE_FCN)
        {
            newNode = nf.createNode(OLAPNodeTypeEnum.MDX_TUPLE);
        }//end if
        else
        {
            newNode = nf.createNode(OLAPNodeTypeEnum.COGMDX_COMPLETE_TUPLE);
            // The flag records on the new node that it came from a V5 complete tuple; the
            // plain-tuple branch sets no such property.
            newNode.setPropertyValue("FromV5CompleteTuple", Boolean.TRUE);
        }//end else
        
        // Here aNode itself is exchanged, where the other conversions go through the parent's
        // exchangeChildNode.
        aNode.exchange(newNode, true);
    }

    public boolean passesNodeCondition(IXQEQueryNode aNode, PlanningEnvironment pe)
    {
        final XQETrace t = pe.getTrace();

        // Only the plain tuple needs a child. A complete tuple with no children passes: 0 equals
        // its count of member children (0), the loop below runs zero times, and true is returned.
        if (aNode.getType() == V5ExpNodeTypeEnum.V5_EXP_TUPLE_FCN && aNode.getNumberChildren()==0)
        {
            traceNodeCondition(false,
                "The V5TupleFunction node must have at least one child node.", t);
            return false;
        }//end if
        //The tuple node must have all its arguments of the 'MemberExpression' category :
        else if (aNode.getNumberChildren() != aNode.getChildrenOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER).length)
        {
            // Throwing applies only when some child is also not a V5 member function, the parent
            // is a V5 value function and the grandparent is the CogMDX slicer. Because of
            // short-circuiting, the grandparent is read only once the first two tests hold.
            if(aNode.getNumberChildren() != aNode.getChildrenOfCategory(V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN).length &&
               aNode.getParent().getType()==V5ExpNodeTypeEnum.V5_EXP_VALUE_FCN &&
               aNode.getParent().getParent().getType()==OLAPNodeTypeEnum.COGMDX_SLICER)
            {
                XQEMessage m = new XQEMessage(XQEMessageKeys.PLN_UnsupportedValueExpressionInSlicer, aNode);
                throw new XQEOlapUnsupportedQueryException(m);
            }//end if
            else
            {
                traceNodeCondition(false,
                    "At least one of the children of the target node is not an AbstractMDXMember instance.", t);
                return false;
            }//end else
            
        }//end else if
        else
        {
            //Each child must project a single hierarchy, and no two children may share one.

            for (int idx = 0; idx < aNode.getNumberChildren(); idx++)
            {
                // Each child is checked for a single projected hierarchy before it is compared
                // with earlier children. Child 0 is therefore checked but never compared from its
                // own iteration.
                final MDXHierInfo hierInfo = ((AbstractMDXMember)aNode.getChild(idx)).getHierarchyInfo();
                
                if(hierInfo.getNumProjectedHierarchies() != 1)
                {
                    traceNodeCondition(false, "The child node does not project a single hierarchy.", t);
                    return false;
                }//end if
                
                // Each child is compared with all earlier ones, so three children give the pairs
                // (1,0), (2,1), (2,0): n(n-1)/2 comparisons, and the first match throws.
                for (int i = idx - 1; i >= 0; i--)
                {
                    final MDXHierInfo prevHierInfo = ((AbstractMDXMember)aNode.getChild(i)).getHierarchyInfo();

                    if(hierInfo.compareProjectedHierarchies(prevHierInfo)==true)
                    {
                      //The dataItemName stays null if neither a V5 data item nor a V5 value set is found
                      String dataItemName = null;
                      // A data item ancestor wins over a value set ancestor when both exist.
                      IXQEQueryNode v5DataItem = aNode.getAncestorOfType(V5NodeTypeEnum.DATAITEM);
                      if (v5DataItem != null)
                      {
                        dataItemName = ((V5DataItem) v5DataItem).getNameProperty();
                      }//end if
                      else
                      {
                        IXQEQueryNode valueSet = aNode.getAncestorOfType(V5NodeTypeEnum.VALUESET);
                        if (valueSet != null)
                        {
                          dataItemName = ((V5ValueSet) valueSet).getRefDataItemProperty();
                        }//end if
                      }//end else

                      final XQEMessage msg = new XQEMessage(XQEMessageKeys.PLN_InvalidTupleFunctionParametersSameHierarchy,
                                                            ((V5SimpleNode)aNode).getNativeName(), 
                                                            dataItemName,
                                                            aNode);

                      throw new XQERuntimeException(msg);
                    }//end if
                }//end for
            }//end for

            return true;
        }//end else
    }
}
