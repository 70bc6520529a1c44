package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLFilter;
import com.norbevia.xqe.ast.sql.SQLJoin;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLProject;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLTableFunction;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.ast.sql.SQLXid;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;
import com.norbevia.xqe.transformation.relational.optimization.util.BitMask;
import com.norbevia.xqe.transformation.relational.optimization.util.FactorAnalyzer;
import com.norbevia.xqe.util.CollectionCast;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Decomposes a SQLProduct node into derived tables built from
 * SQLQueryBlock, SQLProject and SQLFilter nodes.
 */
public final class DecomposeSQLProduct extends RQETransformation {

    public DecomposeSQLProduct() {
        mName = "Decompose a SQLProduct node.";
        mPassNumbers = new int[] { 19 };
        mTypes = new int[] { SQLNodeTypeEnum.SQLPRODUCT };
    }

    /**
     * This transformation collects all parent filters and decomposes a series
     * of SQL product nodes into smaller groups of dependent predicates enclosed
     * in derived table boundaries. The algorithm is greedy as it closes the
     * derived table when it finds the first factor which does not respect the
     * join or predicate factor criteria defined in the dataSource metadata.
     */
    @Override
    public void apply(
            IXQEQueryNode node,
            IPlanningEnvironment environment) {

        /*
         * A place to temporarily hold the currently in-construction view of the
         * execution of this pass of the algorithm.
         */
        View view = null;
        IDataSource dataSource = null;
        int nViews = 0;
        int nChildren = node.getNumberChildren();
        SQLQueryBlock pQueryBlock = (SQLQueryBlock)
                node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);

        /*
         * Add any factors to the queryblock.factorList. This information is
         * used later to aid decisions about join types during optimization.
         */
        List<SQLFilter> factorList = new ArrayList<SQLFilter>();
        IXQEQueryNode parent = node.getParent();
        // Only the unbroken chain of SQLFilter ancestors directly above the product is collected;
        // the first non-filter parent ends it.
        while (parent.getType() == SQLNodeTypeEnum.SQLFILTER) {
            // Inserting at index 0 keeps the factors ordered from outermost to innermost filter,
            // so the stored list follows the tree top down.
            factorList.add(0, (SQLFilter) parent);
            parent = parent.getParent();
        }
        // The query block's factor list is left untouched when no filters sit above the product.
        if (factorList.size() > 0) {
            pQueryBlock.setFactorList(factorList);
        }

        /*
         * STEP 1: For each source in the product, check if it participates
         * in any factor with a source in the same view. A source participates
         * in a factor if it is an operand to a predicate which has the source
         * as one of its arguments and the source is referenced by the factor
         * predicate. If it does, this source may belong to the view of the
         * factor's sources. If the source is not referenced by any predicate,
         * or it is not referenced by a predicate with sources all existing
         * in that source's view, then it is placed in its own view.
         */
        View[] distribution = new View[nChildren];

        BitSet sources = new BitSet(); // Which sources have we processed.
        for (int sourceNo = 0; sourceNo < nChildren; ++sourceNo) {

            SQLQueryNode child = (SQLQueryNode) node.getChild(sourceNo);
            dataSource = child.getDataSource();
            if (dataSource != null && child.isSupported(dataSource)) {
                for (int k = 0; k < nViews; ++k) {
                    view = distribution[k];
                    // Only views without a fixed root can take more sources; a view rooted at an
                    // unsupported child stays a single source.
                    if (view.getRoot() == null &&
                            checkJoinCompatibility(view, factorList, sourceNo,
                                    dataSource)) {
                        // Add this source to the existing view.
                        view.addSource(sourceNo);
                        sources.set(sourceNo);
                        break;
                    }
                }
                // The bit is set only if the loop above placed the source in an existing view, so
                // this opens a new view for the leftovers.
                if (!sources.get(sourceNo)) {
                    // Need to put the source into a view of its own that has a
                    // data source.
                    distribution[nViews++] = new View(dataSource, sourceNo);
                    sources.set(sourceNo);
                }
            } else {
                // Each source index is visited once, so this guard always holds here; it mirrors
                // the check in the supported branch.
                if (!sources.get(sourceNo)) {
                    // Put the source into a view of its own, rooted at the
                    // child itself.
                    distribution[nViews++] = new View(dataSource, sourceNo,
                                child);
                    sources.set(sourceNo);
                }
            }
        }

        /*
         * STEP 2: Attempt to combine views based on join compatability.
         */
        int nReqViews = nViews; // number of required views
        // Greedy pairwise merge: each later view is tested against view i through any one of its
        // sources, and the first compatible source folds the whole later view in.
        for (int i = 0; i < nViews; i++) {
            view = distribution[i];
            // A view emptied by an earlier merge is skipped and is never counted or built again.
            if (view.getIncidence().isEmpty()) {
                continue;
            }
            if (view.getRoot() == null) {
                for (int j = (i + 1); j < nViews; j++) {
                    View tmpView = distribution[j];
                    if (tmpView.getIncidence().isEmpty()) {
                        continue;
                    }
                    if (tmpView.getRoot() == null) {
                        for (int k = 0; k < nChildren; k++) {
                            // Only indices that belong to the candidate view are tested for
                            // compatibility.
                            if (!tmpView.getIncidence().get(k)) {
                                continue;
                            } else if (!checkJoinCompatibility(
                                    view, factorList, k,
                                    tmpView.getDataSource())) {
                                continue;
                            }
                            // After the merge, view i's incidence grows, so later candidates are
                            // checked against the combined sources.
                            view.getIncidence().or(tmpView.getIncidence());
                            // Null out the entry so we don't use it again.
                            tmpView.getIncidence().clear();
                            // nReqViews counts the views still holding sources, which decides
                            // whether any derived tables are built in step 3.
                            nReqViews--;
                            break;
                        }
                    }
                }
            }
        }

        // Set some iteration variables.
        int sourceNo = 0, baseColumnNo = 0;
        IXQEQueryNode[] children = node.getChildren();

        /*
         * STEP 3: If more than one view is required, then build a derived
         * table for each of those views.
         */
        if (nReqViews > 1) {
            for (int i = 0; i < nViews; ++i) {

                view = distribution[i];
                if (view.getIncidence().isEmpty()) {
                    continue;
                }
                // Set 0 based indicies referenced within the derived table.
                view.setSourceNo(sourceNo);
                view.setBaseColumnNo(baseColumnNo);
                // A fixed root that is not a filter is reused and augmented; a filter root or a
                // view without a root gets a new derived table.
                if (view.getRoot()!= null &&
                        view.getRoot().getType() != SQLNodeTypeEnum.SQLJOIN) {
                    augmentDerivedTable(environment, pQueryBlock, view,
                            factorList);
                } else {
                    buildDerivedTable(environment, pQueryBlock, node, children,
                            view, factorList);
                }

                // Update iteration variables.
                baseColumnNo += view.getNumberOfColumns();
                ++sourceNo;
            }
        }

        /*
         * STEP 4: Cleanup and finalize node settings.
         */
        pQueryBlock.setForeign(false); // Not a derived table(yet).
        // Marking the block as a product makes passesNodeCondition return false next time, so the
        // pass does not repeat.
        pQueryBlock.setBlockType(SQLNodeTypeEnum.SQLPRODUCT);
        pQueryBlock.setMap(node.getChildren());

        // Set the sub type of each remaining factor.
        if (factorList != null) {
            // Factors still in the list were not pushed into any derived table and remain above
            // the product.
            for (SQLFilter factor : factorList) {
               factor.setSubType(SQLNodeTypeEnum.SQLJOIN);
            }
        }
    }

    @Override
    public boolean passesNodeCondition(
            IXQEQueryNode node,
            IPlanningEnvironment environment) {

        XQETrace trace = environment.getTrace();
        boolean status = true; // Assume decomposition needed.
        SQLQueryBlock qBlock = (SQLQueryBlock) node
                .getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
        List<String> list = new LinkedList<String>();
        Collection<IDataSource> dataSources = qBlock.getDataSourceList();
        IDataSource dataSource = qBlock.getDataSource();

        /* If the queryblock
         * type is "product" then it's been decomposed already.
         *
         * If the data source is null then some subtree needs to make the data
         * source null.
         *
         * If the data sources are > 1, then there is more than one child data
         * source.
         *
         * Other wise if the node isn't supported, then we need to do more
         * work to augment the working views until we can get something the
         * node is capable of supporting.
         */
        status = (qBlock.getBlockType() != SQLNodeTypeEnum.SQLPRODUCT &&
                (dataSource == null || dataSources.size() > 1 ||
                !((SQLQueryNode) node).isSupported(dataSource, list)));

        if (status) {
            traceQueryCondition(
                    status,
                    "Product node needs to be decomposed. "
                    + SQLQueryNode.getUnsupportedReason(list), trace);
        } else {
            traceQueryCondition(
                    status,
                    "Product node doesn't need to be decomposed.",
                    trace);
        }

        return status;
    }

    /**
     * The segregate the operands of a Product node into derived tables. These
     * tables have as few predicates as possible and therefore, are very likely
     * to have a small outstanding set of rows. A row set is outstanding when it
     * cannot be combined with a corresponding row set because there is no match
     * with the corresponding outer iterator or no predicate that defines a
     * relationship between them.
     */
    private class View {

        // The incidence array is a bit mask of the children of this node that
        // reference the child node sourceID.
        private BitMask incidence = new BitMask();
        private IXQEQueryNode root;
        private IDataSource dataSource;
        /**
         * Reassigned in step 3 to the dense derived-table number, replacing the original child
         * index.
         */
        private int sourceNo;// Old source number.
        private int baseColumnNo; // New virtual column number.
        private int nColumns; // The number of column in the View when final.

        View(IDataSource theDataSource, int theSourceNo) {
            dataSource = theDataSource;
            incidence.set(theSourceNo);
        }

        View(IDataSource theDataSource, int theSourceNo, IXQEQueryNode theRoot) {
            this(theDataSource, theSourceNo);
            root = theRoot;
        }

        public void addSource(int theSourceNo) {
            incidence.set(theSourceNo);
        }

        /**
         * @param theRoot The root to set.
         */
        public void setRoot(IXQEQueryNode theRoot) {
            root = theRoot;
        }

        /**
         * @return Returns the root.
         */
        public IXQEQueryNode getRoot() {
            return root;
        }

        /**
         * @return Returns the dataSource.
         */
        public IDataSource getDataSource() {
            return dataSource;
        }

        /**
         * @return Returns the sourceNo.
         */
        public int getSourceNo() {
            return sourceNo;
        }

        /**
         * @param theSourceNo The sourceNo to set.
         */
        public void setSourceNo(int theSourceNo) {
            this.sourceNo = theSourceNo;
        }

        /**
         * @return Returns the baseColumnNo.
         */
        public int getBaseColumnNo() {
            return baseColumnNo;
        }

        /**
         * @param theBaseColumnNo The baseColumnNo to set.
         */
        public void setBaseColumnNo(int theBaseColumnNo) {
            this.baseColumnNo = theBaseColumnNo;
        }

        /**
         * @return The incidence of the view, i.e. the origins of the input
         *     columns.
         */
        public BitMask getIncidence() {
            return incidence;
        }

        /**
         * @return nColumns the number of columns in the view.
         */
        public int getNumberOfColumns() {
            return nColumns;
        }

        /**
         * @param nCols the number of columns in the view.
         */
        public void setNumberOfColumns(int nCols) {
            nColumns = nCols;
        }
    }

    /**
     * @return Returns true if this source can be joined to the view.
     */
    private boolean checkJoinCompatibility(View view, List<SQLFilter> factorList,
            int sourceNo, IDataSource dataSource) {

        // A non-null source must share the view's data source instance, and that source must
        // advertise cross-product support; a null source skips this check.
        if ((dataSource != null) && (view.getDataSource() != dataSource ||
                !view.getDataSource().getCapabilities().getBooleanValue(
                        "supports.crossProducts")))
            return false;

        BitSet sMask = new BitSet();
        BitSet tMask = new BitSet();

        // Only add the source if there is a connecting filter.
        sMask.set(sourceNo);
        tMask.or(view.getIncidence());
        tMask.set(sourceNo);

        int nFactors = 0;
        BitSet tmpMask = new BitSet();
        for (SQLFilter factor : factorList) {
            // Predicates the data source cannot evaluate cannot link the source to the view.
            if (!factor.getPredicate().isSupported(dataSource)) {
                continue;
            }
            BitSet fIncidence = factor.getIncidence();
            tmpMask.clear();
            tmpMask.or(tMask);
            tmpMask.and(fIncidence);

            // A factor counts only if it references the candidate, also references another source,
            // and references nothing outside the view plus candidate; a filter on the candidate
            // alone does not connect it.
            if (fIncidence.get(sourceNo) &&
                    !fIncidence.equals(sMask) &&
                    fIncidence.equals(tmpMask)) {
                ++nFactors;
            }
        }

        return (nFactors > 0);
    }

    /**
     * Builds a derived table over the sources of the view.
     */
    private void buildDerivedTable(
            IPlanningEnvironment environment,
            SQLQueryBlock pQueryBlock,
            IXQEQueryNode root,
            IXQEQueryNode[] children,
            View view,
            List<SQLFilter> factorList) {

        IXQEQueryNode baseNode = null;
        boolean isLateral = false;
        BitMask vIncidence = view.getIncidence();
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        int nChildren = vIncidence.cardinality();

        // A single source needs no new product node; the child itself becomes the base of the
        // derived table.
        if (nChildren == 1) {
            // Use the child if there is only one.
            baseNode = children[vIncidence.nextSetBit(0)];
            // Move the baseNode to the correct location under product
            if (root.getPositionOfChild(baseNode) != view.getSourceNo()) {
                baseNode.move(root, view.getSourceNo());
            }
            if (baseNode.getType() == SQLNodeTypeEnum.SQLQUERYBLOCK) {
                isLateral = ((SQLQueryBlock) baseNode).isLateralDerivedTable();
            }

        } else {

            /*
             * Create a product node to service each unit. The BitMask
             * incidence contains bits corresponding to the column positions
             * of the source units relative to each other.
             */
            baseNode = nodeFactory.createNode(SQLNodeTypeEnum.SQLPRODUCT);
            // The new product takes the view's dense position, and the view's children are moved
            // under it in their original order.
            root.addChild(baseNode, view.getSourceNo());

            /*
             * Add those units that resolve to the same column offset from their
             * position in the product range. Note that positions are being
             * removed in the process, so referencing from a leaf to resolve
             * the range offset is not practical.
             */
            for (int i = 0; i < children.length; ++i) {
                if (vIncidence.get(i)) {
                    children[i].move(baseNode);
                }
            }
        }
        view.setRoot(baseNode);

        IDataSource dataSource = view.getDataSource();
        List<IDataSource> dsList = new ArrayList<IDataSource>();
        dsList.add(dataSource);

        // Set any factors:
        if (factorList != null) {
            // The first pass pushes only factors the source can evaluate, or any factor when
            // capabilities are missing or the source is not relational; these go under the
            // projection.
            getApplicableFilters(environment, view, factorList, false);
        }

        // HANDLE THE UNNEST FUNCTIONS:
        // If a function doesn't belong to this view, ignore it.
        BitMask incidence = new BitMask(vIncidence);
        List<SQLXid> xidList = new ArrayList<SQLXid>();
        List<IXQEQueryNode> tableFunctions = root
                .getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLTABLEFUNCTION, false);
        for (int i = 0; i < tableFunctions.size(); i++) {
            SQLTableFunction function = (SQLTableFunction)
                    tableFunctions.get(i);
            if (function.getSubType() == SQLTableFunction.SubType.UNNEST) {
                // Need to include the item if the operand is within the view.
                SQLXid xid = (SQLXid) function.getChild(1);
                if (incidence.get(xid.getSourceNo())) {
                    // Bit i + 1 marks the table function as a column source for the projection
                    // mask only; the view's own incidence is unchanged.
                    incidence.set(i + 1);
                    xidList.add(xid);
                }
            }
        }

        // Build a projection of fields in the derived table that are used in
        // parent query blocks. Obtain the list of functionaly dependent
        // expressions that can be excluded from the projection list.
        List<IXQEQueryNode> excludeList = pQueryBlock
                .getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLAGGREGATE, false);
        List<IXQEQueryNode> eNodeList = pQueryBlock
                .getProjectableExpressions(
                        dataSource, SQLJoin.SubType.INNER,
                        view.getSourceNo(), excludeList, root, vIncidence);

        // Create a query node and set the projection list.
        SQLProject pNode = (SQLProject) nodeFactory.createNode(SQLNodeTypeEnum.SQLPROJECT);
        // The projection sits above the root chosen by getApplicableFilters, so filters pushed in
        // the first pass end up inside it.
        view.getRoot().insertParent(pNode);

        // Create a vlist that contains the column projection.
        SQLValueList vList = SQLPreoptimizerUtil.buildProjection(
                environment,
                eNodeList,
                incidence,
                view.getSourceNo(),
                view.getBaseColumnNo(),
                dataSource,
                pQueryBlock.getXidList());
        pNode.addChild(vList);

        // Depending on the type of the base node, fix the field identifiers.
        SQLQueryItemList qItemList = ((SQLQueryNode) view.getRoot())
                .getQueryItemList();
        // Field identifiers need remapping to the query item list only when the base is a filter
        // node.
        if (baseNode.getType() == SQLNodeTypeEnum.SQLJOIN) {
            SQLPreoptimizerUtil.fixFieldIdentifiers(
                    vList.getFieldIdentifiers(), qItemList);
        }

        // Add a dummy queryblock for derived table
        SQLQueryBlock qBlock = (SQLQueryBlock) nodeFactory
                .createNode(SQLNodeTypeEnum.SQLQUERYBLOCK);
        pNode.insertParent(qBlock);
        // Set the datasource so the parent relations are properly set.
        qBlock.setDataSourceList(dsList);
        // Foreign marks the new block as a derived table, unlike the outer block, which step 4
        // resets to non-foreign.
        qBlock.setForeign(true);
        qBlock.setNumberColumns(vList.getNumberChildren());
        qBlock.addXidList(xidList);
        qBlock.setLateral(isLateral);
        view.setRoot(qBlock);

        if (factorList != null) {
            // The second pass pushes every remaining factor that lies within the view above the
            // new query block, whether or not the source supports it.
            getApplicableFilters(environment, view, factorList, true);
        }

        view.setNumberOfColumns(vList.getNumberChildren());

        // Enter the query item offsets into the derived table list.
        qBlock.setQueryItemList(SQLPreoptimizerUtil.getQueryItemList(
                qItemList, vList));
    }

    private void augmentDerivedTable(
            IPlanningEnvironment environment,
            SQLQueryBlock pQueryBlock,
            View view,
            List<SQLFilter> factorList) {

        SQLQueryNode root = (SQLQueryNode) view.getRoot();
        IXQEQueryNode parent = root.getParent();
        IXQENodeFactory nodeFactory = environment.getNodeFactory();

        // Move the root to the correct location under product
        if (root.getPositionOfChild(root) != view.getSourceNo()) {
            root.move(parent, view.getSourceNo());
        }

        // Check if more filters can be applied and update references
        if (factorList != null) {
            getApplicableFilters(environment, view, factorList, false);
        }

        /*
         * If filters were added above the root, then add a queryblock parent
         * on top of them.
         */
        // Add a dummy queryblock for derived table.
        if (view.getRoot() != root) {

            List<IDataSource> dsList = new ArrayList<IDataSource>();
            dsList.add(view.getDataSource());

            SQLQueryBlock qBlock = (SQLQueryBlock) nodeFactory.createNode(
                    SQLNodeTypeEnum.SQLQUERYBLOCK);
            view.getRoot().insertParent(qBlock);

            qBlock.setDataSourceList(dsList);
            qBlock.setForeign(false);
            qBlock.setNumberColumns(root.getNumberColumns());
            qBlock.setQueryItemList(root.getQueryItemList());

            if (root.getType() == SQLNodeTypeEnum.SQLQUERYBLOCK) {
                qBlock.setLateral(((SQLQueryBlock) root).isLateralDerivedTable());

                /* If root node has query block node and isLateral property is set,
                   move the isLateral property to query block created above.
                */
                ((SQLQueryBlock) root).setLateral(false);
            }
        }

        // Fix the references with the same parent.
        List<SQLFid> fidList = pQueryBlock.getFieldIdentifiers(
                parent, view.getIncidence());
        for (SQLFid fid : fidList) {
            fid.setSourceNo(view.getSourceNo());
            // Column numbers become virtual by adding the view's base offset; column 2 in a view
            // based at 5 becomes 5 + 2 = 7.
            fid.setVirtualColumnNo(fid.getColumnNo() + view.getBaseColumnNo());
        }
        view.setNumberOfColumns(root.getNumberColumns());
    }

    /**
     * Filters outside the derivedTable but contained within the view are added
     * to the derived table.
     *
     * @param environment the planning environment.
     * @param view The viewCollection for which the applicable filters need to
     *            be applied.
     * @param factorList The list of applicable filters that will be listed in
     *            the queryBlock.factorList.
     * @param pushAlways An indication of filters must be pushed or moved if
     *            it is the right type of node.
     */
    private void getApplicableFilters(
            IPlanningEnvironment environment,
            View view,
            List<SQLFilter> factorList,
            boolean pushAlways) {

        SQLQueryNode baseNode = (SQLQueryNode) view.getRoot();
        IDataSource dataSource = view.getDataSource();
        IDataSourceCapabilities capabilities = null;

        if (dataSource != null) {
           capabilities = dataSource.getCapabilities();
        }

        BitSet mask = new BitSet();
        Iterator<SQLFilter> fIterator = factorList.iterator();
        while (fIterator.hasNext()) {

            SQLFilter factor = fIterator.next();
            BitSet fIncidence = factor.getIncidence();
            mask.clear();
            mask.or(view.getIncidence());
            mask.and(fIncidence);
            // Check if the filter operands are there in the current view of
            // this derivedTable.

            if (mask.equals(fIncidence) && (
                    pushAlways ||
                    // or no caps
                    capabilities == null ||
                    // or not relational
                    !dataSource.isRelational() ||
                    // or can push
                    factor.getPredicate().isSupported(dataSource))) {

                // put the predicate in a filter queryBlock
                SQLQueryNode predicate = (SQLQueryNode)
                        factor.getPredicate().detach();
                // The filter is pulled from its place above the product and stacked over the
                // current base; successive matches nest upward.
                baseNode.insertParent(factor.extract());
                baseNode = factor;
                factor.addChild(predicate);

                // filter factor references derived table(masking the base table
                // node) and should reference column 0, source 0
                List<SQLFid> fidList = CollectionCast.downcast(
                        predicate.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLFID,
                                false), IXQEQueryNode.class, SQLFid.class);
                for (SQLFid fid : fidList) {
                    // Inside the derived table the filter sees a single source, so references
                    // become source 0 with no column offset.
                    fid.setSourceNo(0);
                    fid.setVirtualColumnNo(fid.getColumnNo());
                }

                // Depending on the type of the view root, fix the field
                // identifiers.
                if (view.getRoot().getType() == SQLNodeTypeEnum.SQLJOIN) {
                    SQLPreoptimizerUtil.fixFieldIdentifiers(
                            predicate.getFieldIdentifiers(),
                            baseNode.getQueryItemList());
                }

                // cleanup and set bind lists
                FactorAnalyzer.analyze(factor);
                // Removing pushed factors keeps them from being pushed twice or reset as outer
                // factors in step 4.
                fIterator.remove();
            }
        }
        // The view's root becomes the topmost pushed filter, or stays the same if nothing matched.
        view.setRoot(baseNode);
    }
}
