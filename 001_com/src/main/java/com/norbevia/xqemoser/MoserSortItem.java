/*
 * Describes one sort on a referenced item: the item's name, the sort order and where nulls go. The
 * constructor sets all three, and getRefObject, getSort and getNullPlacement return them. The
 * remaining ISortItem and metadata members give fixed results of null, false or 0. The referenced
 * query item and its resolved flag are protected fields that nothing in this class assigns, so
 * they read as null and false unless a subclass or package code sets them.
 */
package com.norbevia.xqemoser;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IMultiRequestHandle;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.ISortItem;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.util.bean.BeanPropertySupport;

import java.util.List;
import java.util.Set;

public class MoserSortItem implements ISortItem {

   
    /**
     * Stored as given; null is accepted for any of the three constructor arguments.
     */
    private NullPlacementType nullPlacement = null;
    private SortType sortOrder = null;
    private String ref = null;
    /**
     * Never assigned here; getRefQueryItemOfLevel returns it as an IQueryItem.
     */
    protected MoserQueryItemOfLevel refQueryItemOfLevel;
    protected boolean  bRefResolved   = false;
    
    public MoserSortItem(String item, SortType o, NullPlacementType n)
    {
        ref = item;
        sortOrder = o;
        nullPlacement = n;
    }
    
    @Override
    public String getUniqueName() { return null; }
    @Override
    public Set<String> getAvailableProperties() { return null; }
    @Override
    public Object getProperty(String propertyName) { return null; }
    @Override
    public IDataType getDataType() { return null; }
    @Override
    public MetadataConnection getConnection() { return null; }
    @Override
    public IMetadata getParentObject() { return null; }
    @Override
    public List<IMetadata> getDescendantMetadataObjectsSkipFolders() { return null; }
    @Override
    public List<IMetadata> getChildMetadataObjects() { return null; }
    @Override
    public MetadataType getObjectType() { return null; }
    @Override
    public String getV5UniqueName() { return null; }
    @Override
    public String getID() { return null; }
    @Override
    public boolean hasChildMetadataObjects() { return false; }
    @Override
    public String getDescription() { return null; }
    @Override
    public String getScreenTip() { return null; }
    @Override
    public String getUniqueID() { return null; }
    @Override
    public String getCaption() { return null; }
    @Override
    public BeanPropertySupport getBeanPropertySupport() { return null; }
    @Override
    public boolean isDMR() { return false; }
    @Override
    public boolean isMFW() { return false; }
    @Override
    public IMetadata getParentObjectSkipFolders() { return null; }
    @Override
    public boolean isAccessible() { return false; }
    @Override
    public void setParentMetadataObject(IMetadata parent) { return; }
    @Override
    public IMultiRequestHandle[] getHandles() { return null; }
    @Override
    public int compareTo(Object o) { return 0; }
    @Override
    public String getName() { return null; }
    @Override
    public SortType getSort() { return this.sortOrder; }
    @Override
    public NullPlacementType getNullPlacement() { return this.nullPlacement; }
    @Override
    public String getRefObject() { return this.ref; }
    /**
     * Changes only the name; the resolved item and flag keep their old values.
     */
    public void setRefObject(String r) { this.ref = r; }
    @Override
    public boolean isHidden() { return false; }
    /**
     * Both visibility checks answer false, so the item reports itself neither hidden nor visible,
     * whatever inShortcut is.
     */
    @Override
    public boolean isVisible(boolean inShortcut) { return false; }
    
    public IQueryItem getRefQueryItemOfLevel(){
       return refQueryItemOfLevel;
    }
    
    /**
     * False until a subclass or code in this package sets bRefResolved.
     */
    public boolean isResolvedReference(){
       return bRefResolved;
    }
}
