/*
 * Builds a shell level for a data item, named and typed from the arguments and placed under the
 * default hierarchy of a given dimension. The item's expression and an externalName equal to the
 * level name go into its property map. Member properties come from its child metadata objects,
 * which populateChildren fills on demand, and an optional query node can be attached through the
 * binary expression accessors.
 */
package com.norbevia.xqe.metadata.wrapper.tabstreamwrapper;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.metadata.provider.Dimension;
import com.norbevia.xqe.metadata.provider.Hierarchy;
import com.norbevia.xqe.metadata.provider.Level;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.util.UniqueNameGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class V5DataItemToLevelWrapper extends Level { 
	public static final String RET_RAW = "ReturnRaw";
	protected String mNativeV5Name = null;
	protected String mNativeHUN = null;
	protected String mNativeDUN = null;

	private IXQEQueryNode binaryExpression = null;

	public V5DataItemToLevelWrapper(Dimension levelDim, MetadataConnection connection, String levelName, String levelCaption, IDataType dataType, String expr) {
		initialiseProperties(levelDim, connection, levelName, levelCaption, dataType, expr);
		setInitialised();
	}
	
	/**
	 * Synchronized and guarded by initialisedProperties, so only the first call sets anything and
	 * later calls return at once, even with other arguments.
	 */
	protected synchronized void initialiseProperties(Dimension levelDim, MetadataConnection connection, String levelName, String levelCaption, IDataType dataType, String expr) {
		if (initialisedProperties) {
			return;
		}

		setConnection(connection);
		setName(levelName);
		Hierarchy levelHier = (Hierarchy)levelDim.getDefaultHierarchy();

		// Unique name from the dimension, default hierarchy and level names; it is also used as
		// the V5 unique name.
		String theUniqueName = UniqueNameGenerator.createUniqueName(levelDim.getName(), levelHier.getName(), levelName);

		setUniqueName(theUniqueName);
		setV5UniqueName(theUniqueName);
		setProperty("externalName", getName());
		setCaption(levelCaption);
		// The caption doubles as the description.
		setDescription(levelCaption);
		setDataType(dataType);
		setProperty("expression", expr);
		initialisedProperties = true;
	}

	public boolean isShell() {
		return true;
	}

	@Override
	public String toString() {
		return getUniqueName();
	}
	
	public boolean isV5QueryConditionRequireQuote(){
		return false;
	}

    /**
     * A list of member properties for this object
     * @return list of member properties for this object
     */
    @Override
    public List<IProperty> getMemberProperties()
    {
    	// Builds and caches the list only while it is empty; if the children hold no IProperty,
    	// the empty result is rebuilt on every call.
    	if(memberProperties.isEmpty() && childMetadataObjects != null){
    		populateChildren();
	    	
    		List<IProperty> propertyList = new ArrayList<IProperty>();
			Iterator<IMetadata> it = childMetadataObjects.iterator();
			while(it.hasNext()){
				IMetadata item = it.next();
				if(item instanceof IProperty){
					propertyList.add((IProperty)item);
				}
			}
	    	// Once non-empty, the cached read-only list is returned without rescanning the
	    	// children.
	    	memberProperties = Collections.unmodifiableList(propertyList);
    	}
    	return memberProperties;
    }
    
    /**
     * Recounts the IProperty children on each call and leaves the cached list alone; returns 0
     * when there are no child objects.
     */
    public int getNumberOfExistingMemberProperties() {
    	int n = 0;
    	
    	if(childMetadataObjects != null){
    		populateChildren();
			Iterator<IMetadata> it = childMetadataObjects.iterator();
			while(it.hasNext()){
				IMetadata item = it.next();
				if(item instanceof IProperty){
					n++;
				}
			}
    	}
    	return n;
    }

	/**
	 * Nothing in this class assigns the native name fields, so these return null unless other code
	 * sets them.
	 */
	public String getNativeV5Name() {
		return mNativeV5Name;
	}

	public String getNativeHUN() {
		return mNativeHUN;
	}

	public String getNativeDUN() {
		return mNativeDUN;
	}

	public IXQEQueryNode getBinaryExpression() {
		return binaryExpression;
	}

	public void setBinaryExpression(IXQEQueryNode binary) {
		binaryExpression = binary;
	}
	
	public IDataType getNativeDataType() {
		return dataType;
	}

}
