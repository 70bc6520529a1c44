/*
 * Rewrites a master-detail link so that the master and detail result sets can be produced by one
 * combined query instead of one detail run per master row. checkPassNodeCondition runs an ordered
 * chain of eligibility tests covering projection shape, cube identity, scalar functions, filters,
 * cascading links and governor or data-source settings. Each failing test appends a reason to the
 * message buffer. applyTransformation should run only after that check passes. It ensures the
 * master link item exists in the detail selection, builds a "Combined" QRD from the detail QRD
 * plus a copy of the master edge, marks every sibling link feeding the same detail QRD as
 * transformed, and wires up master-detail window nodes that record each other's ids.
 */
package com.norbevia.xqe.transformation.v5.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.v5.V5MasterDetailWindow;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.ast.v5.result.V5MasterDetailLink;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5BoundMemberUniqueName;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5BoundMultiPartIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.query.masterdetail.MasterDetailLink;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.decomposition.DecomposeScalarFunction;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.Governors;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered for planning pass 4 on MASTERDETAILLINK nodes. The instance methods always pass
 * relXtab as false, while the static entry points let a caller choose it.
 */
public class TransformMasterDetailQuery extends Transformation {

    /**
     * Property key used to rename both the combined QRD and the copied master edge.
     */
    private static final String NAME = "name";
    private static final String EDGE_NAME = "masterContext";
    /**
     * Marker appended by generateDataItemName; numbered renames are parsed back from the text that
     * follows it.
     */
    private static final String MD_LINK_DATAITEM_SUFFIX = "_MDLINKDataItem";
    /**
     * Set to true on each link whose detail QRD has been combined; checkPassNodeCondition reads
     * the same key and rejects any node that already holds a value.
     */
    public static final String PROP_BOOLEAN_MD_QUERY_TRANSFORMED = "mdQueryTransformed";
    /**
     * Appended to the detail QRD name, so a detail QRD named "list1" yields a combined QRD named
     * "list1Combined".
     */
    private static final String COMBINED = "Combined";

    public TransformMasterDetailQuery() {
        mName = "Transform master-detail query to be executed all at once.";

        mPassNumbers = new int[] { 4 };

        mTypes = new int[] { V5NodeTypeEnum.MASTERDETAILLINK };
    }

    @Override
    public final void apply (IXQEQueryNode node, PlanningEnvironment environment) {
         // Runs the shared static routine in non-relational-crosstab mode.
         applyTransformation(node, environment, false);
    }

    /**
     * Expects node to be a V5MasterDetailLink inside a QUERYSET whose parent is a QRD, and
     * checkPassNodeCondition to have accepted it. The QRD holding the link is treated as the
     * master QRD when window nodes are attached.
     */
    public static void applyTransformation(IXQEQueryNode node, PlanningEnvironment environment, boolean relXtab){
        XQENodeFactory nodeFactory = environment.getNodeFactory();

        // The provider link supplies every query, QRD and data item name used below.
        MasterDetailLink link = ((V5MasterDetailLink)node).getMDProviderLink();

        V5QuerySet querySet = (V5QuerySet) node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        V5Query masterQuery = querySet.getV5Query(link.getMasterQueryName());
        V5Selection masterSelection = masterQuery.getV5Selection();
        V5Query detailQuery = querySet.getV5Query(link.getDetailQueryName());
        V5QueryResultDefinition detailQrd = querySet.getQRD(link.getDetailQrdName());

        String masterRefDataItem = link.getMasterRefDataItem();
        V5QueryResultDefinition masterQrd = querySet.getQRD(link.getMasterQrdName());
        V5DataItem linkItem = masterSelection.getDataItemByRefName(masterRefDataItem);

        // Stays null unless the copied link item had to be renamed; createCombinedQRD rewrites
        // edge references only when it is non-null.
        String newlinkItemName = null;
        //If the link data item is not in the detail selection then
        //we need to add it to the selection.
        if (!findDataItemInQuery(detailQuery, linkItem)){
            // A deep copy is added so that the master selection keeps its own node untouched.
            V5DataItem v5DataItemCopy = (V5DataItem)nodeFactory.deepCopyNode(linkItem);
            IXQEQueryNode[] nodes = detailQuery.getChildrenOfType(V5NodeTypeEnum.SELECTION);
            // The copy is appended to nodes[0], so exactly one selection is required.
            if (nodes.length != 1) {
                detailQuery.throwInternalError("V5Query does not have exactly 1 selection");
            }
            //If there is an item with the same name in the detail selection
            //then we give the copy a different name to avoid a conflict
            if(dataItemNameConflict(detailQuery, linkItem.getNameProperty())){
                // Names advance until free: "Year" becomes "Year_MDLINKDataItem", then
                // "Year_MDLINKDataItem_0", then "Year_MDLINKDataItem_1".
                newlinkItemName = generateDataItemName(linkItem.getNameProperty());
                while(dataItemNameConflict(detailQuery, newlinkItemName)){
                    newlinkItemName = generateDataItemName(newlinkItemName);
                }
                v5DataItemCopy.setNameProperty(newlinkItemName);
            }
            nodes[0].addChild(v5DataItemCopy);
        }
        // This is the QRD that owns the link node, which is the same QRD getMDLinksForDetailQRD
        // scans for links as the master QRD.
        V5QueryResultDefinition qrd = (V5QueryResultDefinition)node.getParent();
        // The combined QRD must exist before the window nodes, because its window is attached to
        // it.
        V5QueryResultDefinition combinedQrd = createCombinedQRD(detailQrd, nodeFactory, masterQrd, masterRefDataItem, newlinkItemName);

        List<String> parameterNames = new ArrayList<String>();

        // Every link under this QRD that targets the same detail QRD is marked transformed, so the
        // pass will not combine that detail QRD again. Link names are collected once each, in
        // child order, for the window nodes.
        for (IXQEQueryNode siblingNode : node.getParent().getChildrenOfType(V5NodeTypeEnum.MASTERDETAILLINK)) {
            MasterDetailLink siblingLink = ((V5MasterDetailLink)siblingNode).getMDProviderLink();
            if (!siblingLink.getDetailQrdName().equals(link.getDetailQrdName())) {
                continue;
            }

            siblingNode.setPropertyValue(PROP_BOOLEAN_MD_QUERY_TRANSFORMED, true);
            if (!parameterNames.contains(siblingLink.getName())) {
                parameterNames.add(siblingLink.getName());
            }
        }

        addMasterDetailWindowNodes(environment, parameterNames, qrd, detailQrd, combinedQrd, relXtab);

    }

    /**
     * Handles three cases: a name without the marker gets the marker appended; a name ending in
     * the marker gets "_0"; any other name has the number after its last underscore incremented,
     * for example "X_MDLINKDataItem_4" becomes "X_MDLINKDataItem_5".
     */
    private static String generateDataItemName(String nameProperty) {

        if (nameProperty.contains(MD_LINK_DATAITEM_SUFFIX)) {
            if (nameProperty.endsWith(MD_LINK_DATAITEM_SUFFIX)) {
                return  nameProperty + "_0";
            } else {
                // Assumes the text after the last underscore is numeric, as the earlier steps
                // produce; non-numeric text makes Integer.parseInt throw NumberFormatException.
                int index = nameProperty.lastIndexOf('_');
                int currentNumber = Integer.parseInt(nameProperty.substring(index + 1));
                currentNumber++;
                nameProperty = nameProperty.substring(0, index);
                return nameProperty + '_' + currentNumber;
            }
        } else {
            return nameProperty + MD_LINK_DATAITEM_SUFFIX;
        }

    }

    /**
     * A conflict is any data item in the detail selection whose ref name equals the candidate,
     * whatever its expression.
     */
    private static boolean dataItemNameConflict(V5Query detailQuery,
            String dataItemName) {
        V5Selection detailSelection = detailQuery.getV5Selection();
        V5DataItem dItem = detailSelection.getDataItemByRefName(dataItemName);
        // If there is an item with the same name then return true
        return dItem != null ;
    }

    @Override
    public boolean passesNodeCondition (IXQEQueryNode node, PlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();
        StringBuilder msg = new StringBuilder();

        boolean status = checkPassNodeCondition(node, environment, msg, false);
        traceNodeCondition(status, msg.toString(), trace);
        return status;
    }

    /**
     * Tests run in a fixed order and the first failure appends its reason to msg and returns
     * false. The null checks on link and querySet must stay ahead of every later use of them. When
     * all tests pass, a success message is appended instead.
     */
    public static boolean checkPassNodeCondition(IXQEQueryNode node, PlanningEnvironment environment, StringBuilder msg, boolean relXtab){
        boolean status = true;
        // Any stored value blocks the transformation, not only true, because the test is for null.
        status = node.getBooleanPropertyValue("mdQueryTransformed") == null;
        if (!status){
            msg.append("The master-detail query already been transformed.");
            return status;
        }

        MasterDetailLink link = ((V5MasterDetailLink)node).getMDProviderLink();
        if (link == null) {
            node.throwInternalError("The link item should have been created by ProcessMasterDetailLinks");
        }
        V5QuerySet querySet = (V5QuerySet) node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        if (querySet == null) {
            node.throwInternalError("The master detail link should be in a querySet");
        }

        // Parameter links are excluded here, so the later code always has a detail ref data item
        // available.
        status = !link.isParameterLink();
        if (!status){
            msg.append("Cannot optimize parameter links yet");
            return status;
        }

        V5Query masterQuery = querySet.getV5Query(link.getMasterQueryName());
        V5Query detailQuery = querySet.getV5Query(link.getDetailQueryName());
        V5QueryResultDefinition masterQrd = querySet.getQRD(link.getMasterQrdName());

        // A valid multi-section crosstab is exempt from the rule that the master QRD may project
        // only the link item; every other layout must satisfy that rule.
        status = isValidMultiSectionCrosstab(link, masterQrd, masterQuery, environment);

        if (!status) {
            status = isMasterQRDOnlyProjectsLinkItem(masterQrd, link.getMasterRefDataItem());

            if (!status) {
                msg.append("The master query doesn't project only the link item, ");
                return status;
            }

        }

        // Applies in both branches above: no group body on the master edge may reference more than
        // one data item.
        status= isMasterQRDProjectsSingleItemUnderGB(masterQrd);
        if (!status){
            msg.append("This query can not be optimized, it projects more than 1 item in the group body");
            return status;
        }

        // Cube identity, relational (DMR) and scalar-function checks apply only outside
        // relational-crosstab mode.
        if (!relXtab) {
            status = areLinkItemsOnSameCube(link, querySet);
            if (!status) {
                msg.append("The master and detail queries are not on the same OLAP datasource.");
                return status;
            }

            status = !isDMRReportWithSeparateQueries(link, querySet);
            if (!status) {
                msg.append("The optimization cannot be applied on DMR models yet when the detail query does not project the link item.");
                return status;
            }

            status = !DecomposeScalarFunction.containsNotSupportedByOlapFunction(masterQuery);
            if (!status){
                msg.append("The optimization cannot be applied, master query has scalar function.");
                return status;
            }
            status = !DecomposeScalarFunction.containsNotSupportedByOlapFunction(detailQuery);
            if (!status){
                msg.append("The optimization cannot be applied, detail query has scalar function.");
                return status;
            }
        }

        // When the master query is the same as the detail query
        // 1) there can't be a scopeless summary filter
        if (masterQuery.isSingleQueryMasterDetail()){
            status = !doesQueryContainScopelessSummaryFilter(masterQuery);
            if (!status){
                msg.append("A single query is used for the maaster and the detail and it contains a scopeless summary filter.");
                return status;
            }
        }

        // A missing detail QRD means the link is being planned from the detail side, so there is
        // nothing to combine.
        V5QueryResultDefinition detailQrd = querySet.getQRD(link.getDetailQrdName());
        status = detailQrd != null;
        if (!status){
            msg.append("Planning a detail query. No optimization is required.");
            return status;
        }
        // The detail query must be transformable into a crosstab.
        status = canDetailBecomeCrosstab(detailQrd);
        if (!status){
            msg.append("The detail query cannot be transformed into a crosstab.");
            return status;
        }

        if (!masterQuery.isSingleQueryMasterDetail()){
            // 2) with separate queries the master query cannot have detail filters or slicers
            int[] types = { V5NodeTypeEnum.DETAILFILTER, V5NodeTypeEnum.SLICERMEMBERSET };
            // Only direct children of the master query are examined for detail filters and slicer
            // member sets.
            IXQEQueryNode[] filters = masterQuery.getChildrenOfTypes(types);
            status = filters.length == 0;
            if (!status){
                msg.append("master-detail query optimization not supported: " +
                        "The master and detail QRDs have separate queries and the " +
                        "master query has detail filters or slicers.");
                return status;
            }
        }
        // 3) We must not re-transform if the master side of the current
        //    link is the same as the master side of the parent link.
        MasterDetailLink parentLink = link.getParentMDLink();
        String masterRef = link.getMasterRefDataItem();
        if (parentLink != null){
            String masterLinkInParentLink = parentLink.getMasterRefDataItem();
            // Both the master ref item and the original master query name must match the parent
            // link for the link to count as already optimized.
            if (masterRef.equals(masterLinkInParentLink) && link.getMasterQueryNameOrig().equals(parentLink.getMasterQueryNameOrig())) {
                msg.append("Can't handle cascading m-d optimization for master already optimized case.");
                return false;
            }
        }

        // additional rule to determine if optimization is enabled and in what mode
        status = doMDTransformation(link, querySet, environment, relXtab);
        if (!status){
            msg.append("master-detail query optimization not enabled.");
            return status;
        }

        msg.append("The master-detail optimization will be applied.");
        return status;
    }


    /**
     * Requires a single query serving both master and detail, and sibling links whose detail ref
     * items resolve to distinct hierarchies. The master QRD must project exactly those items in
     * link order. For example, links on Year then Product pass with a projection of [Year,
     * Product] but fail with [Product, Year].
     */
    private static boolean isValidMultiSectionCrosstab(MasterDetailLink link, V5QueryResultDefinition masterQrd, V5Query query, PlanningEnvironment environment) {

        if (!query.isSingleQueryMasterDetail()) {
            return false;
        }

        List<String> parameterNames = new ArrayList<String>();

        // Fills parameterNames as a side output so that the number of distinct link names is
        // known.
        List<MasterDetailLink> siblingLinks =  getMDLinksForDetailQRD(masterQrd, link.getDetailQrdName(), parameterNames);

        // One distinct link name is an ordinary single link, not a multi-section case.
        if (parameterNames.size() == 1) {
            return false;
        }

        List<IHierarchy> hierarchies = new ArrayList<IHierarchy>();

        for (MasterDetailLink siblingLink : siblingLinks) {

            // Hierarchies are looked up in the master query, which here is also the detail query.
            IHierarchy hierarchy = getHierForDataItem(query, siblingLink.getDetailRefDataItem(), environment);
            if (hierarchy == null) {
                return false;
            }
            // Two links on the same hierarchy would make the sections ambiguous.
            if (hierarchies.contains(hierarchy)) {
                return false;
            }
            hierarchies.add(hierarchy);
        }

        // The master QRD must project the link items in the same order as the links.
        List<String> projection = dataItemsProjectedByMasterQRD(masterQrd);

        if (projection.size() != siblingLinks.size()) {
            return false;
        }

        int index = 0;
        for (MasterDetailLink siblingLink : siblingLinks) {
            if (!siblingLink.getDetailRefDataItem().equals(projection.get(index))) {
                return false;
            }
            index++;
        }

        return true;

    }

    /**
     * Returns links in master QRD child order, keeping only the first link for each name.
     * parameterNames is appended to, and any name already in it is skipped.
     */
    private static List<MasterDetailLink> getMDLinksForDetailQRD(V5QueryResultDefinition masterQrd, String detailQRDName, List<String> parameterNames) {
        List<MasterDetailLink> siblingLinks = new ArrayList<MasterDetailLink>();

        for (IXQEQueryNode masterDetailLink : masterQrd.getChildrenOfType(V5NodeTypeEnum.MASTERDETAILLINK)) {
            MasterDetailLink siblingLink = ((V5MasterDetailLink)masterDetailLink).getMDProviderLink();
            if (siblingLink.getDetailQrdName().equals(detailQRDName) && !parameterNames.contains(siblingLink.getName())) {
                siblingLinks.add(siblingLink);
                parameterNames.add(siblingLink.getName());
            }
        }
        return siblingLinks;
    }

    // True if the master QRD projects exactly one item and that item is the link item.
    private static boolean isMasterQRDOnlyProjectsLinkItem(V5QueryResultDefinition masterQrd, String masterRefDataItem){

        // Value sets without refDataItem do not contribute to the projection, so they do not count
        // toward the single item.
        List<String> projection = dataItemsProjectedByMasterQRD(masterQrd);

        if (projection.size() != 1){
            return false;
        }

        if (projection.get(0).equals(masterRefDataItem)){
            return true;
        }

        return false;
    }

    /**
     * Walks value sets and data item refs in their ordered position. A value set contributes its
     * refDataItem when one is set; a data item ref contributes its referenced name. Names are not
     * deduplicated, so an item referenced twice appears twice.
     */
    private static List<String > dataItemsProjectedByMasterQRD(V5QueryResultDefinition masterQrd) {
        List<String> projectedItemNames = new ArrayList<String>();

        int[] types = new int[] { V5NodeTypeEnum.VALUESET,
                                  V5NodeTypeEnum.DATAITEMREF
                                };
        List<IXQEQueryNode> valueSetsAndRefDataItems =  masterQrd.getDescendantsOfTypesOrdered(types, false);

        for (IXQEQueryNode proj : valueSetsAndRefDataItems) {

            if (proj.getType() == V5NodeTypeEnum.VALUESET) {
                V5ValueSet vs = (V5ValueSet)proj;

                String refDataItem = vs.getRefDataItemProperty();

                if (refDataItem != null ) {
                    projectedItemNames.add(refDataItem);
                }
                continue;
            }

            if (proj.getType() == V5NodeTypeEnum.DATAITEMREF) {
                projectedItemNames.add(((V5DataItemRef)proj).getDataItemRefProperty());
            }
        }

        return projectedItemNames;

    }

    /**
     * Returns true at the first direct SUMMARYFILTER child that has no SUMMARYFILTERLEVEL child,
     * meaning a filter with no scope levels.
     */
    public static boolean doesQueryContainScopelessSummaryFilter(
            V5Query masterQuery) {

        boolean status;
        IXQEQueryNode[] filters = masterQuery.getChildrenOfType(V5NodeTypeEnum.SUMMARYFILTER);
        for (IXQEQueryNode filter : filters){
            status = filter.getNumberChildrenOfType(V5NodeTypeEnum.SUMMARYFILTERLEVEL) == 0;
            if (status){
                return true;
            }
        }
        return false;
    }

    /**
     * Compares the cube behind the master link item with the cube behind the detail side. For
     * parameter links, detailRefDataItem stays null, so the whole detail query is scanned instead.
     * A missing cube on either side gives false.
     */
    private static boolean areLinkItemsOnSameCube(MasterDetailLink link, V5QuerySet querySet){
        ICube masterCube = getCubeForDataItem(querySet.getV5Query(link.getMasterQueryName()),
                                              link.getMasterRefDataItem());
        if (masterCube == null) {
            return false;
        }

        ICube detailCube = null;
        String detailRefDataItem = null;

        if (!link.isParameterLink()){
            detailRefDataItem = link.getDetailRefDataItem();
        }
        V5Query detailQuery = querySet.getV5Query(link.getDetailQueryName());
        // Falls back to the detail query's original name when no query exists under its current
        // name.
        if (detailQuery == null){
            detailQuery = querySet.getV5Query(link.getDetailQueryNameOrig());
        }

        detailCube = getCubeForDataItem(detailQuery, detailRefDataItem);
        if (detailCube == null) {
            return false;
        }

        boolean status = detailCube.equals(masterCube);
        return status;
    }

    /**
     * True only when the master cube's model data source is relational and the detail query lacks
     * a same-named item with the same expression. A missing cube or a non-relational source gives
     * false.
     */
    private static boolean isDMRReportWithSeparateQueries (MasterDetailLink link, V5QuerySet querySet){
        ICube masterCube = getCubeForDataItem(querySet.getV5Query(link.getMasterQueryName()),
                                              link.getMasterRefDataItem());
        if (masterCube == null) {
            return false;
        }

        if (masterCube.getModelDataSource().isRelational()){
            V5Query masterQuery = querySet.getV5Query(link.getMasterQueryName());
            V5Selection masterSelection = masterQuery.getV5Selection();
            V5Query detailQuery = querySet.getV5Query(link.getDetailQueryName());
            String masterRefDataItem = link.getMasterRefDataItem();
            V5DataItem linkItem = masterSelection.getDataItemByRefName(masterRefDataItem);

            return !findDataItemInQuery(detailQuery, linkItem);
        }
        return false;
    }

    /**
     * Scans bound multipart identifiers within the named item, or within the whole query when
     * refDataItem is null. The cube comes from the first identifier that projects at least one
     * hierarchy, reached through that hierarchy's dimension. An unknown item name gives null.
     */
    private static ICube getCubeForDataItem(V5Query query, String refDataItem) {

        List<IXQEQueryNode> boundItems;
        if (refDataItem != null) {
            V5Selection selection = query.getV5Selection();
            V5DataItem linkItem = selection.getDataItemByRefName(refDataItem);
            if (linkItem == null) {
                return null;
            }
            boundItems = linkItem.getDescendantsOfCategory(V5ExpNodeTypeEnum.V5_EXP_BOUND_MULTIPART_IDENTIFIER, false);
        }
        else {
            boundItems = query.getDescendantsOfCategory(V5ExpNodeTypeEnum.V5_EXP_BOUND_MULTIPART_IDENTIFIER, false);
        }

        ICube cube = null;
        for (IXQEQueryNode boundItem : boundItems) {
            //All the bound items would be of BoundMultiPartIdentifier
            V5BoundMultiPartIdentifier item = (V5BoundMultiPartIdentifier)boundItem;
            MDXHierInfo hierInfo = item.getHierarchyInfo();
            //The cube of the first projected hierarchy is used
            if (hierInfo != null && hierInfo.getNumProjectedHierarchies() >= 1){
                cube = hierInfo.getProjectedHierarchy(0).getDimension().getCube();
                break;
            }
        }

        return cube;
    }

    /**
     * Looks at bound model identifiers and member unique names. Unlike getCubeForDataItem, it
     * accepts only hierarchy info that projects exactly one hierarchy, so identifiers spanning two
     * or more hierarchies are skipped. The result is null when nothing qualifies.
     */
    private static IHierarchy getHierForDataItem(V5Query query, String refDataItem, PlanningEnvironment environment) {

        int[] types = new int[]{ V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER,
                                 V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME };
        IXQEQueryNode[] boundItems;
        if (refDataItem != null) {
            V5Selection selection = query.getV5Selection();
            V5DataItem linkItem = selection.getDataItemByRefName(refDataItem);
            if (linkItem == null) {
                // The item may be in a parameter
                linkItem = selection.getDataItemByRefNameFromV5Parameter(refDataItem);
            }
            if (linkItem == null) {
                return null;
            }
            boundItems = linkItem.getDescendantsOfTypes(types, false);
        }
        else {
            boundItems = query.getDescendantsOfTypes(types, false);
        }

        IHierarchy hierarchy = null;
        for (IXQEQueryNode boundItem : boundItems) {
            //All the bound items would be of BoundModelIdentifier or BoundMemberUniqueName
            MDXHierInfo hierInfo = null;
            switch (boundItem.getType()) {
                case V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER:
                    V5BoundModelIdentifier itemModel = (V5BoundModelIdentifier)boundItem;
                    hierInfo = itemModel.getHierarchyInfo();
                    break;
                case V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME:
                    V5BoundMemberUniqueName itemMUN = (V5BoundMemberUniqueName)boundItem;
                    hierInfo = itemMUN.getHierarchyInfo();
                    break;
                default:
                    break;
            }

            if (hierInfo != null && hierInfo.getNumProjectedHierarchies() == 1){
                hierarchy = hierInfo.getProjectedHierarchy(0);
                break;
            }
        }

        return hierarchy;
    }

    // The detail QRD can become a crosstab if it has none of the excluded node types
    // and every value set has its refDataItem set.
    public static boolean canDetailBecomeCrosstab(V5QueryResultDefinition detailQrd){

        boolean status = true;
        int[] types = new int[] { V5NodeTypeEnum.GROUPBODY, V5NodeTypeEnum.GROUPFOOTER,
                                  V5NodeTypeEnum.GROUPHEADER };
        status = detailQrd.getDescendantsOfTypes(types, false).length == 0;

        if (!status){
            return status;
        }
            // Check that every value set has refDataItem explicitly set.
            List<IXQEQueryNode> descValueSets = detailQrd.getDescendantsOfTypeOrdered(V5NodeTypeEnum.VALUESET, false);

            // Each value set must carry refDataItem, because a group body is not allowed to supply
            // the item instead.
            List<V5ValueSet> valueSets = CollectionCast.downcast(descValueSets, IXQEQueryNode.class, V5ValueSet.class);
            for (V5ValueSet valueSet : valueSets){
                status = valueSet.getRefDataItemProperty() != null;
                if (!status){
                    return status;
                }
            }

        return status;
    }

    /**
     * Attaches a window node to the master QRD (skipped in relXtab mode), to the detail QRD and to
     * the combined QRD. Ids are assigned only after the nodes are created, because each id comes
     * from getId. Every window then records the detail, master and combined ids, so the windows
     * can find one another.
     */
    private static void addMasterDetailWindowNodes(PlanningEnvironment environment, List<String> parameterNames, V5QueryResultDefinition masterQrd, V5QueryResultDefinition detailQrd, V5QueryResultDefinition combinedQrd, boolean relXtab) {
        V5MasterDetailWindow mdwMaster = null;
        // Remains -1 in relXtab mode, so the detail and combined windows record -1 as the master
        // id.
        int masterId = -1;
        if (!relXtab) {
            mdwMaster = (V5MasterDetailWindow) environment.getNodeFactory().createNode(LocalProcessingNodeTypeEnum.V5_MASTERDETAIL_WINDOW);
            masterQrd.addChild(mdwMaster);
            masterId = mdwMaster.getId();
        }

        V5MasterDetailWindow mdwDetail = (V5MasterDetailWindow) environment.getNodeFactory().createNode(LocalProcessingNodeTypeEnum.V5_MASTERDETAIL_WINDOW);
        // The detail and combined windows both receive the same parameterNames list object.
        mdwDetail.setMasterDetailParameterName(parameterNames);
        detailQrd.addChild(mdwDetail);

        V5MasterDetailWindow mdwCombined = (V5MasterDetailWindow) environment.getNodeFactory().createNode(LocalProcessingNodeTypeEnum.V5_MASTERDETAIL_WINDOW);
        combinedQrd.addChild(mdwCombined);
        mdwCombined.setMasterDetailParameterName(parameterNames);
        //Set the V5MasterDetailWindow IDs in each of those detailWindows.
        mdwDetail.setMasterDetailWindowNodeIDDetail(mdwDetail.getId());
        mdwDetail.setMasterDetailWindowNodeIDMaster(masterId);
        mdwDetail.setMasterDetailWindowNodeIDCombined(mdwCombined.getId());

        if (!relXtab) {
            mdwMaster.setMasterDetailWindowNodeIDDetail(mdwDetail.getId());
            mdwMaster.setMasterDetailWindowNodeIDMaster(masterId);
            mdwMaster.setMasterDetailWindowNodeIDCombined(mdwCombined.getId());
        }

        mdwCombined.setMasterDetailWindowNodeIDDetail(mdwDetail.getId());
        mdwCombined.setMasterDetailWindowNodeIDMaster(masterId);
        mdwCombined.setMasterDetailWindowNodeIDCombined(mdwCombined.getId());
    }
    /**
     * Matches by the given item's name and then by expression equivalence. A same-named item with
     * a different expression returns false, which in applyTransformation leads to a renamed copy.
     */
    public static boolean findDataItemInQuery(V5Query detailQuery,
			V5DataItem dataItem) {
		boolean dataItemInDetailQuery=false;
		V5Selection detailSelection = detailQuery.getV5Selection();
        V5DataItem dItem = detailSelection.getDataItemByRefName(dataItem.getNameProperty());
        if( dItem != null && dItem.isSameExpression(dataItem, false)){
        	dataItemInDetailQuery=true;
        }
		return dataItemInDetailQuery;
	}

    /**
     * Deep-copies the detail QRD and names the copy with the Combined suffix. A copy of the master
     * QRD's first edge is added as the "masterContext" edge. References to a renamed link item are
     * retargeted, and group structure on that edge is reduced to value sets. The new QRD is added
     * next to the detail QRD under the same parent.
     */
    public static V5QueryResultDefinition createCombinedQRD(V5QueryResultDefinition detailQrd, XQENodeFactory nodeFactory, V5QueryResultDefinition masterQrd, String originalDataItemName, String newDataItemName) {

        V5QueryResultDefinition newQrd = (V5QueryResultDefinition)nodeFactory.deepCopyNode(detailQrd);

        //Set the name of the new qrd
        newQrd.setPropertyValue(NAME, detailQrd.getName() + COMBINED);

        // Only the first edge of the master QRD is used, and at least one edge must exist.
        V5Edge masterEdge = (V5Edge)masterQrd.getChildrenOfType(V5NodeTypeEnum.EDGE)[0];
        V5Edge v5Edge = (V5Edge)nodeFactory.deepCopyNode(masterEdge);

        //Change the refDataItem to the new dataItem name in DataItemRef and in ValueSet under edge.
        if(newDataItemName != null){
            // Replaces originalDataItemName with newDataItemName in data item refs and value sets,
            // so that the edge points at the copy added to the detail selection.
            IXQEQueryNode[] refs =  v5Edge.getDescendantsOfType(V5NodeTypeEnum.DATAITEMREF, false);
            for(IXQEQueryNode ref : refs){
                //Change the refDataItem to newly created dataItem name.
                if(((V5DataItemRef)ref).getDataItemRefProperty().equals(originalDataItemName)){
                    ref.setPropertyValue("refDataItem", newDataItemName);
                }
            }
            IXQEQueryNode[] valueSets =  v5Edge.getDescendantsOfType(V5NodeTypeEnum.VALUESET, false);
            for(IXQEQueryNode ref : valueSets){
                //Change the refDataItem to newly created dataItem name.
                if(((V5ValueSet)ref).getRefDataItemProperty() != null && ((V5ValueSet)ref).getRefDataItemProperty().equals(originalDataItemName)){
                    ((V5ValueSet)ref).setRefDataItemProperty(newDataItemName);
                }
            }
        }

        //The copied master edge is named as the master context edge
        v5Edge.setPropertyValue(NAME, EDGE_NAME);

        IXQEQueryNode[] edges = detailQrd.getChildrenOfTypeOrdered(V5NodeTypeEnum.EDGE);
        // The new edge gets an id one past the last ordered detail edge; for example, detail edges
        // with ids 0 and 1 give the master-context edge id 2.
        int edgeId = ((V5Edge)edges[edges.length -1]).getEdgeID();
        v5Edge.setEdgeID(edgeId + 1);

        newQrd.addChild(v5Edge);
        //Move a single detailing refDataItem onto its value set.
        int[] types = new int[] { V5NodeTypeEnum.GROUPBODY };
        // A group body with exactly one data item ref has that name moved onto its enclosing value
        // set and is then removed. Any other group body causes its grandparent node to be removed
        // instead.
        for(IXQEQueryNode node : v5Edge.getDescendantsOfTypes(types, false)) {
            IXQEQueryNode[] dataItemRefs = node.getDescendantsOfType(V5NodeTypeEnum.DATAITEMREF, false);
            if(dataItemRefs.length == 1) {
                String dataItemRefProperty = ((V5DataItemRef)dataItemRefs[0]).getDataItemRefProperty();
                V5ValueSet vs = (V5ValueSet)node.getAncestorOfType(V5NodeTypeEnum.VALUESET);
                vs.setRefDataItemProperty(dataItemRefProperty);
                node.detach();
            } else {
                // Otherwise the grandparent is detached.
                node.getParent().getParent().detach();
            }
        }

        // Group headers and footers are removed after the group-body pass, leaving only value sets
        // on the copied edge.
        int[] detachTypes = new int[] { V5NodeTypeEnum.GROUPHEADER, V5NodeTypeEnum.GROUPFOOTER };
        for(IXQEQueryNode node : v5Edge.getDescendantsOfTypes(detachTypes, false)) {
            node.detach();
        }
        detailQrd.getParent().addChild(newQrd);
        return newQrd;
    }

    /**
     * Governors are read from the master QRD first and then from the master query. The setting
     * ALWAYS returns true and NEVER returns false. Otherwise, relXtab mode requires ALLROWS
     * execution optimization, and the other mode defers to the master data source's capabilities.
     */
    private static boolean doMDTransformation(MasterDetailLink link, V5QuerySet querySet, PlanningEnvironment environment, boolean relXtab) {
        V5Query masterQuery = querySet.getV5Query(link.getMasterQueryName());
        V5QueryResultDefinition masterQrd = querySet.getQRD(link.getMasterQrdName());
        Governors governors = null;

        //First check the query result governor
        Object govProperty = masterQrd.getPropertyValue("governors");
        if (govProperty != null) {
            governors = (Governors)govProperty;
        } else {
            // Then check query governor
            governors = (Governors) masterQuery.getPropertyValue("governors");
        }

        // The governor calls below need a non-null governors object.
        if (governors == null) {
            //SHOULD NOT GET HERE!
            masterQrd.throwInternalError("Could not find query governor");
        }

        if(governors.getOptimizeMasterDetailForAllRows() == Governors.OptimizeMasterDetailForAllRows.ALWAYS) {
                //Apply the optimization irrespective of allRows
                return true;
        }

        if(governors.getOptimizeMasterDetailForAllRows() == Governors.OptimizeMasterDetailForAllRows.NEVER) {
            return false;
        }

        Governors.ExecutionOptimization optimization = governors.getExecutionOptimization();
        if (relXtab) {
            return optimization.equals(Governors.ExecutionOptimization.ALLROWS);
        }

        ICube masterCube = getCubeForDataItem(masterQuery,
                                              link.getMasterRefDataItem());
        if (masterCube == null) {
            return false;
        }
        IModelDataSource modelDS = masterCube.getModelDataSource();
        // Obtains the execution-side data source for the master cube's model so that its
        // capabilities can be queried.
        IDataSource dataSource = environment.getExecutionEnvironment().getOrAddDataSource(modelDS);
        IDataSourceCapabilities capabilities = dataSource.getCapabilities();

        // "v5.master-detail.transform" enables the rewrite only under ALLROWS, whereas
        // "v5.master-detail.transform.allRowsOrNot" enables it in any mode.
        if (capabilities.isSupported("v5.master-detail.transform")
            && optimization.equals(Governors.ExecutionOptimization.ALLROWS)) {
            return true;
        }

        if (capabilities.isSupported("v5.master-detail.transform.allRowsOrNot")) {
            return true;
        }
        return false;
    }

    /**
     * Inspects only the master QRD's first edge. Any group body there with more than one data item
     * ref anywhere below it fails the test, and an edge with no group bodies passes.
     */
    public static boolean isMasterQRDProjectsSingleItemUnderGB(V5QueryResultDefinition masterQrd){
        V5Edge masterEdge = (V5Edge)masterQrd.getChildrenOfType(V5NodeTypeEnum.EDGE)[0];
        for(IXQEQueryNode node : masterEdge.getDescendantsOfType(V5NodeTypeEnum.GROUPBODY, false)) {
            IXQEQueryNode[] dataItemRefs = node.getDescendantsOfType(V5NodeTypeEnum.DATAITEMREF, false);
            if (dataItemRefs.length >1){
                return false;
            }
        }
        return true;
    }

    /**
     * The named link item must exist and be projected. Selection children are then counted for
     * projection, stopping at two. The result is true only when the link item is the single
     * projected item; for example, projected items [Year, Revenue] give false.
     */
    public static boolean isMasterQueryOnlyProjectsLinkItem(V5Query masterQuery, String linkItemName){
        boolean status;
        int numProjectedItem = 0;
        V5Selection masterSelection = masterQuery.getV5Selection();
        V5DataItem linkItem = masterSelection.getDataItemByRefName(linkItemName);
        if (linkItem == null || !linkItem.getIsProjected()) {
            return false;
        }
        // Count projected items, stopping once more than one is found
        for (IXQEQueryNode v5DataItem : masterSelection.getChildren()){
            if (((V5DataItem)v5DataItem).getIsProjected()){
                numProjectedItem++;
            }
            if (numProjectedItem > 1){
                break;
            }
        }

        status= numProjectedItem == 1;
        return status;
    }
}
