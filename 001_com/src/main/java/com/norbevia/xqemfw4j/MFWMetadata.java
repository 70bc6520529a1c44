/*
 * Serves as the abstract base for metadata objects backed by nodes of a model reached through a
 * connection and its gateway. Each object holds a path of handles, where the last handle is the
 * object's own node and earlier ones record how it was reached, including any shortcut. Most
 * lookups go through the connection's query helpers with that last handle. Properties, children,
 * parents, caption, accessibility and the shortcut position are computed on first request and
 * cached in fields. Equality, ordering and hashing rest on getID, which returns null at this
 * level.
 */
package com.norbevia.xqemfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.ValueMethodNotImplementedException;
import com.norbevia.xqe.data.values.ValueSizeInfo;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.IRelationship;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.MetadataUtil;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.bean.BeanPropertySupport;
import com.norbevia.xqe.util.xml.XMLWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.builder.CompareToBuilder;

abstract class MFWMetadata implements IMetadata {
	/**
	 * One instance shared by every object of this class and its subclasses, handed out by
	 * getBeanPropertySupport.
	 */
	private static final BeanPropertySupport BEAN_PROPERTY_SUPPORT = new BeanPropertySupport(MFWMetadata.class);

	static final long serialVersionUID = 7647274105530911872L;

	public static final String MULTIPART_NAME_DELIMITER = ".";

	public static final double UNKNOWN_ORDER_OF_MAGNITUDE = -1.0;

	/**
	 * Whitelist for makeJavaIdentifier; any character of the name not in this string is dropped,
	 * so spaces, punctuation and non-ASCII letters disappear.
	 */
	private static final String ALLOWED_JAVA_IDENTIFIER_CHARS = "_abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
	protected String caption = null; // cache for queryCaption()
	protected String description = null;
	protected String screenTip = null;
	protected final MFWMetadataConnection connection;
	/**
	 * Path of handles ending with this object's own node; may be null, in which case getHandle
	 * returns null and getParentObject returns null.
	 */
	protected final MFWMultiRequestHandle[] handles;
	/**
	 * Filled on the first call to getDynamicProperties and reused after that.
	 */
	Map<String, Object> dynamicProperties = null;
	/**
	 * Cached by getParentObject, or set directly by setParentMetadataObject, which then takes
	 * precedence over the computed parent.
	 */
	protected IMetadata parentObject = null;
	protected IMetadata parentObjectSkipFolders = null;
	/**
	 * Cached unmodifiable list; getDescendantMetadataObjectsSkipFolders may hold the very same
	 * list instance.
	 */
	protected List<IMetadata> childMetadataObjects = null;
	protected List<IMetadata> descendantMetadataObjectsSkipFolders = null;
	/**
	 * Computed from getID on the first hashCode call and never recomputed.
	 */
	private Integer hashCode = null;
	/**
	 * Null until isAccessible runs once; the result is then reused.
	 */
	protected Boolean isAccessible = null;

	/**
	 * A null connection throws before any field is assigned, while null handles are accepted.
	 * persist() is called on every handle in the path before any lazy query can run.
	 */
	MFWMetadata(final MFWMetadataConnection mfwConnection, final MFWMultiRequestHandle[] mfwHandles) {
		if (mfwConnection == null) {
			throwInvalidObject();
		}
		this.connection = mfwConnection;
		this.handles = mfwHandles;
		if (null != handles) {
			for (MFWMultiRequestHandle handle : handles) {
				handle.persist();
			}
		}
	}

	/**
	 * Always throws; callers use it as a guard rather than for a return value.
	 */
	protected void throwInvalidObject() throws XQERuntimeException {
			throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "An attempt to construct invalid metadata object");
	}

	protected void throwNotImplemented() throws XQERuntimeException {
			throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "not implemented");
	}

	public boolean isInitialised() {
		return true;
	}

	protected void initialiseChildren() {
		// default no op
	}


	@Override
	public String toString() {
		return getID();
	}

	/**
	 * Delegates rendering of this object's own node to the connection, limited to depthLimit
	 * levels.
	 */
	public String toString(int depthLimit) {
		return getConnection().toString(getHandle(), depthLimit);
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public String getUniqueName() {
		return null;
	}

	@Override
	public Object getProperty(String propertyName) {
		return getDynamicProperties().get(propertyName);
	}

	@Override
	public MFWMultiRequestHandle[] getHandles() {
		return handles;
	}

	/**
	 * Returns the last entry of the path. For example, with handles [ns, shortcut, item] it
	 * returns item. Returns null when the path is null or empty.
	 */
	public MFWMultiRequestHandle getHandle() {
		MFWMultiRequestHandle handle = null;
		if (handles != null && handles.length >= 1) {
			handle = handles[handles.length - 1];
		}

		return handle;
	}

	@Override
	public MFWMetadataConnection getConnection() {
		return connection;
	}

	public boolean isPrimitive() {
		return false;
	}

	public boolean isMetadata() {
		return true;
	}

	public boolean isResultSet() {
		return false;
	}

	public boolean isNull() {
		return false;
	}

	@Override
	public boolean isDMR() {
		return false;
	}

	@Override
	public boolean isMFW() {
		return true;
	}

	public void setNull() throws ValueMethodNotImplementedException {
		throw new ValueMethodNotImplementedException(getClass().getName() + ".setNull()");
	}

	@Override
	public Set<String> getAvailableProperties() {
		return getDynamicProperties().keySet();
	}

	/**
	 * The first call runs queryDynamicProperties against the gateway, and later calls return the
	 * cached map. getProperty and getAvailableProperties both read this same map.
	 */
	protected Map<String, Object> getDynamicProperties() {
		if (dynamicProperties == null) {
			dynamicProperties = queryDynamicProperties();
		}

		return dynamicProperties;
	}

	/**
	 * Direct property children become name-to-value entries. Child objects of the model's
	 * 'property' kind contribute one entry built from their name and _Value sub-properties. Values
	 * are stored as strings, and a later child with an already seen name overwrites the earlier
	 * value. When there is no node, or the node is itself a property, the map stays empty.
	 */
	protected Map<String, Object> queryDynamicProperties() {
		Map<String, Object> properties = new HashMap<String, Object>();
		MFWMultiRequestHandle node = getHandle();
		if (node != null && !node.isProperty()) {
			MFWMultiRequestGateway gateway = getConnection().getGateway();
			MFWMultiRequestHandle[] children = gateway.getAllObjectChildren(node);
			for (int i = 0; i < children.length; i++) {
				if (children[i].isProperty()) {
					String propertyName = children[i].getName();
					String propertyValue = gateway.getPropertyValue(children[i]);
					properties.put(propertyName, propertyValue);
				} else {
					MFWMultiRequestHandle childObject = children[i];
					// capabilities are stored as name/value pairs in 'property' child objects of the model object;
					// read them from the model instead of hardcoding them
					if (childObject.getNameRID() == MFWModelRes.getInstance().RID_property) {
						String propertyName = null;
						String propertyValue = null;
						MFWMultiRequestHandle[] childPropNodes = gateway.getAllObjectChildren(childObject);
						for (int k = 0; k < childPropNodes.length; k++) {
							if (childPropNodes[k].isProperty()) {
								short rid = childPropNodes[k].getNameRID();
								if (rid == MFWModelRes.getInstance().RID_name) {
									propertyName = gateway.getPropertyValue(childPropNodes[k]);
								} else if (rid == MFWModelRes.getInstance().RID__Value) {
									propertyValue = gateway.getPropertyValue(childPropNodes[k]);
								}
							}
						}

						// A 'property' object lacking either its name or its value contributes
						// nothing.
						if (propertyName != null && propertyValue != null) {
							properties.put(propertyName, propertyValue);
						}
					}
				}
			}
		}

		return properties;
	}

	/**
	 * Each child's path is this object's path with the child handle appended, so children keep the
	 * route through any shortcut. For example, path [a, b] with child c gives [a, b, c]. The
	 * result is built once and cached as an unmodifiable list.
	 */
	@Override
	public List<IMetadata> getChildMetadataObjects() {
		if (childMetadataObjects == null) {
			List<IMetadata> children = new ArrayList<IMetadata>();
			if (getHandle() != null) {
				MFWMultiRequestHandle[] nodes = getHandles();
				List<MFWMultiRequestHandle> handleList = new ArrayList<MFWMultiRequestHandle>(nodes.length + 1);
				if (nodes.length > 0) {
					for (int i = 0; i < nodes.length; i++) {
						handleList.add(nodes[i]);
					}
				}
				// Reserves a final slot that the loop overwrites with each child handle; toArray
				// gives every child its own array, so reusing the list is harmless.
				handleList.add(null);
				MFWMultiRequestHandle[] childrenHandles = getConnection().getGateway().getAllObjectChildren(getHandle());
				for (MFWMultiRequestHandle childHandle : childrenHandles) {
					handleList.set(handleList.size() - 1, childHandle);
					IMetadata childObj = getConnection().mfwObjectToMetadataObject(handleList.toArray(new MFWMultiRequestHandle[handleList.size()]));
					// skip children that could not be mapped to a metadata object
					if (childObj != null) {
						children.add(childObj);
					}
				}

			}
			children = Collections.unmodifiableList(children);
			childMetadataObjects = children;
		}
		return childMetadataObjects;
	}

	/**
	 * Flattens folders by replacing each folder child with that folder's own folder-free
	 * descendants, recursively. For example, children [item1, folderA(itemX, itemY), item2] become
	 * [item1, itemX, itemY, item2]. When no child is a folder, the cached children list itself is
	 * reused.
	 */
	@Override
	public List<IMetadata> getDescendantMetadataObjectsSkipFolders() {

		if (descendantMetadataObjectsSkipFolders == null) {
			List<IMetadata> folderObjects = new ArrayList<IMetadata>();
			List<IMetadata> children = getChildMetadataObjects();
			for (IMetadata child : children) {
				if (child.getObjectType() == MetadataType.FOLDER) {
					folderObjects.add(child);
				}
			}

			if (folderObjects.isEmpty()) {
				descendantMetadataObjectsSkipFolders = children;
			} else {
				// there are some folders among the children
				List<IMetadata> descendantMetadataObjects = new ArrayList<IMetadata>();
				for (IMetadata child : children) {
					if (child.getObjectType() != MetadataType.FOLDER) {
						descendantMetadataObjects.add(child);
					} else {
						// This cast requires folder children to be MFWMetadata instances. The
						// recursion descends through nested folders to any depth.
						descendantMetadataObjects.addAll(((MFWMetadata)child).getDescendantMetadataObjectsSkipFolders());
					}
				}
				descendantMetadataObjects = Collections.unmodifiableList(descendantMetadataObjects);
				descendantMetadataObjectsSkipFolders = descendantMetadataObjects;
			}

		}

		return descendantMetadataObjectsSkipFolders;
	}

	public void populateChildren() {
	}

	@Override
	public IDataType getDataType() {
		return null;
	}

	/**
	 * Null and the literal "zero" both map to 0; any other text goes to Integer.parseInt, which
	 * throws NumberFormatException for non-numeric input.
	 */
	private int getInteger(String value) {
		int result = 0;
		if (value == null || "zero".equals(value)) {
			result = 0;
		} else {
			result = Integer.parseInt(value);
		}
		return result;
	}

	/**
	 * Reads datatype, precision and scale from this node; a missing precision or scale counts as
	 * 0. Note that constructDatatype receives scale before precision.
	 */
	protected IDataType queryDataType() {
		String mfwDatatype = queryValue(MFWModelRes.getInstance().RID_datatype);
		int precision = getInteger(queryValue(MFWModelRes.getInstance().RID_precision));
		int scale = getInteger(queryValue(MFWModelRes.getInstance().RID_scale));
		IDataType datatype = MetadataUtil.constructDatatype(this, mfwDatatype, scale, precision);
		return datatype;
	}

	@Override
	public MetadataType getObjectType() {
		throw new UnsupportedOperationException();
	}

	public void toXML(XMLWriter xmlWriter) {
	}

	public Object toJSON() {
		throw new UnsupportedOperationException();
	}

	public Object copy() throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	public void copyFrom(IValue value) throws ValueMethodNotImplementedException {
		throw new ValueMethodNotImplementedException(getClass().getName() + ".copyFrom(Value dValue)");
	}

	/**
	 * Keeps only whitelisted characters of getName, so "Sales Amount (USD)" becomes
	 * "SalesAmountUSD". The name must be non-null here.
	 */
	public String makeJavaIdentifier() {
		StringBuilder sb = new StringBuilder();
		char[] chars = getName().toCharArray();
		for (int i = 0; i < chars.length; i++) {
			if (ALLOWED_JAVA_IDENTIFIER_CHARS.indexOf(chars[i]) >= 0) {
				sb.append(chars[i]);
			}
		}
		return sb.toString();
	}

	@Override
	public String getV5UniqueName() {
		return null;
	}

	/**
	 * Returns null when no parent can be resolved; otherwise returns the parent's unique name.
	 */
	public String getParentObjectUniqueName() {
		String parentUniqueName = null;
		if (getParentObject() != null) {
			parentUniqueName = getParentObject().getUniqueName();
		}
		return parentUniqueName;
	}

	public int sizeOf() {
		return ValueSizeInfo.getSizeOf(ValueSizeInfo.ValueEntry.DEFAULT);
	}

	@Override
	public boolean hasChildMetadataObjects() {
		return true;
	}

	/**
	 * Uses the connection's content locale, the same locale queryCaption uses.
	 */
	protected String queryDescription() {

		return queryDescription(getConnection().getContentLocaleString());
	}

	/**
	 * Scans the description entries under this node and returns the value of the first whose
	 * locale equals the argument, or null if none matches. The locale must be non-null because
	 * equals is called on it.
	 */
	protected String queryDescription(String locale) {
		String descr = null;
		for (MFWMultiRequestHandle handleDescription : queryHandles(MFWModelRes.getInstance().RID_description)) {
			if (locale.equals(getConnection().queryValue(handleDescription, MFWModelRes.getInstance().RID_locale))) {
				descr = getConnection().queryValue(handleDescription, MFWModelRes.getInstance().RID__Value);
				break;
			}
		}
		return descr;
	}

	@Override
	public String getDescription() {
		return null;
	}

	protected String queryScreenTip() {

		return queryScreenTip(getConnection().getContentLocaleString());
	}

	/**
	 * Same scan as queryDescription but over screenTip entries: first exact locale match wins,
	 * otherwise null.
	 */
	protected String queryScreenTip(String locale) {
		String tip = null;
		for (MFWMultiRequestHandle handleDescription : queryHandles(MFWModelRes.getInstance().RID_screenTip)) {
			if (locale.equals(getConnection().queryValue(handleDescription, MFWModelRes.getInstance().RID_locale))) {
				tip = getConnection().queryValue(handleDescription, MFWModelRes.getInstance().RID__Value);
				break;
			}
		}
		return tip;
	}

	@Override
	public String getScreenTip() {
		return null;
	}

	@Override
	public String getUniqueID() {
		return null;
	}

	/**
	 * Computed by queryCaption on demand. A null caption is not remembered, so it is queried again
	 * on each call.
	 */
	@Override
	public String getCaption() {
		if (caption == null) {
			caption = queryCaption();
		}
		return caption;
	}

	@Override
	public void setParentMetadataObject(IMetadata parent) {
		parentObject = parent;
	}

	/**
	 * With more than one handle, the parent path is the current path minus its last entry: [a, b,
	 * c] gives [a, b]. With a single handle, the model parent of that node is used instead. A null
	 * path returns null without caching anything.
	 */
	@Override
	public IMetadata getParentObject() {
		if (parentObject == null) {
			IMetadata parent = null;
			MFWMultiRequestHandle parentHandle = null;
			MFWMultiRequestHandle[] currentHandles = getHandles();
			if (currentHandles == null) {
				return null;
			}
			int handleLength = currentHandles.length;
			if (handleLength > 1) {
				int index = handleLength - 2;
				MFWMultiRequestHandle[] parentHandles = new MFWMultiRequestHandle[index + 1];
				System.arraycopy(currentHandles, 0, parentHandles, 0, index + 1);

				parent = getConnection().mfwObjectToMetadataObject(parentHandles);
			} else {
				parentHandle = getHandle().getParent();
				parent = getConnection().mfwObjectToMetadataObject(parentHandle);
			}

			parentObject = parent;
		}
		return parentObject;
	}

	/**
	 * Walks back from the second-to-last handle past folder, hierarchy folder, measure folder and
	 * query item folder nodes, then keeps the path up to the first non-folder. For example, [ns,
	 * folder, item] gives [ns]. With a single handle, it climbs model parents until it reaches a
	 * non-folder node. The result is cached.
	 */
	@Override
	public IMetadata getParentObjectSkipFolders() {
		if (parentObjectSkipFolders == null) {
			IMetadata parent = null;
			MFWMultiRequestHandle parentHandle = null;
			MFWMultiRequestHandle[] currentHandles = getHandles();
			if (currentHandles == null) {
				return null;
			}
			int handleLength = currentHandles.length;
			if (handleLength > 1) {
				int index = handleLength - 2;
				for (; index >= 0; index--) {
					parentHandle = currentHandles[index];
					int parentHandleID = parentHandle.getNameRID();
					if (parentHandleID != MFWModelRes.getInstance().RID_folder && parentHandleID != MFWModelRes.getInstance().RID_hierarchyFolder
							&& parentHandleID != MFWModelRes.getInstance().RID_measureFolder && parentHandleID != MFWModelRes.getInstance().RID_queryItemFolder) {
						break;
					}
				}

				MFWMultiRequestHandle[] parentHandles = new MFWMultiRequestHandle[index + 1];
				System.arraycopy(currentHandles, 0, parentHandles, 0, index + 1);

				parent = getConnection().mfwObjectToMetadataObject(parentHandles);

			} else {

				parentHandle = getHandle().getParent();
				int parentHandleID = parentHandle.getNameRID();
				while (parentHandleID == MFWModelRes.getInstance().RID_folder || parentHandleID == MFWModelRes.getInstance().RID_hierarchyFolder
						|| parentHandleID == MFWModelRes.getInstance().RID_measureFolder || parentHandleID == MFWModelRes.getInstance().RID_queryItemFolder) {
					parentHandle = parentHandle.getParent();
					parentHandleID = parentHandle.getNameRID();
				}

				parent = getConnection().mfwObjectToMetadataObject(parentHandle);
			}

			parentObjectSkipFolders = parent;
		}
		return parentObjectSkipFolders;
	}

	/**
	 * A null or non-metadata argument makes this object sort first (-1). Two objects of this class
	 * are ordered by getID alone. Against other metadata, objects are ordered by object type first
	 * and then by the value from getValueForCompare.
	 */
	@Override
	public int compareTo(Object other) {
		if (null == other) {
			return -1;
		}

		if (this == other) {
			return 0;
		}

		if (!(other instanceof IMetadata)) {
			return -1;
		}

		CompareToBuilder ctb = new CompareToBuilder();
		if (other instanceof MFWMetadata) {
			MFWMetadata metadata = (MFWMetadata)other;
			ctb.append(getID(), metadata.getID());
		} else {
			IMetadata otherMetadata = (IMetadata)other;
			ctb.append(getObjectType(), otherMetadata.getObjectType());
			ctb.append(getValueForCompare(this), getValueForCompare(otherMetadata));
		}

		return ctb.toComparison();
	}


	/**
	 * Query subjects, query items and relationships are compared by ID; every other kind is
	 * compared by unique name.
	 */
	private static String getValueForCompare(IMetadata meta) {
		if ((meta instanceof IQuerySubject) || (meta instanceof IQueryItem) || (meta instanceof IRelationship)) {
			return meta.getID();
		} else {
			return meta.getUniqueName();
		}
	}

	/**
	 * Uses the same keys as compareTo, so equals is true exactly when compareTo would return 0 for
	 * another IMetadata.
	 */
	@Override
	public boolean equals(Object other) {
		if (other == null) {
			return false;
		} else if (other == this) {
			return true;
		} else if (!(other instanceof IMetadata)) {
			return false;
		}


		CompareToBuilder ctb = new CompareToBuilder();
		if (other instanceof MFWMetadata) {
			MFWMetadata metadata = (MFWMetadata)other;
			ctb.append(getID(), metadata.getID());
		} else {
			IMetadata otherMetadata = (IMetadata)other;
			ctb.append(getObjectType(), otherMetadata.getObjectType());
			ctb.append(getValueForCompare(this), getValueForCompare(otherMetadata));
		}

		return ctb.toComparison() == 0;
	}

	/**
	 * Derived only from getID, so getID must be non-null and stable once this is first called.
	 */
	@Override
	public int hashCode() {
		if (hashCode == null) {
			hashCode = getID().hashCode();
		}
		return hashCode.intValue();
	}

	@Override
	public BeanPropertySupport getBeanPropertySupport() {
		return BEAN_PROPERTY_SUPPORT;
	}

	@Override
	public String getID() {
		return null;
	}

	/**
	 * These helpers forward to the connection, passing this object's own node unless a handle is
	 * supplied. The child and descendant rid arguments are passed through unchanged.
	 */
	protected MFWMultiRequestHandle queryHandle(final short ridChild, short... ridDescendants) {
		return getConnection().queryHandle(getHandle(), ridChild, ridDescendants);
	}

	protected MFWMultiRequestHandle[] queryHandles(final short ridChild, short... ridDescendants) {
		return getConnection().queryHandles(getHandle(), ridChild, ridDescendants);
	}

	protected MFWMultiRequestHandle[] queryHandles(final MFWMultiRequestHandle handle, final short ridChild, final short... ridDescendants) {
		return getConnection().queryHandles(handle, ridChild, ridDescendants);
	}

	protected String queryValue(final short ridChild, final short... ridDescendants) {
		return getConnection().queryValue(getHandle(), ridChild, ridDescendants);
	}

	protected String queryValue(final MFWMultiRequestHandle handle, final short ridChild, final short... ridDescendants) {
		return getConnection().queryValue(handle, ridChild, ridDescendants);
	}

	protected MFWMultiRequestHandle[] queryHandles(final String query) {
		return getConnection().queryHandles(getHandle(), query);
	}

	protected String queryValue(final MFWMultiRequestHandle handle, final String query) {
		return getConnection().queryValue(handle, query);
	}

	protected String queryValue(final MFWMultiRequestHandle handle) {
		return getConnection().queryValue(handle);
	}

	protected String queryValue() {
		return queryValue(getHandle());
	}

	protected MFWMultiRequestHandle queryHandle(final String query) {
		return getConnection().queryHandle(getHandle(), query);
	}

	protected String queryValue(final String query) {
		return getConnection().queryValue(getHandle(), query);
	}

	List<String> queryValues(final String query) {
		return getConnection().queryValues(getHandle(), query);
	}

	List<String> queryValues(final short ridChild, final short... ridDescendants) {
		return getConnection().queryValues(getHandle(), ridChild, ridDescendants);
	}

	List<IMetadata> queryMetadata(final String queryString) {
		return getConnection().queryMetadata(getHandle(), queryString);
	}

	List<IMetadata> queryMetadata(final short ridChild, final short... ridDescendants) {
		return getConnection().queryMetadata(getHandle(), ridChild, ridDescendants);
	}

	/**
	 * Derives the default unique name from getName through the shared generator.
	 */
	protected String buildDefaultUniqueName() {
		return UniqueNameGenerator.createUniqueName(getName());
	}

	/**
	 * Checks every handle in the path, not just the last one, so an object reached through a
	 * shortcut reports true. The path must be non-null here.
	 */
	protected boolean containsShortcut() {
		for (MFWMultiRequestHandle handle : getHandles()) {
			if (handle.getNameRID() == MFWModelRes.getInstance().RID_shortcut) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Climbs the model parents of this node to the nearest ancestor whose rid matches. It then
	 * takes the path without its last entry and trims trailing handles until one has that rid. For
	 * example, path [ns, shortcut, qs, item] with the rid of qs gives [ns, shortcut, qs]. If
	 * trimming empties the path, the found ancestor alone is used. Returns null when no ancestor
	 * matches or the path is empty.
	 */
	protected IMetadata buildParentMetadataObject(short rid) {
		IMetadata ret = null;
		MFWMultiRequestHandle[] nodes = getHandles();
		List<MFWMultiRequestHandle> ph = null;
		MFWMultiRequestHandle handle = getHandle().getParent();
		while (handle != null) {
			if (handle.getNameRID() == rid) {
				if (nodes != null && nodes.length > 0) {
					ph = new ArrayList<MFWMultiRequestHandle>(nodes.length);
					for (int i = 0; i < nodes.length - 1; i++) {
						ph.add(nodes[i]);
					}
					while ((ph.size() > 0) && (ph.get(ph.size() - 1).getNameRID() != rid)) {
						ph.remove(ph.size() - 1);
					}
					if (ph.size() == 0) {
						ph.add(handle);
					}
					ret = getConnection().mfwObjectToMetadataObject(ph.toArray(new MFWMultiRequestHandle[ph.size()]));
					break;
				}
			}
			handle = handle.getParent();
		}
		return ret;
	}


	/**
	 * Starts from the node's stored ID. For each shortcut in the path, from last to first, every
	 * occurrence of the shortcut's target reference is replaced by the shortcut's own ID. For
	 * example, ID "A.B.C" with refobj "A.B" and shortcut ID "S.T" gives "S.T.C", so objects
	 * reached through different shortcuts get different IDs.
	 */
	protected String buildID() {
		String id = queryValue(MFWModelRes.getInstance().RID_ID);

		if (containsShortcut()) {
			MFWMultiRequestHandle[] nodeHandles = getHandles();
			for (int i = (nodeHandles.length - 1); i >= 0; i--) {
				if (nodeHandles[i].getNameRID() == MFWModelRes.getInstance().RID_shortcut) {
					MFWMultiRequestHandle handle = nodeHandles[i];
					String shortcutRefobj = getConnection().queryValue(handle, MFWModelRes.getInstance().RID_refobj);
					String shortcutID = getConnection().queryValue(handle, MFWModelRes.getInstance().RID_ID);
					id = id.replace(shortcutRefobj, shortcutID);
				}
			}
		}
		return id;
	}

	/**
	 * Returns the value of the first name entry whose locale equals the argument, or null if none
	 * matches; the locale must be non-null.
	 */
	protected String queryName(final String locale) {
		String name = null;
		for (MFWMultiRequestHandle handleName : queryHandles(MFWModelRes.getInstance().RID_name)) {
			if (locale.equals(getConnection().queryValue(handleName, MFWModelRes.getInstance().RID_locale))) {
				name = getConnection().queryValue(handleName, MFWModelRes.getInstance().RID__Value);
				break;
			}
		}
		return name;

	}

	/**
	 * Uses the expression locale, unlike queryCaption, which looks up the same name entries with
	 * the content locale.
	 */
	protected String queryName() {

		return queryName(getConnection().getExpressionLocaleString());
	}

	/**
	 * Prefers the untagged expression and falls back to the plain expression only when the
	 * untagged one is absent.
	 */
	protected String queryExpression() {
		String expression = queryValue(MFWModelRes.getInstance().RID_unTaggedExpression);
		if (expression == null) {
			expression = queryValue(MFWModelRes.getInstance().RID_expression);
		}
		return expression;
	}

	protected String queryCaption() {
		return queryName(getConnection().getContentLocaleString());
	}

	@Override
	public boolean isAccessible() {
		if (isAccessible == null) {
			// with a shortcut among the handles, every handle from the shortcut on must be accessible;
			// without one, only the object itself is checked
			Boolean bIsAccessible = true;
			// A value of visibleAndAccessible or hiddenAndAccessible counts as accessible;
			// anything else, including null, does not. The loop stops at the first inaccessible
			// handle.
			if (this.getShortcutIndex() == -1) {
				String visible = queryValue(MFWModelRes.getInstance().RID_visible);
				bIsAccessible = ("visibleAndAccessible".equals(visible) || ("hiddenAndAccessible".equals(visible)));
			} else {
				for (int i = this.getShortcutIndex(); (i < getHandles().length) && bIsAccessible; i++) {
					String visible = queryValue(this.getHandles()[i], MFWModelRes.getInstance().RID_visible);
					bIsAccessible = ("visibleAndAccessible".equals(visible) || ("hiddenAndAccessible".equals(visible)));
				}

			}
			isAccessible = bIsAccessible;
		}
		return isAccessible;
	}

	@Override
	public boolean isVisible(boolean inShortcut) {
		return isObjectIncluded(inShortcut);
	}

	/**
	 * Reads the hidden flag only when the node's model info declares that property; otherwise the
	 * object is treated as not hidden.
	 */
	@Override
	public boolean isHidden() {
		boolean hasHiddenProperty = getHandle().getInfo().findChildInfo(MFWModelRes.getInstance().RID_hidden) != null;
		boolean isHidden = false;
		if (hasHiddenProperty) {
			isHidden = getConnection().getGateway().getObjectBooleanPropertyValue(getHandle(), MFWModelRes.getInstance().RID_hidden);
		}
		return isHidden;

	}

	/**
	 * A node without a visible property, or with a null value, counts as included. Inside a
	 * shortcut, hiddenAndAccessible is also accepted; outside one, only visibleAndAccessible
	 * passes.
	 */
	private boolean isObjectIncluded(boolean inShortcut) {
		boolean hasVisibleProperty = getHandle().getInfo().findChildInfo(MFWModelRes.getInstance().RID_visible) != null;
		if (!hasVisibleProperty) {
			return true;
		}

		String visibility = getConnection().getGateway().getObjectPropertyValue(getHandle(), MFWModelRes.getInstance().RID_visible);
		if (visibility != null) {
			if (inShortcut) {
				return (visibility.equals("visibleAndAccessible") || visibility.equals("hiddenAndAccessible"));
			} else {
				return (visibility.equals("visibleAndAccessible"));
			}
		} else {
			return true;
		}
	}

	/**
	 * Position of the first shortcut handle in the path, or -1 when there is none; null until
	 * getShortcutIndex runs.
	 */
	Integer shortcutIndex = null;

	/**
	 * Finds the first shortcut handle in the path; for example, [ns, shortcut, qs] gives 1.
	 * isAccessible checks every handle from this index on.
	 */
	private int getShortcutIndex() {
		if (shortcutIndex == null) {
			Integer scIndex = -1;
			for (int h = 0; h < this.getHandles().length; h++) {
				if (this.getHandles()[h].getNameRID() == MFWModelRes.getInstance().RID_shortcut) {
					scIndex = h;
					break;
				}
			}
			shortcutIndex = scIndex;
		}
		return shortcutIndex;
	}

}
