package com.norbevia.xqe.data.values;

import com.norbevia.xqe.data.types.BusinessKeyType;
import com.norbevia.xqe.data.types.DimensionUniqueNameType;
import com.norbevia.xqe.data.types.HierarchyUniqueNameType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.LevelUniqueNameType;
import com.norbevia.xqe.data.types.MemberCaptionType;
import com.norbevia.xqe.data.types.MemberDescriptionType;
import com.norbevia.xqe.data.types.MemberUniqueNameType;
import com.norbevia.xqe.data.types.ParentUniqueNameType;
import com.norbevia.xqe.data.types.StringType;
import com.norbevia.xqe.data.types.TextType;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultsets.ContextValue;
import com.norbevia.xqe.resultsets.MemberProxy;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.MetadataCacheKey;
import com.ibm.icu.text.Collator;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Class to store member property value. The value extends StringValue and
 * handles members property as String types.
 */
public class MemberStringPropertyValue extends StringValue implements
		IMemberPropertyValue {

	// The serial version id
	static final long serialVersionUID = -4231132006736867360L;

	// The member.
	IMember member;

	/**
	 * Create a member property string value from a String data type.
	 * 
	 * @param aDataType
	 */
	public MemberStringPropertyValue(IDataType aDataType,
			Collator theCollator) {
		super((StringType) aDataType, theCollator);
	}

	@Override
	public IMember getMember() {
		return this.member;
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return super.hashCode();
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		return super.equals(obj);
	}

	/**
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(Object obj) {
		return super.compareTo(obj);
	}

	/**
	 * Copy the MemberStringValue
	 */
	@Override
	public Object copy() {
		IValue v = this.getDataType().createValue();
		v.copyFrom(this);

		return v;
	}

	/**
	 * Copy another MemberStringValue.
	 * 
	 * @see com.norbevia.xqe.data.values.Value#copyFrom(com.norbevia.xqe.data.values.IValue)
	 */
	@Override
	public void copyFrom(IValue value) {
		// The member is cleared up front so that a source of another type never leaves a stale
		// member behind.
		this.member = null;

		if (value instanceof MemberStringPropertyValue) {
			MemberStringPropertyValue src = (MemberStringPropertyValue) value;
			if (src.member != null) {
				this.member = (IMember) src.member.copy();
			}
			// The data type is taken from the source, because set(IMember) picks which member
			// property to show by comparing data type identity.
			this.dataType = src.dataType;
		}

		super.copyFrom(value);
	}

	@Override
	/**
	 * Determines the string value from a member. A text ContextValue is
	 * unwrapped first so that the member it refers to gets the appropriate
	 * string conversion.
	 */
	public void set(IValue obj) {
		// Only a text ContextValue is unwrapped, so that the member inside it reaches the IMember
		// branch.
		if (obj.getDataType() instanceof TextType){
			if (obj instanceof ContextValue){
				obj = ((ContextValue)obj).getValue();
			}
		}
		if (obj instanceof IMember) {
			this.set((IMember)obj);
		} else if (this.dataType == obj.getDataType()) {
			this.copyFrom(obj);
		}
		else if (obj.getDataType() instanceof TextType && obj instanceof TextValue) {
			super.set(((TextValue)obj).getString());
		}		
	}

	/**
	 * Set object - could be a member-based value or a super's value; otherwise
	 * it's a coding error.
	 * 
	 * @see com.norbevia.xqe.data.values.TextValue#set(java.lang.Object)
	 */
	@Override
	public void set(Object obj) {
		if (obj instanceof IMember) {
			this.set((IMember) obj);
		} else if (obj instanceof IValue) {
			this.set((IValue) obj);
		} else {
			super.set(obj);
		}
	}

	/**
	 * Set the property string from a member.
	 * 
	 * @param obj
	 */
	protected void set(IMember obj) {
		// The member is stored before the branch. A data type that matches none of the listed
		// types keeps the member but leaves the string unchanged.
		this.member = obj;

		// Compose appropriate type
		if (this.dataType == MemberCaptionType.DEFAULTMEMBERCAPTIONTYPE) {
			set(this.member.getCaption());
		} else if (this.dataType == MemberUniqueNameType.DEFAULTMEMBERUNIQUENAMETYPE) {
			set(this.member.getV5UniqueName());
		} else if (this.dataType == LevelUniqueNameType.DEFAULTLEVELUNIQUENAMETYPE) {
			set(this.member.getLevel().getV5UniqueName());
		} else if (this.dataType == HierarchyUniqueNameType.DEFAULTHIERARCHYUNIQUENAMETYPE) {
			set(this.member.getLevel().getHierarchy()
					.getV5UniqueName());
		} else if (this.dataType == DimensionUniqueNameType.DEFAULTDIMENSIONUNIQUENAMETYPE) {
			set(this.member.getLevel().getHierarchy().getDimension()
					.getV5UniqueName());
		} else if (this.dataType == ParentUniqueNameType.DEFAULTPARENTUNIQUENAMETYPE) {
			set(this.member.getParentObjectUniqueName());
		} else if (this.dataType == BusinessKeyType.DEFAULTBUSINESSKEYTYPE) {
			IValue businessKey = this.member.getBusinessKeyValue();
			if (businessKey == null) {
				setNull();
			} else {
				set(businessKey);
			}
		} else if (this.dataType == MemberDescriptionType.DEFAULTMEMBERDESCRIPTIONTYPE) {
			set(this.member.getDescription());
		}
	}

	/**
	 * Equality test: for member string values, we make sure they reference the
	 * same member.
	 */
	@Override
	public boolean exactlyEquivalent(Value otherValue) {
		boolean result = super.exactlyEquivalent(otherValue);

		if (result && this.isOK()) {
			// This cast assumes super.exactlyEquivalent has already rejected values of any other
			// class.
			MemberStringPropertyValue otherProperty = (MemberStringPropertyValue) otherValue;
			if (this.member == null) {
				result = (otherProperty.member == null);
			} else {
				result = this.member.equals(otherProperty.member);
			}
		}

		return result;
	}

	/**
	 * Decode a member via context.
	 */
	@Override
	public void decode(XDataContext context, DataInput iStream)
			throws IOException {
		super.decode(context, iStream);

		// The flag is true when there is no member, which mirrors encode. The order is flag, then
		// long key, then int level index.
		boolean isNull = iStream.readBoolean();
		if (!isNull) {
			long memberKey = iStream.readLong();
			int levelIndex = iStream.readInt();

			// The decoded member is a proxy resolved through the context, not the instance that
			// was encoded.
			IMember memberProxy = new MemberProxy(context, memberKey,
					levelIndex);
			this.member = memberProxy;
		} else
			this.member = null;
	}

	/**
	 * Encode a member key via intermediate query.
	 */
	@Override
	public void encode(XDataContext context, DataOutput oStream)
			throws IOException {
		super.encode(context, oStream);

		// The field order here must match decode exactly: null flag, then the member cache key,
		// then the level cache index.
		oStream.writeBoolean((this.member == null));

		if (this.member != null) {
			MetadataCacheKey memKey = context.cacheMember(this.member, null);
			int index = context.cacheLevel(this.member.getLevel());

			oStream.writeLong(memKey.getKeyValue());
			oStream.writeInt(index);
		}
	}
}
