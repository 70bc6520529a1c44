/*
 * Represents a Moser connection's model as one DMR cube metadata object whose only children are
 * the dimensions added through addDimension. The cube's name is returned as its unique name,
 * unique id and description, and the timestamp taken at construction is returned for the created,
 * updated and schema-updated dates. Dimension and hierarchy lookups scan a copy of the list and
 * return the first match by unique name, or null. Most other ICube members return fixed values,
 * null or empty collections, and two throw UnsupportedOperationException.
 */
package com.norbevia.xqemoser;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DateTimeValue;
import com.norbevia.xqe.metadata.ICatalog;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.IMultiRequestHandle;
import com.norbevia.xqe.metadata.INamespace;
import com.norbevia.xqe.metadata.IVariable;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.bean.BeanPropertySupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Moser Cube
 */
public class MoserCube extends MoserBaseMetadata implements ICube {

	protected MoserMetadataConnection moserConnection;
	/**
	 * Kept in the order added; the getters hand out copies, so callers cannot change this list.
	 */
	protected List<IDimension> dimensions = new ArrayList<IDimension>();
	protected final DateTimeValue createTime;

	/**
	 * Construct a MoserCube
	 * 
	 * @param connection the meta data connection
	 */
	public MoserCube(MoserMetadataConnection connection) {
		// The object id comes from the connection's counter, and compareTo orders cubes by it.
		super(connection.getNextId(), "cube", -1); //$NON-NLS-1$
		objectType = MetadataType.CUBE;
		moserConnection = connection;
		// The creation time is set once here and never updated, so all three date getters report
		// the same value.
		createTime = DataValueFactory.createTimestampValue();
		createTime.set(System.currentTimeMillis());
	}

	@Override
	public Set<String> getAvailableProperties() {
		return Collections.emptySet();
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
		return moserConnection;
	}

	@Override
	public IMetadata getParentObject() {
		return null;
	}

	@Override
	public List<IMetadata> getDescendantMetadataObjectsSkipFolders() {
		return getChildMetadataObjects();
	}

	@Override
	public List<IMetadata> getChildMetadataObjects() {
		return new ArrayList<IMetadata>(dimensions);
	}

	@Override
	public String getV5UniqueName() {
		return UniqueNameGenerator.createUniqueName(getName());
	}

	@Override
	public String getID() {
		return getUniqueID();
	}

	@Override
	public boolean hasChildMetadataObjects() {
		return !dimensions.isEmpty();
	}

	@Override
	public String getDescription() {
		return getName();
	}

	@Override
	public String getUniqueID() {
		return getName();
	}

	@Override
	public BeanPropertySupport getBeanPropertySupport() {
		return new BeanPropertySupport(MoserCube.class);
	}

	@Override
	public boolean isDMR() {
		return true;
	}

	@Override
	public boolean isMFW() {
		return false;
	}

	@Override
	public IMetadata getParentObjectSkipFolders() {
		return null;
	}

	@Override
	public boolean isAccessible() {
		return true;
	}

	@Override
	public void setParentMetadataObject(IMetadata parent) {
		throw new UnsupportedOperationException();
	}

	@Override
	public IMultiRequestHandle[] getHandles() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int compareTo(Object o) {
		// Any object that is not a MoserBaseMetadata makes this cube compare as smaller; other
		// objects are ordered by objectId.
		if (!(o instanceof MoserBaseMetadata)) {
			return -1;
		}
		MoserBaseMetadata other = (MoserBaseMetadata) o;
		return Long.compare(objectId, other.objectId);
	}

	@Override
	public CubeTypeEnum getType() {
		return ICube.CubeTypeEnum.DMR;
	}

	@Override
	public String getUniqueName() {
		return getName();
	}

	@Override
	public DateTimeValue getCreatedDate() {
		return createTime;
	}

	@Override
	public DateTimeValue getUpdatedDate() {
		return createTime;
	}

	@Override
	public DateTimeValue getSchemaUpdatedDate() {
		return createTime;
	}

	@Override
	public List<IDimension> getDimensions() {
		return new ArrayList<IDimension>(dimensions);
	}

	@Override
	public int getDimensionCount() {
		return dimensions.size();
	}

	@Override
	public IDimension getDimension(String name) {
		// Matches on unique name; the first match wins, and null is returned when there is none.
		for (IDimension dim : getDimensions()) {
			if (dim.getUniqueName().equals(name)) {
				return dim;
			}
		}
		return null;
	}

	@Override
	public IHierarchy getHierarchy(String name) {
		// Searches every hierarchy of every dimension in list order and returns the first
		// unique-name match.
		for (IDimension dim : getDimensions()) {
			for (IHierarchy hier : dim.getHierarchies()) {
				if (hier.getUniqueName().equals(name)) {
					return hier;
				}
			}
		}
		return null;
	}

	@Override
	public IHierarchy getMeasuresHierarchy() {
		return null;
	}

	@Override
	public int getDimensionIndex(IDimension d) {
		return getDimensions().indexOf(d);
	}

	@Override
	public IDimension getDimension(int index) {
		// An out-of-range index, including a negative one, gives null rather than an exception.
		if (index < 0 || index >= getDimensionCount()) {
			return null;
		}
		return dimensions.get(index);
	}

	@Override
	public boolean getPropagateNulls() {
		return false;
	}

	@Override
	public ICatalog getCatalog() {
		return getModelDataSource().getCatalog();
	}

	@Override
	public IMeasure getDefaultMeasure() {
		return null;
	}

	@Override
	public CubeSuppressionTypeEnum getSuppressionType() {
		return ICube.CubeSuppressionTypeEnum.NULL;
	}

	@Override
	public INamespace getNamespace() {
		return null;
	}

	@Override
	public IModelDataSource getModelDataSource() {
		// Uses the connection's first model data source, or returns null when it has none.
		List<IModelDataSource> srcs = moserConnection.getModelDataSources();
		if (srcs.isEmpty()) {
			return null;
		}
		return srcs.get(0);
	}

	@Override
	public List<IVariable> getVariables() {
		return Collections.emptyList();
	}

	@Override
	public IDimension getMeasureDimension() {
		return null;
	}

	@Override
	public IDimension queryDimension(String dimensionUName) {
		return getDimension(dimensionUName);
	}

	@Override
	public boolean hasSAPReplacementVariable() {
		return false;
	}

	@Override
	public boolean isReplacementVariableUsed(IDimension dimension) {
		return false;
	}

	/**
	 * Also sets the dimension's parentCube back-reference to this cube.
	 */
	protected void addDimension(MoserDimension dim) {
		dimensions.add(dim);
		dim.parentCube  = this;
	}

	@Override
	public String getCubeCurrentPeriod() {
		return null;
	}

}
