package com.norbevia.cubics.providers.cubingservices;

import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Member;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException;
import com.norbevia.xqe.util.OrderedMap;
import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.sapi.ICSCube;
import com.ibm.cubeservices.mdx.sapi.IServerDimension;
import com.ibm.cubeservices.mdx.sapi.IServerHierarchy;
import com.ibm.cubeservices.mdx.sapi.IServerLevel;
import com.ibm.cubeservices.mdx.sapi.IServerMember;
import com.ibm.cubeservices.mdx.sapi.IServerPropertyName;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public class CSMember extends Member implements IServerMember, ICSMember {

	private static final Common common = Common.getInstance();
	
	private static AtomicInteger maxMemberID = new AtomicInteger(0);

	private Object businessKey;
	private LevelKeys levelKeys;
	
	private CSDataMember dm = null;

	public CSMember(String caption, Object businessKey, Level level,
			LevelKeys levelKeys) {
		super(caption, level);
		// When caption and key are equal, the caption instance is kept as the key, so both fields
		// hold the same object.
		if (caption.equals(businessKey)) {
			this.businessKey = caption;
		} else {
			this.businessKey = businessKey;
		}
		this.caption = caption; 
		// Ids come from a counter shared by all members, so each construction takes the next value
		// even across threads.
		setMemberId(maxMemberID.getAndIncrement());
		this.levelKeys = levelKeys;
		// In a ragged or unbalanced hierarchy, an empty caption with a null business key marks a
		// filler member; an empty caption with a key stays a normal member.
		if ((level.getHierarchy().isRagged() || level.getHierarchy()
				.isUnbalanced())
				&& caption.equals("")) {
			if (businessKey == null) {
				setFillerMember(true);
			}
		}
		// Marked initialised only after the id, keys and filler flag are set.
		setInitialised();
	}

	public Object getBusinessKey() {
		return businessKey;
	}

	protected void setParentMember(Member parent) {
		super.setParentMember(parent);
	}

	/**
	 * Falls back to the inherited data member until one is set; setting null restores the
	 * fallback.
	 */
	public IMember getDataMember() {
		if (dm == null) {
			return super.getDataMember();
		}
		return dm;
	}

	public void setDataMember(CSDataMember dm) {
		this.dm = dm;
	}

	/**
	 * This must be implemented by the different Cube Provider
	 */
	public OrderedMap fetchChildMembers() throws MetadataException,
			ProviderException {
		throw new UnsupportedOperationException(
				"CSMember.fetchChildMembers not supported");
	}

	public LevelKeys getLevelKeys() {
		return levelKeys;
	}

	/**
	 * This class expresses a unique set of key values which signify a member.
	 * Data Source providers will subclass this data structure to meet their own
	 * needs.
	 * 
	 */
	static public class LevelKeys implements Serializable {
		private static final long serialVersionUID = 2066564625300467903L;
		protected Object[] mKeyValues = null;

		private static final int STRING_ID = 1;
		private static final int OBJECT_ID = 2;

		public LevelKeys() {
		}

		public LevelKeys(Object[] keyValues) {
			setKeyValues(keyValues);
		}

		public Object[] getKeyValues() {
			return mKeyValues;
		}

		public LevelKeys(int howMany) {
			this.mKeyValues = new Object[howMany];
		}

		public void setKeyValue(Object keyValue, int keyIndex) {
			this.mKeyValues[keyIndex] = keyValue;
		}

		public void setKeyValues(Object[] keyValues) {
			this.mKeyValues = keyValues;
		}

		/**
		 * Equality compares key arrays element by element, so two instances with equal keys match;
		 * two null arrays are equal.
		 */
		public boolean equals(Object that) {
			if (this == that) {
				return true;
			}
			if (!(that instanceof LevelKeys)) {
				return false;
			}

			return Arrays.equals(this.mKeyValues, ((LevelKeys) that).mKeyValues);
		}

		/**
		 * The hash is the sum of the element hashes with nulls skipped, so it stays consistent
		 * with equals; key order does not change it, e.g. keys (a,b) and (b,a) hash alike.
		 */
		public int hashCode() {
			int retVal = 0;
			if (this.mKeyValues != null) {
				for (int i = 0; i < this.mKeyValues.length; i++) {
					if (this.mKeyValues[i] != null) {
						retVal += this.mKeyValues[i].hashCode();
					}
				}
			}
			return retVal;
		}

		/**
		 * Needs a non-null key array; a null element prints as "null".
		 */
		public String toString() {
			String strValue = "<Member Keys: ";
			for (int i = 0; i < this.mKeyValues.length; i++) {
				if (i > 0) {
					strValue += ",";
				}
				strValue += this.mKeyValues[i] == null ? "null"
						: this.mKeyValues[i].toString();
			}
			strValue += ">";
			return strValue;
		}

		/**
		 * A null key becomes the text "null", so it cannot be told apart from a key that is that
		 * string.
		 */
		public String[] getStringValues() {
			String[] stringVals = new String[this.mKeyValues.length];
			for (int i = 0; i < this.mKeyValues.length; i++) {
				stringVals[i] = this.mKeyValues[i] == null ? "null"
						: this.mKeyValues[i].toString();
			}
			return stringVals;
		}

		/**
		 * Strings are written as a type tag, a char count and raw chars, and other values as a tag
		 * plus normal object serialization; readObject must read the same order. A null key array
		 * cannot be written.
		 */
		private void writeObject(ObjectOutputStream out) throws IOException {
			out.writeInt(this.mKeyValues.length);
			for (Object value : this.mKeyValues) {
				if (value instanceof String) {
					out.writeInt(STRING_ID);
					out.writeInt(((String) value).length());
					out.writeChars((String) value);
				} else {
					out.writeInt(OBJECT_ID);
					out.writeObject(value);
				}
			}
		}

		private void readObject(ObjectInputStream in) throws IOException,
				ClassNotFoundException {
			int size = in.readInt();
			this.mKeyValues = new Object[size];
			for (int i = 0; i < size; i++) {
				int objectType = in.readInt();
				if (objectType == STRING_ID) {
					int len = in.readInt();
					// Reads exactly len chars, matching the count written by writeObject.
					StringBuffer value = new StringBuffer(len); 
					for (int j = 0; j < len; j++) {
						value.append(in.readChar());
					}
					this.mKeyValues[i] = value.toString();
				} else {
					// Any tag other than the string tag is read as an object, null keys included.
					this.mKeyValues[i] = in.readObject();
				}
			}
		}
	}

	// Cubing Services Specific methods

	/**
	 * This is called by the CubingServices API to know how many children this
	 * member has.
	 * 
	 * @return int - the number of children
	 */
	public int getCSChildrenCount() {
		// Any failure while collecting children is treated as having no children, so the count is
		// then 0.
		ArrayList relationList = new ArrayList();
		try {
			// 1 is the tree operation passed here for children.
			getRelationsOf(1, true, relationList); // children
		} catch (Exception ex) {
			relationList.clear();
		}
		return relationList.size();
	}

	/**
	 * Gives the the CubingServices Cube object associated to this Member.
	 * 
	 * @return the CubingServices cube object
	 */
	public ICSCube getCSCube() {
		return (ICSCube) this.getLevel().getDimension().getCube();
	}

	/**
	 * Gives the CubingServices Dimension object associated to this Member.
	 * 
	 * @return the CubingServices dimension object
	 */
	public IServerDimension getCSDimension() {
		return (IServerDimension) this.getLevel().getDimension();
	}

	/**
	 * Gives the CubingServices Hierarchy object associated to this Member.
	 * 
	 * @return the CubingServices hierarchy object
	 */
	public IServerHierarchy getCSHierarchy() {
		return (IServerHierarchy) this.getLevel().getHierarchy();
	}

	/**
	 * Gives the CubingServices Level object associated to this Member..
	 * 
	 * @return the CubingServices level object
	 */
	public IServerLevel getCSLevel() {
		return (IServerLevel) this.getLevel();
	}

	/**
	 * This is called to get the member's position in the caching algorithms of
	 * the CubingServices API.
	 * 
	 * @return int the member's index
	 */
	public int getCSOrdinal() {
		int index = getIndex(); 
		return index;
	}

	/**
	 * Return the CS parent for this Member. If the Member has more than one
	 * parent, only the most direct parent is retune. If an AllLevel Member is
	 * reached, then that All Member is returned
	 * 
	 * @return the CS parent for this Member (most direct one for multiple
	 *         parents Members). If the Member has no parent, then this method
	 *         returns null.
	 */
	public IServerMember getCSParent() {
		return CSMemberOperations.getCSParent(this);
	}

	/**
	 * Return the number of parent this Member hold.
	 * 
	 * @return int - the number of parent of this Member.
	 */
	public int getCSParentCount() {
		// Only the most direct parent is reported, so the count is never more than 1.
		if (getCSParent() != null) {
			return 1;
		}
		return 0;
	}

	/**
	 * This returns the value of a Member's named property. CS specific
	 * properties are resolved by CSMemberOperations.
	 * 
	 * @param propName
	 *            - The name of the property
	 * @return the property value object
	 */
	public Object getProperty(String propName) {
		// Property names known to CSMemberOperations bypass the inherited property lookup
		// entirely.
		if (CSMemberOperations.isCSSpecificProperty(propName)) {
			return CSMemberOperations.getCSSpecificProperty(this, propName);
		} else {
			return super.getProperty(propName);
		}
	}

	/**
	 * This returns all the property values that a Member has, in the order of
	 * the level's property names. CS does not specify the ordering of the
	 * returned properties so the client must be cautious when using this
	 * method.
	 * 
	 * @return all the property values in an Array.
	 */
	public Object[] getProperties() {
		// Values come out in the level's property-name order, one per name, and go through
		// getProperty so that specific properties are resolved too.
		IServerPropertyName[] propNames = this.getCSLevel().getPropertyNames();
		Object[] retVal = new Object[propNames.length];
		for (int i = 0; i < retVal.length; i++) {
			retVal[i] = this.getProperty(propNames[i].getName());
		}
		return retVal;
	}

	/**
	 * This method performs the Tree operations that are relative to the Member
	 * object. This method throws an exception if the Tree operation is not
	 * supported. This allows the caller to know that the Tree operation is not
	 * supported for this Member. If no Exception is thrown the relationList
	 * will be populated.
	 * 
	 * @param treeOp -
	 *            one of the predefined MDX_TREE_OP_ constants
	 * @param includeCalcMembers -
	 *            boolean to indicate if Calculated Members should be included
	 *            in the result. True says they should be included else False.
	 * @param relationList -
	 *            the list where the relations will added.
	 * @throws Exception
	 *             if the operation is not allowed on the Member.
	 */
	public void getRelationsOf(int treeOp, boolean includeCalcMembers,
			ArrayList relationList) throws Exception {
		CSMemberOperations.getRelationsOf(this, treeOp, includeCalcMembers,
				relationList);
	}

	/** 
	 * 
	 * @return the member type as numbered in the cubing services api
	 */
	public int getCSType() {
		// The checks run in order, so a calculated measure reports 4, not 3.
		if (isCalculatedMember()) {
			return 4; // calculated member
		} else if (isMeasure()) {
			return 3; // measure
		} else if (getCSLevel().isAllLevel()) {
			return 2; // all member
		}

		return 1; // regular member
	}

	/**
	 * This method checks if the Member is a leaf, i.e. it has no children.
	 * 
	 * @return boolean
	 */
	public boolean isNonNullLeaf() {
		// A failed child lookup also yields 0, so such members report as leaves.
		return (getCSChildrenCount() == 0);
	}

	/**
	 * Returns the list of Calculated Members.
	 * 
	 * @return the list of Calculated Members.
	 */
	public ArrayList getCSCalculatedMembers(boolean includeCalcMembers) {
		return CSMemberOperations.getCSCalculatedMembers(this,
				includeCalcMembers);
	}

	public IMember[] getSourceMembers() {
		// A plain member is its own only source member.
		IMember[] result = new IMember[1];
		result[0] = this;
		return result;
	}

}
