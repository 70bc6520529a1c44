/*
 * Presents a data item as a regular measure in a given measures dimension. Its unique name comes
 * from the dimension, default hierarchy and measure name, and the name itself is reused as the
 * unique ID. Its scope against a dimension comes from the owning processor's wrapper level for
 * that dimension; without a processor it comes from the last level of the dimension's default
 * hierarchy, and each result is cached per dimension. External roll-up scopes are kept in a
 * property map from level lists to column positions.
 */
package com.norbevia.xqe.metadata.wrapper.tabstreamwrapper;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IScopeRelationship;
import com.norbevia.xqe.metadata.MemberTypeEnum;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.provider.Dimension;
import com.norbevia.xqe.metadata.provider.Hierarchy;
import com.norbevia.xqe.metadata.provider.Measure;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.util.UniqueNameGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class V5DataItemToMeasureWrapper extends Measure {
	public static final String EXTERNALROLLUP_SCOPES = "externalRollUpScopes";

	/**
	 * Consulted for wrapper levels in getScopeRelationship; when null, the default hierarchy
	 * fallback is used instead.
	 */
	protected AbstractProcessor mTabStreamWrapper;

	/**
	 * Keyed by dimension; only successful lookups are stored.
	 */
	protected HashMap<IMetadata, IScopeRelationship> mScopeRelationships = new HashMap<IMetadata, IScopeRelationship>();
	protected String mNativeLUN = null;
	protected String mNativeDUN = null;
	protected String mNativeHUN = null;
	protected String mNativeMUN = null;
	protected String mNativePUN = null;

	private IXQEQueryNode binaryExpression = null;
	private String v5AggregateAttribute = null;

	public V5DataItemToMeasureWrapper(AbstractProcessor tabStream, Dimension measuresDim, MetadataConnection connection, String measureName, String measureCaption, IDataType dataType, String aggr) {
		initialiseProperties(tabStream, measuresDim, connection, measureName, measureCaption, dataType, aggr);
	}

	/**
	 * Synchronized and guarded by initialisedProperties, so a second call changes nothing.
	 */
	protected synchronized void initialiseProperties(AbstractProcessor tabStream, Dimension measuresDim, MetadataConnection connection, String measureName, String measureCaption, IDataType dataType, String aggr) {
		if (initialisedProperties) {
			return;
		}

		mTabStreamWrapper = tabStream;
		setConnection(connection);
		setName(measureName);
		Hierarchy measuresHier = (Hierarchy)measuresDim.getDefaultHierarchy();

		String theUniqueName = UniqueNameGenerator.createUniqueName(measuresDim.getName(), measuresHier.getName(), measureName);

		setUniqueName(theUniqueName);
		setV5UniqueName(theUniqueName);
		setCaption(measureCaption);
		setDescription(measureCaption);
		setDataType(dataType);
		// The V5 aggregate string is mapped to the regular aggregate through
		// AggregateTypeEnum.valueOfV5String.
		setRegularAggregate(AggregateTypeEnum.valueOfV5String(aggr));
		setType(MemberTypeEnum.REGULAR);
		setUniqueID(getName());// use name as ID

		initialisedProperties = true;
	}

	@Override
	public String toString() {
		return getUniqueName();
	}

	@Override
	public boolean isRelational() {
		return true;
	}

	@Override
	public IScopeRelationship getScopeRelationship(IMetadata otherMetadata){
		if (mScopeRelationships.containsKey(otherMetadata)) {
			return mScopeRelationships.get(otherMetadata);
		}

		// Anything other than a dimension has no scope here; the null result is not cached, so
		// this check repeats on each call.
		if(otherMetadata.getObjectType() != MetadataType.DIMENSION){
			return null;
		}

		IDimension dimension = ((IDimension)otherMetadata);

		ILevel lowestLevel = null;
		if(mTabStreamWrapper != null){ 
			// A null level means the processor has no wrapper level for this dimension; that case
			// is also left uncached.
			lowestLevel = mTabStreamWrapper.getWrapperLevel(dimension);
			if(lowestLevel == null){
				return null;
			}
		}else{
			// fall back to the lowest level of the default hierarchy
			IHierarchy hierarchy = dimension.getDefaultHierarchy();
			List<ILevel> levels = hierarchy.getLevels();
			if(levels.isEmpty()){
				return null;
			}
			// The last entry is taken as the lowest level; e.g. levels Year, Quarter, Month give
			// Month.
			lowestLevel = levels.get(levels.size()-1);
		}

		IScopeRelationship scopeRel = new ScopeRelationshipOfV5DataItem(dimension,this, lowestLevel);
		mScopeRelationships.put(dimension, scopeRel);
		return scopeRel;
	}

	public String getNativeLUN() {
		return mNativeLUN;
	}

	public String getNativeDUN() {
		return mNativeDUN;
	}

	public String getNativeHUN() {
		return mNativeHUN;
	}

	public String getNativeMUN() {
		return mNativeMUN;
	}

	public String getNativePUN() {
		return mNativePUN;
	}

	public void setColumnPosition(String expr) {
		// The column position is stored as the expression property, replacing any earlier
		// expression.
		setProperty("expression", expr);
	}

	public boolean containsScope(ArrayList<ILevel> scope) {
		// Lookup uses ArrayList equality, so the same levels in a different order form a different
		// key, and a list changed after addScope may no longer be found.
		HashMap<ArrayList<ILevel>, String> map = (HashMap<ArrayList<ILevel>, String>)getProperty(EXTERNALROLLUP_SCOPES);
		if (map == null) {
			return false;
		}
		return map.containsKey(scope);
	}

	public void addScope(ArrayList<ILevel> scope, String colPos) {
		HashMap<ArrayList<ILevel>, String> map = (HashMap<ArrayList<ILevel>, String>)getProperty(EXTERNALROLLUP_SCOPES);
		if (map == null) {
			map = new HashMap<ArrayList<ILevel>, String>();
			setProperty(EXTERNALROLLUP_SCOPES, map);
		}
		// An existing scope key has its column position replaced.
		map.put(scope, colPos);
	}

	public IXQEQueryNode getBinaryExpression() {
		return binaryExpression;
	}

	public void setBinaryExpression(IXQEQueryNode binary) {
		binaryExpression = binary;
	}

	/**
	 * @return the v5AggregateAttribute
	 */ 
	public String getV5AggregateAttribute() {
		return v5AggregateAttribute;
	}

	/**
	 * @param aggregate the aggregate to set
	 */
	public void setV5AggregateAttribute(String aggregate) {
		this.v5AggregateAttribute = aggregate;
	}
}
