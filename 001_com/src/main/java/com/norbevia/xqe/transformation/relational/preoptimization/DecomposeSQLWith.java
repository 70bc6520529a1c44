package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLRelation;
import com.norbevia.xqe.ast.sql.SQLWith;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Decompose a SQLWith node into a tree of dependent SQLQueryBlocks under the
 * original outer query block.
 * 
 */

public class DecomposeSQLWith extends RQETransformation
{
    // Node property name
    public static final String DECOMPOSE_SQLWITH = "decomposeSQLWith";

    public DecomposeSQLWith()
    {
        mName = "Decompose a SQLWith node.";
        mPassNumbers = new int[] { 4 };
        mTypes = new int[] { SQLNodeTypeEnum.SQLWITH };
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
    {
        // 1. Convert the SQLRelation nodes referring to the SQLQueryBlocks
        // under the SQLWith node to derived tables.
        convertWithToDerivedTable(node, environment);

        // 2. Finally, we remove all unreferenced SQLQueryBlock under SQLWith node
        for (int i = node.getNumberChildren() - 2; i >= 0; i--)
        {
            SQLQueryBlock queryBlock = (SQLQueryBlock)node.getChild(i); 
            if (queryBlock.getReferenceCount() <= 0)
            {
                queryBlock.detach();
            }
        }
        
        // 3. Possibly update the WITH clause
        updateWithClause((SQLWith)node);
        
    }
    
    /**
     * Update the WITH clause. If it has a single child left, that child is
     * inlined when it is an SQLQueryBlock node and the WITH clause is
     * extracted. Otherwise the name list of the WITH clause is reset and its
     * parent query block is marked as decomposed.
     * 
     * @param withNode
     *            the SQLWith node to be decomposed
     */
    public static void updateWithClause(SQLWith withNode)
    {
        // The WITH node's parent is assumed to be a query block.
        SQLQueryBlock qBlock = (SQLQueryBlock)withNode.getParent(); 
        // Only one child left means no common tables remain, so the WITH layer is removed.
        if (withNode.getNumberChildren() == 1)
        {
            IXQEQueryNode child = withNode.getChild(0);
            if (child.getType() == SQLNodeTypeEnum.SQLQUERYBLOCK)
            {
                child.extract();    
            }
            withNode.extract();
        }
        else
        {
            //Rebuild the name list and mark the parent query block so that
            //the WITH clause is not decomposed again
            withNode.resetNameList();
            qBlock.setPropertyValue(DECOMPOSE_SQLWITH, Boolean.TRUE);            
        }
        
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node,
            IPlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        int nChildren = node.getNumberChildren();
        SQLQueryBlock qBlock = (SQLQueryBlock)node.getParent();  
        IDataSource dataSource = qBlock.getDataSource();
        //Can't decompose it again
        boolean status = qBlock.isForeign() && 
                         qBlock.getPropertyValue(DECOMPOSE_SQLWITH) == null;
        List<String> list = new LinkedList<String>();    
        if (status && dataSource != null)
        {
            status = false;
            //If any of the common table queries is using
            //something not supported by the lead data source, we 
            //need to decompose.
            for (int i = 0; i < (nChildren - 1) && !status; status =
                    ! ((SQLQueryNode)node.getChild(i)).
                    isSupported(dataSource, list), i++)
            {    
            }
        }
        //Make sure that a reason is given when none was collected
        if (status && list.size() == 0)
        {
            list.add("With clause is not bound to a single data source");
        }
        if (status)
        {
            traceQueryCondition(status, "A WITH clause has to be decomposed." +
                                SQLQueryNode.getUnsupportedReason(list), trace);
        }
        else
        {
            traceQueryCondition(status,
            "A With clause doesn't have to be decomposed.", trace);
       }    
        return status; 
    }
        
    
    /**
     * The method converts all supported SQLQueryBlock nodes under SQLWith node
     * to SQLQueryBlock nodes as the derived tables and replace the
     * corresponding SQLRelation nodes accordingly.
     * 
     * @param node 
     *            Node to be processed
     * @param environment
     *            Planning environment
     */
    private static void convertWithToDerivedTable(IXQEQueryNode node,
            IPlanningEnvironment environment)
    {

        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        // Create a list of references to subquery blocks
        List<IXQEQueryNode> list = node.getDescendantsOfTypeOrdered(
                                            SQLNodeTypeEnum.SQLRELATION, false);
        // Reference counts must match the actual relation count before deciding between moving and
        // copying blocks.
        updateRefCountInCommonTable(node, list);

        List<IXQEQueryNode> addendum = new LinkedList<IXQEQueryNode>();
        boolean replaced;
        // Copies can contain further common-table references; these are queued in addendum and
        // processed in later rounds until nothing changes.
        do
        {
            replaced = false;
            if (addendum.size() > 0)
            {
                list.addAll(addendum);
                addendum.clear();
            }

            for (Iterator<IXQEQueryNode> iterator = list.iterator(); iterator
                    .hasNext();)
            {
                SQLRelation rNode = (SQLRelation)iterator.next();
                if (!rNode.isWithClauseQueryRef())
                {
                    iterator.remove();
                    continue;
                }
                SQLQueryBlock qBlock = ((SQLWith)node).getQueryByName(rNode.getName());
                if (qBlock == null)
                {
                    iterator.remove();
                    continue;
                }
                IDataSource ds = qBlock.getDataSource();
                // A single-reference or supported block is always inlined; otherwise only
                // references inside a reusable query are inlined.
                if (qBlock.getReferenceCount() == 1 || 
                    (ds != null && qBlock.isSupported(ds)))
                {
                    // no check needed, the SQLRelation node is replaced
                }
                else
                {
                    boolean mustCopy = isReferencedFromReusableQuery(node, rNode);
                    if (!mustCopy)
                    {
                        continue;
                    }
                }
                SQLQueryBlock copied;
                // With one reference the original block is moved into place instead of copied, so
                // it leaves the WITH and is not detached later.
                if (qBlock.getReferenceCount() == 1)
                {
                    qBlock.move(rNode);
                    rNode.extract();
                    copied = qBlock;
                    //Collapse with the parent query block
                    if (copied.getParent().getType() == SQLNodeTypeEnum.SQLQUERYBLOCK)
                    {
                        if (copied.getDerivedColumnList() != null)
                        {
                            ((SQLQueryBlock)copied.getParent()).
                                setDerivedColumnList(copied.getDerivedColumnList());
                        }
                        copied.extract();
                    }
                }
                else
                {
                    copied = (SQLQueryBlock)nodeFactory
                                             .deepCopyNode(qBlock);
                    rNode.exchange(copied);
                    List<IXQEQueryNode> copiedSQLRelations = copied.getDescendantsOfTypeOrdered(
                                                            SQLNodeTypeEnum.SQLRELATION, false);
                    // Copied relations add new references, so their target counts rise before this
                    // block's count falls.
                    increaseSQLQueryBlockRefCountForNewSQLRelations((SQLWith)node, 
                                                                    copiedSQLRelations);                
                    addendum.addAll(copiedSQLRelations);
                    if (copied.getParent().getType() == SQLNodeTypeEnum.SQLQUERYBLOCK)
                    {
                        if (copied.getDerivedColumnList() != null)
                        {
                            ((SQLQueryBlock)copied.getParent()).
                                setDerivedColumnList(copied.getDerivedColumnList());
                        }
                        copied.extract();
                    }                    
                    // The replaced reference no longer counts, letting step 2 detach blocks with
                    // no references left.
                    qBlock.decrementReferenceCount();
                }
                iterator.remove();
                replaced = true;
            }
        } while (replaced);
    }
    
    /**
     * Increases the reference count of each named SQLQueryBlock referred to
     * by one of the given SQLRelations.
     * @param sqlWithNode - The WITH node storing the named SQLQueryBlocks
     * @param sqlRelations - The list of SQLRelations that make reference to the above 
     *                       SQLQueryBlocks
     */
    private static void increaseSQLQueryBlockRefCountForNewSQLRelations(SQLWith sqlWithNode, 
                                                                        List<IXQEQueryNode> sqlRelations)
    {
        for (IXQEQueryNode aSQLRelationNode : sqlRelations)
        {
            SQLRelation aSQLRelation = (SQLRelation) aSQLRelationNode;
            if (!aSQLRelation.isWithClauseQueryRef())
            {
                continue;
            }
            SQLQueryBlock theQueryBlock = sqlWithNode.getQueryByName(aSQLRelation
                                                            .getName());
            if (theQueryBlock == null)
            {
                continue;
            }
            theQueryBlock.incrementReferenceCount();
        }
    }
    
    /**
     * Checks to see if the given SQLRelation (starting from relation node and up to the
     * given top-level node) is enclosed within a reusable query.
     * 
     * @param node the top-level node (i.e. the SQLWith node)
     * @param relation the relation to be checked
     * @return <code>true</code> if the relation is enclosed within a reusable query
     *         and <code>false</code> otherwise
     */
    private static boolean isReferencedFromReusableQuery(IXQEQueryNode node, SQLRelation relation)
    {
        IXQEQueryNode tmp = relation.getParent();
        boolean status = false;
        // Walks up to, but not including, the WITH node; the relation must be under it.
        while (tmp != node)
        {
            if (tmp.getType() == SQLNodeTypeEnum.SQLQUERYBLOCK &&
                      ((SQLQueryBlock) tmp).getReusableQuery() != null)
            {
                status = true;
                break;
            }
            tmp = tmp.getParent();
        }
        return status;
     }


    /**
     * Raise the reference count of 'Common Table' named SQLQueryBlock subtrees
     * to the number of SQLRelations referring to them
     *
     * @param withNode - The SQLWith ancestor node
     * @param relationNodes - The list of the SQLRelations under the SQLWith
     *        ancestor
     */
    private static void updateRefCountInCommonTable(IXQEQueryNode withNode, 
                                            List<IXQEQueryNode> relationNodes)
    {
        Set<IXQEQueryNode> matchingNodes = new HashSet<IXQEQueryNode>();
        for (int i = 0; i < (withNode.getNumberChildren() - 1); i++)
        {
            SQLQueryBlock qBlock = (SQLQueryBlock) withNode.getChild(i);
            String qbName = qBlock.getCorrelationName();
            if (null != qbName)
            {
                int refCount = 0;
                for (IXQEQueryNode node: relationNodes)
                {
                    SQLRelation rNode = (SQLRelation) node;
                    // Each relation counts toward only one named block, even if names repeat.
                    if (!matchingNodes.contains(rNode) &&
                        rNode.getName().equals(qbName))
                    {
                        refCount++;
                        matchingNodes.add(rNode);
                    }
                }
                // Counts are only raised, never lowered, here.
                if (qBlock.getReferenceCount() < refCount)
                {
                    qBlock.setReferenceCount(refCount);
                }
            }
        }
    }

  

}
