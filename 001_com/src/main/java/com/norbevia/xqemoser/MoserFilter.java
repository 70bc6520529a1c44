/*
 * Filter metadata whose expression, unique id, V5 unique name and parent module are set through
 * setters after construction, with the object type fixed to FILTER. Most other IFilter accessors
 * return null or false, so callers get no properties, data type, connection, children,
 * description, parent or handles from it. getID mirrors getUniqueID, and ordering goes through the
 * base doCompareTo.
 */
package com.norbevia.xqemoser;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.IFilter;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IMultiRequestHandle;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.util.bean.BeanPropertySupport;

import java.util.List;
import java.util.Set;

public class MoserFilter extends MoserBaseMetadata implements IFilter {

	protected MoserModule parentModule;
	protected String expression = null;
	protected String uniqueId = null;
	private String v5UniqueName = null;

	public MoserFilter(long id, String n, int location) {
		super(id, n, location);
		objectType = MetadataType.FILTER;
	}
	
	@Override
	public int compareTo(Object o) {
		return doCompareTo(o);
	}

	@Override
	public String getExpression() {
		return expression;
	}
	
	public void setExpression(String expr) {
		expression = expr;
	}
	
	public void setParentModule(MoserModule m) {
		parentModule = m;
	}

	/**
	 * Does not fall back to uniqueId; only getUniqueID and getID expose that value.
	 */
	@Override
	public String getUniqueName() {
		return null;
	}

	@Override
	public Set<String> getAvailableProperties() {
		return null;
	}

	@Override
	public Object getProperty(String propertyName) {
		return null;
	}

	@Override
	public IDataType getDataType() {
		return null;
	}

	@Override
	public MetadataConnection getConnection() {
		return null;
	}

	@Override
	public List<IMetadata> getDescendantMetadataObjectsSkipFolders() {
		return null;
	}

	@Override
	public List<IMetadata> getChildMetadataObjects() {
		return null;
	}

	@Override
	public String getV5UniqueName() {
		return v5UniqueName;
	}
	
	public void setV5UniqueName( String v5UName) {
		v5UniqueName = v5UName;
	}
	
	@Override
	public String getID() {
		return getUniqueID();
	}

	@Override
	public boolean hasChildMetadataObjects() {
		return false;
	}

	@Override
	public String getDescription() {
		return null;
	}

	@Override
	public String getUniqueID() {
		return uniqueId;
	}
	
	public void setUniqueID(String uid) {
		uniqueId = uid;
	}

	@Override
	public BeanPropertySupport getBeanPropertySupport() {
		return null;
	}

	@Override
	public boolean isDMR() {
		return false;
	}

	@Override
	public boolean isMFW() {
		return false;
	}

	@Override
	public IMetadata getParentObjectSkipFolders() {
		return null;
	}

	/**
	 * Always reports itself as not accessible, regardless of its fields.
	 */
	@Override
	public boolean isAccessible() {
		return false;
	}

	/**
	 * Ignores its argument. Parent reassignment, as done by the embedded module wrapper, goes
	 * through setParent instead.
	 */
	@Override
	public void setParentMetadataObject(IMetadata parent) {		

	}

	@Override
	public IMultiRequestHandle[] getHandles() {
		return null;
	}
	
}
