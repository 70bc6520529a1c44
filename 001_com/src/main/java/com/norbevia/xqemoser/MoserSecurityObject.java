/*
 * Represents a security object in the metadata model that carries only an id, a name and a search
 * path. The constructor hands the id and name to MoserBaseMetadata and keeps the search path,
 * which getSecurityObjectSearchPath returns unchanged. getObjectType reports SECURITYOBJECT. The
 * other members declared here give null, false or 0, so callers cannot get parents, children,
 * properties or data types from this object.
 */
package com.norbevia.xqemoser;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IMultiRequestHandle;
import com.norbevia.xqe.metadata.ISecurityObject;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.util.bean.BeanPropertySupport;

import java.util.List;
import java.util.Set;

public class MoserSecurityObject extends MoserBaseMetadata implements ISecurityObject {
    private String               cmSearchPath;
    
    static final long serialVersionUID = 7647274105530911872L;
        
    public MoserSecurityObject(long id, String n, String searchPath)
    {
        super(id, n, -1);
        cmSearchPath = searchPath;
    }
    
    @Override
    public MetadataType getObjectType()
    {
        return MetadataType.SECURITYOBJECT;
    }
    
    @Override
    public String getSecurityObjectSearchPath() {
        return this.cmSearchPath;
    }
    
    /**
     * Accessors from here on return fixed results with no state behind them.
     */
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
    public String getV5UniqueName() { return null; }
    @Override
    public String getID() { return null; }
    @Override
    public boolean hasChildMetadataObjects() { return false; }
    @Override
    public String getDescription() { return null; }
    @Override
    public String getUniqueID() { return null; }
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
    /**
     * Ignores the given parent, so getParentObject keeps returning null.
     */
    @Override
    public void setParentMetadataObject(IMetadata parent) { return; }
    @Override
    public IMultiRequestHandle[] getHandles() { return null; }
    /**
     * Returns 0 for any argument, so no two instances are ordered apart.
     */
    @Override
    public int compareTo(Object o) { return 0; }
}
