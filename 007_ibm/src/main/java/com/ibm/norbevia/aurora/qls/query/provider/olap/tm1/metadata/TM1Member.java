/*
 * Represents one member of a level, filled from one row of a member rowset view by populate and
 * then read through getters. Its parent is the TM1Level passed to the constructor, and the
 * hierarchy and dimension reached through that level supply the unique-name prefix and the alias
 * column names. The unique name is derived lazily on first request from the provider unique name,
 * so populate should run before getUniqueName.
 */
package com.ibm.norbevia.aurora.qls.query.provider.olap.tm1.metadata;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.TM1Level;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.TM1MetadataType;

import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.util.ITM1Field;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.util.ITM1RowsetView;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.util.TM1Utils;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.util.TraceObject;
import com.ibm.norbevia.tm1.TM1Exception;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public final class TM1Member extends TM1Metadata {
	/**
	 * Each constant names a rowset column; most use their own constant name as the field name,
	 * while PARENT_KEY and LABEL map to "parentKey" and "label".
	 */
	public enum TM1MemberFields implements ITM1Field {
		MEMBER_NAME, MEMBER_UNIQUE_NAME, MEMBER_CAPTION, MEMBER_ORDINAL, LEVEL_NUMBER, LEVEL_UNIQUE_NAME, CHILDREN_CARDINALITY, PARENT_UNIQUE_NAME, PARENT_LEVEL, PARENT_KEY(
				"parentKey"), LABEL("label");

		private final String mFieldName;

		private TM1MemberFields() {
			mFieldName = name();
		}

		private TM1MemberFields(String aFieldName) {
			mFieldName = aFieldName;
		}

		public String getFieldName() {
			return mFieldName;
		}
	}

	private long mOrdinal;

	private int mLevelNumber;

	private long mChildrenCardinality;

	private int mParentLevel;

	private String mParentMUN;

	private String mDescription;

	/**
	 * Maps alias name to value; the TreeMap keeps keys in natural string order, so the getter's
	 * view iterates alphabetically.
	 */
	private final Map<String, String> mAliasValues = new TreeMap<String, String>();

	public TM1Member(TM1Level aParent) {
		super(aParent);
	}

	public TM1MetadataType getType() {
		return TM1MetadataType.MEMBER;
	}

	@Override
	public String getUniqueName() {
		// Computed once and cached, so later calls return the same string even if the provider
		// unique name changes afterwards.
		if (null == mUniqueName) {
			mUniqueName = TM1Utils.convertProviderMUNToMDDSMUN(getLevel().getHierarchy().getCommonMUNPrefix(), getProviderUniqueName());
		}

		return mUniqueName;
	}

	public TM1Level getLevel() {
		return (TM1Level) getParent();
	}

	public long getChildrenCardinality() {
		return mChildrenCardinality;
	}

	public int getLevelNumber() {
		return mLevelNumber;
	}

	public long getOrdinal() {
		return mOrdinal;
	}

	public int getParentLevel() {
		return mParentLevel;
	}

	public String getParentMUN() {
		return mParentMUN;
	}

	public String getDescription() {
		return mDescription;
	}

	public Map<String, String> getAliasValues() {
		// Callers get a read-only view, so entries added by a later populate still show through
		// it.
		return Collections.unmodifiableMap(mAliasValues);
	}

	public void populate(ITM1RowsetView<TM1MemberFields> aView) throws TM1Exception {
		mName = aView.getStringField(TM1MemberFields.MEMBER_NAME);
		mProviderUniqueName = aView.getStringField(TM1MemberFields.MEMBER_UNIQUE_NAME);
		mProviderCaption = aView.getStringField(TM1MemberFields.MEMBER_CAPTION);
		mOrdinal = aView.getIntegerField(TM1MemberFields.MEMBER_ORDINAL);
		// The description starts as the member name, and nothing in this class sets it otherwise.
		mDescription = mName;
		mLevelNumber = (int) aView.getIntegerField(TM1MemberFields.LEVEL_NUMBER);
		mChildrenCardinality = aView.getIntegerField(TM1MemberFields.CHILDREN_CARDINALITY);
		mParentMUN = aView.getStringField(TM1MemberFields.PARENT_UNIQUE_NAME);
		// A null or empty parent unique name marks a member without a parent, given parent level
		// -1; otherwise the PARENT_LEVEL column is used when the view has it.
		if (null != mParentMUN && mParentMUN.length() != 0) {
			if (aView.containsField(TM1MemberFields.PARENT_LEVEL)) {
				mParentLevel = (int) aView.getIntegerField(TM1MemberFields.PARENT_LEVEL);
			} else {
				// without a parent level column, the parent is taken to be one level up
				mParentLevel = mLevelNumber - 1;
			}
		} else {
			mParentLevel = -1;
		}

		// Only aliases with a matching column in the view are stored; entries are added or
		// overwritten, never cleared, so a second populate keeps aliases the new row lacks.
		for (String aAliasName : getLevel().getHierarchy().getDimension().getAliasNames()) {
			if (aView.containsField(aAliasName)) {
				String value = aView.getStringField(aAliasName);
				mAliasValues.put(aAliasName, value);
			}
		}
	}

	@Override
	public TraceObject toTraceObject() {
		TraceObject trace = new TraceObject("TM1Member");
		trace.setAttribute("name", getName());
		// Calling getUniqueName here also fills its cache as a side effect.
		trace.setAttribute("uniqueName", getUniqueName());
		trace.setAttribute("caption", getCaption());

		trace.setAttribute("ordinal", getOrdinal());
		trace.setAttribute("parentMUN", getParentMUN());
		trace.setAttribute("parentLevel", getParentLevel());
		trace.setAttribute("levelNumber", getLevelNumber());
		trace.setAttribute("childrenCardinality", getChildrenCardinality());

		return trace;
	}

}
