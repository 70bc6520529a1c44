/*
 * Rejects summaries of member properties. The query condition passes for a properties node under
 * an MDX query. The node condition passes only when the node is the first of exactly two children
 * of a member summary function. apply always throws an unsupported-query exception that names the
 * property.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.summary;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.BaseProperty;
import com.norbevia.xqe.ast.olap.CogMDXProperties;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;

/**
 * Throws an unsupported query exception for summaries on member properties.
 */
public class HandleSummarizedNumericPropery extends Transformation
{
    public HandleSummarizedNumericPropery()
    {
        mName = "Put the transformation title here.";
        mPassNumbers = new int[] {3};
        mTypes = new int[] {OLAPNodeTypeEnum.COGMDX_PROPERTIES};
    }



    public void apply(final IXQEQueryNode node, final PlanningEnvironment env)
    {
        // Relies on the first child of the properties node being a BaseProperty; any other child
        // type fails the cast.
        CogMDXProperties mdxProperty = (CogMDXProperties) node;
        V5ValueSet v5ValueSet = (V5ValueSet) mdxProperty.getAncestorOfType(V5NodeTypeEnum.VALUESET);
       
        String propertyName = ((BaseProperty)mdxProperty.getChild(0)).getPropertyName();
        // With an enclosing value set, the first message key is used and also carries that value
        // set's referenced data item; without one, the second key carries only the property name.
        if (v5ValueSet != null)
        {
            throw new XQEOlapUnsupportedQueryException(                
                XQEMessageKeys.PLN_UnsupportedSummaryOnMemberProperty1,
                    v5ValueSet.getRefDataItemProperty(), propertyName);
        } else
        {
            throw new XQEOlapUnsupportedQueryException(                
                XQEMessageKeys.PLN_UnsupportedSummaryOnMemberProperty2, propertyName);            
        }
    }

    public boolean passesQueryCondition(final IXQEQueryNode node,
                                           final PlanningEnvironment env)
    {
        XQETrace trace = env.getTrace();
        boolean status = false;

        if (node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY) != null)
        {
            status = true;
            traceQueryCondition(status, "The TNodeProjProperty node is within a MDXQuery.", trace);
        }else
        {
            traceQueryCondition(status, "The TNodeProjProperty node is not within a MDXQuery.", trace);
        }
        return status;        
    }

    public boolean passesNodeCondition(final IXQEQueryNode node, final PlanningEnvironment env)
    {
        XQETrace trace = env.getTrace();
        // A member summary function parent with two children, where this node is child 0, is the
        // summarized property case.
        boolean status = node.getParent().getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBER_SUMMARY_FCN;
        if ( status )
        {
            // We are dealing with a summary of a property.
            // In this case, there are two children.  Here, we are interested in
            // the case where this node is the first child:
            status = node.getParent().getNumberChildren() == 2 && node.getParent().getChild(0) == node;
            if (  status )
            {
                traceNodeCondition(status, "This node is the first child of a V5MemberSummaryFunction node.", trace);
            }
        }
        if ( !status )
        {   
            // checks if this node is inside a group header or group footer
            status = node.getParent().getType() == V5NodeTypeEnum.DATAITEMREF;
            if ( status )
            {
                status = node.getParent().getParent().getType() == V5NodeTypeEnum.GROUPHEADER || 
                         node.getParent().getParent().getType() == V5NodeTypeEnum.GROUPFOOTER;
                if ( status )
                {
                    traceNodeCondition(false, "This node is inside a V5GroupHeader or a V5GroupFooter node.", trace);
                    return false;
                }
            }
        }
        // Reached for nodes outside a member summary function that did not match the header or
        // footer case above.
        if ( status == false )
        {
            traceNodeCondition(status, "This node is not inside any summary node.", trace);
        }
        return status;
    }
}
