/*
 * Sorts the calculated member and named set definitions that are direct children of an MDX query
 * so that each one comes after every definition it references, then places them at the front of
 * the query's children in that order. passesNodeCondition lets the sort run only for the listed
 * providers, only once per query (apply sets a flag it checks), and only when at least one
 * definition contains a reference. apply splits the definitions into those without references and
 * those with, moves each waiting one over once its referenced definitions have left the waiting
 * list, and rejects the query if some never can.
 */
package com.norbevia.xqe.transformation.olap.provider;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXNamedSetReference;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;
import com.norbevia.xqe.util.LinkedStack;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Calculated member and named set definitions need to be ordered. Transformation is intended for the
 * EB, DO, BW and TMR providers, enforcing calc member or named set definition never depends on the one after. 
 * 
 *
 */
public class ReOrderCalcMemberNamedSet
    extends ProviderTransformation
{
    /**
     * Node types treated as definitions; only direct children of the query with these types are
     * reordered.
     */
    private int[] defTypes = { OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION, 
                               OLAPNodeTypeEnum.MDX_NAMED_SET_DEFINITION };
    /**
     * Reference node types searched for inside each definition; the definitions they point to
     * decide the order.
     */
    private int[] refTypes = { OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE,
                               OLAPNodeTypeEnum.MDX_NAMED_SET_REFERENCE };
    /** Constructor */
    public ReOrderCalcMemberNamedSet()
    {
        super(new String[] { "EB", "DO", "BW", "TMR" });
        mName = "Re order calculated member and named set definisions in MDXQuery.";
        mPassNumbers = new int[] 
        { 52
        };
        mTypes = new int[] 
        { OLAPNodeTypeEnum.MDX_QUERY
        };          
    }
    /** {@inheritDoc} */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        if (!super.passesNodeCondition(node, environment))
        {
            return false;
        }
        XQETrace trace = environment.getTrace();
        MDXQuery mdxQuery = (MDXQuery) node;
        // apply sets this flag at its end, so a query is sorted at most once.
        if (mdxQuery.isCalcMemberNamedSetOrdered())
        {
            traceNodeCondition(false, "The calculated member or named set in the MDX is already reordered." , trace);
            return false;
        }
        IXQEQueryNode[] cmANDnmChildren = mdxQuery.getChildrenOfTypes(defTypes);
        int length = cmANDnmChildren.length;
        if ( length == 0 )
        {
            traceNodeCondition(false, "No calculated member or named set in the MDX." , trace);
            return false;
        }
        boolean hasRef = false;
        // The scan stops at the first definition that holds a reference; if none holds one, the
        // current order already has no definition depending on a later one.
        for ( int i = 0; !hasRef && i < length ; i++ )
        {
            if ( cmANDnmChildren[i].getDescendantsOfTypes(refTypes, false).length != 0 )
            {
                hasRef = true;
            }
        }
        if ( !hasRef )
        {
            traceNodeCondition(false, "The calculated member or named set in the MDX is not refering to another calculated member or named set.", trace);
            return false;
        }
        traceNodeCondition(true, "Need to re-order the calculated member or named set for SAP. ", trace);
        return true;
    }
    /*
     * simple topological sort for calculated member and named set
     * {@inheritDoc}
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        MDXQuery mdxQuery = (MDXQuery) node;
        
        // Definitions whose dependencies are all placed, pushed in placement order.
        LinkedStack<IXQEQueryNode> queryNodehelper1 = new LinkedStack<IXQEQueryNode>();
        // Definitions still waiting because they hold at least one reference.
        ArrayList<IXQEQueryNode> queryNodehelper2 = new ArrayList<IXQEQueryNode>();
        IXQEQueryNode[] cmANDnmChildren = mdxQuery.getChildrenOfTypes(defTypes);
        int length = cmANDnmChildren.length;
        int i = 0;
        for ( i = 0; i < length ; i++ )
        {
            // A definition with no references depends on nothing and is placed at once.
            if ( cmANDnmChildren[i].getDescendantsOfTypes(refTypes, false).length == 0)
            {
                queryNodehelper1.push(cmANDnmChildren[i]);
            }
            else
            {
                queryNodehelper2.add(cmANDnmChildren[i]);
            }
        }
        
        // Move nodes from queryNodehelper2 to queryNodehelper1 once none of their references point to a node still in queryNodehelper2
        Iterator<IXQEQueryNode> it = queryNodehelper2.iterator();
        // Each pass looks for a waiting definition whose references all point outside the waiting
        // list; references to placed definitions do not block it. The loop ends when a full pass
        // places nothing.
        while (it.hasNext()) {
            AbstractMDXNode calcDef = (AbstractMDXNode)it.next();
            List<AbstractMDXNode> refNodes = calcDef.getDescendantsOfTypes(refTypes, false, false, false, false, false);            
            boolean addNode = true;
            
            Iterator<AbstractMDXNode> itRef = refNodes.iterator();
            while ( addNode && itRef.hasNext() ) 
            {
                AbstractMDXNode calcRefDef = itRef.next();
                if ( calcRefDef.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE)
                {
                    // Either reference kind blocks the definition while its target is still in the
                    // waiting list.
                    if ( queryNodehelper2.contains( ((MDXCalculatedMemberReference)calcRefDef).getDefinition() ) )
                    {
                        addNode = false;                    
                    }
                }
                else
                {
                    if ( queryNodehelper2.contains( ((MDXNamedSetReference)calcRefDef).getDefinition() ) )
                    {
                        addNode = false;                    
                    }
                }                
            }
            // After a move the iterator is rebuilt from the start, because the list was changed
            // outside the iterator and definitions skipped earlier may now be free. Example: Z has
            // no references, Y references Z, and X references Y. With X before Y, the first pass
            // skips X, places Y and restarts, then places X, giving Z, Y, X.
            if( addNode )
            {
                queryNodehelper1.push(calcDef);
                queryNodehelper2.remove(calcDef);
                it = queryNodehelper2.iterator();
            }
        
        }
        // Anything left is waiting on another waiting definition, as in a cycle or a definition
        // that references itself, and cannot be ordered.
        if (!queryNodehelper2.isEmpty()) 
        {
            throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_InvalidChildNode, node.getNodeTypeName());
        }
        // move the calculated member and named set definitions to be the first
        // children of the query node
        for ( i = 0; i < length ; i++ )
        {
            // Every definition is detached first; each one was pushed onto the stack, so each is
            // added back below.
            cmANDnmChildren[i].getParent().detachChild(cmANDnmChildren[i]);
        }
        // Popping last-in-first-out and inserting each node at index 0 restores the push order:
        // pushing Z, Y, X yields children Z, Y, X followed by the query's other children.
        while ( !queryNodehelper1.empty() )
        {
            mdxQuery.addChild((AbstractMDXNode)queryNodehelper1.pop(),0);
        }
        mdxQuery.setCalcMemberNamedSetOrdered();
    }
}
