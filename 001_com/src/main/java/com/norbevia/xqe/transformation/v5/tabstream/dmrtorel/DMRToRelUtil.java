/*
 * Decides when a V5 query that reads DMR level properties can run as a relational query, and
 * rewrites bound metadata to do so. forceDMRToRelational and needToUnwindDataItemExpress share one
 * scan: it accepts only query items, needs at least one DMR level property, and rejects any OLAP
 * construct. The query-wide form also looks at relational items, at references from result
 * definitions and datasets, and at two query flags, and may mark the query. convertDMRToRelational
 * and unwindDMRToRelational then call unwindLevelProperty, on the whole query or on each grouped
 * data item, to swap level-bound metadata for relational metadata.
 */
package com.norbevia.xqe.transformation.v5.tabstream.dmrtorel;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5BoundParameter;
import com.norbevia.xqe.ast.v5Exp.V5BoundToMetadata;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.transformation.decomposition.CastGroupedProperties;
import com.norbevia.xqe.transformation.v5.RefineAutomaticXtab;
import com.norbevia.xqe.transformation.v5.tabstream.MixedDMRRelUtil;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;

import java.util.HashSet;
import java.util.List;

/*
*  DMR to Relational.
*/
public final class DMRToRelUtil {
    // Override if dmr to rqp
    public static final String PROP_BOOLEAN_FORCE_DMR_TO_RQP = "forceDMRtoRQP";
    /**
     * Property key set on queries and detail filters; the checks here and in the finalize pass
     * compare its value with == against Boolean.TRUE, so only that boxed instance counts as set.
     */
    public static final String DMR_CONTAINSONLY_PUSHED_DETIALFILTER = "containsDMRPushedDetailFilters";
    
    // Set when the query is converted to relational without a warning
    public static final String CONVERT_DMR_TO_REL_WITHOUT_WARNING = "convertDMRToRelWithoutWarning";
    
    /**
     * Looks only at the nearest DETAILFILTER ancestor; a node outside any detail filter, or in one
     * without the flag, gives false.
     */
    public static boolean isInPushedDetailFilter(IXQEQueryNode node)
    {
        V5DetailFilter filter = (V5DetailFilter) node.getAncestorOfType(V5NodeTypeEnum.DETAILFILTER);
        if ( filter != null && filter.getPropertyValue(DMR_CONTAINSONLY_PUSHED_DETIALFILTER) == Boolean.TRUE )
        {
            return true;
        }
        return false;
    }
    
    /**
     * Runs the full check with bCheckRelObj true, so a true result can also set
     * CONVERT_DMR_TO_REL_WITHOUT_WARNING on the query as a side effect.
     */
    public static boolean forceDMRToRelational(V5Query query)
    {   
        return isQueryWithOnlyDMRLevelPropertyAndRelObjectsAndNoOLAPFunctions(query, true);
    }
    
    /**
     * Bound objects with null metadata are skipped; any non-query-item object, or a query item
     * with a level that is not DMR, ends the scan with false. Example: one relational column plus
     * one DMR level property sets both flags; with no OLAP constructs and bCheckRelObj true, the
     * result is true before any reference or flag check.
     */
    protected  static boolean isQueryWithOnlyDMRLevelPropertyAndRelObjectsAndNoOLAPFunctions(IXQEQueryNode query, boolean bCheckRelObj)
    {
        boolean bHasRelationalObj = false;
        boolean bHasDMRLevelPropery = false;
        List<IXQEQueryNode> modelObjects = query.getDescendantsOfCategory(V5ExpNodeTypeEnum.V5_EXP_BOUND_TO_METADATA, false);
        for (IXQEQueryNode obj: modelObjects) {
            IMetadata metaData = ((V5BoundToMetadata)obj).getMetadata();
            if (metaData == null) {
                continue;
            }
            if (metaData.getObjectType() == MetadataType.QUERY_ITEM) {
                if (((IQueryItem)metaData).getLevel() == null) {
                    bHasRelationalObj = true;
                } else if (metaData.isDMR()) {
                    bHasDMRLevelPropery = true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
        
        // A query whose items are all relational, or that binds nothing, is never a candidate.
        if (!bHasDMRLevelPropery) {
            return false;
        }
        
        // A single descendant in any of the OLAP construct categories disqualifies the query.
        for (int i = 0; i < MixedDMRRelUtil.V5OLAPCONSTRUCT.length; i++) {
            if (!query.getDescendantsOfCategory(MixedDMRRelUtil.V5OLAPCONSTRUCT[i], false).isEmpty()) {
                return false;
            }
        }
        
        // With bCheckRelObj false the result is true here, and no flags are read or set; the cast
        // below relies on the node being a V5Query when the value is true.
        if (bCheckRelObj) {
            if (bHasRelationalObj) {
                return true;
            }
            
            //if query.Level1[DMR] or something has a V5QRD referencing it, don't force
            if (isReferencedByQRD((V5Query)query)) {
                return false;
            }
            
            //if query is transferred from relational over dmr, no forcing
            if (Boolean.TRUE == query.getPropertyValue("REL_OVER_DMR")) {
                return false;
            }
            
            //if query is an OLAP sub-query, don't force query
            if (Boolean.TRUE == query.getPropertyValue("OLAPSubQuery")) {
                return false;
            }
            // Reached only when every bound item is a DMR level property, nothing references the
            // query, and neither REL_OVER_DMR nor OLAPSubQuery is Boolean.TRUE.
            query.setPropertyValue(CONVERT_DMR_TO_REL_WITHOUT_WARNING, true);
        }
        return true;
    }
    
    /**
     * Compares the query name with refQuery of each result definition, then refQueryName of each
     * dataset, among the direct children of the enclosing query set only.
     */
    private static boolean isReferencedByQRD(V5Query query) {
        String queryName = query.getV5QueryName();
        V5QuerySet querySet = (V5QuerySet)query.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        IXQEQueryNode[] qrds = querySet.getChildrenOfType(V5NodeTypeEnum.QUERYRESULTDEFINITION);
        for (IXQEQueryNode qrd : qrds) {
            if (queryName.equals(((V5QueryResultDefinition)qrd).getRefQueryProperty())) {
                return true;
            }
        }
        
        IXQEQueryNode[] ds = querySet.getChildrenOfType(RSAPINodeTypeEnum.DATASET);
        for (IXQEQueryNode d : ds) {
            if (queryName.equals(((RSAPIDataset)d).getRefQueryName())) {
                return true;
            }
        }
      
        return false;
    }
    
    public static void convertDMRToRelational(PlanningEnvironment environment, V5Query query)
    {
        unwindLevelProperty(environment, query);
    }
    
    /**
     * For each simple node bound to a query item that has a level: model identifiers go to
     * MixedDMRRelUtil, first taking the place of an enclosing cast flagged forceDMRtoRQP; any
     * other such node is treated as a V5BoundParameter and rebound from the item's expression
     * text.
     */
    protected  static void unwindLevelProperty(PlanningEnvironment environment, IXQEQueryNode query)
    {
        List<IXQEQueryNode> modelObjects = query.getDescendantsOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE, false);
        for (IXQEQueryNode obj: modelObjects) {
            IMetadata metaData = ((V5SimpleNode)obj).getMetadata();
            if (metaData == null) {
                continue;
            }
            if (metaData.getObjectType() != MetadataType.QUERY_ITEM  || ((IQueryItem)metaData).getLevel() == null) {
                continue;
            }
            
            if (obj.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER) {
                IXQEQueryNode parent = obj.getParent();
                
                if (parent.getType() == V5ExpNodeTypeEnum.V5_EXP_CAST_FCN && Boolean.TRUE == parent.getPropertyValue(PROP_BOOLEAN_FORCE_DMR_TO_RQP)) {
                    parent.exchange(obj);
                }
                
                MixedDMRRelUtil.unwindLevelPropertyToRelational(environment, obj);
            } else {
                ((V5BoundParameter)obj).setMetadata(null);
                String itemExprStr = ((IQueryItem)metaData).getExpression();
                if (itemExprStr == null || itemExprStr.length() <= 0) {
                    continue;
                }
                
                // The expression text is parsed and bound to the model only to find its metadata;
                // only non-DMR metadata is copied back.
                IXQEQueryNode itemExpr = RQPUtilities.createV5ValueExpression(itemExprStr, environment, null);
                itemExpr = RefineAutomaticXtab.bindV5MultiPartIdentifierToModel(environment, itemExpr);
                if (itemExpr.isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE)) {
                    metaData = ((V5SimpleNode)itemExpr).getMetadata();
                    if (metaData != null && !metaData.isDMR()) {
                        ((V5BoundParameter)obj).setMetadata(metaData);
                    }
                }
                // The parsed expression was needed only for its metadata, so it is detached once
                // that is read.
                itemExpr.detach();
            }
        }
    }
    
    /**
     * If dataItem is rollup types and its query is DMR to Relational,
     * we need to unwind the level property to relational
     */
    public static boolean needUnwindDMRToRelational(V5QueryResultDefinition qrd, V5Query query)
    {
        // List result definitions never need unwinding; otherwise true as soon as one grouped data
        // item qualifies, and false when there are none.
        if (qrd.isList()) {
            return false;
        }
        
        List<V5DataItem> dataItems = CastGroupedProperties.getGroupedDataItems(qrd);
        if (dataItems.isEmpty()) {
            return false;
        }
        
        for (V5DataItem item: dataItems) {
            if (needToUnwindDataItemExpress(item)) {
                    return true;
            }
        }
        
        return false;
    }
    
    /**
     * The rollup aggregate must map to a known type other than NONE or AUTOMATIC, and the item's
     * own expression must pass the shared scan with bCheckRelObj false, which sets no query flags.
     * A rollup string that maps to null gives false.
     */
    protected static boolean needToUnwindDataItemExpress(V5DataItem item) {
        String rollUp = item.getRollupAggregateProperty();
        RefineAutomaticXtab.AggrTypeEnum rollUpType = RefineAutomaticXtab.AggrTypeEnum.valueOfV5String(rollUp);
        
        return (rollUpType != null 
                && rollUpType != RefineAutomaticXtab.AggrTypeEnum.NONE 
                && rollUpType != RefineAutomaticXtab.AggrTypeEnum.AUTOMATIC
                && isQueryWithOnlyDMRLevelPropertyAndRelObjectsAndNoOLAPFunctions(item, false));
    }
  
    /**
     * A data item can back several grouped value sets across the edges; the first one that needs
     * it unwinds the item once, and every later value set with the same item only loses its
     * isGroupedProperty flag.
     */
    public static void unwindDMRToRelational(PlanningEnvironment environment, V5QueryResultDefinition qrd, V5Query query)
    {
        V5Selection selection = query.getV5Selection();
        IXQEQueryNode[] edges = qrd.getChildrenOfType(V5NodeTypeEnum.EDGE);
        // we might have grouping property used in more than one place and it'll be handle in the first valueset
        // so we need to remove the grouping property of other valuesets
        HashSet<String> unwoundDataItems = new HashSet<String>();
        for (IXQEQueryNode edge: edges) {
            for (IXQEQueryNode valueSetNode: edge.getDescendantsOfType(V5NodeTypeEnum.VALUESET, false)) {
                V5ValueSet valueSet = (V5ValueSet)valueSetNode;
                if (valueSet.getPropertyValue("isGroupedProperty") != Boolean.TRUE) {
                    continue;
                }
                
                String refDataItemName = valueSet.getRefDataItemProperty();
                if (unwoundDataItems.contains(refDataItemName)) {
                    valueSet.removeProperty("isGroupedProperty");
                } else {
                    V5DataItem dataItem = selection.getDataItemByRefName(refDataItemName);
                    // Items that need no unwinding are not recorded, so they keep their grouped
                    // flag and are checked again at each value set that refers to them.
                    if (!needToUnwindDataItemExpress(dataItem)) {
                        continue;
                    }
                    
                    unwoundDataItems.add(refDataItemName);
                    
                    unwindLevelProperty(environment, dataItem);
                    // Rebinds the data item after its level properties were unwound, so its
                    // identifiers point to the new model objects.
                    RefineAutomaticXtab.bindV5MultiPartIdentifierToModel(environment, dataItem);
                    valueSet.removeProperty("isGroupedProperty");
                }
            }
        }
    }

}
