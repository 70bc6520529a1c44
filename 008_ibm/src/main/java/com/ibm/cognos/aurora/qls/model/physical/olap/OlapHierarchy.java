/*
 * Models one OLAP hierarchy: its dimension, ordinal, cardinality and structure flags, the unique
 * names of its default and all members, and its child levels. Members are resolved lazily, either
 * through the cube or through a dimensional data provider, and cached in volatile fields.
 * populateFromRecord and both decode methods replace the properties, and each clears those caches
 * first so members resolved from old names are dropped. Properties round-trip through an XML
 * element form and a binary form, and each encode and decode pair must keep the same field order.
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
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapModel;
import com.ibm.cognos.aurora.api.query.IQueryLogicalStorage;
import com.ibm.cognos.aurora.api.query.LocalSessionContext;
import com.ibm.cognos.aurora.api.query.provider.IProviderManager;
import com.ibm.cognos.aurora.api.query.provider.IRestrictions;
import com.ibm.cognos.aurora.api.query.provider.dim.ETreeOp;
import com.ibm.cognos.aurora.api.query.provider.dim.IDimensionalDataProvider;
import com.ibm.cognos.aurora.api.query.provider.dim.IHierarchyRecord;
import com.ibm.cognos.aurora.api.query.provider.dim.IMemberRecord;
import com.ibm.cognos.aurora.api.util.EncoderContext;
import com.ibm.norbevia.aurora.core.io.EncodeUtil;
import com.ibm.cognos.aurora.qls.exception.QLSMessageKeys;
import com.ibm.cognos.aurora.qls.exception.QLSRuntimeException;
import com.ibm.cognos.aurora.qls.model.physical.AbstractPhysicalModel;
import com.ibm.norbevia.aurora.qls.query.QueryContext;
import com.ibm.cognos.aurora.qls.query.provider.Restrictions;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.dom4j.Element;

public class OlapHierarchy extends AbstractOlapMetadata implements IOlapHierarchy {

	private int mOrdinal;
	private long mCardinality;
	/**
	 * Bit flags: bit 0 parent-child, bit 1 ragged, bit 2 balanced; a balanced parent-child
	 * hierarchy stores 1 | 4 = 5. Both encodings write the whole int as is.
	 */
	private int mStructure;

	/**
	 * Null means the default member is unknown, which makes getDefaultMember throw.
	 */
	protected String mDefaultMemberUN;
	/**
	 * Volatile so a member cached by one thread is visible to other threads reading without a
	 * lock.
	 */
	protected volatile IOlapMember mCachedDefaultMember;
	protected String mAllMemberUN;
	protected volatile IOlapMember mCachedAllMember;
	/**
	 * Null means not yet fetched; an empty list is a valid cached result and is not fetched again.
	 */
	protected volatile List<IOlapMember> mCachedRootMembers;

	public OlapHierarchy(IOlapModel model, IOlapDimension parent) {
		super(model, parent);
	}

	public EPhysicalMetadataType getType() {
		return EPhysicalMetadataType.OLAP_HIERARCHY;
	}

	public IOlapCube getCube() {
		return getDimension().getCube();
	}

	public IOlapDimension getDimension() {
		return (IOlapDimension) getParent();
	}

	public int getOrdinal() {
		return mOrdinal;
	}

	public void setOrdinal(int ordinal) {
		mOrdinal = ordinal;
	}

	public long getCardinality() {
		return mCardinality;
	}

	public void setCardinality(long cardinality) {
		mCardinality = cardinality;
	}

	public boolean isParentChild() {
		return 0 != (1 & mStructure);
	}

	public void setParentChild(boolean value) {
		// Sets or clears only bit 0, leaving the ragged and balanced bits unchanged.
		if (value)
			mStructure |= 0x01;
		else
			mStructure &= ~0x01;
	}

	public boolean isRagged() {
		return 0 != (2 & mStructure);
	}

	public void setRagged(boolean value) {
		if (value)
			mStructure |= 0x02;
		else
			mStructure &= ~0x02;
	}

	public boolean isBalanced() {
		return 0 != (4 & mStructure);
	}

	public void setBalanced(boolean value) {
		if (value)
			mStructure |= 0x04;
		else
			mStructure &= ~0x04;
	}

	public IOlapMember getDefaultMember() {
		// Looks the name up through the cube with only the SELF tree op and keeps the first
		// result. It throws if the name is unknown or nothing is found, and the cache then stays
		// null, so the next call tries again.
		if (null == mCachedDefaultMember) {
			if (null == mDefaultMemberUN)
				throw new QLSRuntimeException(QLSMessageKeys.MOD_DefaultMemberNotKnown);
			List<IOlapMember> members = getCube().fetchMembers(mDefaultMemberUN, EnumSet.of(ETreeOp.SELF));
			if (members.isEmpty())
				throw new QLSRuntimeException(QLSMessageKeys.MOD_MemberNotFound, mDefaultMemberUN);
			mCachedDefaultMember = members.get(0);
		}
		return mCachedDefaultMember;
	}

	public void setDefaultMemberUN(String defaultMemberUN) {
		// Drops the cached member so the next getDefaultMember resolves the new name.
		mCachedDefaultMember = null;
		mDefaultMemberUN = defaultMemberUN;
	}

	public void setDefaultMember(IOlapMember defaultMember) {
		mCachedDefaultMember = defaultMember;
		// A null argument throws NullPointerException here.
		mDefaultMemberUN = defaultMember.getUniqueName();
	}

	public IOlapMember getAllMember() {
		// Same lazy lookup as getDefaultMember, keyed by the all-member unique name.
		if (null == mCachedAllMember) {
			if (null == mAllMemberUN)
				throw new QLSRuntimeException(QLSMessageKeys.MOD_AllMemberNotKnown);
			List<IOlapMember> members = getCube().fetchMembers(mAllMemberUN, EnumSet.of(ETreeOp.SELF));
			if (members.isEmpty())
				throw new QLSRuntimeException(QLSMessageKeys.MOD_MemberNotFound, mAllMemberUN);
			mCachedAllMember = members.get(0);
		}
		return mCachedAllMember;
	}

	public void setAllMemberUN(String allMemberUN) {
		mCachedAllMember = null;
		mAllMemberUN = allMemberUN;
	}

	public void setAllMember(IOlapMember allMember) {
		mCachedAllMember = allMember;
		mAllMemberUN = allMember.getUniqueName();
	}

	public List<IOlapMember> getRootMembers() {
		if (null == mCachedRootMembers) {
			IQueryLogicalStorage qls = ((AbstractPhysicalModel) getModel()).getQLS();
			IProviderManager providerMan = qls.getProviderManager();

			IDataSource dataSource = getModel().getDataSource();
			IConnectionSpec connSpec = dataSource.getConnectionSpec();
			// The connection's providerType parameter selects the provider, which is cast to the
			// dimensional provider interface.
			String providerType = connSpec.getParameterStringValue("providerType"); //$NON-NLS-1$
			IDimensionalDataProvider provider = (IDimensionalDataProvider) providerMan.getDataProvider(providerType);

			OlapCube cube = (OlapCube) getCube();
			// Catalog, cube and hierarchy unique name together limit discovery to this hierarchy's
			// roots.
			IRestrictions restrictions = new Restrictions();
			restrictions.put("CATALOG_NAME", cube.getCatalogName()); //$NON-NLS-1$
			restrictions.put("CUBE_NAME", cube.getName()); //$NON-NLS-1$
			restrictions.put("HIERARCHY_UNIQUE_NAME", getUniqueName()); //$NON-NLS-1$

			QueryContext queryContext = new QueryContext(LocalSessionContext.get());
			queryContext.setContentLocale(getModel().getLocale().toLocale());

			try {
				List<IMemberRecord> records = provider.discoverHierarchyRootMembers(dataSource, restrictions,
						queryContext);
				List<IOlapMember> members = new ArrayList<IOlapMember>(records.size());
				for (IMemberRecord rec : records) {
					members.add(cube.getMemberFromRecord(rec));
				}
				// The cache is assigned only after every record is converted, so an exception from
				// discovery or conversion leaves it null and the next call retries.
				mCachedRootMembers = members;
			} finally {
				// The query context is terminated on every path, failures included.
				queryContext.terminate();
			}
		}
		return mCachedRootMembers;
	}

	public List<IOlapMember> getMembers() {
		// Concatenates members level by level in getLevels order, with one provider query per
		// level; nothing is cached.
		List<IOlapMember> result = new ArrayList<IOlapMember>();
		for (IOlapLevel level : getLevels()) {
			result.addAll(level.fetchMembers());
		}
		return result;
	}

	/**
	 * Returns members of the levels in the half-open range [startDepth, startDepth + extent): with
	 * four levels, startDepth 1 and extent 2 fetch levels 1 and 2. extent 0 returns an empty list,
	 * and startDepth may then equal levels.size().
	 */
	public List<IOlapMember> getLevelMembers(int startDepth, int extent) {
		List<IOlapLevel> levels = getLevels();

		if (startDepth < 0)
			throw new IndexOutOfBoundsException("startDepth < 0"); //$NON-NLS-1$
		if (extent < 0)
			throw new IndexOutOfBoundsException("extent < 0"); //$NON-NLS-1$
		if (startDepth + extent > levels.size())
			throw new IndexOutOfBoundsException("startDepth + extent > levels.size()"); //$NON-NLS-1$

		List<IOlapMember> result = new ArrayList<IOlapMember>();
		for (int i = 0; i < extent; ++i) {
			result.addAll(levels.get(startDepth + i).fetchMembers());
		}
		return result;
	}

	public List<IOlapLevel> getLevels() {
		return this.<IOlapLevel>getChildren(EPhysicalMetadataType.OLAP_LEVEL, IOlapLevel.class);
	}

	public IOlapLevel findLevel(String lun) {
		// Linear scan returning the first level whose unique name equals lun, or null if none
		// matches.
		for (IOlapLevel lvl : getLevels()) {
			if (lvl.getUniqueName().equals(lun))
				return lvl;
		}
		return null;
	}

	public void addLevel(IOlapLevel level) {
		addChild(level);
	}

	public void populateFromRecord(IHierarchyRecord record) {
		mCachedAllMember = null;
		mCachedDefaultMember = null;
		mCachedRootMembers = null;
		setInternalName(record.getName());
		setName(record.getName());
		setUniqueName(record.getUniqueName());
		setCaption(record.getCaption());
		setOrdinal(record.getOrdinal());
		setCardinality(record.getCardinality());
		// Reset so the three flags come only from the record instead of being OR-ed onto earlier
		// bits.
		mStructure = 0;
		setBalanced(record.isBalanced());
		setParentChild(record.isParentChild());
		setRagged(record.isRagged());
		setDefaultMemberUN(record.getDefaultMember());
		setAllMemberUN(record.getAllMember());
	}

	@Override
	protected void encodePropertiesElement(Element elem, EncoderContext ctx) {
		super.encodePropertiesElement(elem, ctx);
		// Numbers are written as decimal text; member names are left out when null.
		elem.addElement("ordinal").setText(Integer.toString(mOrdinal)); //$NON-NLS-1$
		elem.addElement("cardinality").setText(Long.toString(mCardinality)); //$NON-NLS-1$
		elem.addElement("structure").setText(Integer.toString(mStructure)); //$NON-NLS-1$
		if (null != mDefaultMemberUN) {
			elem.addElement("defaultMemberUN").setText(mDefaultMemberUN); //$NON-NLS-1$
		}
		if (null != mAllMemberUN) {
			elem.addElement("allMemberUN").setText(mAllMemberUN); //$NON-NLS-1$
		}
	}

	@Override
	protected void decodePropertiesElement(Element elem, EncoderContext ctx) {
		super.decodePropertiesElement(elem, ctx);
		mCachedAllMember = null;
		mCachedDefaultMember = null;
		mCachedRootMembers = null;
		// With dom4j a missing element yields null text, so absent member names decode as null,
		// matching the encoder's omission, while a missing numeric element makes parsing throw
		// NumberFormatException.
		mOrdinal = Integer.parseInt(elem.elementText("ordinal")); //$NON-NLS-1$
		mCardinality = Long.parseLong(elem.elementText("cardinality")); //$NON-NLS-1$
		mStructure = Integer.parseInt(elem.elementText("structure")); //$NON-NLS-1$
		mDefaultMemberUN = elem.elementText("defaultMemberUN"); //$NON-NLS-1$
		mAllMemberUN = elem.elementText("allMemberUN"); //$NON-NLS-1$
	}

	@Override
	protected void encodePropertiesBinary(DataOutput out, EncoderContext ctx) throws IOException {
		super.encodePropertiesBinary(out, ctx);
		// The order must match decodePropertiesBinary: ordinal, cardinality, structure, then for
		// each member name a presence flag, followed by the string only when the flag is true.
		out.writeInt(mOrdinal);
		out.writeLong(mCardinality);
		out.writeInt(mStructure);
		if (null != mDefaultMemberUN) {
			out.writeBoolean(true);
			EncodeUtil.writeString(out, mDefaultMemberUN);
		} else {
			out.writeBoolean(false);
		}
		if (null != mAllMemberUN) {
			out.writeBoolean(true);
			EncodeUtil.writeString(out, mAllMemberUN);
		} else {
			out.writeBoolean(false);
		}
	}

	@Override
	protected void decodePropertiesBinary(DataInput in, EncoderContext ctx) throws IOException {
		super.decodePropertiesBinary(in, ctx);
		mCachedAllMember = null;
		mCachedDefaultMember = null;
		mCachedRootMembers = null;
		mOrdinal = in.readInt();
		mCardinality = in.readLong();
		mStructure = in.readInt();
		// A false flag means no string follows, so the name is set to null rather than kept from
		// before.
		if (in.readBoolean()) {
			mDefaultMemberUN = EncodeUtil.readString(in);
		} else {
			mDefaultMemberUN = null;
		}
		if (in.readBoolean()) {
			mAllMemberUN = EncodeUtil.readString(in);
		} else {
			mAllMemberUN = null;
		}
	}

}
