/*
 * Splits a dimensional (OLAP) query into two queries when its expressions use scalar operations
 * that OLAP cannot evaluate. A copied subquery computes the OLAP-evaluable parts, and the original
 * query is rewritten to read those parts as tabular data items and to apply the remaining scalar
 * work itself. passesQueryAndSubqueryCondition decides whether such a function exists anywhere in
 * the query or in the queries it references. apply then runs applyRecursevely, which handles
 * referenced queries first, then marks OLAP-evaluable subtrees with relational/OLAP decoration
 * (ROD) nodes, deep-copies the query and rewires both copies through a map keyed by each
 * decoration's subtree identifier. The isDecomposed property stops a query being split twice, and
 * summary and distinct flags are adjusted last.
 */
package com.norbevia.xqe.transformation.decomposition;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.RelationalOlapDecorationNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5.query.V5JoinOperation;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5.query.V5SummaryFilterLevel;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5.result.V5GroupBody;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5SortItem;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ScalarFunction;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.ast.v5Exp.V5StringFunction;
import com.norbevia.xqe.ast.v5Exp.V5ValueExpression;
import com.norbevia.xqe.ast.v5Exp.util.V5ExpressionCheck;
import com.norbevia.xqe.ast.v5Exp.util.V5ExpressionTypeEnum;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.dmr.DMRUtilities;
import com.norbevia.xqe.transformation.v5.ExpandDataItemReferences;
import com.norbevia.xqe.transformation.v5.SetV5DataItemIsProjected;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DecomposeScalarFunction extends Transformation
{
    /**
     * Node types collected as candidate scalar operations. Being in this list only makes a node a
     * candidate; checkScalarFunctionsOLAPOrDMR then decides per node whether it actually forces
     * decomposition.
     */
    private static int[] scalarTypes =
    {
        V5ExpNodeTypeEnum.V5_EXP_STRING_FCN,
        V5ExpNodeTypeEnum.V5_EXP_TRIM_FCN,
        V5ExpNodeTypeEnum.V5_EXP_COALESCE_FCN,
        V5ExpNodeTypeEnum.V5_EXP_CAST_FCN,
        V5ExpNodeTypeEnum.V5_EXP_SCALAR_FCN,
        V5ExpNodeTypeEnum.V5_EXP_GENERIC_FCN,
        V5ExpNodeTypeEnum.V5_EXP_EXTRACT_FCN,
        V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN,
        V5ExpNodeTypeEnum.V5_EXP_VALUEEXP_EXP,
        V5ExpNodeTypeEnum.V5_EXP_MOVING_RUNNING_FCN,
        V5ExpNodeTypeEnum.V5_EXP_LITERAL_SPECIAL,
        V5ExpNodeTypeEnum.V5_EXP_LIKE_EXP
    };

    /**
     * Subset of scalarTypes searched inside DMR detail filters that can be pushed down, so only
     * analytic and moving/running functions in such filters count as candidates.
     */
    private static int[] aggrFuncTypes =
    {
        V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN,
        V5ExpNodeTypeEnum.V5_EXP_MOVING_RUNNING_FCN
    };

    /**
     * Filter node types that refineSubqueryFilters and refineReferencingQueryFilters divide
     * between the OLAP subquery and the referencing query; the two methods must keep complementary
     * rules so each filter ends up in exactly one place.
     */
    private int[] filterTypes =
    {
        V5NodeTypeEnum.V5_SLICER,
        V5NodeTypeEnum.DETAILFILTER,
        V5NodeTypeEnum.SUMMARYFILTER
    };

    /**
     * Set on a query once it has been split; both the condition check and applyRecursevely read it
     * with a default of false, so an already split query is never decomposed again.
     */
    public static final String PROP_BOOLEAN_IS_DECOMPOSED = "isDecomposed";
    /**
     * Marks the generated copy so later processing can tell the OLAP subquery of a decomposition
     * apart from the query that reads it.
     */
    public static final String PROP_OLAP_SUB_QUERY = "OLAPSubQuery";
    
    /**
     * Registers the transformation for query result definition nodes, in pass 10 and on the
     * initial iteration only.
     */
    public DecomposeScalarFunction()
    {
        this.mName = "Scalar Operation Logical Decomposition.";
        this.mPassNumbers = new int[] { 10 };
        this.mTypes = new int[] { V5NodeTypeEnum.QUERYRESULTDEFINITION };
        this.mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.INITIAL;
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // The result definition names its query by reference, so the query is looked up by that
        // name in the enclosing query set.
        V5QueryResultDefinition qrd = (V5QueryResultDefinition)node;
        String qName = qrd.getRefQueryProperty();
        V5QuerySet querySet = (V5QuerySet)node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        V5Query query = querySet.getV5Query(qName);
        // List layouts and relational-style queries are decomposed and then have explicit-property
        // items flagged to keep metadata; any other query is only told that its source must
        // produce a tabular stream.
        if (qrd.isList() || query.isRelStyle()) {
            applyRecursevely(node, qName, environment);
            this.preserveMemberCustomPropertyMetadata(qrd);
        }
        else
           query.getV5Source().setNeedTabularStream();
    }

    /**
     * Resolves a data item reference to the selection item with the same name; the result may be
     * null when no item carries that name.
     */
    private V5DataItem getReferencedDataItem(V5Query query, V5DataItemRef dataItemRef)
    {        
        return query.getV5Selection().getDataItemByRefName(dataItemRef.getDataItemRefProperty());
    }
    
    /**
     * When a data item is just a reference to another data item whose expression, after an
     * optional EXPRESSION wrapper, is an explicit model property, the referenced item rather than
     * this one gets the preserve-metadata flag. Items of any other shape are left unchanged, and
     * only one level of reference is followed.
     */
    private void preserveExplicitPropertyDataItemMetadata(V5DataItem dataItem)
    {
        if (dataItem.getChild(0).getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE) {
            V5BoundDataItemReference ref = (V5BoundDataItemReference)dataItem.getChild(0);
            V5DataItem dataItemOrg = ref.getRefDataItem();
            IXQEQueryNode exp = dataItemOrg.getChild(0);
            if (exp.getType() == V5NodeTypeEnum.EXPRESSION)
                exp = exp.getChild(0);
            if (exp.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER) {
                if (((V5BoundModelIdentifier) exp).isExplicitProperty()) {
                    dataItemOrg.setPropPreserveMetadata(Boolean.TRUE);
                }
            }
        }
    }
    
    private void preserveMemberCustomPropertyMetadata(V5QueryResultDefinition qrd)
    {
        V5Query query = qrd.getV5Query();
        // Runs only without auto summary. Every item reached through a data item reference, or
        // through a value set that names a data item, is passed on; value sets with no referenced
        // name are skipped.
        if (!query.getV5Selection().getAutoSummary()) {
            IXQEQueryNode[] nodes;
            nodes = qrd.getDescendantsOfType(V5NodeTypeEnum.DATAITEMREF, false);
            for (IXQEQueryNode dataItemRef : nodes) {
                V5DataItem dataItem = getReferencedDataItem(query, (V5DataItemRef) dataItemRef);
                preserveExplicitPropertyDataItemMetadata(dataItem);
            }
            nodes = qrd.getDescendantsOfType(V5NodeTypeEnum.VALUESET, false);
            for (IXQEQueryNode current : nodes) {
                V5ValueSet valueSet = (V5ValueSet)current;
                String refDataItemName = valueSet.getRefDataItemProperty();
                if (refDataItemName != null) {
                    V5DataItem dataItem = query.getV5Selection().getDataItemByRefName(refDataItemName);
                    preserveExplicitPropertyDataItemMetadata(dataItem);
                }
            }           
        }
    }
    
    /**
     * Gives unlabeled selection items the caption of the model object their expression finally
     * resolves to. It follows EXPRESSION wrappers and query-reference data item references down
     * the chain of detail expressions. When the chain ends on a bound model identifier, the
     * caption becomes the label and isLabelFromModel is set. A reference that is not a query
     * reference stops the walk, and any other end node leaves the label unset.
     */
    private void updateV5DataItemLabelProperty(V5Query query)
    {
        V5Selection v5Selection = query.getV5Selection();
        int types[] = {V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, V5NodeTypeEnum.EXPRESSION};
        for (IXQEQueryNode dataItem : v5Selection.getChildren()) {
            V5DataItem v5DataItem = (V5DataItem)dataItem;
            if (v5DataItem.getPropertyValue("label") == null) {
                IXQEQueryNode expression = v5DataItem.getDetailExpression();

                // Example: item A wraps a query reference to B, so the walk continues into B's
                // detail expression; if that is a model identifier, A takes its caption.
                while(expression.isOfTypes(types)) {
                    if (V5NodeTypeEnum.EXPRESSION == expression.getType())
                        expression = expression.getChild(0);
                    else {
                        V5BoundDataItemReference dataItemRef = (V5BoundDataItemReference)expression;
                        if (dataItemRef.isQueryRefItem())
                            expression = dataItemRef.getRefDataItem().getDetailExpression();
                        else
                            break;
                    }
                }
                if (V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER == expression.getType()) {
                    IMetadata metadata = ((V5BoundModelIdentifier) expression).getMetadata();
                    String label = metadata.getCaption();
                    v5DataItem.setPropertyValue("label", label);
                    v5DataItem.setPropertyValue("isLabelFromModel", Boolean.TRUE);
                }
            }
        }
    }
    
    /**
     * Decomposes the named query after first decomposing the queries it depends on, so a
     * referencing query sees its operands in their final tabular state. node is the result
     * definition on the top call and the referencing query on recursive calls. Only a result
     * definition enables the grouping checks and the removal of unprojected items below.
     */
    public void applyRecursevely(IXQEQueryNode node, String qName, PlanningEnvironment environment) {
        V5QuerySet querySet = (V5QuerySet)node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        V5Query query = querySet.getV5Query(qName);
        final IXQENodeFactory nodeFactory = environment.getNodeFactory();
        if (query != null) {
            // Skipping decomposed queries also stops repeated work when several queries reference
            // the same operand.
            if (query.getBooleanPropertyValue(DecomposeScalarFunction.PROP_BOOLEAN_IS_DECOMPOSED, Boolean.valueOf(false)))
                return;

            Set<String> queryRefNames = query.getV5Source().getReferencedQueries();
            // A source with referenced queries but no child nodes reads from other queries. Each
            // of them is processed first.
            if (queryRefNames != null && query.getV5Source().getNumberChildren() == 0) {
                for (String queryRefName : queryRefNames) {
                    applyRecursevely(query, queryRefName, environment);
                    V5Query subQuery = querySet.getV5Query(queryRefName);
                    if (subQuery != null) {
                        // The operand's tabular state is copied to this query and to every query
                        // referencing the operand, and this query is flagged as fed by an OLAP
                        // decomposition.
                        Boolean isTabular = Boolean.valueOf(subQuery.isTabular());
                        query.setPropertyValue("isTabular", isTabular);

                        List<V5Query> refQueries = querySet.getReferencingQueries(queryRefName, environment);
                        if (refQueries != null && refQueries.size() > 0) {
                            for (V5Query refQuery : refQueries) {
                                refQuery.setPropertyValue("isTabular", isTabular);
                            }
                        }
                        query.setPropertyValue("hasOlapOperand", Boolean.TRUE);
                        query.setPropertyValue("relationalSubquerySource", V5Query.RelationalSubquerySource.REL_DECOMPOSITION_FROM_OLAP.getName());
                    }
                }
            }
            else if (query.getV5Source().getNumberChildren() != 0)
            {
                // Query operations recurse into each operand named by a query reference. Join
                // operations in this position are rejected with an error naming the query.
                if (query.getV5Source().getChild(0).getType() == V5NodeTypeEnum.QUERYOPERATION)
                {
                    IXQEQueryNode[] subQs = query.getV5Source().getChild(0).getChildrenOfType(V5NodeTypeEnum.QUERYREF);
                    for (IXQEQueryNode subQ : subQs)
                    {
                        applyRecursevely(query, (String)subQ.getPropertyValue("refQuery"), environment);
                    }
                }
                else if (query.getV5Source().getChild(0).getType() == V5NodeTypeEnum.JOINOPERATION)
                {
                    throw new XQERuntimeException(XQEMessageKeys.PLN_UnsupportedJoinRelationalFunctionOLAP, query.getV5QueryName());
                }
            }
            //relational query
            if (!query.isTabular() && containsNotSupportedByOlapFunction(query))
            {
                // expand all member properties
                expandMemberCustomProperty (query, environment);
                // remove all data items that were not used 
                removeUnprojectedDataItems (node, query, environment);
                //Mark data item expressions that can't be evaluated with OLAP
                int[] types = {V5NodeTypeEnum.GROUPFOOTER, V5NodeTypeEnum.GROUPHEADER};
                // Any group header or footer under node puts markDataModelSwitch into
                // header/footer context, where data items with divide or multiply expressions stay
                // relational instead of being decorated.
                IXQEQueryNode[] headerOrFooter = node.getDescendantsOfTypes(types, false);
                boolean headerOrFooterContext = headerOrFooter.length != 0;
                
                // Decorations must be inserted before the deep copy below, so that both queries
                // carry the same subtree identifiers. setUpReferencingQuery and refineSubQuery
                // later match the two sides through those identifiers.
                markDataModelSwitch(query, nodeFactory, headerOrFooterContext, query.isDMR(), isUnwound(query));

                //copy the query to become the OLAP subquery
                V5Query olapSubQuery = (V5Query)nodeFactory.deepCopyNode(query);
                // When the original is referenced by the root result definition, the copy drops
                // that marker and records the original's name as rootQueryName instead.
                if (query.getPropertyValue("referencedByRootQRD") != null)
                {
                    olapSubQuery.removeProperty("referencedByRootQRD");
                    olapSubQuery.setPropertyValue("rootQueryName", query.getV5QueryName());
                }
                // The subquery name is the original name plus a fixed suffix; for example, Q1
                // becomes Q1__SFD_tr__.
                String olapSubQueryName = olapSubQuery.getV5QueryName() + "__SFD_tr__";
                olapSubQuery.setPropertyValue("name", olapSubQueryName);
                olapSubQuery.setPropertyValue(PROP_OLAP_SUB_QUERY, true);
                // Filled by setUpReferencingQuery with subtree identifier to new reference, and
                // read by refineSubQuery, which points each reference at the subquery item
                // carrying that identifier.
                HashMap<String, V5BoundDataItemReference> mapItems = new HashMap<String, V5BoundDataItemReference>();
                //Modify original query to point to the OLAP subquery
                V5QueryResultDefinition qrd = null;
                if (node.getType() == V5NodeTypeEnum.QUERYRESULTDEFINITION)
                    qrd = (V5QueryResultDefinition)node;    
                // Grouping checks apply only when node is a result definition. In that case
                // decomposedDataItems collects the names of data items that are only partly
                // decorated.
                boolean checkForGrouping = qrd != null;
                List<String> decomposedDataItems = null;
                if (checkForGrouping)
                    decomposedDataItems = new ArrayList<String>();
                // Rewrites the original to read from the subquery. A false result means no
                // decoration was found, and the copy is then dropped without being added to any
                // query set.
                boolean needOLAP = setUpReferencingQuery(query, olapSubQueryName, mapItems, decomposedDataItems, environment);

                if (needOLAP) {
                    //Set up the OLAP subquery to return all data items projected by this query
                    //Put the sub query in query set
                    V5QuerySet rootQuerySet = V5QuerySet.getRootQuerySet(environment, query);
                    // The subquery goes in at position 0 of the root query set, so it comes before
                    // the queries that read it.
                    rootQuerySet.addChild(olapSubQuery, 0);
                    copyReferencedQuerySourceToScalarQuery(environment, olapSubQuery);
                    // The cube source is attached before refinement, and refinement decides which
                    // filters and items the subquery keeps.
                    refineSubQuery(olapSubQuery, mapItems, environment, query.isDMR(), isUnwound(query));
                }
                //set label on all no relational default members which do not have their label set
                updateV5DataItemLabelProperty(query);

                //if any of the expressions aggregate - we need summary
                V5Selection selection = query.getV5Selection();
                // Summary is enforced in three cases: grouping on a decomposed item whose details
                // are values only; a value summary function inside a data item with an explicit
                // aggregate; or a header or footer that references such a data item.
                if ((checkForGrouping && forceAutoSummarize(qrd, query, decomposedDataItems))
                        || aggregationRequiresSummary(selection)
                        || (headerOrFooterContext && headerFooterRequiresSummary(query, qrd)))
                {
                    selection.setPropertyValue("EnforceAutosummary", true);
                }
                //make sure we do not summarize and aggregate multiple times
                if (selection.getAutoSummary())
                {
                    // Auto summary that nothing enforced is switched off and replaced with
                    // distinct rows, so values already aggregated in the subquery are not
                    // summarized a second time.
                    Object forceAutosummary = selection.getPropertyValue("EnforceAutosummary");                    
                    if (forceAutosummary == null)
                    {
                        selection.setAutoSummary(false);
                        query.setDistinct(true);
                    }
                }
                
                //Mark the query so that we do not added decomposed expressions twice
                query.setPropertyValue(DecomposeScalarFunction.PROP_BOOLEAN_IS_DECOMPOSED, true);
            }
        }
    }
    
    /**
     * Expands in place every bound data item reference that is not a query reference and points to
     * an explicit property. The property expression itself is then inside the query and can be
     * decorated and decomposed.
     */
    private void expandMemberCustomProperty(V5Query node, PlanningEnvironment environment)
    {
        ArrayList<IXQEQueryNode> refItems = getRefItems(node, null);
        for (IXQEQueryNode refItem : refItems)
        {
            if ( ((V5BoundDataItemReference)refItem).isExplicitProperty() )
                ExpandDataItemReferences.processNode(refItem, environment);
        }
    }
    
    /**
     * Returns true only when both of these hold: some value set groups on a name in
     * decomposedDataItems, and the detail group bodies (value sets with no referenced item)
     * reference at least one value item and no set, hierarchy or level item. Example: grouping on
     * a decomposed item over a body holding only a measure gives true; adding a level item to that
     * body gives false. decomposedDataItems must be non-null, which the caller ensures.
     */
    boolean forceAutoSummarize(V5QueryResultDefinition qrd, V5Query query, List<String> decomposedDataItems)
    {
        boolean groupedOnDecomposedDI = false;
        boolean detailHasValues = false;
        boolean detailHasSets = false;
        for (IXQEQueryNode valueSetNode : qrd.getDescendantsOfTypeOrdered(V5NodeTypeEnum.VALUESET, false))
        {            
            V5ValueSet valueSet = (V5ValueSet)valueSetNode;
            String refDataItemName = valueSet.getRefDataItemProperty();
            if (refDataItemName == null)
            {
                // Only value sets without a referenced item are inspected for their group body;
                // their data item references decide whether the detail holds values or sets.
                V5GroupBody groupBody = (V5GroupBody) valueSet.getFirstChildByType(V5NodeTypeEnum.GROUPBODY);
                if (groupBody != null)
                {
                    for (IXQEQueryNode dataItemRef : groupBody.getChildrenOfType(V5NodeTypeEnum.DATAITEMREF))
                    {
                        V5DataItem dataItem = getReferencedDataItem(query, (V5DataItemRef) dataItemRef);
                        if (dataItem != null)
                        {
                            V5ExpressionTypeEnum exprType = V5ExpressionCheck.getExpressionType(dataItem);
                            if (exprType == V5ExpressionTypeEnum.SET || exprType == V5ExpressionTypeEnum.HIERARCHY || exprType == V5ExpressionTypeEnum.LEVEL)
                                detailHasSets = true;
                            else
                                detailHasValues = true;
                        }
                    }
                }
            }
            else
                if (decomposedDataItems.contains(refDataItemName))
                    groupedOnDecomposedDI = true;
        }
        // All three flags are computed over the whole result definition before the result is
        // formed, so order of value sets does not matter.
        return groupedOnDecomposedDI && detailHasValues && !detailHasSets;
    }
  

    /* Copy the data source of the query referenced by the OLAP subquery
     * into the source of the OLAP subquery.
     */
     private void copyReferencedQuerySourceToScalarQuery(
            PlanningEnvironment environment, V5Query olapSubQuery)
    {
        // Only the first referenced query is used. If its source starts with an MDX cube node, a
        // copy of that node is appended to the subquery's source, so the subquery reads the cube
        // directly.
        V5Source source = olapSubQuery.getV5Source();
        Set<String> queryRefs = source.getReferencedQueries();
        if (queryRefs != null && queryRefs.size() > 0)
        {
            Iterator<String> it = queryRefs.iterator();
            if (it.hasNext())
            {
                String queryRefName = it.next();
                // Resolved by name in the environment's root query set, not in the nearest
                // enclosing one.
                V5Query queryRef = ((V5QuerySet) environment.getRoot())
                        .getV5Query(queryRefName);
                if (queryRef != null)
                {
                    V5Source sourceOfQueryRef = queryRef.getV5Source();
                    if (sourceOfQueryRef.getNumberChildren() > 0 && 
                            sourceOfQueryRef.getChild(0).getType() == OLAPNodeTypeEnum.MDX_FROM_CUBE)
                    {
                        IXQEQueryNode cloneCube = environment.getNodeFactory().copyNode(sourceOfQueryRef.getChild(0)); 
                        source.addChild(cloneCube);
                    }
                }
            }
        }
    }

    /**
     * Walks the tree top down and inserts a decoration node above each subtree that OLAP can
     * evaluate; it returns whether any decoration was inserted. Children of a decorated node are
     * not visited, so decorations never nest. The numbered rules are tried in order, and a node
     * that none of them handles is searched through its children.
     */
    static boolean markDataModelSwitch(IXQEQueryNode node, IXQENodeFactory nodeFactory, boolean headerOrFooterContext, boolean isDMR, boolean isUnwound)
    {
        boolean ret = false;

        // 1. Detail filters pushed down for DMR are left unmarked.
        if (isDMR && node.getType() == V5NodeTypeEnum.DETAILFILTER
                && isPushedDetailFilterForDMR((V5DetailFilter)node, isUnwound))
        {
            return ret;
        }

        // 2. Cube calculated members will be decomposed later.
        if (node.getType() == V5NodeTypeEnum.CUBE_CALCULATED_DEFAULT_MEMBER)
            return ret;

        // 3. No need to go through the descendants of data items that can be
        // pushed all to RQP.
        if (node.getType() == V5NodeTypeEnum.DATAITEM && 
                node.getParent().getType() == V5NodeTypeEnum.SELECTION)
        {
            // A selection data item that references no other data item and holds no unsupported
            // function is decorated as a whole, above its first child, unless header/footer
            // context keeps it relational. Otherwise it falls through to the checks below.
            IXQEQueryNode[] nodes = node.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE,false);
            if( ( nodes.length == 0) &&  !containsNotSupportedByOlapFunction( node ) )
            {
            	//DMR OLAP need to proceed exp marked with ROD
            	if( !isHeaderOrFooterCalculationToBePushedToRel( node, headerOrFooterContext ) )
            	{
            		IXQEQueryNode marker = nodeFactory.createNode(LocalProcessingNodeTypeEnum.RELATIONAL_OLAP_DECORATION);
            		// Because the decoration sits directly under the data item,
            		// setUpReferencingQuery later treats this item as wholly decomposed rather
            		// than partly decomposed.
            		node.getChild(0).insertParent(marker);
            		((RelationalOlapDecorationNode)marker).generateSubtreeIdentifier();
            		return true;
            	}            
            }
        }
        
        // 4. MDX nodes are marked for OLAP processing; their children are not checked further.
        if (isMdxNode(node) && (node.getType() != V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE || ((V5BoundDataItemReference)node).isQueryRefItem())) {
            // Data item references that are not query references are not marked by this rule, so
            // their targets get decorated on their own. An MDX node that still contains an
            // unsupported function cannot be split, and it raises an error carrying its formatted
            // text.
            if (containsNotSupportedByOlapFunction(node))
            {
                StringBuilder buffer = new StringBuilder();
                node.writeFormattedText(buffer);
                throw new XQERuntimeException(XQEMessageKeys.GEN_NotSupportedNesting, buffer.toString());
            }
            IXQEQueryNode marker = nodeFactory.createNode(LocalProcessingNodeTypeEnum.RELATIONAL_OLAP_DECORATION);
            node.insertParent( marker );
            ((RelationalOlapDecorationNode)marker).generateSubtreeIdentifier();
            return true;
        }
        // No rule applied, so each child is searched.
        IXQEQueryNode[] nodes = node.getChildren();
        for (IXQEQueryNode child : nodes) {
            // ret is placed after the recursive call, so a true result does not short-circuit the
            // call for the remaining children.
            ret = markDataModelSwitch(child, nodeFactory, headerOrFooterContext, isDMR, isUnwound) || ret;
        }

        return ret;
    }

    /**
     * Decides, filter by filter, what the subquery keeps. Pushed DMR detail filters are left as
     * they are. A filter with unsupported content cannot stay: each decorated subtree inside it
     * becomes a new subquery data item named by its identifier, so the referencing query can
     * filter on that value, and the filter is removed. A slicer of that kind is an error instead.
     */
    void refineSubqueryFilters(V5Query subQuery, PlanningEnvironment environment, boolean isDMR, boolean isUnwound)
    {
        //filters not supported by OLAP get their decorated expressions added
        //as data items of the subquery and are then removed
        List<IXQEQueryNode> nodes = subQuery.getDescendantsOfTypesOrdered(filterTypes, false);
        final IXQENodeFactory nodeFactory = environment.getNodeFactory();
        for (IXQEQueryNode current : nodes) {
            if (isDMR && current.getType() == V5NodeTypeEnum.DETAILFILTER
                    && isPushedDetailFilterForDMR((V5DetailFilter)current, isUnwound)) {
                continue;
            }
            // A filter is also unsupported when it uses a data item whose expression is not
            // entirely decorated, even if the filter itself holds no unsupported function.
            if (containsNotSupportedByOlapFunction(current) || referencesNotSupportedByOlapDataItem(current))
            {
                if (current.getType() == V5NodeTypeEnum.V5_SLICER) {
                    XQEMessage message = new XQEMessage(XQEMessageKeys.PLN_UnsupportedValueExpressionInSlicer, current);
                    throw new XQERuntimeException(message);
                }
                IXQEQueryNode[] dataItemRODs = current.getDescendantsOfType(LocalProcessingNodeTypeEnum.RELATIONAL_OLAP_DECORATION, false);
                for (IXQEQueryNode nodeROD : dataItemRODs) {
                    RelationalOlapDecorationNode node = (RelationalOlapDecorationNode) nodeROD;
                    V5DataItem dataItem = (V5DataItem) nodeFactory.createNode(V5NodeTypeEnum.DATAITEM);
                    IXQEQueryNode exp = nodeFactory.createNode(V5NodeTypeEnum.EXPRESSION);
                    dataItem.addChild(exp);
                    // Naming the item by the subtree identifier is what lets the referencing
                    // query's reference, created under the same identifier, resolve to it.
                    dataItem.setNameProperty(node.getSubtreeIdentifier());
                    dataItem.setIsOriginal();
                    //copy aggregateProperty and rollupAggregateProperty of filter's data item
                    //if the OLAP expression is in filter's data item
                    if (node.getParent().getParent().getType() == V5NodeTypeEnum.DATAITEM)
                    {
                        V5DataItem parent = (V5DataItem)node.getParent().getParent();
                        dataItem.setAggregateProperty(parent.getAggregateProperty());
                        dataItem.setRollupAggregateProperty(parent.getRollupAggregateProperty());
                    }
                    else
                    {
                        dataItem.setAggregateProperty("automatic");
                        dataItem.setRollupAggregateProperty("automatic");
                    }
                    // The decoration is moved, not copied, into the new item, so the filter can be
                    // detached without losing the subtree.
                    node.detach();
                    exp.addChild(node);
                    subQuery.getV5Selection().addChild(dataItem);
                }
                current.detach();
            }
            else
            {
                // Supported summary filters are removed here because the referencing query keeps
                // and applies every summary filter. Supported detail filters and slicers stay, and
                // their decoration nodes are extracted.
                if (current.getType() == V5NodeTypeEnum.SUMMARYFILTER) {
                    current.detach();
                } else {
                    // remove the decoration nodes from filters supported by OLAP
                    IXQEQueryNode[] nodeRODs = current.getDescendantsOfType(LocalProcessingNodeTypeEnum.RELATIONAL_OLAP_DECORATION, false);
                    for (IXQEQueryNode nodeROD : nodeRODs) {
                        nodeROD.extract();
                    }
                }
            }
        }
    }

    
    /**
     * After filters are settled, turns each decoration into a subquery data item. The decoration's
     * content replaces the item's expression, the item takes the subtree identifier as its name,
     * and the matching reference in the referencing query is pointed at it. An item with several
     * decorations is deep-copied for each one after the first, and items without any are removed.
     * Example: item X holding decorations d1 and d2 yields item d1 and a copy named d2.
     */
    private void refineSubQuery(V5Query query, Map<String, V5BoundDataItemReference> mapItems, PlanningEnvironment environment, boolean isDMR, boolean isUnwound)
    {
        refineSubqueryFilters(query, environment, isDMR, isUnwound);
        final IXQENodeFactory nodeFactory = environment.getNodeFactory();

        // each RelationalOlapDecorationNode is mapped to a new data item in the subquery
        IXQEQueryNode[] dataItems = query.getV5Selection().getChildrenOfType(V5NodeTypeEnum.DATAITEM);
        for (IXQEQueryNode di : dataItems) {
            V5DataItem dataItem = (V5DataItem) di;
            IXQEQueryNode[] dataItemRODs = dataItem.getDescendantsOfType(LocalProcessingNodeTypeEnum.RELATIONAL_OLAP_DECORATION, false);
            boolean used = false;
            for (IXQEQueryNode current : dataItemRODs) {
                RelationalOlapDecorationNode node = (RelationalOlapDecorationNode) current;
                // From the second decoration on, a fresh copy of the item is added, so each
                // decoration gets its own data item.
                if (used) {
                    dataItem = (V5DataItem) nodeFactory.deepCopyNode(dataItem);
                    query.getV5Selection().addChild(dataItem);
                }
                // The expression's only child is replaced by the decoration's content, which drops
                // the rest of the item's original expression in the subquery.
                IXQEQueryNode exp = dataItem.getFirstChildByType(V5NodeTypeEnum.EXPRESSION);
                if (exp != null) {
                    exp.exchangeChildNode(exp.getChild(0), node.getChild(0));
                }
                else {
                    //Hierarchy data items do not have the expression
                    dataItem.exchangeChildNode(dataItem.getChild(0), node.getChild(0));                    
                }
                    
                //here we set the original data item
                dataItem.setNameProperty(node.getSubtreeIdentifier());
                // get the reference corresponding to the identifier.
                V5BoundDataItemReference refDI = mapItems.get(node.getSubtreeIdentifier());
                if (refDI != null) {
                    // A decoration with no entry in mapItems has no referencing counterpart, but
                    // its item is still kept under the identifier name.
                    refDI.setRefDataItem(dataItem);
                }
                used = true;
            }
            
            // Only items that produced at least one decorated value remain, so the subquery
            // projects exactly what the referencing query reads.
            if (!used) {
                dataItem.detach(); //remove original data items that don't contain any ROD decorations
            }
        }
        //DMR property marking of DMR sub-query is removed since we've decomposed all cube expression.
        query.setPropertyValue("isDMR", null);
    }
    
    /**
     * True for nodes of the listed dimensional function and bound identifier types, or of the
     * abstract member, set or tuple categories; markDataModelSwitch decorates such nodes as a
     * whole.
     */
    static boolean isMdxNode(IXQEQueryNode node)
    {
        int[] mdxNodeTypes = { 
                V5ExpNodeTypeEnum.V5_EXP_CAPTION_FCN,
                V5ExpNodeTypeEnum.V5_EXP_ROLEVALUE_FCN,
                V5ExpNodeTypeEnum.V5_EXP_HIERARCHY_FCN,
                V5ExpNodeTypeEnum.V5_EXP_LEVEL_FCN,
                V5ExpNodeTypeEnum.V5_EXP_LEVELS_FCN,
                V5ExpNodeTypeEnum.V5_EXP_MEMBER_ANALYTIC_FCN,
                V5ExpNodeTypeEnum.V5_EXP_MEMBER_SUMMARY_FCN,
                V5ExpNodeTypeEnum.V5_EXP_VALUE_FCN,
                V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER,
                V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME,
                V5ExpNodeTypeEnum.V5_EXP_BOUND_PARAMETER,
                V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE,
                V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBERSET_REFERENCE
        };
        
        int[] mdxNodeCategories = {
                V5ExpNodeTypeEnum.V5_ABSTRACT_MEMBER,
                V5ExpNodeTypeEnum.V5_ABSTRACT_SET,
                V5ExpNodeTypeEnum.V5_ABSTRACT_TUPLE
        };
        return node.isOfCategories(mdxNodeCategories) || node.isOfTypes(mdxNodeTypes);
    }
    
    /**
     * Turns the original query into a tabular reader of the subquery. Filters that OLAP handles
     * are removed and cube calculated members are dropped. Each decoration is exchanged for a new
     * query-reference data item reference whose name is made unique under the subquery name and
     * which is recorded in mapItems by subtree identifier. Returns true when any decoration was
     * replaced.
     */
    private boolean setUpReferencingQuery(V5Query query, String subQueryName, Map<String, V5BoundDataItemReference> mapItems, List<String> decomposedDataItems, PlanningEnvironment environment)
    {
        refineReferencingQueryFilters(query);
        final IXQENodeFactory nodeFactory = environment.getNodeFactory();
        // These flags are set even when no decoration is found, in which case the caller discards
        // the copy.
        query.setPropertyValue("isTabular", true);
        query.setPropertyValue("hasOlapOperand", true);
        query.setPropertyValue("relationalSubquerySource", V5Query.RelationalSubquerySource.REL_DECOMPOSITION_FROM_OLAP.getName());
        query.setPropertyValue("isDMR", Boolean.FALSE);
        //remove all cube calculated members - they will be decomposed later
        final IXQEQueryNode[] allV5CubeCalculatedDefaultMembers = query.getDescendantsOfType(V5NodeTypeEnum.CUBE_CALCULATED_DEFAULT_MEMBER, false);
        for (IXQEQueryNode current : allV5CubeCalculatedDefaultMembers) {
            current.detach();
        }
        //get all RODs from the parent query as we need to point the parent query to the sub query
        final IXQEQueryNode[] allRODs = query.getDescendantsOfType(LocalProcessingNodeTypeEnum.RELATIONAL_OLAP_DECORATION, false);
        for (IXQEQueryNode current : allRODs) {
            RelationalOlapDecorationNode node = (RelationalOlapDecorationNode) current;
            // A decoration whose parent is not the data item itself covers only part of that
            // item's expression. The item's name is then recorded for forceAutoSummarize; several
            // decorations in one item add its name several times.
            if (decomposedDataItems != null && node.getParent().getType() != V5NodeTypeEnum.DATAITEM)
            {
                V5DataItem dataItem = (V5DataItem)node.getAncestorOfType(V5NodeTypeEnum.DATAITEM);
                if (dataItem != null)
                    decomposedDataItems.add(dataItem.getNameProperty());
            }
            // The identifier is the lookup key in mapItems, while the unique name is what the
            // reference shows.
            String newName = UniqueNameGenerator.createUniqueName(subQueryName, node.getSubtreeIdentifier());
            final V5BoundDataItemReference newNode = (V5BoundDataItemReference) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE);
            newNode.setIdentifier(newName);
            mapItems.put(node.getSubtreeIdentifier(), newNode);
            newNode.setIsQueryRefItem();
            
            // The decoration and its subtree leave the original query; its content survives only
            // in the subquery copy.
            node.exchange(newNode);
        }
        if (allRODs.length != 0)
        {
            V5Source source = (V5Source)query.getFirstChildByType(V5NodeTypeEnum.SOURCE);
            // The source now points to the subquery by name, so it no longer reads from the cube
            // or from its earlier referenced queries.
            source.setQueryRef(subQueryName);
            //the source now only references the subquery, so its children are detached
            source.detachChildren();
        }
        
        refineNoneSort(query);
        return allRODs.length != 0;
    }
    
    /**
     * Removes a sort property whose value is exactly none from each selection data item; any other
     * sort value is kept.
     */
    private void refineNoneSort(V5Query query)
    {
        final String sort = "sort";
        final String none = "none";
        IXQEQueryNode dateItems[] = query.getV5Selection().getChildrenOfType(V5NodeTypeEnum.DATAITEM);
        for(IXQEQueryNode dataItem: dateItems)
        {
            Object sortProp = dataItem.getPropertyValue(sort);
            if (sortProp != null && sortProp.equals(none))
            {
                dataItem.removeProperty(sort);
            }
        }
        
    }

    /**
     * Removes from the original query the filters that the subquery applies: pushed DMR detail
     * filters, and any detail filter or slicer whose content OLAP supports. Summary filters and
     * unsupported filters stay here, which is the complement of refineSubqueryFilters.
     */
    private void refineReferencingQueryFilters(V5Query query)
    {
        //remove the filters that are handled in the OLAP subquery
        List<IXQEQueryNode> nodes = query.getDescendantsOfTypesOrdered(filterTypes, false);
        for (IXQEQueryNode current : nodes) {
            if (query.isDMR() && current.getType() == V5NodeTypeEnum.DETAILFILTER
                    && isPushedDetailFilterForDMR((V5DetailFilter)current, isUnwound(query))) {
                //detach filters on DMR variations
                current.detach();
                continue;
            }
            if (current.getType() != V5NodeTypeEnum.SUMMARYFILTER && !containsNotSupportedByOlapFunction(current) && !referencesNotSupportedByOlapDataItem(current))
                //This condition will be handled in the OLAP subquery
                current.detach();
        }
    }

    /**
     * During a get-parameters request, a query flagged as not cloned although several result
     * definitions use it is skipped. Otherwise the decision comes from
     * passesQueryAndSubqueryCondition, and a trace line is written only when it passes.
     */
    @Override
    public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        boolean status = false;
        V5QueryResultDefinition qrd = (V5QueryResultDefinition)node;
        V5Query query = qrd.getV5Query();
        boolean isGetParam = environment.getRequestEnvironment().isGetParametersRequest();
        if (isGetParam && query.getPropertyValue("notClonedDespiteBeingRefByMultipleQRDs") != null)
            return false;
        status = passesQueryAndSubqueryCondition(query);

        if (status)
            traceQueryCondition(status, "The Scalar Operation Logical Decomposition will be applied.", trace); 
        return status;
    }
    
    /**
     * A query qualifies when it is not forced to relational, not yet decomposed, neither tabular
     * nor relational-style, and holds an unsupported function. For DMR queries, non-aggregate
     * content of pushed detail filters is ignored. Otherwise the search moves on to nested query
     * sets, to queries named by the source and to operands of query or join operations. The first
     * qualifying query makes the result true.
     */
    public static boolean passesQueryAndSubqueryCondition(V5Query query)
    {
        boolean status = false;
        // Compared by identity, so only the Boolean.TRUE instance, which autoboxing produces,
        // matches.
        if( Boolean.TRUE == query.getPropertyValue("forceDMRtoRQP"))
        {
        	return false;
        }
        if (!query.getBooleanPropertyValue(DecomposeScalarFunction.PROP_BOOLEAN_IS_DECOMPOSED, Boolean.valueOf(false)) &&
                !query.isTabular() && !query.isRelStyle())
        {
            if (query.isDMR()) {
                status = containsNotSupportedByOlapFunctionExcludePushedDetailFilters(query);
            } else
                status = containsNotSupportedByOlapFunction(query);
            //we're so far OK, but we need to find out if there are OLAP conditions in the 
            //referenced queries
            if (!status)
            {
                V5Source src = query.getV5Source();
                // A query set nested in the source is searched first; only without one are
                // referenced query names resolved.
                V5QuerySet querySet = (V5QuerySet)src.getFirstChildByType(V5NodeTypeEnum.QUERYSET);
                if (querySet != null)
                {
                    IXQEQueryNode[] subQueries = querySet.getChildrenOfType(V5NodeTypeEnum.QUERY);
                    for (IXQEQueryNode current : subQueries)
                    {
                        V5Query subQuery = (V5Query)current;
                        if (passesQueryAndSubqueryCondition(subQuery))
                            return true;
                    }
                }
                else
                {
                    Set<String> subQNames = src.getReferencedQueries();
                    if (subQNames != null)
                    {
                        // When this query's parent is an unwind node, candidates are the unwind
                        // children of the query set, each unwrapped to its first query child
                        // before names are compared.
                        IXQEQueryNode theParent = query.getParent();
                        querySet = (V5QuerySet)query.getAncestorOfType(V5NodeTypeEnum.QUERYSET); 
                        IXQEQueryNode[] subQueries = null;                        
                        if (theParent.getType() != V5NodeTypeEnum.V5UNWIND)
                            subQueries = querySet.getChildrenOfType(V5NodeTypeEnum.QUERY);
                        else
                            subQueries = querySet.getChildrenOfType(V5NodeTypeEnum.V5UNWIND);
                        // Names are matched against every candidate, so a referenced name with no
                        // matching query is simply ignored.
                        for (String subQName : subQNames)
                        {
                            for (IXQEQueryNode current : subQueries)
                            {
                                V5Query subQuery = null;
                                if (current.getType() != V5NodeTypeEnum.V5UNWIND )
                                {
                                    subQuery = (V5Query)current;
                                }
                                else
                                {
                                    subQuery = (V5Query)current.getFirstChildByType(V5NodeTypeEnum.QUERY);
                                }
                                if (subQuery != null && subQName.equals(subQuery.getV5QueryName()))
                                    if (passesQueryAndSubqueryCondition(subQuery))
                                        return true;
                            }
                        }
                    }
                }
            }
        }
        // Operand queries are checked even when the query itself is tabular or already decomposed,
        // since status is false in those cases as well.
        if (!status && query.getV5Source().getNumberChildren() != 0)
        {
            int type = query.getV5Source().getChild(0).getType();
            if (type == V5NodeTypeEnum.QUERYOPERATION)
            {
                V5QuerySet querySet = (V5QuerySet)query.getAncestorOfType(V5NodeTypeEnum.QUERYSET); 
                IXQEQueryNode[] subQs = query.getV5Source().getChild(0).getChildrenOfType(V5NodeTypeEnum.QUERYREF);
                for (IXQEQueryNode subQ : subQs)
                {
                    V5Query subQuery = querySet.getV5Query((String)subQ.getPropertyValue("refQuery"));
                    // Each operand of a query operation is looked up by its refQuery name and
                    // checked recursively.
                    if (passesQueryAndSubqueryCondition(subQuery))
                        return true;
                }
            }
            else
            if (type == V5NodeTypeEnum.JOINOPERATION)
            {
                Set<String> joinOperands = ((V5JoinOperation)query.getV5Source().getChild(0)).getJoinOperandNames();
                V5QuerySet querySet = (V5QuerySet)query.getAncestorOfType(V5NodeTypeEnum.QUERYSET); 
                for (String jOperands : joinOperands)
                {
                    V5Query subQuery = querySet.getV5Query(jOperands);
                    // Tabular join operands are skipped; only dimensional operands can need
                    // decomposition.
                    if (!subQuery.isTabular())
                        if (passesQueryAndSubqueryCondition(subQuery))
                            return true;
                }
            }

        }


        return status;
    }
    
    public static boolean isUnwound(V5Query query)
    {
        // True when the query's parent is an unwind node, or when its unwound property is
        // Boolean.TRUE.
        if (query.getParent().getType() == V5NodeTypeEnum.V5UNWIND)
            return true;
        return Boolean.TRUE == query.getPropertyValue("unwound");
    }
    
    /**
     * Collects candidates child by child. Pushed DMR detail filters contribute only aggregate-type
     * functions. An unwound query's selection contributes only data items projected by some result
     * definition of the enclosing query set. Every other child contributes all scalar types. The
     * candidates are then tested in DMR mode.
     */
    protected static boolean containsNotSupportedByOlapFunctionExcludePushedDetailFilters(V5Query query)
    {
    	ArrayList<IXQEQueryNode> scalarFunctions = new ArrayList<IXQEQueryNode>();
        
        boolean inUnwind = isUnwound(query);
        IXQEQueryNode[] children = query.getChildren();
        for (IXQEQueryNode child : children) {
            int[] types = scalarTypes;
            switch (child.getType()) {
            // This case has no break, so it falls through into default, and the filter is searched
            // with whichever type list was chosen.
            case V5NodeTypeEnum.DETAILFILTER:
                if (isPushedDetailFilterForDMR((V5DetailFilter)child, inUnwind)) {
                    // Process aggregates only.
                    types = aggrFuncTypes;
                }
            default:
                scalarFunctions.addAll(Arrays.asList(child.getDescendantsOfTypes(types, false)));
                break;
            case V5NodeTypeEnum.SELECTION:
                // Example: with two result definitions projecting A and B, only selection items
                // named A or B are searched; when nothing is projected, the selection contributes
                // no candidates.
                if (inUnwind) {
                    IXQEQueryNode querySet = query.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
                    IXQEQueryNode[] qrds = querySet.getChildrenOfType(V5NodeTypeEnum.QUERYRESULTDEFINITION);
                    HashSet<String> projectedNames = new HashSet<String>();
                    for (IXQEQueryNode qrd : qrds) {
                        projectedNames.addAll(getProjectedDataItemNames(qrd, query));
                    }
                    if (projectedNames.size() > 0) {
                        IXQEQueryNode[] dataItems = child.getChildrenOfType(V5NodeTypeEnum.DATAITEM);
                        for (IXQEQueryNode dataItem : dataItems) {
                            if (projectedNames.contains(((V5DataItem)dataItem).getNameProperty())) {
                                scalarFunctions.addAll(Arrays.asList(dataItem.getDescendantsOfTypes(types, false)));
                            }
                        }
                    }
                    break;
                }
                // A selection that is not unwound contributes every item.
                scalarFunctions.addAll(Arrays.asList(child.getDescendantsOfTypes(types, false)));
                break;
            }
        }
        return checkScalarFunctionsDMR(scalarFunctions.toArray(
                new IXQEQueryNode[scalarFunctions.size()]), null);
    }

    
    public static boolean isPushedDetailFilterForDMR(V5DetailFilter filter, boolean inUnwind) {
        // Master-detail filters and post-aggregation filters are never pushed down.
        Boolean masterDetail = (Boolean)filter.getPropertyValue("masterDetailDFilter");
        if (masterDetail != null && masterDetail) {
            return false;
        }
        
        // If filter is post aggregation then don't push it down in relational query
        boolean postAggregation = filter.getPostAutoAggregation();
        if(postAggregation){
        	return false;
        }
        
        // Otherwise the filter is pushed only when the query is unwound, every OLAP function in it
        // can become a relational expression, and it contains no aggregate.
        return inUnwind && DMRUtilities.allOLAPFunctionsCanBeConvertedToRelationalExpr(filter)
                && ( ! RQPUtilities.hasAggregateInExpression( filter ) );
    }

    /**
     * Searches every descendant of node for scalar candidates and tests them in relational mode;
     * returns true when one must be decomposed.
     */
    public static boolean containsNotSupportedByOlapFunction(IXQEQueryNode node)
    {
        IXQEQueryNode[] scalarFunctions = node.getDescendantsOfTypes(scalarTypes, false);
        return checkScalarFunctions(scalarFunctions, null);
    }
    
    /**
     * Returns true only in header/footer context, and only when node holds a divide or multiply
     * value expression; markDataModelSwitch then leaves that data item undecorated.
     */
    public static boolean isHeaderOrFooterCalculationToBePushedToRel( IXQEQueryNode node, boolean headerOrFooterContext )
    {
    	IXQEQueryNode[]  valueExpressions = node.getDescendantsOfType( V5ExpNodeTypeEnum.V5_EXP_VALUEEXP_EXP, false );
    	boolean bRet = false;
    	for( IXQEQueryNode valueExpression : valueExpressions )
    	{
    		V5ValueExpression valueExp = (V5ValueExpression)valueExpression;
    		int  subType = valueExp.getSubType();
    		if( subType == V5ValueExpression.SUBTYPE_DIVIDE ||  subType == V5ValueExpression.SUBTYPE_MULTIPLY )
    		{
    			bRet = true;
    			break;
    		}
    	}
    	return  bRet && headerOrFooterContext;
    }
    
    /**
     * Check the scalar functions for relational query decomposition.
     * @param scalarFunctions
     * @param whichOne
     * @return true if a scalar node is found for decomposition
     */
    public static boolean checkScalarFunctions(IXQEQueryNode[] scalarFunctions, IXQEQueryNode[] whichOne)
    {
        return checkScalarFunctionsOLAPOrDMR(scalarFunctions, whichOne, false);
    }
    
    /**
     * Check the scalar functions for data model relationalization.
     * @param scalarFunctions
     * @param whichOne
     * @return true if a scalar node is found for decomposition
     */
    public static boolean checkScalarFunctionsDMR(IXQEQueryNode[] scalarFunctions, IXQEQueryNode[] whichOne) {
        return checkScalarFunctionsOLAPOrDMR(scalarFunctions, whichOne, true);

    }

	/**
	 * Look for a scalar function that has to be decomposed: on relational query decomposition one without
	 * relational metadata objects, on data model relationalization one with DMR metadata objects.
	 * 
	 * @param scalarFunctions A set of scalar function nodes
	 * @param whichOne A set of nodes returned by reference
	 * @param bDMR true on data model relationalization, otherwise on relational query decomposition
	 * @return true if a scalar node is found for decomposition
	 */
    protected static boolean checkScalarFunctionsOLAPOrDMR(IXQEQueryNode[] scalarFunctions, IXQEQueryNode[] whichOne, boolean bDMR) {
        // Candidates are tested in order, stopping at the first that must be decomposed. Value
        // expressions, scalar functions and string functions trigger only for concatenation,
        // modulo, or a string function other than lower or upper. Special literals always trigger.
        // Any other candidate is judged by metadata alone. In relational mode a candidate is
        // skipped when it holds a query item with no hierarchy; in DMR mode it is skipped when it
        // holds no DMR metadata.
        boolean bRet = false;
        for (IXQEQueryNode scalarFunction : scalarFunctions) {
            switch (scalarFunction.getType()) {
            case V5ExpNodeTypeEnum.V5_EXP_VALUEEXP_EXP:
                V5ValueExpression exp = (V5ValueExpression)scalarFunction;
                int subType = exp.getSubType();
                // Example: in relational mode, a concatenation whose operands include a query item
                // with no hierarchy is skipped; the same concatenation over cube members only
                // would trigger.
                if( subType != V5ValueExpression.SUBTYPE_CONCATENATE ||
                		(!bDMR && containRelationalMetadataObjects(scalarFunction)) ||
                		(bDMR && ! containDMRMetadataObjects(scalarFunction)))
                    continue;
                break;
            case V5ExpNodeTypeEnum.V5_EXP_LITERAL_SPECIAL:
                break;
            case V5ExpNodeTypeEnum.V5_EXP_SCALAR_FCN:
                int scaFctType = ((V5ScalarFunction)scalarFunction).getSubType();
                if (scaFctType != V5ScalarFunction.SUBTYPE_MOD ||
                    (!bDMR && containRelationalMetadataObjects(scalarFunction)) ||
                    (bDMR && ! containDMRMetadataObjects(scalarFunction)))
                    continue;
                break;
            case V5ExpNodeTypeEnum.V5_EXP_STRING_FCN:
                int strFctType = ((V5StringFunction) scalarFunction).getSubType();
                if (strFctType == V5StringFunction.SUBTYPE_LOWER ||
                    strFctType == V5StringFunction.SUBTYPE_UPPER ||
                    (!bDMR && containRelationalMetadataObjects(scalarFunction)) ||
                    (bDMR && ! containDMRMetadataObjects(scalarFunction)))
                    continue;
                break;
            default:
                // Candidate types without a subtype rule, such as cast or coalesce, are judged
                // only by the metadata they contain.
                if ( (!bDMR && containRelationalMetadataObjects(scalarFunction)) ||
                     (bDMR && ! containDMRMetadataObjects(scalarFunction)))
                    continue;
                break;
            }
            //a scalar function which is not supported by OLAP found, check provided arguments
            if (whichOne != null)
                whichOne[0] = scalarFunction;
            bRet = true;
            break;
        }
        return bRet;
    }

    protected static boolean containRelationalMetadataObjects(IXQEQueryNode scalarFunction)
    {
        // True when any bound model identifier under the node resolves to a query item with no
        // hierarchy; a single such item is enough.
        IXQEQueryNode[] modelObjects = scalarFunction.getDescendantsOfType (V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER,false);
        for(IXQEQueryNode obj : modelObjects)
        {
        	IMetadata metaData = ((V5BoundModelIdentifier)obj).getMetadata ();
            if (metaData.getObjectType() == MetadataType.QUERY_ITEM &&
                ((IQueryItem)metaData).getHierarchy() == null)
            	return true;
        }
        return false;
    }
    
    public static boolean containDMRMetadataObjects(IXQEQueryNode node) {
        IXQEQueryNode[] identifiers = node.getChildrenOfCategory(V5NodeTypeEnum.V5_ABSTRACT_NODE);
        // With no abstract-node children the node is treated as a leaf. A simple node counts when
        // its metadata is DMR, or, when it has no metadata and is a data item reference, when the
        // referenced data item contains DMR metadata. Otherwise each abstract-node child is
        // searched recursively, and the first hit ends the search.
        if (identifiers.length == 0) {
            if (node instanceof V5SimpleNode) {
                final V5SimpleNode v5SimpleNodeChild = (V5SimpleNode)node;
                final IMetadata metadata = v5SimpleNodeChild.getMetadata();
                if (metadata == null) {
                    if (node instanceof V5BoundDataItemReference &&
                            containDMRMetadataObjects(((V5BoundDataItemReference)node).getRefDataItem()))
                    return true;
                } else {
                    if (metadata.isDMR())
                        return true;
                }
            }
        } else {
            for (IXQEQueryNode anIdentifier : identifiers) {
                if (containDMRMetadataObjects(anIdentifier)) {
                    return true;
                }
            }
        }
        return false;
    }
    

    boolean referencesNotSupportedByOlapDataItem(IXQEQueryNode node)
    {
        // True when the node uses a data item whose expression is not entirely a decoration or a
        // data item reference, through either a bound reference or a summary filter level scope;
        // such a filter cannot be left to OLAP.
        List<IXQEQueryNode> items = node.getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, false);
        for (IXQEQueryNode item : items)
        {
            V5BoundDataItemReference dataItemRef = (V5BoundDataItemReference)item;
            V5DataItem dataItem = dataItemRef.getRefDataItem();
            if (dataItem != null && !wholeExpressionMarkedAsOlap(dataItem))
                return true;
        }
        items = node.getDescendantsOfTypeOrdered(V5NodeTypeEnum.SUMMARYFILTERLEVEL, false);
        for (IXQEQueryNode item : items)
        {
            V5SummaryFilterLevel scope = (V5SummaryFilterLevel)item;
            String name = scope.getRefDataItem();
            // Scope names are resolved in the selection of the query that encloses the node.
            V5Query query = (V5Query)node.getAncestorOfType(V5NodeTypeEnum.QUERY);
            V5DataItem dataItem = query.getV5Selection().getDataItemByRefName(name);
            if (dataItem != null && !wholeExpressionMarkedAsOlap(dataItem))
                return true;
        }

        return false;
    }

    private boolean wholeExpressionMarkedAsOlap(IXQEQueryNode node)
    {
        // Descends through first children until a simple node is reached, then tests whether that
        // node is a decoration or a data item reference.
        while(!node.isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE))
            node = node.getChild(0);
        return node.getType() == LocalProcessingNodeTypeEnum.RELATIONAL_OLAP_DECORATION ||
               node.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE;
    }

    /**
     * Works only for a result definition. Data items it does not project are removed from the
     * selection, but references to them elsewhere in the query, outside the source, are first
     * replaced by expansion, so removal leaves no dangling reference.
     */
    protected void removeUnprojectedDataItems(IXQEQueryNode aNode, V5Query query, PlanningEnvironment environment)
    {
        if (aNode.getType() != V5NodeTypeEnum.QUERYRESULTDEFINITION)
            return;
        HashSet<String> projectedItemNames = getProjectedDataItemNames(aNode, query);
        V5Selection selection = query.getV5Selection();
        IXQEQueryNode[] items = selection.getChildrenOfType(V5NodeTypeEnum.DATAITEM);
        // if all data items in selection are used, there is nothign to remove
        if (items.length == projectedItemNames.size())
            return;
        
        ArrayList<IXQEQueryNode> itemToRemove = new ArrayList<IXQEQueryNode>();
        for (IXQEQueryNode item : items)
        {
            // Every non-query reference inside a removed item is expanded before the item serves
            // as an expansion target below.
            if (!projectedItemNames.contains(((V5DataItem)item).getNameProperty()))
            {
                itemToRemove.add(item);
                expandRefItems(item, environment, null);
            }
        }
        // after all non-projected data items are marked, references to them
        // in the rest of the query are expanded
        IXQEQueryNode[] children = query.getChildren();
        // The source is skipped, so only selection, filters and other parts of this query are
        // rewritten.
        for (IXQEQueryNode child : children)
            if (child.getType() != V5NodeTypeEnum.SOURCE)
                expandRefItems(child, environment, itemToRemove);

        // Removal comes last because expansion still needs the removed items to be reachable
        // through their references.
        for (IXQEQueryNode itemDel : itemToRemove)
            selection.detachChild(itemDel);
    }
    
    /**
     * Collects the names a result definition projects: data items named by data item references
     * and value sets, targets of sort items, and data items referenced in the query's summary
     * filters, which must survive even when they are not displayed.
     */
    public static HashSet<String> getProjectedDataItemNames(IXQEQueryNode aNode, V5Query query)
    {
        HashSet<String> projectedItemNames = new HashSet<String>();
        {    
            int[] types = {V5NodeTypeEnum.DATAITEMREF, V5NodeTypeEnum.VALUESET};
            IXQEQueryNode[] nodes = aNode.getDescendantsOfTypes(types, false);
            for (IXQEQueryNode node : nodes)
            {
                // Value sets without a data item yield null and are skipped.
                String name = SetV5DataItemIsProjected.getDataItemName(node);
                if (name != null)
                    projectedItemNames.add(name);
            }
            IXQEQueryNode[] sortNodes = aNode.getDescendantsOfType(V5NodeTypeEnum.SORTITEM, false);
            for (IXQEQueryNode sortNode : sortNodes)
            {
                String refName = ((V5SortItem)sortNode).getRefDataItem();
                if (refName != null)
                    projectedItemNames.add(refName);
            }
            //ordering doesn't matter
            IXQEQueryNode[] summaryFilters = query.getChildrenOfTypeOrdered(V5NodeTypeEnum.SUMMARYFILTER);
            for (IXQEQueryNode summaryFilter : summaryFilters)
            {
                // Summary filters add the names of every data item they reference, even when
                // nothing in the layout shows them.
                IXQEQueryNode[] dataItemRefs = summaryFilter.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, false);
                for (IXQEQueryNode dataItemRef : dataItemRefs)
                    projectedItemNames.add(((V5BoundDataItemReference)dataItemRef).getDataItemName());
            }
        }
        
        return projectedItemNames;
    }

    /**
     * Repeats expansion until no matching reference remains, because expanding one reference can
     * bring in nested references. With a checkList, only references to items in that list are
     * expanded.
     */
    protected void expandRefItems(IXQEQueryNode node, PlanningEnvironment environment, List<IXQEQueryNode> checkList)
    {
        ArrayList<IXQEQueryNode> refItems = getRefItems(node, checkList);
        while (!refItems.isEmpty()) {
            for (IXQEQueryNode refItem : refItems) {
                ExpandDataItemReferences.processNode(refItem, environment);
            }
            refItems = getRefItems(node, checkList);
        }
    }

    protected ArrayList<IXQEQueryNode> getRefItems(IXQEQueryNode node, List<IXQEQueryNode> checkList)
    {
        ArrayList<IXQEQueryNode> refItems = new ArrayList<IXQEQueryNode>();
        IXQEQueryNode[] refs = node.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, false);
        for (IXQEQueryNode ref : refs)
        {
            V5BoundDataItemReference refItem = (V5BoundDataItemReference)ref;
            // Query-reference items point into other queries and are never expanded; contains on
            // the list compares with equals.
            if ( !refItem.isQueryRefItem() && (checkList == null || checkList.contains(refItem.getRefDataItem())))
                refItems.add(ref);
        }
        return refItems;
    }

    private static boolean aggregationRequiresSummary(IXQEQueryNode node)
    {
        for (IXQEQueryNode aggrFunc : node.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN, false))
        {
            // Value summary functions outside any data item are ignored.
            V5DataItem dataItem = (V5DataItem)aggrFunc.getAncestorOfType(V5NodeTypeEnum.DATAITEM);
            if (dataItem != null)
            {
                String aggregate = dataItem.getAggregateProperty();
                // True when a value summary function sits in a data item whose aggregate is set to
                // anything other than calculated or automatic.
                if (aggregate != null && !aggregate.equals("calculated") && !aggregate.equals("automatic"))
                    return true;
            }
        }
        return false;
    }

    
    private static boolean headerFooterRequiresSummary(V5Query query, V5QueryResultDefinition qrd)
    {
        int[] types = {V5NodeTypeEnum.GROUPFOOTER, V5NodeTypeEnum.GROUPHEADER};
        IXQEQueryNode[] headerFooters = qrd.getDescendantsOfTypes(types, false);
        for (IXQEQueryNode headerFooter : headerFooters)
        {
            IXQEQueryNode[] dataItemRefs = headerFooter.getDescendantsOfType(V5NodeTypeEnum.DATAITEMREF, false);
            for (IXQEQueryNode dataItemRef : dataItemRefs)
            {
                // True when any header or footer references a data item whose aggregate is set to
                // anything other than calculated or automatic.
                V5DataItem dataItem = query.getV5Selection().getDataItemByRefName(((V5DataItemRef)dataItemRef).getDataItemRefProperty());
                String aggregate = dataItem.getAggregateProperty();
               if( aggregate != null && !aggregate.equals("calculated") && !aggregate.equals("automatic"))
                        return true;
            }
        }
        return false;
    }
}
