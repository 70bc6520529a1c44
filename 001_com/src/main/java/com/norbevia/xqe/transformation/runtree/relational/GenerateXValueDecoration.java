/*
 * Turns an SQL value-decoration node into an XValueDecoration run-tree node that holds one
 * ValueDecorationRule per decorated column, then removes the SQL node. Rules come first from the
 * rowset's reference data item, then from the group body, header and footer data item references,
 * with column numbers continuing from the rule count. If the enclosing dataset has a suppress or
 * show-all child, an XStore is placed under the decoration node. Without an XStore, all-rows
 * processing and possibly local caching are turned off on the decoration node.
 */
package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.SQLValueDecoration;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.XStore;
import com.norbevia.xqe.runtree.relational.decoration.ValueDecorationRule;
import com.norbevia.xqe.runtree.relational.decoration.XValueDecoration;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.util.Governors;

/**
 * This transformation generates an XNode which represents the decorations which 
 * should be added to a dataset's output.  The rules specifying which 
 * decorations are to be added are merely identifiers.  The XNode which would 
 * have been the parent of the decoration node gets relocated to be a child of 
 * the decoration node.
 */
public final class GenerateXValueDecoration extends RQETransformation
{
    /**
     * The constructor sets the name, pass numbers and node types on which this 
     * transformation can be applied.
     */
    public GenerateXValueDecoration()
    {
        mName        = "Generate XValueDecoration node.";
        mPassNumbers = new int[] { 0 };
        mTypes       = new int[] {LocalProcessingNodeTypeEnum.SQL_DECORATION_VALUE};
    }

    /**
     * The apply method.
     * 
     * Generate the XNode which represents the decorations which should be 
     * added to a dataset's output.
     *
     * @param node        The node.
     * @param environment The planning environment.
     */
    public void apply(IXQEQueryNode node,
                       IPlanningEnvironment environment)
    {
        IXQENodeFactory     nodeFactory    = environment.getNodeFactory();
        int                 numberOfRules  = 0;
        int                 nRules         = 0;
        RSAPIEdgeRowset     edgeRowset     = null;
        SQLValueDecoration  dNode = (SQLValueDecoration) node;
        XValueDecoration    xNode;

        // A decoration node that is already the first child is reused, so its rules are kept and
        // new ones are appended after them. Otherwise a new node is created and takes the SQL
        // node's vectorized setting.
        if (dNode.getChild(0).getType() != XNodeTypeEnum.XVALUEDECORATION) {
            xNode = (XValueDecoration) (nodeFactory.createXNode(
                XNodeTypeEnum.XVALUEDECORATION));
            xNode.setVectorized(dNode.isVectorizedQueryExecutionEnabled());
        } else {
            xNode = (XValueDecoration) dNode.getChild(0);
        }

        // The alias list is copied only when the SQL node sits directly under a dataset node.
        if (dNode.getParent().getType() == RSAPINodeTypeEnum.DATASET)
        {
            xNode.setAliasList(dNode.getAliasList());
        }

        // This is the rule count before anything is added. It gives the first column number and
        // later decides whether the decoration node is exchanged into the tree.
        numberOfRules  = xNode.getNumberOfRules();
        if(dNode.getRSAPIRowsetProperty() instanceof RSAPIEdgeRowset)
        {
            edgeRowset = (RSAPIEdgeRowset) dNode.getRSAPIRowsetProperty();
        }
        // A rowset with a reference data item gets one leading rule with data item index -1. The
        // group rules below instead index their own reference arrays from 0.
        if (edgeRowset != null
            && edgeRowset.getRefDataItem() != null) {
            ValueDecorationRule rule = new ValueDecorationRule();

            rule.setColumnNo(numberOfRules);
            rule.setRowset(dNode.getRSAPIRowsetProperty());
            rule.setDataItemIndex(-1);
            xNode.addRule(rule);
        }

        if ((dNode.getGroupBodyDataItemRefs()) != null) {
            // Each group block reads the count just before its loop, so its columns follow all
            // earlier rules. For example, with 3 rules already present, two body references get
            // columns 3 and 4 and data item indexes 0 and 1.
            int firstColumnNo = xNode.getNumberOfRules();
            nRules =  dNode.getGroupBodyDataItemRefs().length;
            for (int loop =0; loop < nRules; loop++) {
                ValueDecorationRule rule = new ValueDecorationRule();

                rule.setColumnNo(loop + firstColumnNo);
                rule.setRowset(dNode.getRSAPIRowsetProperty());
                rule.setDataItemIndex(loop);
                xNode.addRule(rule);
            }
        }

        // Header rules use the group header rowset rather than the main rowset property.
        if (dNode.getGroupHeaderDataItemRefs() != null) {
            nRules =  dNode.getGroupHeaderDataItemRefs().length;
            int firstColumnNo = xNode.getNumberOfRules();
            for (int loop = 0; loop < nRules; loop++) {
                ValueDecorationRule rule = new ValueDecorationRule();

                rule.setColumnNo(loop + firstColumnNo);
                rule.setRowset(dNode.getGroupHeaderRSAPIRowsetProperty());
                rule.setDataItemIndex(loop);
                xNode.addRule(rule);
            }
        }

        // Footer rules use the group footer rowset and are appended last.
        if (dNode.getGroupFooterDataItemRefs() != null) {
            nRules =  dNode.getGroupFooterDataItemRefs().length;
            int firstColumnNo = xNode.getNumberOfRules();
            for (int loop = 0; loop < nRules; loop++) {
                ValueDecorationRule rule = new ValueDecorationRule();

                rule.setColumnNo(loop + firstColumnNo);
                rule.setRowset(dNode.getGroupFooterRSAPIRowsetProperty());
                rule.setDataItemIndex(loop);
                xNode.addRule(rule);
            }
        }

        // The decoration node is swapped in for the SQL node only if it held no rules before this
        // call. A node that already had rules stays where it is.
        if (numberOfRules == 0) {
            node.exchange(xNode, true);
        }

        // Generate XStore node, if needed.
        IXQEQueryNode dset = xNode.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
        // The dataset is found by searching upward from the decoration node, so the node must
        // already be in the tree, which the exchange above ensures.
        IXQEQueryNode suppressNode = dset.getFirstChildByType(LocalProcessingNodeTypeEnum.V5_SUPPRESS);

        // A suppress child, or failing that a show-all child, needs an XStore between the
        // decoration node and its first child. An XStore already among its children is not added a
        // second time.
        if (suppressNode != null) {
            XStore xstore = (XStore) xNode.getFirstChildByType(XNodeTypeEnum.XSTORE);

            if(xstore == null) {
                xstore = (XStore)nodeFactory.createXNode(XNodeTypeEnum.XSTORE);
                xNode.getChild(0).insertParent(xstore);
            }
        } else {
            IXQEQueryNode v5ShowAll = dset.getFirstChildByType(LocalProcessingNodeTypeEnum.V5_SHOW_ALL);

            if (v5ShowAll != null) {
                XStore xstore = (XStore) xNode.getFirstChildByType(XNodeTypeEnum.XSTORE);

                if (xstore == null) {
                    xstore = (XStore)nodeFactory.createXNode(XNodeTypeEnum.XSTORE);
                    xNode.getChild(0).insertParent(xstore);
                }
            }
        }
        if (xNode.getChild(0).getType() != XNodeTypeEnum.XSTORE) {
            // There is no cache, disable caching on this operator
            RSAPIDataset  dataSet = (RSAPIDataset) xNode.getAncestorOfType(RSAPINodeTypeEnum.DATASET);

            // With no dataset, or one optimized for all rows, neither flag is changed.
            if (dataSet != null && !dataSet.getOptimizeForAllRows()) {
                xNode.setAllRowsDisabled(true);

                // Retrieve Value of non-reusable on the V5 query
                boolean localCachingDisabled = false;

                V5QuerySet querySet = (V5QuerySet) xNode.getAncestorOfType(V5NodeTypeEnum.QUERYSET);

                // Without a query set ancestor the flag starts out false, and the governors alone
                // decide.
                if (querySet != null) {
                    localCachingDisabled = querySet.isNonReusable();
                }

                // Otherwise disable local caching only if the governors turn it off.
                if (!localCachingDisabled) {
                Governors governors = dataSet.getGovernors();
                // If there are no governors, local caching stays enabled.
                if (governors != null && !governors.isLocalCacheEnabled(environment)) {
                    localCachingDisabled = true;
                }
                }
                xNode.setLocalCacheDisabled(localCachingDisabled);
            }
        }

        // The SQL decoration node is removed last and its children take its place, so a reused
        // decoration child moves up to where the SQL node was.
        node.extract();
    }
}
