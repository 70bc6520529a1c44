/*
 * Replaces a SQL product or non-cross join, in a query block that is not foreign, with a QEP join
 * tree from JoinPlanner. It runs bottom-up in pass 0. It first puts each original source in place
 * of the scan that refers to it. It then renumbers every field identifier of the block to a
 * virtual column in the joined row, using per-source offsets and running column totals. Merge
 * joins are corrected with the same arrays, and lateral joins get parameter mappers. Last, each
 * factor marked in a join's factor bitset is either dropped as already handled or moved up onto
 * that join as a predicate.
 */
package com.norbevia.xqe.transformation.relational.optimization;

import com.norbevia.xqe.ast.ISQLQueryNode;
import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.qep.QEPJoin;
import com.norbevia.xqe.ast.qep.QEPMergeJoin;
import com.norbevia.xqe.ast.qep.QEPNodeTypeEnum;
import com.norbevia.xqe.ast.qep.QEPParameterMapper;
import com.norbevia.xqe.ast.qep.QEPScan;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLFilter;
import com.norbevia.xqe.ast.sql.SQLJoin;
import com.norbevia.xqe.ast.sql.SQLLogical;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLXid;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.relational.XJoin;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItem;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;
import com.norbevia.xqe.transformation.relational.optimization.util.FactorAnalyzer;
import com.norbevia.xqe.transformation.relational.optimization.util.JoinPlanner;
import com.norbevia.xqe.transformation.relational.optimization.util.Planner;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.BitSet;
import java.util.Iterator;
import java.util.List;

public class CreateJoinPlan extends RQETransformation {
    /**
     * These are the node types collected as join plans. A join node of any other type gets no
     * merge-column correction, parameter mapper or moved predicate.
     */
    public static final int[] JOIN_TYPES = {
        QEPNodeTypeEnum.QEPNESTEDLOOPSJOIN, QEPNodeTypeEnum.QEPMERGEJOIN, QEPNodeTypeEnum.QEPHASHJOIN, QEPNodeTypeEnum.QEPSTITCHJOIN, QEPNodeTypeEnum.QEPCROSSJOIN};

    /**
     * Replaces the join node with the join plan built by the join planner,
     * moves the join sources under the scans of the plan, renumbers the field
     * identifiers to virtual column numbers and attaches the remaining factors
     * of the query block to the join plans.
     *
     * @param aNode         the node to transform
     * @param aContext      transformation context
     */
    @Override
    public void apply(IXQEQueryNode aNode, IPlanningEnvironment aContext) {
        IXQENodeFactory    qnFactory = aContext.getNodeFactory();
        JoinPlanner        planner   = new JoinPlanner(aContext);
        // The enclosing query block supplies the field identifiers and the factor list used after
        // the plan is built.
        SQLQueryBlock      qBlock    = (SQLQueryBlock) aNode.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
        int                nSources  = aNode.getNumberChildren();
        // The planner receives the block, the node and its source count. A null plan means none
        // could be built, and the transformation then fails with UnsupportedOperationException.
        QEPJoin            joinPlan  = planner.createJoinPlan(qBlock, aNode, nSources);
        
        if (joinPlan == null) {
            throw new UnsupportedOperationException();
        }
        
        // The order of this scan list sets each source's position in the joined row, so it drives
        // both offsets and columns below.
        List<QEPScan>      scans     = CollectionCast.downcast(
                                                joinPlan.getDescendantsOfTypeOrdered(QEPNodeTypeEnum.QEPSCAN, false),
                                                IXQEQueryNode.class,
                                                QEPScan.class);

        List<QEPJoin>      plans     = CollectionCast.downcast(
                                                joinPlan.getDescendantsOfTypesOrdered(JOIN_TYPES, true),
                                                IXQEQueryNode.class,
                                                QEPJoin.class);

        // The children are read from aNode after this exchange and then detached, so each one is
        // free to move into its scan's place.
        aNode.exchange(joinPlan);

        // offsets is indexed by source number and gives that source's position in scan order.
        // columns is indexed by position and holds running column totals. For example, scans for
        // sources 2, 0 and 1 with 3, 4 and 2 columns give offsets [1,2,0] and columns [3,7,9].
        int  []            offsets   = new int[nSources];
        int  []            columns   = new int[nSources];
        IXQEQueryNode []   children  = aNode.getChildren();

        aNode.detachChildren();

        {   int        i       = 0;
            for (QEPScan s : scans) {
                int            sno  = s.getSourceNo();
                // The scan's source number indexes the children array, so it must lie below
                // nSources.
                SQLQueryNode   qn   = (SQLQueryNode) children[sno];

                s.exchange(qn);

                offsets[sno]    =  i;
                columns[i]      =  qn.getNumberColumns();
                if (i > 0) {
                    // This makes columns[i] the sum of the columns of every source up to and
                    // including position i.
                    columns[i] += columns[i - 1];
                }
                i += 1;
            }
        }
        
        {   List<SQLFid> fidList = qBlock.getFieldIdentifiers();
        
            for (SQLFid fid : fidList) {
                // JoinPlanner maps the fid's source and column through offsets and the running
                // totals to one column of the joined row.
                int        column  = JoinPlanner.getVirtualColumnNumber(offsets, columns, fid);
                
                // The per-source properties are removed so that only the virtual column number
                // remains on the identifier.
                fid.removeProperty("sourceNo");
                fid.removeProperty("columnNo");
                fid.setVirtualColumnNo(column);
            }
        }
        
        for (QEPJoin qj : plans) {
            // Merge joins hold their own column references, which need the same source-to-virtual
            // mapping.
            if (qj.getType() == QEPNodeTypeEnum.QEPMERGEJOIN) {
                ((QEPMergeJoin) qj).fixVirtualColumnNumbers(offsets, columns);
            }
        }
        
        // This step runs after the sources replace the scans, because it reads each join's
        // children and their query item lists.
        injectParameterMappers(planner, plans);
     
        {   List<SQLFilter> flist = qBlock.getFactorList();
      
            for (QEPJoin qj : plans) {
                IXQEQueryNode        pred   = null;
                BitSet               fset   = qj.getFactors();
                Iterator<SQLFilter>  fitr   = flist.iterator();
                // idx follows the factor's position in the block's factor list; bit idx of the
                // join's factor set selects factors for this join. The increment happens before
                // any continue, so positions stay aligned.
                int                  idx    = 0;
                
                while (fitr.hasNext()) {
                    SQLFilter      f   = fitr.next();
                    
                    if (! fset.get(idx++)) {
                        continue;
                    }  
                    // This branch applies only when the join carries join relations and the factor
                    // is a join filter.
                    if ((qj.getJoins() != null) && (f.getSubType() == SQLNodeTypeEnum.SQLJOIN)) {
                        //
                        // Equi-join predicates were pushed into the QEPJoin
                        //
                        if (f.getFactorType() == FactorAnalyzer.FactorType.EQUIJOIN) {
                            // Equi-join factors are already expressed in the join relations, so
                            // the filter is removed and not pulled up. Removal happens only while
                            // the filter still has a parent.
                            if (f.getParent() != null) {
                                f.getPredicate().detach();
                                f.extract();
                            }
                            continue;
                        }
                        // When the top plan's join type is INNER, other join filters are left
                        // where they are.
                        if (joinPlan.getJoinType() == XJoin.JoinType.INNER) {
                            continue;
                        }
                    }                    
                    
                    //
                    // Pull up a predicate
                    //
                    if (pred == null) {
                        // Predicates are combined left-deep: factors a, b and c give
                        // AND(AND(a,b),c).
                        pred = f.getPredicate().detach();
                    } 
                    else {
                        SQLLogical  and = (SQLLogical) qnFactory.createNode(SQLNodeTypeEnum.SQLLOGICAL);
                        
                        and.setSubType(SQLLogical.SubType.AND);
                        and.addChild(pred);
                        and.addChild(f.getPredicate().detach());
                        pred = and;
                    }
                    // Once its predicate has been detached, the filter node itself is removed from
                    // the block.
                    f.extract();
                }
                if (pred != null) {
                    // The combined predicate becomes an extra child of the join; a join with no
                    // selected factor gets nothing added.
                    qj.addChild(pred);
                }
            }
        }
    }
    
    /**
     * Injects a QEPParameterMapper node above the outer child of each lateral join node.
     * 
     * @param aPlanner  a join planner
     * @param aJoinList a join list
     */
    static void injectParameterMappers(Planner aPlanner, List<QEPJoin> aJoinList) {
        for (QEPJoin joinNode : aJoinList) {
            // Only lateral joins are changed; child 0 is the outer side and child 1 the inner
            // side.
            if (!joinNode.isLateralJoin()) {
                continue;
            }
            
            ISQLQueryNode            leftNode      = (ISQLQueryNode) joinNode.getChild(0);
            ISQLQueryNode            rightNode     = (ISQLQueryNode) joinNode.getChild(1);
            // Each XID on the inner side is looked up in the outer side's query item list to find
            // the item that feeds it.
            IXQEQueryNode []         xidNodes      = rightNode.getDescendantsOfType(SQLNodeTypeEnum.SQLXID, false);
            SQLQueryItemList         queryItemList = leftNode.getQueryItemList();
            SQLQueryItemList         parameterList = new SQLQueryItemList();
            SQLXid                   xidNode;
            SQLQueryItem             qItem;
            QEPParameterMapper       paramMapper;
            
            for (int i = 0; i < xidNodes.length; i++) {
                xidNode = (SQLXid) xidNodes[i];
                qItem   = queryItemList.getParameterQueryItem(xidNode);
                // Unresolved XIDs are skipped, and an item referenced by several XIDs is listed
                // once.
                if ((qItem != null) && !parameterList.contains(qItem)) {
                    parameterList.add(qItem);
                }
            }
            
            // A mapper is inserted for every lateral join, even when its parameter list is empty.
            // It becomes the new parent of the outer child.
            paramMapper = (QEPParameterMapper)  aPlanner.createPlan(QEPNodeTypeEnum.QEPPARAMETERMAPPER);
            paramMapper.setQueryItemList(parameterList);
            leftNode.insertParent(paramMapper);
        }
    }
    
    /**
     * Constructor
     */
    public CreateJoinPlan() {
        mName        = "Create join plan.";
        mPassNumbers = new int[] {0};
        mMode        = QTEAbstractTransformation.Mode.BOTTOM_UP;
        mTypes       = new int[] {SQLNodeTypeEnum.SQLPRODUCT, SQLNodeTypeEnum.SQLJOIN};
    }

    /**
     * Process the node constraints.
     *
     * @param aNode the candidate node
     * @param aContext transformation environment
     * @return the eligibility status of the node under investigation
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode aNode, IPlanningEnvironment aContext) {
        boolean      status;
        XQETrace     trace   = aContext.getTrace();
        SQLQueryBlock qblock = (SQLQueryBlock) aNode.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);

        // Foreign query blocks are always rejected.
        status = ! qblock.isForeign();

        if (status) {
            /*
             * A product needs at least one factor,
             * a join must not be a cross join
             */
            if (aNode.getType() == SQLNodeTypeEnum.SQLPRODUCT) {
                // A product qualifies only if its block has at least one factor.
                status  = (qblock.getNumberOfFactors() > 0);
            }
            else {
                SQLJoin join = (SQLJoin) aNode;
                // A join qualifies unless it is a cross join.
                status       = (join.getJoinType() != SQLJoin.SubType.CROSS);
            }
        }

        if (status) {
            traceQueryCondition(status, "Query block is a SQLProduct query block.", trace);
        }
        else {
            traceQueryCondition(status, "Query block is not a SQLProduct query block.", trace);
        }

        return status;
    }

}
