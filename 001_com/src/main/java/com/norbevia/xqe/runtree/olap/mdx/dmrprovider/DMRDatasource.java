/*
 * Implements the model data source interface with fixed answers and no state. Getters return null,
 * an empty string, false or zero, isDummy and isContentManager report true, and the setters ignore
 * their arguments. Callers can recognise it through isDummy, and must handle null lists, maps and
 * objects from the collection and reference getters.
 */
package com.norbevia.xqe.runtree.olap.mdx.dmrprovider;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.IAlias;
import com.norbevia.xqe.metadata.ICatalog;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.IMultiRequestHandle;
import com.norbevia.xqe.metadata.IVariable;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.util.bean.BeanPropertySupport;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class DMRDatasource implements IModelDataSource {

	/**
	 * One instance shared by the class, returned by getBeanPropertySupport for every object.
	 */
	private static final BeanPropertySupport BEAN_PROPERTY_SUPPORT =
	    new BeanPropertySupport(DMRDatasource.class);

	@Override
	public IAlias getAlias() {
		return null;
	}

	@Override
	public String getCMDataSourceName() {
		return "";
	}

	@Override
	public ICatalog getCatalog() {		
		return null;
	}

	@Override
	public ICube getCube() {
		return null;
	}

	/**
	 * Null rather than an empty list, so callers iterating cubes need a null check.
	 */
	@Override
	public List<ICube> getCubes() {
		return null;
	}

	@Override
	public String getInterface() {
		return "";
	}

	@Override
	public Map<String, Object> getMetadataProperties() {
		return null;
	}

	@Override
	public String getQueryType() {
		return "";
	}

	@Override
	public String getSchema() {		
		return "";
	}

	@Override
	public boolean isMultidimensional() {
		return false;
	}

	@Override
	public boolean isRelational() {
		return false;
	}

	/**
	 * True here, while isMultidimensional, isRelational, isDMR, isMFW and isROLAP all report
	 * false.
	 */
	@Override
	public boolean isDummy() {		
		return true;
	}

	@Override
	public Set<String> getAvailableProperties() {
		return null;
	}

	@Override
	public BeanPropertySupport getBeanPropertySupport() {
		return BEAN_PROPERTY_SUPPORT;
	}
	
	@Override
	public String getCaption() {
		return "";
	}

	@Override
	public List<IMetadata> getChildMetadataObjects() {
		return null;
	}

	@Override
	public MetadataConnection getConnection() {
		return null;
	}

	@Override
	public IDataType getDataType() {
	    return null;
	}

	@Override
	public String getDescription() {
	    return "";
	}
	
	@Override
	public String getScreenTip(){
	    return "";
	}

	@Override
	public MetadataType getObjectType() {
		return null;
	}

	@Override
	public IMetadata getParentObject() {
		return null;
	}

	@Override
	public Object getProperty(String propertyName) {
	    return null;
	}
	
	@Override
	public String getUniqueID() {
	    return "";
	}
	
	/**
	 * Null here, while the other name and id getters return empty strings.
	 */
	@Override
	public String getUniqueName() {
	    return null;
	}
	
	@Override
	public String getV5UniqueName() {
	    return "";
	}

	@Override
	public String getID() {
	    return "";
	}

	@Override
	public boolean hasChildMetadataObjects() {
		return false;
	}

	/**
	 * Reports equality with any argument, null included, so a TreeSet or sorted map would keep
	 * only one such object.
	 */
	@Override
	public int compareTo(Object o) {
		return 0;
	}

	@Override
	public String getName() {
		return "";
	}

	@Override
	public boolean isDMR() {
		return false;
	}

	@Override
	public boolean isMFW() {
		return false;
	}

	/**
	 * Ignores the value; getCMDataSourceName keeps returning an empty string.
	 */
	@Override
	public void setCMDataSource(String dataSourceVal) {
	}

	@Override
	public boolean isROLAP() {
		return false;
	}
	
    @Override
    public IMetadata getParentObjectSkipFolders(){
    	return null;    	
    }

    @Override
    public boolean isAccessible(){
    	return false;
    }

    /**
     * No parent is stored, so getParentObject stays null.
     */
    @Override
    public void setParentMetadataObject(IMetadata parent){
    	
    }

	@Override
	public IMultiRequestHandle[] getHandles() {
		return null;
	}

	@Override
	public List<IVariable> getVariables() {
		return null;
	}

	@Override
	public List<IMetadata> getDescendantMetadataObjectsSkipFolders() {
		return null;
	}

	@Override
	public boolean isContentManager() {
		return true;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	/**
	 * False whatever inShortcut is, matching isAccessible.
	 */
	@Override
	public boolean isVisible(boolean inShortcut) {
		return false;
	}

	
}
