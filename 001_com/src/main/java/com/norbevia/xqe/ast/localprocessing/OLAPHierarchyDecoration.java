package com.norbevia.xqe.ast.localprocessing;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;

public class OLAPHierarchyDecoration extends OLAPEdgeDecoration
{
    public static final String PROPERTY_RSAPIROWSET    = "rsapiRowSet";
    public static final String PROPERTY_DATAITEM_REF   = "referencedDataItem";
    public static final String PROPERTY_ORIGINAL_DECORATION = "originalDecoration";
    public static final String PROPERTY_TARGET_SET = "targetSet";
    

    /**
     * Returns the node type.
     */
    public int getType()
    {
        return 601009;
    }

    /**
     * Returns whether this node is of a certain category (which may be equal to
     * the node type or a superset of the node type).
     *
     * @param oType The node type to check.
     * @return Whether this node is of the passed category.
     */
    public boolean isOfCategory(int oType)
    {
        if (oType == 601009)
            return true;

        return super.isOfCategory(oType);
    }
    public void setDataItemProperty(RSAPIDataItem rsapiDataItemRef)
    {
        setPropertyValue(PROPERTY_DATAITEM_REF, rsapiDataItemRef);
    }

    public RSAPIDataItem getDataItemProperty()
    {
        return (RSAPIDataItem) getPropertyValue(PROPERTY_DATAITEM_REF);
    }
    /**
     * Hierarchy decorations report no hierarchy; the data item and rowset identify what they
     * decorate.
     */
    @Override
    public IHierarchy getHierarchy()
    {
        return null;
    }

    public void setRSAPIRowsetProperty(RSAPIEdgeRowset rsapiRowset)
    {
        setPropertyValue(PROPERTY_RSAPIROWSET, rsapiRowset);
    }

    public RSAPIEdgeRowset getRSAPIRowsetProperty()
    {
        return (RSAPIEdgeRowset) getPropertyValue(PROPERTY_RSAPIROWSET);
    }

    /**
     * Throws NullPointerException if the rowset property was never set.
     */
    public int getDataItemOrdinal()
    {
        return getRSAPIRowsetProperty().getDataItemOrdinal(getDataItemProperty());
    }

    public void setOriginalDecorationProperty(OLAPHierarchyDecoration deco)
    {
        setPropertyValue(PROPERTY_ORIGINAL_DECORATION, deco);
    }

    public OLAPHierarchyDecoration getOriginalDecorationProperty()
    {
        return (OLAPHierarchyDecoration) getPropertyValue(PROPERTY_ORIGINAL_DECORATION);
    }
    
    public AbstractMDXSet getTargetSetProperty()
    {
    	return (AbstractMDXSet)getPropertyValue(PROPERTY_TARGET_SET);
    }
    
    /**
     * A null target set is ignored rather than clearing an existing one, so a set target cannot be
     * removed this way.
     */
    public void setTargetSetProperty(AbstractMDXSet targetSet)
    {
    	if(targetSet != null)
    		setPropertyValue(PROPERTY_TARGET_SET, targetSet);
    }
    
    public void setTagType(String type)
    {
    	setPropertyValue("tagTypeReq", type);
    }
    
    public String getTagType()
    {
    	return (String)getPropertyValue("tagTypeReq");    	
    }
    

    /**
     * Cleans up around the given hierarchy decoration: lets its parent validate
     * its children, and removes the empty value set and empty row decorations
     * up the tree that belong to the rowset of the given decoration.
     */
    public static void removeDecoration(OLAPEdgeDecoration decoToRemove)
    {
        if (decoToRemove == null)
        {
            return;
        }
        // Only hierarchy decorations (category 601009) may be passed; anything else raises an
        // internal error.
        if (decoToRemove.isOfCategory(601009) == false)
        {
            decoToRemove.throwInternalError("decoToRemove.getType()");
        }

        IXQEQueryNode parentDeco = decoToRemove.getParent();
        if (parentDeco == null)
        {
            return;
        }

        // Let the parent edge decoration drop children that are no longer valid
        if (parentDeco.isOfCategory(601008))
        {
            ((OLAPEdgeDecoration) parentDeco).validateChildren();
        }
        // The parent is validated a second time after the first pass.
        if (parentDeco.isOfCategory(601008))
        {
            ((OLAPEdgeDecoration) parentDeco).validateChildren();
        }

        // Extract the parent if it no longer holds any edge decorations
        if (parentDeco.getType() == 601010
            && parentDeco.getDescendantsOfCategory(601008, false).isEmpty())
        {
            // Extracting a 601010 parent with no edge decorations left keeps empty wrappers out of
            // the tree; the walk below still starts from it.
            parentDeco.extract();
        }

        // search up the tree until we find a empty value set or empty row decoration that has our rowset
        while (parentDeco != null)
        {
            if (decoToRemove.isOfCategory(601009))
            {
                OLAPHierarchyDecoration hierDecoToRemove = (OLAPHierarchyDecoration) decoToRemove;
                RSAPIEdgeRowset hierDecoToRemoveRowset = hierDecoToRemove.getRSAPIRowsetProperty();

                // An empty value set matches when it shares our rowset, or when it has no data
                // item of its own and its parent rowset is ours.
                if (parentDeco.getType() == 601018)
                {
                	OLAPEmptyValueSetDecoration emptyValueSetDeco = (OLAPEmptyValueSetDecoration) parentDeco;
                	RSAPIEdgeRowset emptyValueSetDecoRowset = (RSAPIEdgeRowset) emptyValueSetDeco.getRSAPIRowsetProperty();
                	
                	// The cast assumes an edge rowset; a null rowset here throws
                	// NullPointerException in the second test.
                	boolean isMatchingEmptyValueSet = emptyValueSetDecoRowset == hierDecoToRemoveRowset
                									  ||
                									  emptyValueSetDecoRowset.getRefDataItem() == null && emptyValueSetDecoRowset.getParentRowset() == hierDecoToRemoveRowset;
                	
                	if (isMatchingEmptyValueSet)
                	{
                		// Remove the found node
                		parentDeco = parentDeco.getParent();
                		// Steps to the ancestor first, then extracts its first child, which
                		// assumes the matched node is child 0 of its parent; the walk continues
                		// from that ancestor.
                		parentDeco.getChild(0).extract();
                		continue;
                	}                	
                }
                else if (parentDeco.getType() == 601012)
                {
                	OLAPEmptyRowDecoration emptyRowDecoration = (OLAPEmptyRowDecoration) parentDeco;
                	RSAPIEdgeRowset emptyRowDecoRowset = (RSAPIEdgeRowset) emptyRowDecoration.getRSAPIRowsetProperty();

                	// An empty row matches on the same rowset, or when it is a header or footer
                	// rowset whose grouping rowset is ours.
                	boolean isMatchingEmptyRowDeco = emptyRowDecoRowset == hierDecoToRemoveRowset
                									 ||	(((emptyRowDecoRowset.isFooterRowset() || emptyRowDecoRowset.isHeaderRowset()) && 
                									 emptyRowDecoRowset.getGroupingRowset() ==  hierDecoToRemoveRowset));
                													
                	if (isMatchingEmptyRowDeco)
                	{
                		// Remove the found node
                		parentDeco = parentDeco.getParent();
                		// Same pattern as above: the matched node is taken to be the ancestor's
                		// first child.
                		parentDeco.getChild(0).extract();
                		continue;                		
                	}                	
                }
            }

            // if not found then keep looking up the tree
            parentDeco = parentDeco.getParent();
        }
    }

}
