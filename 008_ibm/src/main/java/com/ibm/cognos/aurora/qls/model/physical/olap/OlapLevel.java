/*
 * Models one level of an OLAP hierarchy: it holds the level number and cardinality, owns
 * member-property children, and fetches its members on demand from the dimensional data provider
 * named by the data source's connection. Level members are not cached. Each fetchMembers call
 * builds restrictions, opens a query context, converts the returned records through the cube and
 * terminates the context. Properties round-trip through matching XML and binary encodings.
 */
package com.ibm.cognos.aurora.qls.model.physical.olap;

import com.ibm.cognos.aurora.api.model.IConnectionSpec;
import com.ibm.cognos.aurora.api.model.IDataSource;
import com.ibm.cognos.aurora.api.model.physical.EPhysicalMetadataType;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapCube;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapDimension;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapHierarchy;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapLevel;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapMember;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapMemberProperty;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapModel;
import com.ibm.cognos.aurora.api.query.IQueryLogicalStorage;
import com.ibm.cognos.aurora.api.query.LocalSessionContext;
import com.ibm.cognos.aurora.api.query.provider.IProviderManager;
import com.ibm.cognos.aurora.api.query.provider.IRestrictions;
import com.ibm.cognos.aurora.api.query.provider.dim.IDimensionalDataProvider;
import com.ibm.cognos.aurora.api.query.provider.dim.ILevelRecord;
import com.ibm.cognos.aurora.api.query.provider.dim.IMemberRecord;
import com.ibm.cognos.aurora.api.util.EncoderContext;
import com.ibm.cognos.aurora.qls.model.physical.AbstractPhysicalModel;
import com.ibm.norbevia.aurora.qls.query.QueryContext;
import com.ibm.cognos.aurora.qls.query.provider.Restrictions;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class OlapLevel extends AbstractOlapMetadata implements IOlapLevel {

	/**
	 * Used as a restriction in place of the level unique name when the owning hierarchy is
	 * parent-child.
	 */
	private int mLevelNumber;
	private long mCardinality;

	public OlapLevel(IOlapModel model, IOlapHierarchy parent) {
		super(model, parent);
	}

	public EPhysicalMetadataType getType() {
		return EPhysicalMetadataType.OLAP_LEVEL;
	}

	public IOlapCube getCube() {
		return getDimension().getCube();
	}

	public IOlapDimension getDimension() {
		return getHierarchy().getDimension();
	}

	public IOlapHierarchy getHierarchy() {
		return (IOlapHierarchy) getParent();
	}

	public int getLevelNumber() {
		return mLevelNumber;
	}

	public void setLevelNumber(int levelNumber) {
		mLevelNumber = levelNumber;
	}

	public long getCardinality() {
		return mCardinality;
	}

	public void setCardinality(long cardinality) {
		mCardinality = cardinality;
	}

	public List<IOlapMemberProperty> getMemberProperties() {
		return this.<IOlapMemberProperty>getChildren(EPhysicalMetadataType.OLAP_MEMBER_PROPERTY,
				IOlapMemberProperty.class);
	}

	public void addMemberProperty(IOlapMemberProperty prop) {
		addChild(prop);
	}

	/**
	 * Linear scan returning the first property whose unique name matches, or null.
	 */
	public IOlapMemberProperty findMemberProperty(String propertyUniqueName) {
		for (IOlapMemberProperty prop : getMemberProperties()) {
			if (prop.getUniqueName().equals(propertyUniqueName))
				return prop;
		}
		return null;
	}

	public List<IOlapMember> fetchMembers() {
		IQueryLogicalStorage qls = ((AbstractPhysicalModel) getModel()).getQLS();
		IProviderManager providerMan = qls.getProviderManager();

		IDataSource dataSource = getModel().getDataSource();
		IConnectionSpec connSpec = dataSource.getConnectionSpec();
		// As in OlapHierarchy.getRootMembers, the connection's providerType parameter selects the
		// provider.
		String providerType = connSpec.getParameterStringValue("providerType"); //$NON-NLS-1$
		IDimensionalDataProvider provider = (IDimensionalDataProvider) providerMan.getDataProvider(providerType);

		OlapCube cube = (OlapCube) getCube();
		IRestrictions restrictions = new Restrictions();
		restrictions.put("CATALOG_NAME", cube.getCatalogName()); //$NON-NLS-1$
		restrictions.put("CUBE_NAME", cube.getName()); //$NON-NLS-1$
		// parent-child hierarchies are restricted by level number instead of level name
		if (getHierarchy().isParentChild()) {
			// The hierarchy unique name is sent alongside the number, so the number is matched
			// within this hierarchy.
			restrictions.put("HIERARCHY_UNIQUE_NAME", getHierarchy().getUniqueName()); //$NON-NLS-1$
			restrictions.put("LEVEL_NUMBER", getLevelNumber()); //$NON-NLS-1$
		} else {
			restrictions.put("LEVEL_UNIQUE_NAME", getUniqueName()); //$NON-NLS-1$
		}

		// A fresh context per call, carrying the model's locale; the finally block terminates it
		// even if discovery or record conversion throws.
		QueryContext queryContext = new QueryContext(LocalSessionContext.get());
		queryContext.setContentLocale(getModel().getLocale().toLocale());

		try {
			List<IMemberRecord> records = provider.discoverMembers(dataSource, restrictions, queryContext);
			// Provider record order is kept; an empty result gives an empty list.
			List<IOlapMember> members = new ArrayList<IOlapMember>(records.size());
			for (IMemberRecord rec : records) {
				members.add(cube.getMemberFromRecord(rec));
			}
			return members;
		} finally {
			queryContext.terminate();
		}
	}

	public void populateFromRecord(ILevelRecord record) {
		// The record name serves as both the internal name and the display name.
		setInternalName(record.getName());
		setName(record.getName());
		setUniqueName(record.getUniqueName());
		setCaption(record.getCaption());
		setCardinality(record.getCardinality());
		setLevelNumber(record.getLevelNumber());
	}

	@Override
	protected void encodePropertiesElement(Element elem, EncoderContext ctx) {
		super.encodePropertiesElement(elem, ctx);
		elem.addElement("levelNumber").setText(Integer.toString(mLevelNumber)); //$NON-NLS-1$
		elem.addElement("cardinality").setText(Long.toString(mCardinality)); //$NON-NLS-1$
	}

	@Override
	protected void decodePropertiesElement(Element elem, EncoderContext ctx) {
		super.decodePropertiesElement(elem, ctx);
		// A missing element gives null text, and parseInt or parseLong then throws
		// NumberFormatException.
		mLevelNumber = Integer.parseInt(elem.elementText("levelNumber")); //$NON-NLS-1$
		mCardinality = Long.parseLong(elem.elementText("cardinality")); //$NON-NLS-1$
	}

	@Override
	protected void encodePropertiesBinary(DataOutput out, EncoderContext ctx) throws IOException {
		super.encodePropertiesBinary(out, ctx);
		// Written in the order decodePropertiesBinary reads, after the superclass fields: level
		// number, then cardinality.
		out.writeInt(mLevelNumber);
		out.writeLong(mCardinality);
	}

	@Override
	protected void decodePropertiesBinary(DataInput in, EncoderContext ctx) throws IOException {
		super.decodePropertiesBinary(in, ctx);
		mLevelNumber = in.readInt();
		mCardinality = in.readLong();
	}

}
