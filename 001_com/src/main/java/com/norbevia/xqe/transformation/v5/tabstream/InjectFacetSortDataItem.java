/*
 * Sorts a tabstream value set by the sort items that a modeler set on the facet of the value set's
 * query item, in planning pass 4. checkCondition accepts a value set with at most one sort item,
 * and that item must sort by the value set's own data item. The data item must be a non-OLAP,
 * non-fact bound query item whose facet was explicitly set and has a sort reference that names the
 * item itself or binds. apply drops any existing sort item but keeps its direction and null
 * placement, then adds a new sort item and a new selection data item for each facet sort reference
 * that binds. The INJECT_FACET_SORT property, set first in apply, stops the rule from firing twice
 * on one value set.
 */
package com.norbevia.xqe.transformation.v5.tabstream;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5SortItem;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.metadata.IFacet;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.ISortItem;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.symboltable.SymbolTableForQS;
import com.norbevia.xqemoser.MoserQueryItem;
import com.norbevia.xqemoser.MoserSortItem;

import java.util.HashSet;
import java.util.Set;

public final class InjectFacetSortDataItem extends Transformation
{
    /**
     * Node property marking a value set that apply already handled; passesNodeCondition returns
     * false once it is TRUE.
     */
    public static final String INJECT_FACET_SORT= "injectFacetSort";

    public InjectFacetSortDataItem()
    {
        mName        = "Inject Facet Sort V5DataItem.";
        mPassNumbers = new int[] { 4  } ;     //passes 4
        mTypes       = new int[] { V5NodeTypeEnum.VALUESET } ;  //value set
    }

    public void apply( IXQEQueryNode node, PlanningEnvironment environment )
    {
        // Set before any other step, so the node stays marked even if no facet sort reference
        // binds below.
        node.setPropertyValue(INJECT_FACET_SORT, Boolean.TRUE);
        
        V5QueryResultDefinition v5QRD = (V5QueryResultDefinition) node.getAncestorOfType( V5NodeTypeEnum.QUERYRESULTDEFINITION );
        V5ValueSet valueSet = (V5ValueSet)node;
        
        String refDataItem = valueSet.getRefDataItemProperty();
        
        V5Query query = v5QRD.getV5Query();
        V5Selection v5Selection = query.getV5Selection(); 
        // The casts from here on rely on checkCondition having confirmed a bound model identifier
        // that holds a MoserQueryItem with a facet.
        V5DataItem v5DataItem = v5Selection.getDataItemByRefName(refDataItem);
        // get the facet from the V5DataItem
        
        IXQEQueryNode expression = v5DataItem.getChild(0);
        
        IMetadata exprMd = ((V5BoundModelIdentifier)expression).getMetadata();
        
        MoserQueryItem qi = (MoserQueryItem)exprMd;
        
        IFacet facet = qi.getFacet();
        
       
        ISortItem[] sortItems =  facet.getSortItems();
       
        IXQEQueryNode[] v5sorts = valueSet.getChildrenOfType( V5NodeTypeEnum.SORTITEM );
        XQENodeFactory nodeFactory = environment.getNodeFactory();
        
        // Each new data item name is the value set name plus a counter, e.g. value set "vs" gives
        // "valueset_vs_extraSortDataItem_1", then "_2".
        String  extraDataItemNamePrefix = "valueset_" + valueSet.getNameProperty() + "_extraSortDataItem_";
        
        String explictSortDirection = null;
        String explicitNullPlace    = null;
        
        // an existing sort item is replaced by the facet sort items, keeping its direction and null placement
        if (v5sorts.length == 1)
        {
            V5SortItem v5Sort = (V5SortItem)v5sorts[0];
            explictSortDirection = v5Sort.getSortOrder();
            explicitNullPlace   = v5Sort.getNullPlace();
            // The old sort item is removed, and its direction and null placement, read above,
            // carry over to every injected sort item.
            v5Sort.detach();
        }
        
        // The counter only advances for references that bind, so injected names stay consecutive
        // even when some references are skipped.
        int n = 1;
        for (ISortItem si: sortItems )
        {
            MoserSortItem sortItem = (MoserSortItem)si;
            
            String ref = sortItem.getRefObject();
            
            if (ref != null)
            {
               
                // Each reference is bound in the scope of the query item's query subject; a
                // reference that yields null adds nothing.
                IMetadata sortMetadata = bindSortReference(environment,ref, qi.getQuerySubject());
                if (sortMetadata != null)
                {
                    // go ahead and add it to the query
                    
                    String sortDirection = getSortDirection(sortItem,explictSortDirection);
                    // An explicit null placement from the removed sort item wins; otherwise the
                    // facet's NULL_LAST or an unset value gives "last", NULL_FIRST gives "first",
                    // and any other value leaves the property off.
                    String nullPlacement = explicitNullPlace;
                    if (nullPlacement == null)
                    {
                        ISortItem.NullPlacementType nullPlace = sortItem.getNullPlacement();
                        if (nullPlace == null || nullPlace == ISortItem.NullPlacementType.NULL_LAST)
                        {
                            nullPlacement = "last";
                        }
                        else if (nullPlace ==  ISortItem.NullPlacementType.NULL_FIRST)
                        {
                            nullPlacement = "first";
                        }
                        else
                        {
                            nullPlacement = null;
                        }
                    }
                    
                    
                    String newDataItem = extraDataItemNamePrefix+(n++);
                    IXQEQueryNode sortItemNode = nodeFactory.createNode(V5NodeTypeEnum.SORTITEM);
                    // The sort item and the data item added below share the name newDataItem,
                    // which is how the sort item refers to that data item.
                    sortItemNode.setPropertyValue("refDataItem", newDataItem);
                    sortItemNode.setPropertyValue("sortOrder", sortDirection);
                    
                    if (nullPlacement != null)
                        sortItemNode.setPropertyValue("nullPlace",nullPlacement);
                    
                    
                    valueSet.addChild(sortItemNode);
                    
                    V5DataItem dataItem = (V5DataItem)nodeFactory.createNode(V5NodeTypeEnum.DATAITEM);
                    // The extra data item carries no aggregation or rollup aggregation and is
                    // marked in advance as projected, referenced and reference-walked.
                    dataItem.setAggregateProperty("none");
                    dataItem.setRollupAggregateProperty("none");
                    dataItem.setIsProjected();
                    dataItem.setIsReferenced();
                    dataItem.setReferencesWalked();
                    dataItem.setNameProperty(newDataItem);
                    
                    
                    // Its expression binds straight to the sort metadata by unique ID and is
                    // marked as unwound.
                    V5BoundModelIdentifier exp =  (V5BoundModelIdentifier)environment.getNodeFactory().createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
                    exp.setMetadata(sortMetadata);
                    exp.setIsUnwound();
                    exp.setIdentifier(sortMetadata.getUniqueID());
                    
                    dataItem.addChild(exp);
                    // The data item goes into the query selection; only the sort item goes under
                    // the value set.
                    v5Selection.addChild(dataItem);
                    
                   
                }
            }
        }
        
    }

    /**
     * Takes the facet sort direction, defaulting to "ascending", and inverts it when the explicit
     * direction is "descending": facet "descending" with explicit "descending" gives "ascending",
     * while facet "descending" with explicit "ascending" or null stays "descending".
     */
    protected String getSortDirection(MoserSortItem sortItem, String explicitSortDirection)
    {
        String sortDirection = null;
        if (sortItem.getSort() != null)
            sortDirection = sortItem.getSort().toString();
        
        if (sortDirection == null)
            sortDirection = "ascending";
        
        if ("descending".equals(explicitSortDirection))
        {      
            if ("ascending".equals(sortDirection))
            {
                sortDirection = "descending";
            }
            else
            {
                // Any value other than "ascending", not only "descending", turns into "ascending"
                // here.
                sortDirection = "ascending";
            }
        }
        
        return sortDirection;
    }
    public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment environment )
    {
          
        XQETrace trace  = environment.getTrace();
        
        // Checked first, so a value set that apply already processed is rejected without running
        // checkCondition again.
        Boolean b = (Boolean) node.getPropertyValue(INJECT_FACET_SORT);
        if (Boolean.TRUE.equals(b))
        {
            traceNodeCondition(false,"facet sort already applied.",trace);
            return false;
        }
        
        boolean status = checkCondition(node,environment);
        if ( status )
        {
            traceNodeCondition(status,"need to inject V5DataItem for facet.",trace);
        }
        else
        {
            traceNodeCondition(status,"no facet sort.",trace);
        }
        return status;
        
    }

    
    /**
     * Runs its structural checks in turn and returns false at the first one that fails; only the
     * last step binds metadata.
     */
    protected boolean checkCondition( IXQEQueryNode node, PlanningEnvironment environment )
    {
        V5QueryResultDefinition v5QRD = (V5QueryResultDefinition) node.getAncestorOfType( V5NodeTypeEnum.QUERYRESULTDEFINITION );
        if (v5QRD == null) 
            return false;
        
        // Only result definitions that have a tabstream definition are eligible.
        Object tabDef = v5QRD.getPropertyValue("tabstreamDefinition");
        if (tabDef == null)
            return false;
        
        V5ValueSet valueSet = (V5ValueSet)node;
        
        String refDataItem = valueSet.getRefDataItemProperty();
        
        IXQEQueryNode[] v5sorts = valueSet.getChildrenOfType( V5NodeTypeEnum.SORTITEM );
        // A value set with more than one sort item is left alone; a single sort item qualifies
        // only if it sorts by the value set's own data item.
        if (v5sorts.length > 1)
        {
            return false;
        }
        if (v5sorts.length == 1)
        {
            // check has valueSet own sort item
            String existSortRef = (String)v5sorts[0].getPropertyValue("refDataItem");
            // always sort by the value set
            if (!refDataItem.equals(existSortRef))
            {
                return false;
            }
        }
        
        
        V5Query query = v5QRD.getV5Query();
        V5Selection v5Selection = query.getV5Selection();
        //identity data item from the value set property
        V5DataItem v5DataItem = v5Selection.getDataItemByRefName(refDataItem);
        
        
        // OLAP constructs and fact items are excluded, so only a plain bound query item can have
        // facet sorts injected.
        if (v5DataItem.isOLAPConstruct() || TabStreamUtil.isFactItem(v5DataItem))
            return false;
        
        // get the facet from the V5DataItem
        
        IXQEQueryNode expression = v5DataItem.getChild(0);
        
        if (expression == null || expression.getType() != V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER)
            return false;
        
        IMetadata exprMd = ((V5BoundModelIdentifier)expression).getMetadata();
        
        if ( ! (exprMd instanceof MoserQueryItem))
        {
            return false;
        }
        
        MoserQueryItem qi = (MoserQueryItem)exprMd;
        
       
        
        IFacet facet = qi.getFacet();
        if (facet == null)
            return false;
        
        // Facets that the modeler did not set explicitly are ignored.
        if  (!facet.isExplicitlySetByModeler())
            return false;
        
        Set<IMetadata> mds = getSortItemQueryItem(environment, qi);
        // The value set is eligible only if at least one facet sort reference resolves.
        return !mds.isEmpty();
        
    }
    
    /**
     * Collects the metadata named by the facet sort references and skips null references. A
     * reference whose last dot-separated part equals the query item name, e.g.
     * "Products.ProductName" for an item named "ProductName", maps to the query item itself
     * without binding. Any other reference is bound and added when the result is not null, and the
     * HashSet drops duplicates.
     */
    protected Set<IMetadata> getSortItemQueryItem(PlanningEnvironment environment, MoserQueryItem qi)
    {
        Set<IMetadata> rt = new HashSet<IMetadata>();
        IFacet facet = qi.getFacet();
        
        ISortItem[] sortItems =  facet.getSortItems();
        for (ISortItem si: sortItems)
        {
            MoserSortItem sortItem = (MoserSortItem)si;
            
            String ref = sortItem.getRefObject();
            
            if (ref != null)
            {
                // compare the last part of the reference with the query item name
                String[] parts = ref.split("\\.");
                String refName = ref;
                if (parts.length > 1)
                {
                   refName = parts[parts.length-1];
                }
                
                if (refName.equals(qi.getName()))
                { 
                    rt.add(qi);
                }
                else 
                {
                    IMetadata mi = bindSortReference(environment,ref,qi.getQuerySubject());
                    if (mi != null)
                        rt.add(mi);
                }
            }
        }
        
        return rt;
        
    }
    
    /**
     * Pushes a symbol table for the query subject so the reference resolves in its scope, then
     * pops it; the push and pop stay paired around the bind call.
     */
    protected IMetadata bindSortReference(PlanningEnvironment environment,String ref, IQuerySubject qs)
    {
        environment.pushSymbolTable( new SymbolTableForQS( qs, null, true ) );
        IMetadata sortMetadata = environment.getMetadataConnection().bindMetadataReference(ref);
        environment.popSymbolTable();
        return sortMetadata;
    }

}
